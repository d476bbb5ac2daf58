// Stand-in for xUtils' HTTP client: a real GET off the main thread, answered on the main thread.
// See README.
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Unlike xUtils, get returns no Cancelable, so onCancelled is never called, and an exception
 * thrown by onSuccess escapes after onFinished instead of reaching onError with isOnCallback true.
 */
public class HttpManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void get(final RequestParams params, final Callback.CommonCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = fetch(params.toUrl());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onSuccess(body);
                            } finally {
                                callback.onFinished();
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e, false);
                            callback.onFinished();
                        }
                    });
                }
            }
        }, "xutils-http").start();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
