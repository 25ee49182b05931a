/*
 * Shows media items as swipeable pages, with four dot indicators and an optional timer that
 * advances the pages. The caller supplies the items and the auto-scroll switch, and calls
 * startAutoScroll; pausing or destroying the fragment cancels the timer, and onResume does not
 * restart it. onViewCreated attaches the adapter, which inflates one list-item view per media. A
 * page-change listener moves the indicator highlight, and tapping a page opens that media through
 * the main activity.
 */
package base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.images.ThumbnailLoader;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.eitvplay.userinterface.home.WrapContentViewPager;
import com.telraren.pekplay.R;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

public class MediaSliderFragment extends BaseFragment3
{
	private WrapContentViewPager pager;
	
	/**
	 * There are exactly four dots, so items beyond the fourth have no dot of their own.
	 */
	private ImageButton indicator1, indicator2, indicator3, indicator4;
	private LinearLayout tabLayout;
	/**
	 * Read by the adapter, the indicator hiding and the auto-scroll task; set it before the view
	 * is created.
	 */
	private LinkedList<GeneralMediaInfo> items;
	private Timer timer;
	/**
	 * Off by default, so startAutoScroll does nothing unless setAutoScroll(true) was called.
	 */
	private boolean autoScroll = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_slider, container, false);
		
	}
	
	@Override
	public void onDestroy()
	{
		// The timer is cancelled before super so no task fires into a destroyed fragment.
		stopAutoScroll();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		stopAutoScroll();
		super.onPause();
	}
	
	public void startAutoScroll()
	{
		// The null check keeps repeated calls from stacking timers; the first advance comes after
		// 7 seconds, then every 5 seconds, on the Timer's own thread.
		if (autoScroll && timer == null)
		{
			timer = new Timer();
			timer.scheduleAtFixedRate(new AutoScrollTask(), 7000, 5000);
		}
	}
	
	protected void stopAutoScroll()
	{
		if (timer != null)
		{
			timer.cancel();
			// Nulling the timer lets a later startAutoScroll create a fresh one, since a cancelled
			// Timer cannot be rescheduled.
			timer = null;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		//Set up pager view
		pager = view.findViewById(R.id.customized_view_pager);
		pager.setAdapter(new SlideAdapter());
		
		//Set up indicators
		indicator1 = view.findViewById(R.id.ind_1);
		indicator2 = view.findViewById(R.id.ind_2);
		indicator3 = view.findViewById(R.id.ind_3);
		indicator4 = view.findViewById(R.id.ind_4);
		// Indicators are numbered from 1, so page 0 maps to indicator 1.
		selectIndicator(1);
		
		//Make circle tab layout visible
		tabLayout = view.findViewById(R.id.circle_tab_layout);
		tabLayout.setVisibility(View.VISIBLE);
		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position)
			{
				// Pager positions start at 0 and indicators at 1.
				selectIndicator(position+1);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			
		});
	}

	
	public void selectIndicator(int position)
	{
		LinkedList<ImageButton> indicatorList = new LinkedList<ImageButton>();
		indicatorList.add(indicator1);
		indicatorList.add(indicator2);
		indicatorList.add(indicator3);
		indicatorList.add(indicator4);
		
		ThemeUtils.highlightIndicator(getInstance(), indicatorList, position);
			
		// Hides the indicators beyond the number of items
		if (items != null && items.size() > 0 && items.size() < 4) {
			// For example, 2 items give 4 - 2 = 2, which hides dots 3 and 4. Null, empty or
			// four-plus item lists keep all four, and nothing here shows a dot again.
			switch (4 - items.size()) {
			case 1:
				indicator4.setVisibility(View.GONE);
				break;
			case 2:
				indicator3.setVisibility(View.GONE);
				indicator4.setVisibility(View.GONE);
				break;
			case 3:
				indicator2.setVisibility(View.GONE);
				indicator3.setVisibility(View.GONE);
				indicator4.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		 
	}
	
	/**
	 * Posts the page change to the UI thread, skipping it when no activity is attached or the
	 * fragment is not visible to the user.
	 */
	class AutoScrollTask extends TimerTask
	{
		@Override
		public void run()
		{
			Activity activity = getActivity();
			if (activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (getUserVisibleHint())
						{
							int newPosition = pager.getCurrentItem()+1;
							// Wraps to the first page after the last: with 3 items, position 2
							// becomes 3, which equals the size and so goes to 0.
							if (newPosition == items.size())
								newPosition = 0;
							pager.setCurrentItem(newPosition);
						}
					}
				});
			}
		}
	}

	public void setAutoScroll(boolean autoScroll)
	{
		this.autoScroll = autoScroll;
	}

	public void setItems(LinkedList<GeneralMediaInfo> items)
	{
		this.items = items;
	}

	@Override
	public void onSlidesShown()
	{
		
	}
	
	public class SlideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Null items give a pager with no pages.
			if (items != null)
				return items.size();
			else
				return 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			
			return "Item "+(position+1);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own view, the value that instantiateItem returns.
			return object == view;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{
			View view = getActivity().getLayoutInflater().inflate(R.layout.general_media_list_item, container,
					false);
			
			// The click captures this page's position and casts the host activity to MainActivity,
			// so the fragment must live in one.
			view.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view)
				{
					((MainActivity)getActivity()).openMedia(items.get(position));
				}
			});
	
			ItemViewHolder holder = null;
			if (view.getTag() == null)
			{
				holder = new ItemViewHolder(view);
				view.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder) view.getTag();
			}
			
			//Hides things that needs to be hidden
			holder.playlistBar.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.GONE);
			holder.bottomInfoLayout.setVisibility(View.GONE);
			
			ThumbnailLoader.loadThumbnail(getContext(), items.get(position).thumb_url, holder.thumbnail);
			
			GeneralMediaInfo item = items.get(position);
			// Audio always shows progress, even with no view time; a duration that is not a
			// positive number of seconds (live medias give "0") shows none.
			if ((item.last_view_time > 0 && item.type.equals("video")) || item.type.equals("audio"))
			{
				holder.progressBar.setVisibility(View.VISIBLE);
	        	int progress = CurrencyFormatter.watchedPercent(item.last_view_time, item.duration_in_seconds);
				holder.progressBar.setProgress(progress);
			}
			else if (item.last_view_time > 0 && "playlist".equals(item.media_type))
			{
				holder.progressBar.setProgress(100);
			}
            else
            	holder.progressBar.setVisibility(View.GONE);
	        
	        // The rating icon is hidden when the instance display position is "hidden" or the item
	        // has no rating.
	        if (EitvApplication.currentInstanceInfo.parental_rating_display_position.equals("hidden") || item.parental_rating == null) {
	            holder.ratingIcon.setVisibility(View.GONE);
	        } else {
	            holder.ratingIcon.setVisibility(View.VISIBLE);
	            CurrencyFormatter.showParentalRating(holder.ratingIcon, item.parental_rating, item.parental_rating_autoclassification, false);
	        }
            
			// The cast requires the title's parent to be a LinearLayout; the 40 bottom margin is
			// in pixels.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.titleText.getLayoutParams();
    		params.setMargins(0, 0, 0, 40);
    		holder.titleText.setLayoutParams(params);
    		
			holder.titleText.setText(items.get(position).name);
			
			// A PagerAdapter must add the page to the container itself before returning it.
			container.addView(view);
			Log.i("SlidingTabs", "instantiateItem() [position: " + position + "]");
			
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object view)
		{
			container.removeView((View) view);
			Log.i("SlidingTabs", "destroyItem() [position: " + position + "]");
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			// The default answer is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild
			// pages that already exist.
			return super.getItemPosition(object);
		}
		
	}
	
	/**
	 * Holds the item layout's child views so each is looked up once per inflated page; it is
	 * stored in the view's tag.
	 */
	public static class ItemViewHolder {
		
		AppCompatImageView thumbnail;
		ProgressBar progressBar;
		LinearLayout playlistBar;
		AppCompatTextView titleText;
		AppCompatTextView dateText;
		RelativeLayout bottomInfoLayout;
		ImageView ratingIcon;
		
		public ItemViewHolder(View view) {
			thumbnail = view.findViewById(R.id.media_item_thumbnail);
			progressBar = view.findViewById(R.id.general_media_list_progress);
			playlistBar = view.findViewById(R.id.media_item_playlist_bar);
			titleText = view.findViewById(R.id.media_item_title);
			dateText = view.findViewById(R.id.media_item_publish_date);
			bottomInfoLayout = view.findViewById(R.id.media_item_bottom_info_layout);
			ratingIcon = view.findViewById(R.id.media_item_parental_rating);
		}
	}

}
