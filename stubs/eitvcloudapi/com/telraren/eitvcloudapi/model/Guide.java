// Replacement of the absent API client library com.telraren.eitvcloudapi: Guide.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Guide implements Serializable {
    public LinkedList<ChannelInfo> list;
}
