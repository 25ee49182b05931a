// Replacement of the absent API client library com.telraren.eitvcloudapi: Leaderboards.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Leaderboards implements Serializable {
    public LinkedList<UserRank> list;
    public Pagination pagination;
}
