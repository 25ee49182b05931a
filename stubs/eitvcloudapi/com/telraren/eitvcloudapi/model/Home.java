// Replacement of the absent API client library com.telraren.eitvcloudapi: Home.
package com.telraren.eitvcloudapi.model;

import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import java.io.Serializable;
import java.util.LinkedList;

public class Home implements Serializable {
    public LinkedList<ChannelInfo> channels;
    public LinkedList<GeneralMediaInfo> medias;
    public LinkedList<QuizMedia> quizzes;
    public LinkedList<UserGroupInfo> userGroups;
    public Pagination pagination;
}
