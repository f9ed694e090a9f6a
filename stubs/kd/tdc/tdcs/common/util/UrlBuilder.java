// Stand-in for the sibling module's URL builder: domain URL + "?formId=<form>" + "&name=value" per parameter, in order.
package kd.tdc.tdcs.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlBuilder {

    private final StringBuilder url;

    public UrlBuilder(String domainUrl, String formId) {
        url = new StringBuilder(domainUrl == null ? "" : domainUrl).append("?formId=").append(encode(formId));
    }

    public UrlBuilder setParameter(String name, String value) {
        url.append('&').append(encode(name)).append('=').append(encode(value));
        return this;
    }

    public String builder() {
        return url.toString();
    }

    private static String encode(String text) {
        return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
