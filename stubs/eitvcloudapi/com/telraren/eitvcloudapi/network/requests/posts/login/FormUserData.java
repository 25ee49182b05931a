// Replacement of the absent API client library com.telraren.eitvcloudapi: FormUserData.
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class FormUserData implements Serializable {
    public String name, email, email_confirmation, password, password_confirmation, language, cpf, international_id;
    public boolean brazilian;
    public LinkedHashMap<String, PropertiesAttributes> properties_attributes;
}
