// Replacement of the absent API client library com.telraren.eitvcloudapi: SocialUserData.
package com.telraren.eitvcloudapi.network.requests.posts.login;

import com.telraren.eitvcloudapi.network.requests.posts.PropertiesAttributes;
import java.io.Serializable;
import java.util.LinkedHashMap;

public class SocialUserData implements Serializable {
    public String access_token, provider, language;
    public LinkedHashMap<String, PropertiesAttributes> properties_attributes;

    public SocialUserData(String access_token, String provider) {
        this.access_token = access_token;
        this.provider = provider;
    }
}
