/*
 * Builds the account settings screen. onCreateView inflates the layout and shows either a profile
 * grid or the user's name and picture. It then shows, hides or wires each menu row from the global
 * flags in EitvApplication.currentInstanceInfo and the user's permission, and bindInstanceInfo
 * themes every row. Row clicks go to the host activity's UserConfigListener, which the activity
 * registers through attachListeners. When profiles are enabled, onResponse stores the fetched list
 * and fills the grid; a tapped profile is applied at once, or after the PIN dialog calls
 * onProfileSwitched.
 */
package app.achievement;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.images.ThumbnailLoader;
import app.images.ThumbnailTarget;
import base.BaseFragment2;
import app.listeners.ItemClickListener;
import app.access.ProfilesScreen;

import com.telraren.eitvcloudapi.model.Profile;
import com.telraren.eitvcloudapi.model.ProfileList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import adapters.ProfileAdapter;
import dialogs.DialogHelper;
import app.access.ProfileSwitchListener;
import utils.IdUtils;
import utils.ThemeUtils;

import java.util.Locale;

/**
 * Serves three roles: the click target for the profile grid, the Retrofit callback for the profile
 * request, and the callback for the PIN dialog.
 */
public class UserConfigFragment extends BaseFragment2 implements ItemClickListener, retrofit2.Callback, ProfilesScreen
{
	/**
	 * Set only by attachListeners, and cleared in onDestroy. Every click handler checks it for null, so
	 * clicks after that are ignored.
	 */
	private UserConfigListener configListener;
    /**
     * Set by attachListeners when the activity implements it; told after a profile has been
     * applied.
     */
    private ProfileSwitchListener profileSwitchListener;
	/**
	 * Assigned only by a successful profile response. populateProfiles reads it, so it must not
	 * run before that.
	 */
	private ProfileList profileList;
	/**
	 * Created on the first populateProfiles call and reused on every later call.
	 */
	private ProfileAdapter profileAdapter;
	/**
	 * Kept between onItemSelected and onProfileSwitched so the profile picked before the PIN
	 * dialog is the one applied after it.
	 */
	private Profile selectedProfile;
	/**
	 * Assigned only in the profile branch of onCreateView and is null otherwise; populateProfiles
	 * depends on it.
	 */
	private RecyclerView profileRecycler;

	/**
	 * One method per menu row, implemented by the hosting activity and reached only through
	 * configListener.
	 */
	public interface UserConfigListener
	{
		void onChannelsClick();
		void onTermsClick();
		void onPrivacyClick();
		void onDeleteClick();
		void onEditClick();
		void onLogoutClick();
		void onAchievementsClick();
		void onLeaderboardsClick();
		void onPlansClick();
		void onDonationsClick();
		void onTvodsClick();
	}

	/**
	 * Needs rootView, so it can run only after onCreateView has inflated the layout. Hidden rows
	 * are styled as well, since their views still exist.
	 */
	public void bindInstanceInfo(Instance instance)
	{
		ThemeUtils.styleBackground(rootView, instance);

		final AppCompatTextView profileNameView = rootView.findViewById(R.id.profile_name);
		final AppCompatTextView profileRankView = rootView.findViewById(R.id.profile_rank);
		final AppCompatTextView profilePointsView = rootView.findViewById(R.id.profile_points);
		ThemeUtils.styleText(profileNameView, instance);
		ThemeUtils.styleText(profileRankView, instance);
		ThemeUtils.applyLinkStyle(profilePointsView, instance);

		final AppCompatTextView channelsTextView = rootView.findViewById(R.id.channels_txt);
		final AppCompatImageView channelsThumbView = rootView.findViewById(R.id.channels_thumb);
		ThemeUtils.styleText(channelsTextView, instance);
		ThemeUtils.applyIconColor(channelsThumbView, instance);

		final AppCompatTextView achievementTextView = rootView.findViewById(R.id.user_achievements_txt);
		final AppCompatImageView achievementThumbView = rootView.findViewById(R.id.user_achievements_thumb);
		ThemeUtils.styleText(achievementTextView, instance);
		ThemeUtils.applyIconColor(achievementThumbView, instance);

		final AppCompatTextView leaderboardTextView = rootView.findViewById(R.id.user_leaderboards_txt);
		final AppCompatImageView leaderboardThumbView = rootView.findViewById(R.id.user_leaderboards_thumb);
		ThemeUtils.styleText(leaderboardTextView, instance);
		ThemeUtils.applyIconColor(leaderboardThumbView, instance);

		final AppCompatTextView plansTextView = rootView.findViewById(R.id.plans_txt);
		final AppCompatImageView plansThumbView = rootView.findViewById(R.id.plans_thumb);
		ThemeUtils.styleText(plansTextView, instance);
		ThemeUtils.applyIconColor(plansThumbView, instance);

		final AppCompatTextView tvodsTextView = rootView.findViewById(R.id.tvods_txt);
		final AppCompatImageView tvodsThumbView = rootView.findViewById(R.id.tvods_thumb);
		ThemeUtils.styleText(tvodsTextView, instance);
		ThemeUtils.applyIconColor(tvodsThumbView, instance);

		final AppCompatTextView donationsTextView = rootView.findViewById(R.id.donations_txt);
		final AppCompatImageView donationsThumbView = rootView.findViewById(R.id.donations_thumb);
		ThemeUtils.styleText(donationsTextView, instance);
		ThemeUtils.applyIconColor(donationsThumbView, instance);

		final AppCompatTextView editTextView = rootView.findViewById(R.id.user_edit_txt);
		final AppCompatImageView editThumbView = rootView.findViewById(R.id.user_edit_thumb);
		ThemeUtils.styleText(editTextView, instance);
		ThemeUtils.applyIconColor(editThumbView, instance);

		final AppCompatTextView termsTextView = rootView.findViewById(R.id.user_terms_txt);
		final AppCompatImageView termsThumbView = rootView.findViewById(R.id.user_terms_thumb);
		ThemeUtils.styleText(termsTextView, instance);
		ThemeUtils.applyIconColor(termsThumbView, instance);

		final AppCompatTextView privacyTextView = rootView.findViewById(R.id.privacy_policy_txt);
		final AppCompatImageView privacyThumbView = rootView.findViewById(R.id.privacy_policy_thumb);
		ThemeUtils.styleText(privacyTextView, instance);
		ThemeUtils.applyIconColor(privacyThumbView, instance);

		final AppCompatTextView userDeleteTextView = rootView.findViewById(R.id.user_delete_txt);
		final AppCompatImageView userDeleteThumbView = rootView.findViewById(R.id.user_delete_thumb);
		ThemeUtils.styleText(userDeleteTextView, instance);
		ThemeUtils.applyIconColor(userDeleteThumbView, instance);

		final AppCompatTextView userLogoutTextView = rootView.findViewById(R.id.user_logout_txt);
		final AppCompatImageView userLogoutThumbView = rootView.findViewById(R.id.user_logout_thumb);
		ThemeUtils.styleText(userLogoutTextView, instance);
		ThemeUtils.applyIconColor(userLogoutThumbView, instance);
	}

	/**
	 * Each interface is checked on its own. An activity implementing only one gets only that
	 * callback, and a field stays as it was when the activity does not implement that interface.
	 */
	public void attachListeners(Activity activity)
	{
		if (activity instanceof UserConfigListener)
		{
			configListener = (UserConfigListener) activity;
		}
        if (activity instanceof ProfileSwitchListener)
        {
            profileSwitchListener = (ProfileSwitchListener) activity;
        }
	}

    /**
     * Populates all Available Profiles into Recycler View.
     */
    public void populateProfiles()
    {
        // Items are added only when the adapter is first created. Later calls keep the adapter and
        // its first items, and only rebuild the layout manager for the current list size.
        if(profileAdapter == null)
        {
            profileAdapter = new ProfileAdapter(getActivity(), this, true);
            // The column count equals the profile count, so all profiles sit in one row. For
            // example, 3 profiles give 3 columns. An empty list still gets 1 column, as
            // GridLayoutManager rejects 0.
            profileRecycler.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, profileList.profiles.size())));
            for (Profile item : profileList.profiles)
            {
                profileAdapter.addItem(item);
            }
        }
        else
        {
            profileRecycler.setLayoutManager(new GridLayoutManager(getActivity(), Math.max(1, profileList.profiles.size())));
        }
        // Reattaches the adapter on every call so the new layout manager takes effect.
        profileRecycler.setAdapter(profileAdapter);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.user_configs_frag_layout, container, false);

		// Both come from the base fragment. The user's permission string must be non-null, because
		// equals is called on it.
		final Instance instance = getInstance();
		final User user = getUser();
		final String permissions = user.userInfo.permission;
		// The check is exact and case-sensitive, so only "publisher" or "admin" count. A value of
		// "Admin" does not.
		final boolean userHasAdminPermission = permissions.equals("publisher") || permissions.equals("admin");

		AppCompatTextView profileNameView = rootView.findViewById(R.id.profile_name);
		final AppCompatImageView profilePictureView = rootView.findViewById(R.id.profile_picture);
		final AppCompatTextView profileRankView = rootView.findViewById(R.id.profile_rank);
		final AppCompatTextView profilePointsView = rootView.findViewById(R.id.profile_points);

		// Needs profiles enabled for the instance and a profile list already held by the
		// application; the request below then refreshes that list.
		if (instance.instanceInfo.user_profiles && EitvApplication.getInstance().getProfileList()!=null)
		{
            profileRecycler = rootView.findViewById(R.id.ProfileRecyclerView);
            profileRecycler.setScrollbarFadingEnabled(true);
            // Asynchronous. The grid is filled later in onResponse, and the name and picture views
            // keep their layout defaults in this branch.
            HttpRequester.requestProfiles(this);
		}
		else
		{
			// Without profiles, the account's own name and thumbnail are shown instead.
			profileNameView.setText(user.userInfo.name);
			ThumbnailLoader.loadIntoTarget(getContext(), user.userInfo.thumb_url, new ThumbnailTarget(getContext(), profilePictureView, null));
			profileNameView.setVisibility(View.VISIBLE);
			profilePictureView.setVisibility(View.VISIBLE);
		}


		//CHANNELS
		final LinearLayout userChannelsLayout = rootView.findViewById(R.id.user_channels_layout);
		final AppCompatTextView channelTextView = rootView.findViewById(R.id.channels_txt);
		// The row is clickable only if the user has at least one channel id; otherwise it is
		// removed.
		if (!user.channelsIds.isEmpty())
		{
			userChannelsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != configListener)
					{
						configListener.onChannelsClick();
					}
				}
			});
		}
		else
		{
			//Remove channels layout
			userChannelsLayout.setVisibility(View.GONE);
		}
		// The title is applied whether or not the channels row stayed visible.
		if( EitvApplication.currentInstanceInfo.channelInfo != null)
		{
			channelTextView.setText(EitvApplication.currentInstanceInfo.channelInfo.title);
		}

		//ACHIEVEMENTS
		final LinearLayout userAchievementsLayout = rootView.findViewById(R.id.user_achievements_layout);
		if (EitvApplication.currentInstanceInfo.achievement_enabled)
		{
			// Rank 3 shows as "#3". 120 points shows as "120 " followed by the localized points
			// label.
			profileRankView.setText(String.format(Locale.getDefault(), "#%d", user.achievement_rank));
			profilePointsView.setText(String.format(Locale.getDefault(), "%d %s", user.achievement_points, getString(R.string.points_count)));
			userAchievementsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != configListener)
					{
						configListener.onAchievementsClick();
					}
				}
			});
			final AppCompatTextView achievementTextView = rootView.findViewById(R.id.user_achievements_txt);
			if( EitvApplication.currentInstanceInfo.achievementInfo != null)
			{
				achievementTextView.setText(EitvApplication.currentInstanceInfo.achievementInfo.title);
			}
		}
		else
		{
			// With achievements off, both the points text and the achievements row are hidden.
			profilePointsView.setVisibility(View.GONE);
			userAchievementsLayout.setVisibility(View.GONE);
		}

		//LEADERBOARD
		final LinearLayout userLeaderboardsLayout = rootView.findViewById(R.id.user_leaderboards_layout);
		if (EitvApplication.currentInstanceInfo.achievement_display_leaderboard)
		{
			userLeaderboardsLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != configListener)
					{
						configListener.onLeaderboardsClick();
					}
				}
			});
			final AppCompatTextView leaderboardTextView = rootView.findViewById(R.id.user_leaderboards_txt);
			if( EitvApplication.currentInstanceInfo.leaderboardInfo != null)
			{
				leaderboardTextView.setText(EitvApplication.currentInstanceInfo.leaderboardInfo.title);
			}
		}
		else
		{
			profileRankView.setVisibility(View.GONE);
			userLeaderboardsLayout.setVisibility(View.GONE);
		}
		//Always hide Leaderboard
		profileRankView.setVisibility(View.GONE);
		userLeaderboardsLayout.setVisibility(View.GONE);


        //PLANS
        final LinearLayout userPlansOption = rootView.findViewById(R.id.user_plans_layout);
        // The row shows only when subscriptions are enabled, the user is neither publisher nor
        // admin, and isAppOnAppStoreRevision(200057) is false. For example, an admin with
        // subscriptions enabled does not see it.
        if (!(EitvApplication.currentInstanceInfo.subscription_enabled && !userHasAdminPermission) || (instance.instanceInfo.isAppOnAppStoreRevision(200057)))
        {
            userPlansOption.setVisibility(View.GONE);
        }
        else
        {
            userPlansOption.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != configListener)
                    {
                        configListener.onPlansClick();
                    }
                }
            });
            final AppCompatTextView userPlanTextView = rootView.findViewById(R.id.plans_txt);
            if( EitvApplication.currentInstanceInfo.userGroupInfo != null)
            {
                userPlanTextView.setText(EitvApplication.currentInstanceInfo.userGroupInfo.title);
            }
        }

		//TVOD SECTION
		final LinearLayout userTvodOption = rootView.findViewById(R.id.user_tvods_layout);
		// Hidden when TVOD is disabled or the user is a publisher or admin.
		if (!EitvApplication.currentInstanceInfo.tvod_enabled || userHasAdminPermission)
		{
			userTvodOption.setVisibility(View.GONE);
		}
		else
		{
			userTvodOption.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != configListener)
					{
						configListener.onTvodsClick();
					}
				}
			});
			final AppCompatTextView userTvodsTextView = rootView.findViewById(R.id.tvods_txt);
			if( EitvApplication.currentInstanceInfo.tvodInfo != null)
			{
				userTvodsTextView.setText(EitvApplication.currentInstanceInfo.tvodInfo.title);
			}
		}

		//Delete Account
		final LinearLayout deleteLayout = rootView.findViewById(R.id.user_delete_layout);
		// Delete account is shown and wired for every user, whatever the flags.
		deleteLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (null != configListener)
				{
					configListener.onDeleteClick();
				}
			}
		});

		//DONATIONS
		final LinearLayout userDonationsOption = rootView.findViewById(R.id.user_donations_layout);
		// Same rule as TVOD: hidden when donations are disabled or the user is a publisher or
		// admin.
		if (!EitvApplication.currentInstanceInfo.donation_enabled || userHasAdminPermission)
		{
			userDonationsOption.setVisibility(View.GONE);
		}
		else
		{
			userDonationsOption.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != configListener)
					{
						configListener.onDonationsClick();
					}
				}
			});
			final AppCompatTextView userDonationTextView = rootView.findViewById(R.id.donations_txt);
			if( EitvApplication.currentInstanceInfo.donationInfo != null)
			{
				userDonationTextView.setText(EitvApplication.currentInstanceInfo.donationInfo.title);
			}
		}

		//EDIT PROFILE
		final LinearLayout userEditLayout = rootView.findViewById(R.id.user_edit_layout);
		// Edit is hidden only for a publisher or admin whose formatted id equals "1"; every other
		// user gets it.
		if( userHasAdminPermission && IdUtils.formatId(user.userInfo.id).equals("1") )
		{
			userEditLayout.setVisibility(View.GONE);
		}
		else
		{
			userEditLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( null != configListener )
					{
						configListener.onEditClick();
					}
				}
			});

			// Made visible explicitly, so the row shows whatever visibility the layout declares.
			userEditLayout.setVisibility(View.VISIBLE);
		}


		//TERMS
		final LinearLayout termsLayout = rootView.findViewById(R.id.user_terms_layout);
		termsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( null != configListener )
				{
					configListener.onTermsClick();
				}
			}
		});

		final LinearLayout privacyLayout = rootView.findViewById(R.id.privacy_policy_layout);
		// Privacy and terms are always wired and have no feature flag.
		privacyLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( null != configListener )
				{
					configListener.onPrivacyClick();
				}
			}
		});

		//LOGOUT
		final LinearLayout logoutLayout = rootView.findViewById(R.id.user_logout_layout);
		logoutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if( null != configListener )
				{
					configListener.onLogoutClick();
				}
			}
		});

		// Runs last, after every text has been set, so theming covers the final content.
		bindInstanceInfo(getInstance());
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops the activity callback so a click on a leftover view does nothing.
		configListener = null;
	}

    @Override
    public void onItemSelected(Object item)
    {
        // Items that are not a Profile are ignored.
        if( item instanceof Profile )
        {
            selectedProfile = (Profile) item;
            if(selectedProfile.pin_active)
            {
                // The PIN dialog reports back to this fragment; success goes to onProfileSwitched,
                // and cancel goes to onPinCancelled.
                DialogHelper.showPinDialog(getContext(), selectedProfile.name, EitvApplication.getInstance().getCurrentInstance(),
                        this, selectedProfile.id);
            }
            else
            {
                // Without a PIN the profile is applied at once, and the activity is told if it
                // registered.
                EitvApplication.getInstance().setProfile(selectedProfile);
                if( null != profileSwitchListener )
                {
                    profileSwitchListener.onProfileChanged();
                }
            }
        }

    }

    @Override
    public void onPinCancelled()
    {

    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable t)
    {
        // Only printed, so the profile grid stays empty after a network failure.
        t.printStackTrace();
    }

    @Override
    public void onResponse(retrofit2.Call call, retrofit2.Response response)
    {
        // Unsuccessful replies and bodies that are not a ProfileList are ignored. A valid list is
        // saved in the application before the grid is filled.
        if(response.isSuccessful())
        {
            if (response.body() instanceof ProfileList)
            {
                profileList = (ProfileList) response.body();
                EitvApplication.getInstance().setProfileList(profileList);
                this.populateProfiles();           }
        }
    }

    /**
     * Called after the PIN dialog succeeds. It applies the profile saved by onItemSelected.
     */
    @Override
    public void onProfileSwitched()
    {
        EitvApplication.getInstance().setProfile(selectedProfile);
        if( null != profileSwitchListener )
        {
            profileSwitchListener.onProfileChanged();
        }
    }
}
