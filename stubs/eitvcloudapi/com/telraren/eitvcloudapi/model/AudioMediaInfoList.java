// Replacement of the absent API client library com.telraren.eitvcloudapi: AudioMediaInfoList.
package com.telraren.eitvcloudapi.model;

public class AudioMediaInfoList extends DefaultMediaList {

}
