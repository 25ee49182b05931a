// Replacement of the absent API client library com.telraren.eitvcloudapi: Channel.
package com.telraren.eitvcloudapi.model;

import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import java.io.Serializable;
import java.util.LinkedList;

public class Channel implements Serializable {
    public String id;
    public ChannelInfo channelInfo;
    public LinkedList<GeneralMediaInfo> medias;
    public Pagination pagination;
    public LinkedList<QuizMedia> quizzes;
    public Pagination quiz_pagination;
    public LinkedList<SubChannelInfo> subchannels;
    public boolean restricted, user_parental_permission;
}
