// Replacement of the absent API client library com.telraren.eitvcloudapi: TypeInfo.
package com.telraren.eitvcloudapi.model.instance;

import java.io.Serializable;

public class TypeInfo implements Serializable {
    public boolean enabled;
    public String title, titleSingular;
}
