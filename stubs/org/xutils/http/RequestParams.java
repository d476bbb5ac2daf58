// Stand-in for xUtils' request parameters; see README.
package org.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {

    private final String uri;
    private final StringBuilder query = new StringBuilder();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    /** For a GET the body parameters travel URL-encoded in the query string. */
    public void addBodyParameter(String name, String value) {
        try {
            query.append(query.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String toUrl() {
        if (query.length() == 0) {
            return uri;
        }
        return uri + (uri.contains("?") ? "&" : "?") + query;
    }
}
