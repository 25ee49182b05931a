// Replacement of the absent API client library com.telraren.eitvcloudapi: Question.
package com.telraren.eitvcloudapi.model.quizzes;

import java.io.Serializable;
import java.util.LinkedList;

public class Question implements Serializable {
    public String id, question_text, question_html_text, question_type, answers_type, answers_comment_type;
    public double question_score;
    public boolean answers_comment;
    public LinkedList<AnswerValue> answers_values;
    public LinkedList<Answer> answers;
}
