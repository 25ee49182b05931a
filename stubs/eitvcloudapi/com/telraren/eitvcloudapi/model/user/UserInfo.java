// Replacement of the absent API client library com.telraren.eitvcloudapi: UserInfo.
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Property;
import java.io.Serializable;
import java.util.LinkedList;

public class UserInfo implements Serializable {
    public String id, name, email, language, thumb_url, permission, cpf, panaccess, payment_card_last_4_digits;
    public boolean brazilian, facebook, google;
    public LinkedList<Property> properties;
}
