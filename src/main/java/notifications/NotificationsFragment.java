/*
 * Shows the notifications handed in through setNotifications as a list, with clicks going to the
 * listener set by setListener. Both must be set before the view is created, because onCreateView
 * passes the listener to a new adapter and adds the stored messages at that point.
 */
package notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.pekplay.R;

import base.GeneralMediaListFragment;

import java.util.List;

public class NotificationsFragment extends GeneralMediaListFragment {

    private List<NotificationMessage> notifications;

    private NotificationAdapter adapter;
    private NotificationListener listener;

    @Override
    public void reload(){
        // Before the view exists there is no adapter, so reload does nothing.
        if(adapter!=null){
            adapter.clearItems();
            addMediaItems(notifications);
        }
    }

    @Override
    public void addMediaItems(List<?> newItems) {
        try {
            // Only NotificationMessage entries are added, and the no-data text is hidden once one
            // is. A null list or a missing adapter throws, and the exception is only printed.
            for (Object o : newItems) {
                if (o instanceof NotificationMessage) {
                    adapter.addItem(o);
                    noDataText.setVisibility(View.GONE);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,container,savedInstanceState);

        adapter = new NotificationAdapter(getContext(),getUser(),getInstance(),listener);
        adapter.setTitle(getString(R.string.notifications));
        adapter.notifyDataSetChanged();

        noDataText.setVisibility(View.VISIBLE);
        mediaRecyclerView.setAdapter(adapter);

        addMediaItems(notifications);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(notifications!=null){
            // Clearing empties the very list passed to setNotifications, for every holder of it.
            notifications.clear();
        }
        notifications = null;
        adapter = null;
        listener = null;
    }

    public void setListener(NotificationListener listener /*callback to handle clicks on notifications*/){
        this.listener = listener;
    }

    public void setNotifications(List<NotificationMessage> notifications){
        this.notifications = notifications;
    }
}
