// Replacement of the absent API client library com.telraren.eitvcloudapi: UserGroup.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class UserGroup implements Serializable {
    public UserGroupInfo userGroupInfo;
    public LinkedList<ChannelInfo> channelsInfo;
    public Subscriptions subscriptions;
    public Pagination pagination;
}
