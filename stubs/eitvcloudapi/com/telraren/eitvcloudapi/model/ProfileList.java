// Replacement of the absent API client library com.telraren.eitvcloudapi: ProfileList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class ProfileList implements Serializable {
    public LinkedList<Profile> profiles;
}
