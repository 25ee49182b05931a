// Replacement of the absent API client library com.telraren.eitvcloudapi: Subscriptions.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Subscriptions implements Serializable {
    public LinkedList<SubscriptionInfo> subscriptions;
    public LinkedList<ChannelInfo> channelsInfo;
    public Pagination pagination;

    /** Another plan may be taken when the instance allows several, or when none of these is still running. */
    public boolean canSubscribe(boolean multiple) {
        if (!multiple) {
            for (SubscriptionInfo info : subscriptions) {
                if (!"canceled".equals(info.status) && !"expired".equals(info.status)) {
                    return false;
                }
            }
        }
        return true;
    }
}
