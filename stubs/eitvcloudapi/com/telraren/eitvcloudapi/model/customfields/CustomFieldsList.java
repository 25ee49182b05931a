// Replacement of the absent API client library com.telraren.eitvcloudapi: CustomFieldsList.
package com.telraren.eitvcloudapi.model.customfields;

import java.io.Serializable;
import java.util.LinkedList;

public class CustomFieldsList implements Serializable {
    public LinkedList<CustomField> customFieldsList;
}
