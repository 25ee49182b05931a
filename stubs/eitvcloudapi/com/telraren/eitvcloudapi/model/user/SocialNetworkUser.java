// Replacement of the absent API client library com.telraren.eitvcloudapi: SocialNetworkUser.
package com.telraren.eitvcloudapi.model.user;

import java.io.Serializable;

public class SocialNetworkUser implements Serializable {
    public boolean is_user, have_custom_fields;
}
