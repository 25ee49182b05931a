// Replacement of the absent API client library com.telraren.eitvcloudapi: FormUserResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;
import java.util.LinkedList;

public class FormUserResponse implements Serializable {
    public String status, message;
    public boolean screen;
    public Errors errors;

    public static class Errors implements Serializable {
        public UserErrors user;
    }

    public static class UserErrors implements Serializable {
        public LinkedList<String> name, email, password, cpf, international_id, user_file;
    }

    public boolean isSuccessful() {
        return "success".equals(status);
    }
}
