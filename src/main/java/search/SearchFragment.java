/*
 * Builds the search form (a text field, an "all" checkbox, category checkboxes and channel radio
 * buttons), turns the entered text and the selection into one of three query kinds, and sends it.
 * onCreateView styles the views and wires the mutually exclusive selection listeners. Depending on
 * the instance flags, it fills the lists from data given through setCategoryList and
 * setChannelList or requests that data. The fragment is itself the Retrofit callback for the
 * category list, the paged channel list and the search, and onResponse tells these apart by body
 * type. pendingQuery holds the submitted query until its Search result or a failure reaches the
 * listener.
 */
package search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import base.BaseFragment2;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.CategoryInfoList;
import com.telraren.eitvcloudapi.model.ChannelInfo;
import com.telraren.eitvcloudapi.model.ChannelInfoList;
import com.telraren.eitvcloudapi.model.Search;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.instance.TypeInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.ThemeUtils;

public class SearchFragment extends BaseFragment2 implements Callback {

	/**
	 * Receives submission, result and error events; while it is null, performSearch does nothing
	 * past the empty-text check.
	 */
	private SearchListener listener;
	private CustomInputField inputField;
	private AppCompatButton searchButton;
	private AppCompatCheckBox allAppCheck;
	private LinearLayout categoriesLayout, mainLayout;
	private AppCompatTextView categoriesTitle, channelsTitle;
	private RadioGroup channelsGroup;

	/**
	 * Set by startSearch and handed back with the Search result in onResponse, then cleared there
	 * or in onFailure.
	 */
	private SearchQuery pendingQuery;
	/**
	 * Filled either by setCategoryList before onCreateView, which skips the network request, or by
	 * onResponse.
	 */
	private CategoryInfoList categoryInfoList;
	/**
	 * Grows page by page in onResponse; its pagination always reflects the most recently received
	 * page.
	 */
	private ChannelInfoList channelInfoList;

	/**
	 * Applies instance theming to the fixed views; it reads the view fields, so it works only
	 * after onCreateView has looked them up.
	 */
	public void bindInstance(Instance instance) {
		ThemeUtils.styleBackground(mainLayout, instance);
		ThemeUtils.styleText(inputField, instance);
		ThemeUtils.applyTheme(allAppCheck, instance);
		ThemeUtils.styleText(categoriesTitle, instance);
		ThemeUtils.styleText(channelsTitle, instance);
		ThemeUtils.styleButton(searchButton, instance);
	}

	/**
	 * Takes effect only if called before onCreateView; a null or empty list at that point makes
	 * the fragment request categories itself.
	 */
	public void setCategoryList(CategoryInfoList categoryInfoList) {
		this.categoryInfoList = categoryInfoList;
	}

	public void setChannelList(ChannelInfoList channelInfoList) {
		this.channelInfoList = channelInfoList;
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.search_layout, container, false);

		mainLayout = view.findViewById(R.id.search_main_layout);
		searchButton = view.findViewById(R.id.search_button);
		inputField = view.findViewById(R.id.search_input_field);
		allAppCheck = view.findViewById(R.id.search_all_app_check);
		categoriesLayout = view.findViewById(R.id.search_categories_list);
		categoriesTitle = view.findViewById(R.id.search_categories_list_title);
		channelsGroup = view.findViewById(R.id.search_channels_list);
		channelsTitle = view.findViewById(R.id.search_channels_list_title);

		bindInstance(getInstance());

		// Configure views and listeners
		CompoundButton.OnCheckedChangeListener allClickListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean status) {
				// Checking "all" clears every category and channel choice, so the three search
				// scopes never mix; unchecking it changes nothing else.
				if (status) {
					// Uncheck all the other checkbuttons
					for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
						View childView = categoriesLayout.getChildAt(i);
						if (childView instanceof AppCompatCheckBox) {
							((AppCompatCheckBox) childView).setChecked(false);
						}
					}
					for (int i = 0; i < channelsGroup.getChildCount(); i++) {
						View childView = channelsGroup.getChildAt(i);
						if (childView instanceof AppCompatRadioButton)
							((AppCompatRadioButton) childView).setChecked(false);
					}
				}
			}
		};
		allAppCheck.setOnCheckedChangeListener(allClickListener);

		// Both titles start hidden; populateChannels shows the channels title only once it has at
		// least one channel.
		categoriesTitle.setVisibility(View.GONE);
		channelsTitle.setVisibility(View.GONE);

		// Without an instance the lists and their flags cannot be read, so the view is returned
		// here before the search field and button listeners are attached.
		if (getInstance() == null) {
			return view;
		}

		InstanceInfo instanceInfo = getInstance().instanceInfo;
		// Each section is shown only when its instance flag is set; an absent or empty preloaded
		// list triggers a request whose reply arrives in onResponse.
		if (instanceInfo.app_search_category) {
			if (categoryInfoList == null || categoryInfoList.list.isEmpty()) {
				HttpRequester.requestCategoryList(this, false);
			} else {
				populateCategories();
			}
		} else {
			categoriesLayout.setVisibility(View.GONE);
		}
		if (instanceInfo.app_search_channel) {
			if (channelInfoList == null || channelInfoList.list.isEmpty()) {
				// Channels are fetched from page 1, and onResponse chains the following pages.
				HttpRequester.requestChannelList(this, 1);
			} else {
				populateChannels();
			}
		} else {
			channelsGroup.setVisibility(View.GONE);
		}

		// With both sections hidden there is nothing to choose instead of "all", so the user
		// cannot toggle the checkbox.
		if (categoriesLayout.getVisibility() == View.GONE && channelsGroup.getVisibility() == View.GONE) {
			allAppCheck.setClickable(false);
		} else {
			allAppCheck.setClickable(true);
		}

		// Configure views listeners
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action runs the same path as the button; returning true
				// marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performSearch();
			}
		});

		return view;
	}

	@Override
	public void onResponse(Call call, Response response) {
		// One callback serves three request kinds, told apart by body type; unsuccessful responses
		// are dropped without notifying the listener.
		if (response.isSuccessful()) {
			if (response.body() instanceof CategoryInfoList) {
				categoryInfoList = (CategoryInfoList) response.body();
				populateCategories();
			}
			if (response.body() instanceof ChannelInfoList) {
				ChannelInfoList newChannelInfoList = (ChannelInfoList) response.body();
				// Pages are merged into one list: the first page becomes the list, later pages are
				// appended, and each new page's pagination replaces the stored one.
				if (channelInfoList == null) {
					channelInfoList = newChannelInfoList;
				} else {
					channelInfoList.list.addAll(newChannelInfoList.list);
					channelInfoList.pagination = newChannelInfoList.pagination;
				}
				// Example: after page 1 of 3 it requests page 2, then page 3; only when a page is
				// marked last are the radio buttons built, once, from the full list.
				if (!channelInfoList.pagination.last) {
					HttpRequester.requestChannelList(this, channelInfoList.pagination.current + 1);
				} else {
					populateChannels();
				}
			}
			if (response.body() instanceof Search) {
				Search search = (Search) response.body();
				// The query is passed along with the result so the listener knows which scope
				// produced it; pendingQuery is cleared only when a listener received it.
				if (listener != null) {
					listener.onSearchResult(pendingQuery, search);
					pendingQuery = null;
				}
			}
		}
	}

	@Override
	public void onFailure(Call call, Throwable t) {
		// Cancelled calls end silently; any other failure, including a category or channel list
		// request, is reported to the listener as a search error.
		if (call.isCanceled())
			return;

		if (listener != null)
			listener.onSearchError(t);
		pendingQuery = null;
	}

	/**
	 * Adds one checkbox per category to categoriesLayout, each carrying its CategoryInfo as its
	 * tag for performSearch to read.
	 */
	private void populateCategories() {
		TypeInfo categoryTypeInfo = getInstance().instanceInfo.categoryInfo;
		if (categoryTypeInfo != null) {
			categoriesTitle.setText(categoryTypeInfo.title);
		}

		// A detached fragment has no context to build views with, which can happen when the list
		// reply arrives late.
		Context context = getContext();
		if (context == null)
			return;

		CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean status) {
				// Checking a category clears the selected channel and "all"; several categories
				// may stay checked together.
				if (status) {
					for (int i = 0; i < channelsGroup.getChildCount(); i++) {
						View childView = channelsGroup.getChildAt(i);
						if (childView instanceof AppCompatRadioButton)
							((AppCompatRadioButton) childView).setChecked(false);
					}
					allAppCheck.setChecked(false);
				}
			}
		};

		if (categoryInfoList != null && !categoryInfoList.list.isEmpty()) {
			for (Category.CategoryInfo categoryInfo : categoryInfoList.list) {
				AppCompatCheckBox check = new AppCompatCheckBox(context);
				check.setText(categoryInfo.name);
				ThemeUtils.applyTheme(check, getInstance());
				// The default text colour is used when there is no instance or the theme has no
				// custom colours.
				if (getInstance() == null || !ThemeUtils.hasCustomColors()) {
					check.setTextColor(getResources().getColor(R.color.search_general_text_color));
				}
				check.setTag(categoryInfo);
				check.setOnCheckedChangeListener(checkChangeListener);

				categoriesLayout.addView(check);
			}
		}
	}

	/**
	 * Builds one radio button per channel inside the RadioGroup, which allows at most one checked
	 * button; each button carries its ChannelInfo as its tag.
	 */
	private void populateChannels() {

		TypeInfo channelTypeInfo = getInstance().instanceInfo.channelInfo;
		if (channelTypeInfo != null) {
			channelsTitle.setText(channelTypeInfo.title);
		}

		Context context = getContext();
		if (context == null)
			return;

		CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean status) {
				// Checking a channel clears every category and "all".
				if (status) {
					for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
						View childView = categoriesLayout.getChildAt(i);
						if (childView instanceof AppCompatCheckBox)
							((AppCompatCheckBox) childView).setChecked(false);
					}
					allAppCheck.setChecked(false);
				}
			}
		};

		if (channelInfoList != null && !channelInfoList.list.isEmpty()) {
			channelsTitle.setVisibility(View.VISIBLE);
			for (ChannelInfo channelInfo : channelInfoList.list) {
				AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
				radioButton.setText(channelInfo.name);
				ThemeUtils.applyTheme(radioButton, getInstance());
				if (getInstance() == null || !ThemeUtils.hasCustomColors()) {
					radioButton.setTextColor(getResources().getColor(R.color.search_general_text_color));
				}
				radioButton.setTag(channelInfo);
				radioButton.setOnCheckedChangeListener(checkChangeListener);

				channelsGroup.addView(radioButton);
			}
		}
	}

	/**
	 * Every search starts at page 1, and the call is kept in the inherited httpCall field; the
	 * response returns to onResponse as a Search.
	 */
	private void startSearch(SearchQuery query) {
		// See the result on onResponse method
		pendingQuery = query;
		if (query instanceof CategorySearchQuery) {
			CategorySearchQuery categoryQuery = (CategorySearchQuery) query;
			httpCall = HttpRequester.searchCategories(this, categoryQuery.text, categoryQuery.categoryIds, 1);

		} else if (query instanceof ChannelSearchQuery) {
			ChannelSearchQuery channelQuery = (ChannelSearchQuery) query;
			httpCall = HttpRequester.searchChannels(this, channelQuery.text, channelQuery.channelId, 1);

		} else {
			httpCall = HttpRequester.search(this, query.text, 1);
		}
	}

	/**
	 * Picks the scope in priority order: "all" first, then checked categories, then the checked
	 * channel; if none applies, no request is sent.
	 */
	private void performSearch() {

		String searchedText = inputField.getText();

		// If the searched text is not empty, start the search
		if (!searchedText.isEmpty()) {
			if (listener != null) {

				// Hide the virtual keyboard
				Activity activity = getActivity();
				if (activity != null) {
					// Closes the soft keyboard using the token of the activity window's decor
					// view.
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
					}
				}

				if (allAppCheck.isChecked()) {
					SearchQuery searchQuery = new SearchQuery();
					searchQuery.text = searchedText;

					startSearch(searchQuery);
					listener.onSearchSubmitted();

					// The field is cleared after each submission, and "all" stays checked for the
					// next search.
					inputField.setText("");
					return;
				}

				// Builds a comma-separated id list; for example, with categories 3 and 7 checked
				// it yields "3,7".
				StringBuilder categoriesIds = new StringBuilder();
				for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
					View child = categoriesLayout.getChildAt(i);
					if (child instanceof AppCompatCheckBox) {
						AppCompatCheckBox check = (AppCompatCheckBox) child;
						if (check.isChecked() && check.getTag() instanceof Category.CategoryInfo) {
							Category.CategoryInfo category = (Category.CategoryInfo) check.getTag();
							if (categoriesIds.length() > 0) {
								categoriesIds.append(",");
							}
							categoriesIds.append(category.id);
						}
					}
				}

				if (categoriesIds.length() > 0) {
					CategorySearchQuery searchQuery = new CategorySearchQuery();
					searchQuery.text = searchedText;
					searchQuery.categoryIds = categoriesIds.toString();

					startSearch(searchQuery);
					listener.onSearchSubmitted();

					inputField.setText("");
					// Re-checking "all" runs its listener, which clears the category and channel
					// choices for the next search.
					allAppCheck.setChecked(true);
					return;
				}

				String channelId = null;
				for (int i = 0; i < channelsGroup.getChildCount(); i++) {
					View child = channelsGroup.getChildAt(i);
					if (child instanceof AppCompatRadioButton) {
						AppCompatRadioButton radio = (AppCompatRadioButton) child;
						if (radio.isChecked()) {
							// Only the first checked radio button is used; its tag is the
							// ChannelInfo set in populateChannels.
							ChannelInfo channel = (ChannelInfo) radio.getTag();
							channelId = channel.id;
							break;
						}
					}
				}

				if (channelId != null) {
					ChannelSearchQuery searchQuery = new ChannelSearchQuery();
					searchQuery.text = searchedText;
					searchQuery.channelId = channelId;

					startSearch(searchQuery);
					listener.onSearchSubmitted();

					inputField.setText("");
					allAppCheck.setChecked(true);
					return;
				}
			}
		} else {
			// Empty text shows a hint and starts nothing.
			Toast.makeText(getContext(), R.string.type_something_to_search, Toast.LENGTH_SHORT).show();
		}
	}
}
