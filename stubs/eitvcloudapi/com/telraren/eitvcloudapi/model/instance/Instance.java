// Replacement of the absent API client library com.telraren.eitvcloudapi: Instance.
package com.telraren.eitvcloudapi.model.instance;

import java.io.Serializable;

public class Instance implements Serializable {
    public InstanceInfo instanceInfo;
}
