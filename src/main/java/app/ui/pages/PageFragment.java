/*
 * Shows one page's items as a vertical RecyclerView list and keeps that list in step with server
 * reloads and item removals. The owner injects the page, activity and listeners through the
 * setters. The page must be set before the view is created, because onCreateView reads its media
 * to send an impression. The adapter is not built in onCreateView: onResume waits 500 ms and then
 * lets showPageItems build it from the page's items. onDestroyView drops the adapter and the list,
 * so the next resume builds them afresh.
 */
package app.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.Page;
import com.telraren.eitvcloudapi.model.pages.PageItem;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.activities.MainActivity;
import com.telraren.pekplay.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import app.listeners.ComponentListener;

import app.webview.CertificateCallback;

import app.statistics.StatisticsManager;

import utils.ThemeUtils;

import base.BaseFragment3;

public class PageFragment extends BaseFragment3 implements PageView, Callback {
    private PageComponentsAdapter adapter;

    private CertificateCallback pageListener;
    private ComponentListener componentListener;
    private Page page;

    private RecyclerView recyclerView;

    /**
     * Set when the view is destroyed, so a recreated view skips showing the progress indicator; it
     * is false on first creation, so the first view shows it.
     */
    private boolean needsReload;

    private Activity activity;
    private Context context;

    private Instance instance;
    private User user;

    private void showPageItems(){
        // The first call after the view exists builds the adapter; later calls only scroll when a
        // watch-later flag is set.
        if(page!=null && adapter==null) {
            setupAdapter(false);
            adapter.setItems(page.media.page_items);
        } else {
            if(EitvApplication.getInstance().isWatchLaterChanged() && isAdded()){
                // Each carousel whose custom collection type is watch_later shows the progress
                // indicator and is scrolled to by its index in the page's items.
                for(int i = 0; i < page.media.page_items.size(); i++){
                    if("watch_later".equals(page.media.page_items.get(i).page_item_values.carousel_custom_collection_type)){
                        setProgressVisible(true);
                        adapter.scrollToItem(i);
                    }
                }
            }
        }
    }

    private void showPageItemsOnUiThread(){
        if(getActivity()!=null){
            getActivity().runOnUiThread(()->showPageItems());
        }
    }

    /**
     * Deferred form of the removal in onItemRemoved, run through recyclerView.post once layout is
     * done; only the first item with a matching id is removed, from both the adapter and the page.
     */
    private void removeItemById(String itemId){
        for (int i = 0; i < adapter.items.size(); i++) {
            PageItem item = (PageItem) adapter.items.get(i);
            if (Objects.equals(item.id, itemId)) {
                adapter.items.remove(i);
                page.media.page_items.remove(item);
                adapter.notifyItemRemoved(i);
                break;
            }
        }

    }

    @Override
    public void reload(){
        setProgressVisible(true);
        adapter.clear();
        adapter.notifyDataSetChanged();
        // Asks for the page again with this fragment as the Retrofit callback, so the result
        // arrives in onResponse or onFailure.
        HttpRequester.requestPage(this,page.media.id,1);
    }

    public void setupAdapter(boolean keepItems){
        // With keepItems true the existing adapter is kept and only attached again; a new adapter
        // is created even when there is no list to attach it to.
        if(!keepItems) {
            adapter = new PageComponentsAdapter(getContext(), instance, user);
            adapter.setComponentListener(componentListener);
            adapter.setCertificateCallback(pageListener);
            adapter.setApiCallback(this);
        }

        if (recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemViewCacheSize(8);
        }
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }
    public void setPageListener(CertificateCallback pageListener){
        this.pageListener = pageListener;
    }
    public void setComponentListener(ComponentListener componentListener){
        this.componentListener = componentListener;
    }
    public void setPage(Page page){
        this.page = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_components_page, container, false);
        recyclerView = rootView.findViewById(R.id.components_page_list_recycler_view);

        RelativeLayout layout = rootView.findViewById(R.id.components_page_main_layout);

        instance = EitvApplication.getInstance().getCurrentInstance();
        user = EitvApplication.getInstance().getCurrentUser();

        context = getActivity() != null ? getActivity() : EitvApplication.getInstance();

        ThemeUtils.applyTheme(layout,instance);

        StatisticsManager statistics = new StatisticsManager();
        statistics.setMedia(this.page.media);
        statistics.sendImpression();

        if(!needsReload){
            setProgressVisible(true);
        }
        needsReload = false;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling both fields sends the next resume down the adapter-building branch of
        // showPageItems.
        recyclerView.setAdapter(null);

        adapter = null;
        recyclerView = null;
        needsReload = true;
    }

    @Override
    public void onItemRemoved(String itemId) {
        try {
            // RecyclerView rejects adapter change notifications while it computes a layout, so in
            // that case the removal is posted to run afterwards. Example: with items A, B, C and
            // the id of B, index 1 leaves the adapter, B leaves the page, and removal is notified
            // at 1.
            if (!recyclerView.isComputingLayout()) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    PageItem item = (PageItem) adapter.items.get(i);
                    if (Objects.equals(item.id, itemId)) {
                        adapter.items.remove(i);
                        page.media.page_items.remove(item);
                        adapter.notifyItemRemoved(i);
                        break;
                    }
                }
            } else {
                recyclerView.post(() -> removeItemById(itemId));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delays the refresh by 500 ms on the main looper; the refresh does nothing if the
        // activity is gone by then.
        new Handler(Looper.getMainLooper()).postDelayed(()->showPageItemsOnUiThread(),500);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Only has an effect when setActivity gave a MainActivity.
        if(activity!=null && activity instanceof MainActivity){
            ((MainActivity) activity).setLoading(visible);
        }
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        throwable.printStackTrace();
        setProgressVisible(false);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only a successful response whose body is a Page is taken, and anything else hides the
        // progress indicator. With no adapter yet, the new page is only stored, and the next
        // showPageItems builds the adapter from it.
        if(response.isSuccessful() && response.body() instanceof Page){
            page = (Page) response.body();
            if(page != null) {
                if (adapter != null) {
                    adapter.setItems(page.media.page_items);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            setProgressVisible(false);
        }
    }
}
