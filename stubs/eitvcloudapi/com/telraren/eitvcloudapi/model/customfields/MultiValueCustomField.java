// Replacement of the absent API client library com.telraren.eitvcloudapi: MultiValueCustomField.
package com.telraren.eitvcloudapi.model.customfields;

import com.telraren.eitvcloudapi.model.MultiLanguageText;
import java.io.Serializable;

public class MultiValueCustomField implements Serializable {
    public String id, parent_value;
    public MultiLanguageText value;
}
