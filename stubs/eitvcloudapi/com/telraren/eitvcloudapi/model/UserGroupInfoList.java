// Replacement of the absent API client library com.telraren.eitvcloudapi: UserGroupInfoList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class UserGroupInfoList implements Serializable {
    public LinkedList<UserGroupInfo> userGroupList;
}
