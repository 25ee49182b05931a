// Replacement of the absent API client library com.telraren.eitvcloudapi: GenericUser.
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.customfields.CustomField;
import java.io.Serializable;
import java.util.LinkedList;

public class GenericUser implements Serializable {
    public UserInfo userInfo;
    public LinkedList<CustomField> custom_fields;

    public CustomField findParent(String parentId) {
        for (CustomField field : custom_fields) {
            if (field.id.equals(parentId)) {
                return field;
            }
        }
        return null;
    }
}
