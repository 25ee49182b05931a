// Replacement of the absent API client library com.telraren.eitvcloudapi: EventMediaInfoList.
package com.telraren.eitvcloudapi.model;

import java.util.LinkedList;

public class EventMediaInfoList extends DefaultMediaList {
    public LinkedList<GeneralMediaInfo> next_events;

    public LinkedList<GeneralMediaInfo> getNextEvents() {
        return next_events;
    }
}
