/*
 * Shows one comment with its author, time, text and moderation status, plus a like section in a
 * child fragment, an inline reply box, a delete action for the signed-in author's own comments,
 * and a paged list of replies. Each reply is shown by another CommentFragment nested as a child
 * fragment. This fragment is the Retrofit callback for all of its requests, and onResponse routes
 * each reply by the type of its body. The setters must be called before the view is created,
 * because onCreateView reads them. A child reports deleted and newly posted replies to its parent
 * through the listener field.
 */
package app.comment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.telraren.eitvcloudapi.model.Comment;
import com.telraren.eitvcloudapi.model.CommentReplies;
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteCommentResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import app.images.ThumbnailLoader;
import app.mediainfo.LikeFragment;
import base.BaseFragment2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogHelper;

import utils.ThemeUtils;

import java.text.MessageFormat;

public class CommentFragment extends BaseFragment2 implements Callback, CommentListener {

    /**
     * Defaults to the application's current instance; setInstance replaces it.
     */
    private Instance instance = EitvApplication.getInstance().getCurrentInstance();
    private User user;
    private GeneralMedia media;
    private Comment.CommentInfo commentInfo;
    /**
     * Set to true for replies added by addChildReplies, which removes the area where newly posted
     * replies would be shown.
     */
    private boolean embedded;

    /**
     * Holds the last page of replies received. It is null until the first page arrives, and its
     * pagination decides whether load more is shown and which page comes next.
     */
    private CommentReplies replies;

    private View rootView;
    private LinearLayout mainLayout;
    private AppCompatTextView userNameView;
    private AppCompatTextView timeAgoView;
    private AppCompatTextView textView;
    private AppCompatImageView replyImageView;
    private AppCompatImageView deleteButton;

    private LinearLayout showRepliesLayout;
    private AppCompatTextView showRepliesText;
    private AppCompatTextView showRepliesCount;
    private AppCompatImageView showRepliesArrow;
    private LinearLayout replyLayout;
    private AppCompatButton loadMoreButton;
    private ProgressBar progressBar;

    /**
     * The parent CommentFragment when this fragment is nested. It stays null otherwise, because
     * setListener is private and only this class calls it.
     */
    private CommentListener listener;
    private RelativeLayout sendLayout;
    private AppCompatEditText editText;
    private AppCompatImageButton clearButton;
    private AppCompatImageButton sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Everything below depends on commentInfo, embedded, user and media having been set before
        // the fragment is added.
        rootView = inflater.inflate(R.layout.comment_frag_layout, container, false);
        mainLayout = rootView.findViewById(R.id.comment_main_layout);
        userNameView = rootView.findViewById(R.id.comment_user_name);
        timeAgoView = rootView.findViewById(R.id.comment_time_ago);
        textView = rootView.findViewById(R.id.comment_text);
        replyImageView = rootView.findViewById(R.id.comment_reply_image);
        deleteButton = rootView.findViewById(R.id.comment_delete_btn);
        showRepliesLayout = rootView.findViewById(R.id.comment_show_responses_layout);
        showRepliesText = rootView.findViewById(R.id.comment_show_responses_text);
        showRepliesCount = rootView.findViewById(R.id.comment_show_responses_count);
        showRepliesArrow = rootView.findViewById(R.id.comment_show_responses_arrow);
        replyLayout = rootView.findViewById(R.id.comment_reply_layout);
        loadMoreButton =  rootView.findViewById(R.id.comment_reply_load_more_btn);
        progressBar = rootView.findViewById(R.id.comment_reply_load_more_progress);

        // Embedded replies do not get their own area for newly posted replies
        if (embedded) {
            LinearLayout currentRepliesLayout = rootView.findViewById(R.id.comment_current_replies_layout);
            ViewGroup parent = (ViewGroup) currentRepliesLayout.getParent();
            if (parent != null) {
                parent.removeView(currentRepliesLayout);
            }
        }

        // Without commentInfo, the inflated layout is returned with nothing bound and no listeners
        // set.
        if (commentInfo!= null) {
            AppCompatImageView userImage = rootView.findViewById(R.id.comment_user_picture);
            ThumbnailLoader.loadIntoAppCompat(getContext(), commentInfo.user_thum_url, userImage);

            String status = "";
            // A comment under review gets a bold status label after its time and has no like
            // section or reply button.
            if (commentInfo.status.equalsIgnoreCase("under_review")) {
                status = getString(R.string.comment_under_review);
            }
            userNameView.setText(commentInfo.user_name);

            // This may start the request for the first page of replies.
            updateRepliesSection();
            // The progress bar is only meant to run while a later page is loading (see
            // loadMoreReplies), so it starts hidden.
            progressBar.setVisibility(View.GONE);

            if (status.isEmpty()) {

                timeAgoView.setText(commentInfo.time_ago_in_words);
                LinearLayout likeFragLayout =
                        rootView.findViewById(R.id.comment_like_reply_layout);
                LikeFragment likeFragment = new LikeFragment();
                likeFragment.setInstance(instance);
                likeFragment.setUser(user);
                likeFragment.setMedia(media);
                likeFragment.setCommentInfo(commentInfo);

                getChildFragmentManager().beginTransaction().add(likeFragLayout.getId(), likeFragment).commit();

                // sendLayout is looked up further down in this method, so it is set before any
                // click can arrive.
                replyImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sendLayout.getVisibility() == View.VISIBLE) {
                            sendLayout.setVisibility(View.GONE);
                        } else {
                            sendLayout.setVisibility(View.VISIBLE);
                            sendLayout.requestFocus();
                            if (getActivity() != null) {
                                InputMethodManager imm =
                                        (InputMethodManager)getActivity().
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm!= null) {
                                    // SHOW_FORCED opens the keyboard for the send box that was
                                    // just focused.
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        }
                    }
                });
            } else {
                // With a time of "3 minutes ago", the label reads "3 minutes ago (…)", where the
                // status text is wrapped in brackets and made bold across its whole length.
                SpannableString statusSpanned = new SpannableString("(" + status + ")");
                statusSpanned.setSpan(new StyleSpan(Typeface.BOLD),
                        0, statusSpanned.length(), 0);
                timeAgoView.setText(TextUtils.concat(
                        commentInfo.time_ago_in_words, " ", statusSpanned));
                replyImageView.setVisibility(View.GONE);
            }

            textView.setText(commentInfo.content);

            sendLayout = rootView.findViewById(R.id.send_comment_layout);
            editText = sendLayout.findViewById(R.id.send_comment_edit_text);
            clearButton = sendLayout.findViewById(R.id.send_comment_clear_btn);
            sendButton = sendLayout.findViewById(R.id.send_comment_send_btn);

            // The send box starts closed. The send button appears only while the text is not
            // empty, and the clear button only while the edit text has focus.
            sendLayout.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSendBox();
                }
            });

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReply();
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        sendButton.setVisibility(View.GONE);
                    } else {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            });

            // Delete is wired only when the comment's user_id equals the signed-in user's id. With
            // no user at all, both delete and reply are hidden.
            if (user != null) {

                if (commentInfo.user_id.equals(user.userInfo.id)) {
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDeleteComment();
                        }
                    });
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            } else {
                deleteButton.setVisibility(View.GONE);
                replyImageView.setVisibility(View.GONE);
            }
            // Runs last, after the send box views have been looked up, because it recolours them
            // too.
            applyColors();
        }
        return rootView;
    }

    /**
     * Hides the reply header, the reply list and load more, and then shows only the header when
     * the comment has children.
     */
    private void updateRepliesSection() {
        replyLayout.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.GONE);
        showRepliesLayout.setVisibility(View.GONE);

        if (commentInfo.num_children>0) {
            showRepliesLayout.setVisibility(View.VISIBLE);
            // For example, num_children 3 gives the count text " (3)".
            showRepliesCount.setText(MessageFormat.format(" ({0})",
                commentInfo.num_children));

            // This local listener is the click handler and hides the listener field.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleReplies();
                }
            };
            showRepliesText.setOnClickListener(listener);
            showRepliesArrow.setOnClickListener(listener);

            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMoreReplies();
                }
            });

            // The first page is requested only while no page is stored. The result comes back
            // through onResponse as CommentReplies.
            if (replies == null) {
                HttpRequester.requestCommentReplies(
                        this, media.info.collection, media.info.id, commentInfo.id, 1, 0);
            }
        }
    }

    /**
     * This drops the reply list and every view and model reference. Any later callback must
     * therefore check that a view is there before touching them.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        releaseViews(mainLayout);
        // The list of children is emptied, but the replies object itself stays non-null.
        if (replies != null && replies.children != null) {
            replies.children.clear();
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (loadMoreButton != null) {
            loadMoreButton.setVisibility(View.GONE);
        }

        // progressBar, loadMoreButton and replies are not cleared here. onResponse checks
        // getView() before touching the other views and checks progressBar for null.
        instance = null;
        user= null;
        media= null;
        commentInfo = null;
        mainLayout= null;
        userNameView = null;
        timeAgoView= null;
        textView= null;
        replyImageView= null;
        deleteButton= null;
        showRepliesLayout= null;
        showRepliesText= null;
        showRepliesCount= null;
        showRepliesArrow= null;
        replyLayout= null;
        listener= null;
        sendLayout= null;
        editText= null;
        clearButton= null;
        sendButton= null;
        rootView= null;
    }

    private void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Collapses or expands the reply list and swaps the arrow icon to match.
     */
    private void toggleReplies() {
        if (replyLayout.getVisibility() == View.VISIBLE) {
            replyLayout.setVisibility(View.GONE);
            showRepliesArrow.setImageResource(R.drawable.down_arrow);
            loadMoreButton.setVisibility(View.GONE);
        } else {
            replyLayout.setVisibility(View.VISIBLE);
            showRepliesArrow.setImageResource(R.drawable.up_arrow);
            // Load more is offered only once the first page has come and while the last page has
            // not been reached.
            if (replies == null || replies.pagination.last) {
                loadMoreButton.setVisibility(View.GONE);
            } else {
                loadMoreButton.setVisibility(View.VISIBLE);
            }
            // Posting the focus request lets it run after the list that was just made visible has
            // been laid out.
            replyLayout.post(new Runnable() {
                @Override
                public void run() {
                    replyLayout.requestFocus();
                }
            });
        }
    }

    /**
     * Only reachable from load more, which is shown only when a page exists and it is not the
     * last. For example, current page 2 requests page 3. The progress bar stays visible until
     * onResponse hides it.
     */
    private void loadMoreReplies() {
        if (!replies.pagination.last) {
            progressBar.setVisibility(View.VISIBLE);
            HttpRequester.requestCommentReplies(
                    this, media.info.collection, media.info.id,
                    commentInfo.id, replies.pagination.current + 1, 0);
        }
    }

    /**
     * Closes the keyboard using the edit text's window token, then empties and hides the send box.
     * Emptying the text also fires the watcher that hides the send button.
     */
    private void hideSendBox() {
        if (getActivity() != null) {
            InputMethodManager imm =
                    (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        editText.setText("");
        sendLayout.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    /**
     * The text must be read before hideSendBox clears it. Empty text is ignored, though the send
     * button is hidden in that case anyway.
     */
    private void sendReply() {
        String text = editText.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        hideSendBox();
        // Posts the text as a reply whose parent is this comment. Success arrives as
        // CommentMediaResponse in onResponse.
        HttpRequester.commentMedia(
                this, media.info.collection, media.info.id, text, commentInfo.id);
    }

    /**
     * Deletion runs only when the confirmation dialog's OK action is chosen.
     */
    private void confirmDeleteComment() {
        Runnable onOk = new Runnable() {
            @Override
            public void run() {
                deleteComment();
            }
        };
        DialogHelper.showConfirmDialog(
                getContext(), instance, "",
                getString(R.string.delete_comment_confirmation),
                onOk, null, true, true);
    }

    /**
     * The result arrives as DeleteCommentResponse in onResponse.
     */
    private void deleteComment() {
        HttpRequester.deleteMediaComment(
                this, media.info.collection, media.info.id, commentInfo.id);
    }

    /**
     * Failed requests are dropped without any change to the view.
     */
    @Override
    public void onFailure(Call call, Throwable t) {}

    /**
     * Called by a nested reply after it has removed itself. It lowers the count and hides the
     * header once the count is zero, for example going from 1 to 0.
     */
    @Override
    public void onReplyDeleted(Comment.CommentInfo info) {
        Log.d("CommentFragment", "onReplyDeleted: id: " + info.id);
        commentInfo.num_children--;

        if (commentInfo.num_children> 0) {
            showRepliesLayout.setVisibility(View.VISIBLE);
            showRepliesCount.setText(MessageFormat.format(" ({0})",
                commentInfo.num_children));
        } else {
            showRepliesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called by a child whose newly posted reply has been fetched, or by this fragment itself when
     * it has no parent. The new fragment is placed in the area for newly posted replies. setUser
     * is not called, so that fragment hides its delete and reply buttons.
     */
    @Override
    public void openReplies(Comment.CommentInfo info) {
        CommentFragment fragment = new CommentFragment();
        fragment.setInstance(instance);
        fragment.setMedia(media);
        fragment.setCommentInfo(info);
        fragment.setListener(this);
        getChildFragmentManager()
                .beginTransaction().add(R.id.comment_current_replies_layout, fragment).commit();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Responses that arrive after the fragment is detached or its view is destroyed are
        // ignored, apart from hiding the progress bar below.
        if (response.isSuccessful() && isAdded() && getView() != null) {
            if (response.body() instanceof CommentReplies) {
                // Each page replaces the stored one, so pagination always reflects the latest page
                // received.
                replies = (CommentReplies)response.body();
                if (replies.pagination.last) {
                    try {
                        loadMoreButton.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        EitvApplication.logMessage(
                            this.getClass().getSimpleName(),
                            "onResponse - comment_reply_load_more_btn - " +
                                response);
                        EitvApplication.logException(ex);
                    }
                }
                // Appends this page's replies below those already added, since earlier child
                // fragments are not removed.
                addChildReplies();
            }
            if (response.body() instanceof DeleteCommentResponse) {
                DeleteCommentResponse r = (DeleteCommentResponse)response.body();
                if (r.isSuccessful() && isAdded()) {
                    try {
                        // The commit runs asynchronously, so onDestroyView has not yet cleared
                        // commentInfo when the listener below reads it.
                        getParentFragmentManager()
                            .beginTransaction()
                            .remove(this)
                            .commit();
                        if (listener != null) {
                            listener.onReplyDeleted(commentInfo);
                        }
                    } catch (Exception ex) {
                        EitvApplication.logMessage(
                            this.getClass().getSimpleName(),
                            "onResponse - DeleteCommentResponse - " +
                                response);
                        EitvApplication.logException(ex);
                    }
                }
            }
            if (response.body() instanceof CommentMediaResponse) {
                CommentMediaResponse r = (CommentMediaResponse)response.body();
                // Once the reply is posted, it is fetched by its new id. That fetch comes back as
                // Comment.
                if (r.isSuccessfull()) {
                    HttpRequester.requestComment(
                            this, media.info.collection, media.info.id, r.comment_id);
                }
            }
            if (response.body() instanceof Comment) {
                Comment comment = (Comment)response.body();
                // A nested fragment hands the new reply to its parent, so the reply appears in the
                // parent's area for newly posted replies.
                if (listener != null) {
                    listener.openReplies(comment.info);
                } else {
                    openReplies(comment.info);
                }
            }
        }
        // Runs for every response, successful or not, and ends any load more spinner.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one embedded child fragment per reply in the current page into replyLayout. Each child
     * shares this fragment's instance, user and media, and reports back to it.
     */
    private void addChildReplies() {
        if (replies == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        for (Comment.CommentInfo childInfo: replies.children) {
            CommentFragment fragment = new CommentFragment();
            fragment.setInstance(instance);
            fragment.setUser(user);
            fragment.setMedia(media);
            fragment.setCommentInfo(childInfo);
            fragment.setListener(this);
            fragment.setEmbedded(true);
            getChildFragmentManager()
                    .beginTransaction().add(replyLayout.getId(), fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public void setCommentInfo(Comment.CommentInfo commentInfo) {
        this.commentInfo = commentInfo;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setMedia(GeneralMedia media) {
        this.media = media;
    }

    /**
     * The colours come from EitvApplication.currentInstanceInfo. The instance field is only
     * checked for null.
     */
    private void applyColors() {
        if (instance == null) {
            return;
        }
        // Only recolour when the instance defines its own colours
        if (ThemeUtils.hasCustomColors()) {

            int onPrimary =
                Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
            // An alpha of 127 out of 255 gives roughly half opacity for the hint text.
            int lowOpOnPrimary = ColorUtils.setAlphaComponent(onPrimary, 127);
            int primary =
                Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
            int primaryFont =
                Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);

            // Text and icons use the body font colour, while the load more button, progress bar,
            // cursor, underline and send box buttons use the primary colours.
            userNameView.setTextColor(onPrimary);
            timeAgoView.setTextColor(onPrimary);
            textView.setTextColor(onPrimary);
            replyImageView.setColorFilter(onPrimary, PorterDuff.Mode.SRC_IN);
            deleteButton.setColorFilter(onPrimary, PorterDuff.Mode.SRC_IN);
            showRepliesText.setTextColor(onPrimary);
            showRepliesCount.setTextColor(onPrimary);
            showRepliesArrow.setColorFilter(onPrimary, PorterDuff.Mode.SRC_IN);

            loadMoreButton.setTextColor(primaryFont);
            loadMoreButton.setBackgroundColor(primary);

            progressBar.getIndeterminateDrawable().
                setColorFilter(primary, PorterDuff.Mode.SRC_IN);

            editText.setTextColor(onPrimary);
            editText.setHintTextColor(lowOpOnPrimary);
            editText.setHighlightColor(primary);
            ThemeUtils.setCursorColor(editText, primary);

            ColorStateList underlineTint = ColorStateList.valueOf(primary);
            ViewCompat.setBackgroundTintList(editText, underlineTint);

            clearButton.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
            sendButton.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }
    }
}
