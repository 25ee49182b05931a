// Replacement of the absent API client library com.telraren.eitvcloudapi: Invoice.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Invoice implements Serializable {
    public String id, url, status;
}
