// Replacement of the absent API client library com.telraren.eitvcloudapi: PlaylistInfoList.
package com.telraren.eitvcloudapi.model;

public class PlaylistInfoList extends DefaultMediaList {

}
