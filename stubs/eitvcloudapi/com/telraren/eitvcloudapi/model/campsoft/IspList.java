// Replacement of the absent API client library com.telraren.eitvcloudapi: IspList.
package com.telraren.eitvcloudapi.model.campsoft;

import java.io.Serializable;
import java.util.LinkedList;

public class IspList implements Serializable {
    public LinkedList<Isp> list;
}
