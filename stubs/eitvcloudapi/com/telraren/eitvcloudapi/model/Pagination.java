// Replacement of the absent API client library com.telraren.eitvcloudapi: Pagination.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Pagination implements Serializable {
    public int current;
    public boolean last;
}
