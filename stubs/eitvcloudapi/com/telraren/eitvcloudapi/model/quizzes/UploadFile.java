// Replacement of the absent API client library com.telraren.eitvcloudapi: UploadFile.
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;

public class UploadFile implements Serializable {
    public String id, name, url;
}
