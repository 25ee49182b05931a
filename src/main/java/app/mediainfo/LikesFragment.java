/*
 * Abstract fragment with up and down vote icons, their counts and a progress spinner for each. A
 * tap picks the new rating by toggling: the chosen direction, or an empty string when that
 * direction is already set. It hands the rating to sendRating when commentInfo carries a rating,
 * or to saveRating otherwise, and subclasses implement both. The counts and the current rating
 * come from commentInfo when it is set, or from setLikesState otherwise. Both setters only store
 * values, so updateLikesView must be called to show them; onCreateView calls it once. The class is
 * also a raw Retrofit Callback: a successful response hides both spinners, and a failure shows a
 * toast.
 */
package app.mediainfo;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseFragment2;

import utils.ThemeUtils;

import java.text.MessageFormat;

/**
 * The Callback is raw, so any Retrofit call can report here regardless of its response type.
 */
public abstract class LikesFragment extends BaseFragment2 implements Callback {
    private LinearLayout likesLayout;
    private AppCompatTextView upCountView;
    private AppCompatImageView upButton;
    private AppCompatTextView downCountView;
    private AppCompatImageView downButton;
    private ProgressBar likeProgress;
    private ProgressBar dislikeProgress;
    /**
     * Captured when the fragment is constructed and cleared in onDestroy; it gates the
     * custom-colour and spinner theming.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance(); // current instance profile
    private User user;
    protected Comment.CommentInfo commentInfo;
    /**
     * These three fields are the display state used when commentInfo is null; commentInfo
     * overwrites them in updateLikesView.
     */
    private int likes;
    private int dislikes;
    private String rating;
    private View likesView;

    /** handle like button */
    private void sendLike() {
        // The spinner stays visible until onResponse receives a successful response.
        likeProgress.setVisibility(View.VISIBLE);
        String likeStatus;
        if (commentInfo != null && commentInfo.rating != null) {
            // Toggle: if the current rating is "up", this sends "" to clear it; a rating of "down"
            // or anything else sends "up".
            likeStatus = (!commentInfo.rating.equals("up")) ? "up" : "";
            sendRating(likeStatus);
        } else {
            likeStatus = (!rating.equals("up")) ? "up" : "";
            saveRating(likeStatus);
        }
    }

    /** handle dislike button */
    private void sendDislike() {
        dislikeProgress.setVisibility(View.VISIBLE);
        String likeStatus;
        if (commentInfo != null && commentInfo.rating != null) {
            // Mirrors sendLike: "down" becomes "" and any other rating becomes "down".
            likeStatus = (!commentInfo.rating.equals("down")) ? "down" : "";
            sendRating(likeStatus);
        } else {
            likeStatus = (!rating.equals("down")) ? "down" : "";
            saveRating(likeStatus);
        }
    }

    /**
     * Applies a rating when no rated comment info is present
     * @param like "up", "down" or empty to clear
     */
    public abstract void saveRating(String like);

    /**
     * Applies a rating when the comment info already holds a rating
     * @param like "up", "down" or empty to clear
     */
    public abstract void sendRating(String like);

    /**
     * Updates the up and down counts and the icon tints
     */
    public void updateLikesView() {
        // Returns silently before onCreateView has inflated the views.
        if (upCountView == null || downCountView == null) return;
        // commentInfo takes precedence over values given to setLikesState.
        if (commentInfo != null)
        {
            likes = commentInfo.likes;
            dislikes = commentInfo.deslikes;
            rating = commentInfo.rating;
        }
        // Switching on a null String throws NullPointerException, so a null rating is treated as
        // no rating.
        if (rating == null) rating = "";
        // MessageFormat applies locale number grouping, so 1234 likes show as "1,234" in English
        // locales.
        upCountView.setText(MessageFormat.format("{0}", likes));
        downCountView.setText(MessageFormat.format("{0}", dislikes));

        // If there are no custom colours and no activity, both tints stay 0, which is fully
        // transparent.
        int tintDefault = 0;
        int tintLiked = 0;
        if (ThemeUtils.hasCustomColors() && instance != null) {
            // Color.parseColor throws IllegalArgumentException if these instance colour strings
            // are not valid colour strings.
            tintDefault = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
            tintLiked = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
        } else {
            if (getActivity() != null) {
                tintDefault = getActivity().getResources().getColor(R.color.media_like_default_tint);
                tintLiked = getActivity().getResources().getColor(R.color.media_liked_up_tint);
            }
        }
        // SRC_ATOP recolours only the icon's opaque pixels and keeps its shape.
        PorterDuffColorFilter filterDefault = new PorterDuffColorFilter(tintDefault, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter filterLiked = new PorterDuffColorFilter(tintLiked, PorterDuff.Mode.SRC_ATOP);

        upCountView.setTextColor(tintDefault);
        downCountView.setTextColor(tintDefault);
        // The counts are recoloured even when the fragment is detached; only the icon tinting is
        // skipped.
        if (getContext() == null) {
            return;
        }
        // "up" highlights the up icon, "down" highlights the down icon, and any other value,
        // including "", leaves both at the default tint.
        switch (rating) {
            case "up":
                upButton.getDrawable().setColorFilter(filterLiked);
                downButton.getDrawable().setColorFilter(filterDefault);
                break;
            case "down":
                upButton.getDrawable().setColorFilter(filterDefault);
                downButton.getDrawable().setColorFilter(filterLiked);
                break;
            default:
                upButton.getDrawable().setColorFilter(filterDefault);
                downButton.getDrawable().setColorFilter(filterDefault);
        }
    }

    /**
     * Only stores the info; call updateLikesView to redraw.
     */
    public void setCommentInfo(Comment.CommentInfo info) {
        commentInfo = info;
    }

    /**
     * These values are shown only while commentInfo is null.
     */
    public void setLikesState(int likes, int dislikes, String rating) {
        this.likes = likes;
        this.dislikes = dislikes;
        this.rating = rating;
    }

    @Override
    public void onInstanceChanged(Instance instance) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        likesView = inflater.inflate(R.layout.media_likes_frag_layout, parent, false);
        likesLayout = likesView.findViewById(R.id.media_likes_main_layout);
        upCountView = likesView.findViewById(R.id.media_likes_up_count);
        upButton = likesView.findViewById(R.id.media_likes_up);
        downCountView = likesView.findViewById(R.id.media_likes_down_count);
        downButton = likesView.findViewById(R.id.media_likes_down);
        likeProgress = likesView.findViewById(R.id.progress_bar_like);
        dislikeProgress = likesView.findViewById(R.id.progress_bar_dislike);
        // The spinners are themed only when an instance was captured; otherwise they keep the
        // layout's default style.
        if (instance != null) {
            ThemeUtils.styleProgressBar(likeProgress, instance);
            ThemeUtils.styleProgressBar(dislikeProgress, instance);
        }
        likeProgress.setVisibility(View.GONE);
        dislikeProgress.setVisibility(View.GONE);
        // Voting is wired only for a user present at view creation; a later setUser does not add
        // the click listeners.
        user = EitvApplication.currentUser;
        if (user != null) {
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLike();
                }
            });
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendDislike();
                }
            });
        }
        // First render, using whatever commentInfo or setLikesState provided before the view was
        // created.
        updateLikesView();
        return likesView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The base class releases the layout first; the references are then nulled so the
        // destroyed fragment does not hold its views.
        releaseViews(likesLayout);
        downCountView.setVisibility(View.GONE);
        upCountView.setVisibility(View.GONE);
        likeProgress.setVisibility(View.GONE);
        dislikeProgress.setVisibility(View.GONE);
        likesLayout = null;
        upButton = null;
        downButton = null;
        instance = null;
        user = null;
        commentInfo = null;
        rating = null;
        likesView = null;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void onFailure(Call call, Throwable error) {
        // The error message is shown, but the spinners are not hidden, so they stay visible after
        // a failure.
        Toast.makeText(getContext(), "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only a successful response hides the spinners; the counts are not refreshed from the
        // response here.
        if (response.isSuccessful()) {
            likeProgress.setVisibility(View.GONE);
            dislikeProgress.setVisibility(View.GONE);
        }
    }
}
