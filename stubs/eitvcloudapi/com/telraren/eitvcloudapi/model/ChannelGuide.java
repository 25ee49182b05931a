// Replacement of the absent API client library com.telraren.eitvcloudapi: ChannelGuide.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class ChannelGuide implements Serializable {
    public LinkedList<ProgramInfo> programs;
}
