// Stand-in for xUtils, which no registry serves: the entry point to the HTTP client. See README.
package org.xutils;

import android.app.Application;

import org.xutils.http.HttpManager;

public final class x {

    private static final HttpManager HTTP = new HttpManager();

    public static HttpManager http() {
        return HTTP;
    }

    public static class Ext {

        private static Application app;

        public static void init(Application app) {
            Ext.app = app;
        }
    }
}
