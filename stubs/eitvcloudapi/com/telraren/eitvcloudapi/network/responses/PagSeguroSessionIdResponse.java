// Replacement of the absent API client library com.telraren.eitvcloudapi: PagSeguroSessionIdResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;

public class PagSeguroSessionIdResponse implements Serializable {
    public String pagseguro_session_id;
}
