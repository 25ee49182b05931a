// Stand-in for Bitmovin's HttpRequest: a player request's URL and headers (the stand-in player sends none).
package com.bitmovin.player.api.network;

import java.util.Map;

public class HttpRequest {
    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHeaders(Map<String, String> headers) {
    }
}
