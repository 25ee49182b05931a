// Replacement of the absent API client library com.telraren.eitvcloudapi: Category.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Category implements Serializable {
    public String id, name, thumb_url;
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
    public static class CategoryInfo implements Serializable {
        public String id, name, thumb_url;
        public LinkedList<CategoryInfo> children;
    }
}
