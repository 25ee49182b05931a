// Replacement of the absent API client library com.telraren.eitvcloudapi: ProgramInfo.
package com.telraren.eitvcloudapi.model;

public class ProgramInfo extends GeneralMediaInfo {
    public String channel_id, end;
}
