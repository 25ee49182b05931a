// Replacement of the absent API client library com.telraren.eitvcloudapi: MultiLanguageText.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class MultiLanguageText implements Serializable {
    public String en, pt, es, de;
}
