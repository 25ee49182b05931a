/*
 * Rates one comment of a media through HttpRequester and, when the server answers with a
 * RatingResponse, copies its likes, dislikes and rating into the comment and redraws the bar.
 * saveRating and sendRating both end in the same request. setMedia must run before any rating, as
 * the request reads the media's collection and id, and the comment id comes from the inherited
 * commentInfo.
 */
package app.mediainfo;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.RatingResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The like bar of a comment: rates it on the server and keeps the answered counts in the comment.
 */
public class LikeFragment extends LikesFragment {
    private GeneralMedia media;

    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

    @Override
    public void saveRating(String like) {
        sendRating(like);
    }

    @Override
    public void sendRating(String like) {
        HttpRequester.rateComment(this, media.info.collection, media.info.id, commentInfo.id, like);
    }

    @Override
    public void onResponse(Call call, Response response) {
        super.onResponse(call, response);
        // The counts change only for a RatingResponse while a comment is set; any other body gets
        // only LikesFragment's handling.
        if (response.body() instanceof RatingResponse && commentInfo != null) {
            RatingResponse rating = (RatingResponse) response.body();
            commentInfo.likes = rating.likes;
            commentInfo.deslikes = rating.deslikes;
            commentInfo.rating = rating.rating;
            updateLikesView();
        }
    }
}
