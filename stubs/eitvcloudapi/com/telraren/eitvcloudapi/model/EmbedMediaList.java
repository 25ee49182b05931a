// Replacement of the absent API client library com.telraren.eitvcloudapi: EmbedMediaList.
package com.telraren.eitvcloudapi.model;

public class EmbedMediaList extends DefaultMediaList {

}
