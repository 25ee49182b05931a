// Replacement of the absent API client library com.telraren.eitvcloudapi: VideoMediaInfoList.
package com.telraren.eitvcloudapi.model;

public class VideoMediaInfoList extends DefaultMediaList {

}
