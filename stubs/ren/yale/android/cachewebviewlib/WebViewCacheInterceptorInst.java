// Stand-in for CacheWebView, which no registry serves: loadUrl fetches a page off the main thread
// and keeps it in memory, and interceptRequest hands what is kept back to the WebView. See README.
package ren.yale.android.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private WebViewCacheInterceptor.Builder builder;

    private static class Page {
        final String mimeType;
        final String encoding;
        final byte[] body;

        Page(String mimeType, String encoding, byte[] body) {
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.body = body;
        }
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        this.builder = builder;
    }

    /** Fetches url with the given user agent off the main thread and keeps its body and MIME type. */
    public void loadUrl(final String url, final String userAgent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    try (InputStream in = connection.getInputStream()) {
                        // "text/html; charset=utf-8" gives the MIME type and the encoding
                        String[] type = String.valueOf(connection.getContentType()).split(";\\s*charset=");
                        String encoding = type.length > 1 ? type[1] : "UTF-8";
                        pages.put(url, new Page(type[0].trim(), encoding, in.readAllBytes()));
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public WebResourceResponse interceptRequest(String url) {
        Page page = pages.get(url);
        if (page == null) {
            return null;
        }
        return new WebResourceResponse(page.mimeType, page.encoding, new ByteArrayInputStream(page.body));
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptRequest(request.getUrl().toString());
    }
}
