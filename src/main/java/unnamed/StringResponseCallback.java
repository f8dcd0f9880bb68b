package unnamed;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Callback of HttpClient. parseResponse runs on the background thread and turns the response
 * into text; onResponse and onError are called on the main thread.
 */
public abstract class StringResponseCallback {

    /**
     * The body as text, or "" when it cannot be read.
     */
    public String parseResponse(Response response, int id) {
        try {
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
