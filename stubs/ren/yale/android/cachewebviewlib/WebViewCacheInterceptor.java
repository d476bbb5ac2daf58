// Stand-in for CacheWebView, which no registry serves; see README.
package ren.yale.android.cachewebviewlib;

import android.content.Context;

public class WebViewCacheInterceptor {

    public static class Builder {

        final Context context;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
