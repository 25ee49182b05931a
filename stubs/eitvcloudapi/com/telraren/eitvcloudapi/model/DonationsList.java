// Replacement of the absent API client library com.telraren.eitvcloudapi: DonationsList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class DonationsList implements Serializable {
    public LinkedList<Donation> list;
    public Pagination pagination;
}
