// Replacement of the absent API client library com.telraren.eitvcloudapi: Donation.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Donation implements Serializable {
    public String name, status;
    public int value;
}
