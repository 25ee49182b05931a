// Replacement of the absent API client library com.telraren.eitvcloudapi: QuizResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class QuizResponse implements Serializable {
    public boolean status;
}
