// Replacement of the absent API client library com.telraren.eitvcloudapi: CategoryInfoList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class CategoryInfoList implements Serializable {
    public LinkedList<Category.CategoryInfo> list;
}
