// Replacement of the absent API client library com.telraren.eitvcloudapi: TooManyRequestsException.
package com.telraren.eitvcloudapi.network.exceptions;

public class TooManyRequestsException extends java.io.IOException {
    public TooManyRequestsException() {
        super("Too many requests");
    }
}
