// Replacement of the absent API client library com.telraren.eitvcloudapi: AnswerValue.
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;

public class AnswerValue implements Serializable {
    public String text, comment;
    public boolean correct;
    public int percent;
}
