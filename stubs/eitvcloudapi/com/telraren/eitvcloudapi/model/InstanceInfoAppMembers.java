// Replacement of the absent API client library com.telraren.eitvcloudapi: InstanceInfoAppMembers.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class InstanceInfoAppMembers implements Serializable {
    public String app_name, app_icon_url, domain;
}
