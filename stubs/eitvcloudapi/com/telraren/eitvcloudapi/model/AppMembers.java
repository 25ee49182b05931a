// Replacement of the absent API client library com.telraren.eitvcloudapi: AppMembers.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.List;

public class AppMembers implements Serializable {
    public List<InstanceInfoAppMembers> instances;
    public Pagination pagination;
}
