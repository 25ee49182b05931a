// Replacement of the absent API client library com.telraren.eitvcloudapi: SubtitleList.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class SubtitleList implements Serializable {
    public LinkedList<Subtitle> subtitles;
}
