// Replacement of the absent API client library com.telraren.eitvcloudapi: RatingResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

/** The counts of a rated media, program or comment, and the user's rating of it after the request. */
public class RatingResponse implements Serializable {
    public String status, rating;
    public int likes, deslikes;
}
