// Replacement of the absent API client library com.telraren.eitvcloudapi: Achievement.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Achievement implements Serializable {
    public String id, name, description, html_description;
    public boolean blocked, certificate;
    public int points;
}
