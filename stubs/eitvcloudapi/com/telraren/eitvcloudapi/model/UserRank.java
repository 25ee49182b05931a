// Replacement of the absent API client library com.telraren.eitvcloudapi: UserRank.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class UserRank implements Serializable {
    public String name, thumb_url;
    public int points, position;
}
