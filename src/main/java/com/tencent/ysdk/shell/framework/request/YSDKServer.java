package com.tencent.ysdk.shell.framework.request;

import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.SafeJSONObject;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the sign-in server: a GET on a worker thread. A 200 with a JSON body goes to
 * onRequestSuccess; anything else, an empty URL included, to onRequestFailure.
 */
public class YSDKServer {

    private static final String LOG_TAG = "YSDK_SERVER";
    private static final int TIMEOUT_MS = 15000;

    private static final YSDKServer sInstance = new YSDKServer();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "YSDK-request");
        thread.setDaemon(true);
        return thread;
    });

    public static YSDKServer getInstance() {
        return sInstance;
    }

    public void doRequest(final HttpRequest request) {
        mExecutor.execute(() -> send(request));
    }

    private void send(HttpRequest request) {
        String url = request.getUrl();
        Logger.d(LOG_TAG, "GET " + url);
        if (YSDKTextUtils.ckIsEmpty(url)) {
            request.onRequestFailure(-1, "empty url");
            return;
        }
        int status = -1;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
            connection.disconnect();
        } catch (Exception e) {
            Logger.w(LOG_TAG, "request failed: " + e);
            request.onRequestFailure(status, String.valueOf(e.getMessage()));
            return;
        }
        Logger.d(LOG_TAG, status + " " + body);
        if (status != HttpURLConnection.HTTP_OK) {
            request.onRequestFailure(status, body);
            return;
        }
        SafeJSONObject json;
        try {
            json = new SafeJSONObject(body);
        } catch (JSONException e) {
            request.onRequestFailure(status, body);
            return;
        }
        request.onRequestSuccess(status, json);
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
