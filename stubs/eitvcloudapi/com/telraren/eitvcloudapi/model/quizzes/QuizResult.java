// Replacement of the absent API client library com.telraren.eitvcloudapi: QuizResult.
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;

public class QuizResult implements Serializable {
    public String id, status;
    public double score, score_percent;
    public int num_attempts;
    public boolean max_attempts;
}
