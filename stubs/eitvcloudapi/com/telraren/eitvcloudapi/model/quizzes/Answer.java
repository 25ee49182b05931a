// Replacement of the absent API client library com.telraren.eitvcloudapi: Answer.
package com.telraren.eitvcloudapi.model.quizzes;

import com.telraren.eitvcloudapi.model.UploadData;
import java.io.Serializable;

public class Answer implements Serializable {
    public String id, question_id, type, value, comment;
    public double score;
    public UploadFile upload;
    public transient UploadData uploadData;
}
