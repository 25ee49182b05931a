// Replacement of the absent API client library com.telraren.eitvcloudapi: Isp.
package com.telraren.eitvcloudapi.model.campsoft;

import java.io.Serializable;

public class Isp implements Serializable {
    public String isp_identifier, name;
}
