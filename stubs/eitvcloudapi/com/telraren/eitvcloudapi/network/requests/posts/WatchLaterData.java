// Replacement of the absent API client library com.telraren.eitvcloudapi: WatchLaterData.
package com.telraren.eitvcloudapi.network.requests.posts;

import java.io.Serializable;

public class WatchLaterData implements Serializable {
    public static final String WATCH_LATER_ACTION_TYPE_ADD = "add";
    public static final String WATCH_LATER_ACTION_TYPE_REMOVE = "remove";
}
