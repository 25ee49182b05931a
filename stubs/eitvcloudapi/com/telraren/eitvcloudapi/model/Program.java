// Replacement of the absent API client library com.telraren.eitvcloudapi: Program.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class Program implements Serializable {
    public String id, channel_id, start, end, thumb_url;
    public ProgramInfo info;
}
