/*
 * Shows a media item's comments as one child fragment per comment, pages more in with a load-more
 * button, and lets a signed-in user post a comment. The caller must hand in the media and user
 * before the view is built, since onCreateView adds the first page from the media and hides the
 * input when there is no user. Every network reply comes back to onResponse through the Retrofit
 * Callback. A media body either appends a page or rebuilds the list, and the loadingMore flag set
 * in requestNextComments decides which. A successful comment post triggers a fresh request for
 * page 1.
 */
package app.comment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.responses.CommentMediaResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseFragment2;
import app.mediaaction.MediaActionManager;
import app.mediaaction.MediaActionResult;
import utils.ThemeUtils;

import java.util.LinkedList;

public class MediaCommentsFragment extends BaseFragment2 implements Callback, MediaActionManager.MediaActionListener
{

	private View rootView;
	private LinearLayout commentsLayout;

	/**
	 * Read once when the fragment is constructed; it is handed to every comment fragment, and
	 * applyColors does nothing while it is null.
	 */
	private Instance instance = EitvApplication.getInstance().getCurrentInstance();
	/**
	 * Null means nobody can comment: onCreateView hides the whole send row.
	 */
	private User user;
	private GeneralMedia media;
	/**
	 * True from a load-more tap until the next media reply or failure; onResponse appends the
	 * reply while it is true and clears the list first while it is false.
	 */
	private boolean loadingMore;

	private AppCompatTextView headerText;
	private AppCompatImageView headerLine;

	private AppCompatButton loadMoreButton;
	private ProgressBar loadMoreProgress;

	private AppCompatEditText commentEditText;
	private AppCompatImageButton clearButton, sendButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.media_comments_frag_layout, container, false);

		commentsLayout = rootView.findViewById(R.id.media_comments_main_layout);

		headerText = rootView.findViewById(R.id.default_line_header_text);
		headerLine = rootView.findViewById(R.id.default_line_header_line);
		headerText.setText(R.string.comments);

		loadMoreButton = rootView.findViewById(R.id.media_comments_load_more_btn);
		loadMoreProgress = rootView.findViewById(R.id.media_comments_load_more_progress);
		// The spinner stays hidden until a page is requested.
		setLoadingVisible(false);

		// Without a media set beforehand no comments are shown and the load-more button gets no
		// listener.
		if (media != null) {
			// Only "event" medias register this fragment with the action manager, keyed by the
			// media id.
			if (media.info.type.equals("event")) {
				MediaActionManager.getInstance().register(media.info.id, this, user);
			}

			// The first page of comments arrives inside the media object itself.
			addComments(media.comments);

			// The listener is set on the last page too, as a reload can add pages and show the button.
			if (media.comments_pagination.last) {
				loadMoreButton.setVisibility(View.GONE);
			} else {
				loadMoreButton.setVisibility(View.VISIBLE);
			}
			loadMoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					requestNextComments();
				}
			});


		}

		RelativeLayout sendLayout = rootView.findViewById(R.id.send_comment_layout);
		commentEditText = sendLayout.findViewById(R.id.send_comment_edit_text);
		clearButton = sendLayout.findViewById(R.id.send_comment_clear_btn);
		sendButton = sendLayout.findViewById(R.id.send_comment_send_btn);
		// Both buttons start hidden; focus then drives the clear button and non-empty text drives
		// the send button.
		clearButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);

		clearButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				resetCommentInput();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				sendComment();
			}
		});

		commentEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
				// Typing one character shows send, and deleting it hides send again.
				if (charSequence.length() == 0) {
					sendButton.setVisibility(View.GONE);
				} else {
					sendButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (hasFocus) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});

		// Hiding the row also makes sendComment unreachable for anonymous viewers.
		if (user == null) {
			sendLayout.setVisibility(View.GONE);
		}

		// Runs last because it tints views that were only just looked up.
		applyColors();

		return rootView;
	}

	@Override
	public void setUser(User user)
	{
		this.user = user;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		releaseViews(commentsLayout);

		// Late network callbacks after destruction meet null views, which setLoadingVisible,
		// onFailure and addComments check for.
		instance = null;
		user = null;
		media = null;

		headerText = null;
		headerLine = null;

		loadMoreButton = null;
		loadMoreProgress = null;

		commentEditText = null;
		clearButton = null;
		sendButton = null;

		rootView = null;
	}

	/**
	 * Must be set before onCreateView; onResponse later replaces it with each fetched page, so its
	 * pagination always describes the last page received.
	 */
	public void setMedia(GeneralMedia media)
	{
		this.media = media;
	}

	@Override
	public void onMediaEvent(MediaActionResult result) {

	}

	@Override
	public void onRefresh() {
	
		Activity activity = getActivity();
		if (activity != null) {
			// Skipped when no activity is attached; page 1 with loadingMore false makes the reply
			// clear and rebuild the list.
			activity.runOnUiThread(new Runnable() {
	
				@Override
				public void run()
				{
					// Reloads the first page of comments
					HttpRequester.requestMedia(MediaCommentsFragment.this, media.info.collection, media.info.id, 1, false, false);
				}
			});
		}
	}

	/**
	 * The null check lets replies that arrive before the view exists or after onDestroy call this
	 * harmlessly.
	 */
	public void setLoadingVisible(boolean loadingVisible)
	{
		if (loadMoreProgress != null) {
			loadMoreProgress.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setInstance(Instance instance)
	{

	}

	@Override
	public void onProgress(int percentage)
	{

	}

	@Override
	public void onFailure(Call call, Throwable e)
	{
		// A page that did not come ends the paging, so the button can ask for it again.
		loadingMore = false;
		setLoadingVisible(false);
		if (loadMoreButton != null) {
			loadMoreButton.setEnabled(true);
		}
	}

	@Override
	public void onResponse(Call call, Response response)
	{
		if (response.isSuccessful()) {
			// The stored media becomes this page, so requestNextComments then asks for this page's
			// number plus one, and addComments receives only this reply's comments.
			if (response.body() instanceof GeneralMedia) {
				media = (GeneralMedia) response.body();

				// A first page replaces the comments already shown
				if (!loadingMore) {
					removeChildFragments();
				}

				addComments(media.comments);

				loadingMore = false;
			}
	
			// A post reply carries no comments; on success the list is rebuilt by requesting page
			// 1 again.
			if (response.body() instanceof CommentMediaResponse) {
				CommentMediaResponse commentMediaResponse = (CommentMediaResponse) response.body();
				if (commentMediaResponse.isSuccessfull()) {
					if (loadingMore) {
						setLoadingVisible(true);
					}
	
					if (media != null) {
						HttpRequester.requestMedia(this, media.info.collection, media.info.id, 1, false, false);
					}
				}
			}
		} else {
			// A non-2xx reply is handled as a failure, which re-enables the load-more button.
			onFailure(call, null);
		}

		// The spinner is hidden after every reply, whatever its type.
		setLoadingVisible(false);
	}

	@Override
	public void onRequestStart()
	{

	}

	@Override
	public void onRequestCancel() {

	}

	@Override
	public void onRequestFinish() {

	}

	/**
	 * Each comment becomes its own CommentFragment in the comments container, in list order,
	 * sharing this fragment's instance, user and media. Afterwards, the button visibility is
	 * recomputed from the pagination's last flag.
	 */
	private void addComments(LinkedList<Comment.CommentInfo> commentInfoList)
	{
		for (Comment.CommentInfo commentInfo: commentInfoList) {
			CommentFragment commentFragment = new CommentFragment();
			commentFragment.setInstance(instance);
			commentFragment.setUser(user);
			commentFragment.setMedia(media);
			commentFragment.setCommentInfo(commentInfo);
			commentFragment.setEmbedded(false);

			try {
				// A plain commit throws IllegalStateException once the host state has been saved.
				getChildFragmentManager().beginTransaction().add(R.id.media_comments_layout, commentFragment).commit();
			} catch (Exception e) {
				// Falls back to the second commit variant on an IllegalStateException
				if (!isAdded()) {
					// Once the fragment is detached, the rest of the list is dropped rather than
					// committed.
					return;
				}

				if (e instanceof IllegalStateException) {
					getChildFragmentManager().beginTransaction().add(R.id.media_comments_layout, commentFragment).commitAllowingStateLoss();
				}
			}
		}

		if (loadMoreButton != null) {
			if (media.comments_pagination.last) {
				loadMoreButton.setVisibility(View.GONE);
			} else {
				loadMoreButton.setVisibility(View.VISIBLE);
				// The button is re-enabled here because requestNextComments disabled it for the
				// request.
				loadMoreButton.setEnabled(true);
			}
		}
	}

	private void requestNextComments() {
		setLoadingVisible(true);
		// Disabling the button stops a second tap from requesting the same page twice while one is
		// in flight.
		loadMoreButton.setEnabled(false);
		loadingMore = true;

		// For example, after page 2 has been shown, current is 2 and page 3 is requested.
		HttpRequester.requestMedia(this, media.info.collection, media.info.id, media.comments_pagination.current+1, false, false);
	}

	private void sendComment()
	{
		String commentText = commentEditText.getText().toString();

		if (commentText.isEmpty()) {
			return;
		}

		// The text is kept in a local before the field is emptied, so it still gets sent.
		resetCommentInput();

		// The reply arrives in onResponse as a CommentMediaResponse.
		HttpRequester.commentMedia(this, media.info.collection, media.info.id, commentText, "");
	}

	/**
	 * Hides the keyboard and clears focus, then empties the field and hides both buttons directly
	 * rather than waiting for the focus and text listeners to do so.
	 */
	private void resetCommentInput() {
		Activity activity = getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);
			}

			View v = activity.getCurrentFocus();
			if (v != null) {
				v.clearFocus();
			}
		}

		commentEditText.setText("");
		clearButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
	}

	private void applyColors() {
		if (instance != null) {
			if (ThemeUtils.hasCustomColors()) {
				// Color.parseColor throws IllegalArgumentException for a malformed color string.
				int fontColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
				// Alpha 127 of 255 gives a roughly half-transparent hint; for example, 0xFF202020
				// becomes 0x7F202020.
				int fontColorHint = ColorUtils.setAlphaComponent(fontColor, 127);
				int bgColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_bg);
				int fontPrimaryBgColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_primary_font);

				// The primary background color tints the header, the load-more background, the
				// spinner, the edit field accents and both buttons; only the load-more text uses
				// the primary font color.
				headerText.setTextColor(bgColor);
				headerLine.getDrawable().setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);

				loadMoreButton.setBackgroundColor(bgColor);
				loadMoreButton.setTextColor(fontPrimaryBgColor);
				loadMoreProgress.getIndeterminateDrawable().setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);

				commentEditText.setTextColor(fontColor);
				commentEditText.setHintTextColor(fontColorHint);
				commentEditText.setHighlightColor(bgColor);
				ThemeUtils.setCursorColor(commentEditText, bgColor);

				ColorStateList colorStateList = ColorStateList.valueOf(bgColor);
				ViewCompat.setBackgroundTintList(commentEditText, colorStateList);

				clearButton.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
				sendButton.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);


			}

		}
	}



}
