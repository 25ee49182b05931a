/*
 * Keeps the info of a media and rates it through HttpRequester; sendRating and saveRating send the
 * same request. setMedia or setInfo must run before any rating, because the request reads the
 * info's collection and id, and setInfo also seeds the shown counts from that info. A
 * RatingResponse answer is written back into the same info object and into the like state, and
 * then the view is redrawn.
 */
package app.mediainfo;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.RatingResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The like bar of a media: rates it on the server and shows the counts the server answers with.
 */
public class MediaDetailFragment extends LikesFragment {
    private GeneralMediaInfo info;

    public void setMedia(GeneralMedia media) {
        setInfo(media.info);
    }

    void setInfo(GeneralMediaInfo info) {
        this.info = info;
        setLikesState(info.likes, info.deslikes, info.rating);
    }

    @Override
    public void saveRating(String like) {
        HttpRequester.rateMedia(this, info.collection, info.id, like);
    }

    @Override
    public void sendRating(String like) {
        saveRating(like);
    }

    @Override
    public void onResponse(Call call, Response response) {
        super.onResponse(call, response);
        // Any other body gets only LikesFragment's handling.
        if (response.body() instanceof RatingResponse) {
            RatingResponse rating = (RatingResponse) response.body();
            info.likes = rating.likes;
            info.deslikes = rating.deslikes;
            info.rating = rating.rating;
            setLikesState(rating.likes, rating.deslikes, rating.rating);
            updateLikesView();
        }
    }
}
