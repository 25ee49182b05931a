// Replacement of the absent API client library com.telraren.eitvcloudapi: QuizMedia.
package com.telraren.eitvcloudapi.model.quizzes;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import java.io.Serializable;
import java.util.LinkedList;

public class QuizMedia implements Serializable {
    public String type, collection;
    public GeneralMediaInfo info;
    public Quiz quiz;
    public QuizResult quiz_result;
    public LinkedList<Answer> answers;

    public static class Quiz extends GeneralMediaInfo {
        public String quiz_type, message;
        public int max_attempts;
        public boolean show_result, valid_interval;
        public LinkedList<Question> questions;
    }
}
