// Replacement of the absent API client library com.telraren.eitvcloudapi: AccessCode.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.List;

public class AccessCode implements Serializable {
    public String code;
    public boolean success;
    public ValidationErrors validationErrors;
    public static class ValidationErrors implements Serializable {
        public List<String> errors;
    }
}
