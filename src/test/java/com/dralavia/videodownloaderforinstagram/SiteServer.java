package com.dralavia.videodownloaderforinstagram;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the site's http:// links from this machine: the JVM's proxy settings send every http
 * request (okhttp, Glide, FileDownloader) here, and each full link maps to a response.
 */
public class SiteServer implements AutoCloseable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> responses = new HashMap<>();

    public SiteServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath() is "/" for a proxy request's full link: take the link from the request line.
                MockResponse response = responses.get(request.getRequestLine().split(" ")[1]);
                if (response != null && "bytes=0-0".equals(request.getHeader("Range")) && response.getBody() != null) {
                    // A download's trial request, answered as a file server does.
                    return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-0/" + response.getBody().size());
                }
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Serves {@code body} at the full link {@code url} (such as http://www.instagram.com/p/ABC/). */
    public SiteServer page(String url, String body) {
        responses.put(url, new MockResponse().setBody(body));
        return this;
    }

    /** Serves {@code size} bytes of a file at {@code url}. */
    public SiteServer file(String url, int size) {
        responses.put(url, new MockResponse().setBody(new Buffer().write(new byte[size])));
        return this;
    }

    /** Serves {@code size} bytes at {@code url}, a tenth of {@code bytesPerSecond} every 100 ms (a slow download). */
    public SiteServer slowFile(String url, int size, int bytesPerSecond) {
        responses.put(url, new MockResponse().setBody(new Buffer().write(new byte[size]))
                .throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS));
        return this;
    }

    public SiteServer status(String url, int code) {
        responses.put(url, new MockResponse().setResponseCode(code));
        return this;
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    @Override
    public void close() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }
}
