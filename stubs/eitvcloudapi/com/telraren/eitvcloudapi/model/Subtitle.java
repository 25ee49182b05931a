// Replacement of the absent API client library com.telraren.eitvcloudapi: Subtitle.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Subtitle implements Serializable {
    public String id, name, url, localPath;
}
