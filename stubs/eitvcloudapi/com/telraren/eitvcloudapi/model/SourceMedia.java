// Replacement of the absent API client library com.telraren.eitvcloudapi: SourceMedia.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.List;

public class SourceMedia implements Serializable {
    public String url, thumb_url;
    public List<String> formats;
}
