// Stand-in for Bitmovin's PreprocessHttpRequestCallback: rewrites a player request before it is sent.
package com.bitmovin.player.api.network;

import java.util.concurrent.Future;

public interface PreprocessHttpRequestCallback {

    Future<HttpRequest> preprocessHttpRequest(HttpRequestType type, HttpRequest request);
}
