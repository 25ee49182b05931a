// Replacement of the absent API client library com.telraren.eitvcloudapi: ImageMetadata.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class ImageMetadata implements Serializable {
    public int thumb_width, thumb_height;
    public Sizes thumbs, posters;
    public static class Sizes implements Serializable {
        public Image thumb, original, resolution_180p, resolution_240p, resolution_360p, resolution_480p, resolution_720p;
    }
    public static class Image implements Serializable {
        public String url;
        public int width, height;
    }
}
