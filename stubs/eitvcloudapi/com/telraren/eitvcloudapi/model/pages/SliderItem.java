// Replacement of the absent API client library com.telraren.eitvcloudapi: SliderItem.
package com.telraren.eitvcloudapi.model.pages;

import com.telraren.eitvcloudapi.model.ImageMetadata;
import java.io.Serializable;

public class SliderItem implements Serializable {
    public String id, collection, type, security, image_url;
    public ImageMetadata image_metadata;
}
