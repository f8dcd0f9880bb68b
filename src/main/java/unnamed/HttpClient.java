package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET request over one shared OkHttpClient: {@code HttpClient.get().url(url).build().execute(cb)}.
 * The callback's parseResponse runs on okhttp's thread (it reads the body); onResponse and
 * onError run on the main thread. The request id is always 0.
 */
public class HttpClient {
    private static OkHttpClient client;

    private String url;

    private HttpClient() {
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static HttpClient get() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient build() {
        return this;
    }

    /**
     * Enqueues the request. Any HTTP status counts as a response (the callback's parseResponse
     * sees the code); only a failed call (no connection, bad host) goes to onError.
     */
    public void execute(final StringResponseCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final String text;
                try {
                    text = callback.parseResponse(response, 0);
                } finally {
                    response.close();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(text, 0);
                    }
                });
            }
        });
    }
}
