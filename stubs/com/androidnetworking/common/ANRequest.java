/* Stand-in for the HTTP helper library's request: a JSON POST sent through OkHttp, answered on the main thread. */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private final String url;
    private final JSONObject body;
    private final Map<String, String> headers;
    private final OkHttpClient client;

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        body = builder.body;
        headers = builder.headers;
        // Each request without a client gets its own new OkHttpClient here; the library shares one
        // default client among requests.
        client = builder.client != null ? builder.client : new OkHttpClient();
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String json = body != null ? body.toString() : "{}";
        Request.Builder request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(null, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text = null;
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody != null ? responseBody.string() : null;
                } catch (IOException e) {
                    // keep text as read so far
                }
                String answer = text;
                if (response.isSuccessful() && answer != null) {
                    try {
                        JSONObject parsed = new JSONObject(answer);
                        main.post(() -> listener.onResponse(parsed));
                        return;
                    } catch (JSONException e) {
                        // falls through to onError with the body
                    }
                }
                // A 2xx answer whose body is not a JSON object, and any non-2xx answer, reach
                // onError here with only the body text; the library's ANError also carries the
                // HTTP status code and an error detail.
                main.post(() -> listener.onError(new ANError(answer, null)));
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private JSONObject body;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private OkHttpClient client;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject body) {
            this.body = body;
            return this;
        }

        public PostRequestBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public PostRequestBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
