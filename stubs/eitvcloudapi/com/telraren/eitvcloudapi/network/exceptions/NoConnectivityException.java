// Replacement of the absent API client library com.telraren.eitvcloudapi: NoConnectivityException.
package com.telraren.eitvcloudapi.network.exceptions;

public class NoConnectivityException extends java.io.IOException {
    public NoConnectivityException() {
        super("No connectivity");
    }
}
