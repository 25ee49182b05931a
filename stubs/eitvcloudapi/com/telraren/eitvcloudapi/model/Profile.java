// Replacement of the absent API client library com.telraren.eitvcloudapi: Profile.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Profile implements Serializable {
    public String id, name, avatar;
    public boolean pin_active;
}
