/*
 * Shows the notification list for the application's current instance and user, under a themed
 * toolbar whose title tap returns to the main portal. onCreate builds the toolbar, passes the
 * instance, user and this listener to openNotifications, and then sets the application's ready
 * flag. A click saves the message and shows its body in a confirm dialog, and confirming plays the
 * media of a channel update. A long press asks for confirmation before removing the message.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.notification.firebase.ChannelUpdateMessage;
import com.telraren.eitvplay.notification.firebase.NotificationMessage;
import com.telraren.pekplay.R;

import app.base.EitvBaseActivity;

import notifications.NotificationListener;

public class NotificationsListActivity extends EitvBaseActivity implements NotificationListener
{

    private AppCompatImageButton backButton;
    private Toolbar toolbar;
    private AppCompatImageView actionBarImage;
    private AppCompatTextView actionBarTitle;

    private Instance instance;
    /**
     * Taken from the application in onCreate and passed to openNotifications and playMediaById.
     */
    private User user;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_notifications_list );

        instance = EitvApplication.getInstance().getCurrentInstance();
        user = EitvApplication.getInstance().getCurrentUser();

        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setCustomView( R.layout.actionbar );
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setDisplayShowCustomEnabled( true );

            actionBarImage = actionBar.getCustomView().findViewById( R.id.action_bar_image );
            actionBarTitle = actionBar.getCustomView().findViewById( R.id.title_app_member );
            actionBarImage.setVisibility( View.GONE );
            // The title shows the app name that HttpRequester holds.
            actionBarTitle.setText( HttpRequester.APP_NAME_ACTION_BAR );
            actionBarTitle.setOnClickListener( (view) -> returnToMainPortal( view ) );

            utils.ThemeUtils.styleTitle( actionBarTitle, instance );

            actionBarTitle.setVisibility( View.VISIBLE );
        }

        backButton = findViewById( R.id.back_bt );
        // Unlike the other screens, the back button is visible from the start, since back always
        // leaves this screen.
        backButton.setVisibility( View.VISIBLE );
        backButton.setOnClickListener( new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick( View view )
                                            {
                                                onBackPressed();
                                            }
                                        }
        );
        styleToolbarAndBack( instance );

        openNotifications( instance, user, this );
        // The ready flag is set only after the notification list has been opened.
        EitvApplication.getInstance().setReadyFlag( true );
    }

    public void styleToolbarAndBack( Instance instance )
    {
        utils.ThemeUtils.applyHeaderColor( toolbar, instance );
        utils.ThemeUtils.styleIcon( backButton, instance );
    }

    @Override
    public void onNotificationLongPress( NotificationMessage notificationMessage )
    {

        Runnable deleteNotif = new Runnable()
        {
            public void run()
            {
                // Removal happens only when the user confirms; cancelling keeps the message.
                removeNotification( notificationMessage );
            }
        };
        dialogs.DialogHelper.showConfirmDialog(
                this,
                instance,
                "",
                getString( R.string.notification_delete_confirmation ),
                deleteNotif
        );
    }

    @Override
    public void setLoading( boolean active )
    {

    }

    @Override
    public void onNotificationClick( NotificationMessage notificationMessage )
    {

        Runnable goToVideo = new Runnable()
        {
            public void run()
            {
                // Only channel update messages lead to playback; for other messages the confirm
                // button does nothing further.
                if( notificationMessage instanceof ChannelUpdateMessage )
                {
                    ChannelUpdateMessage channelMessage = (ChannelUpdateMessage) notificationMessage;
                    String id = channelMessage.getMediaId();
                    String subType = channelMessage.getSubType();
                    // The collection is looked up from the message's subtype, and both go to
                    // playMediaById with the media id.
                    String collection = HttpRequester.requestCollection( subType );

                    playMediaById( id, collection, subType, instance, user );
                }
            }
        };
        // The message is saved before the dialog opens, so it is saved whether or not the user
        // confirms.
        saveNotificationMessage( notificationMessage );
        dialogs.DialogHelper.showConfirmDialog(
                this,
                instance,
                getString( R.string.notification ),
                notificationMessage.getBody(),
                goToVideo
        );
    }


    @Override
    public void addFragment( Fragment fragment )
    {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace( R.id.notifications_list_main_layout, fragment );
        fragmentTransaction.addToBackStack( null );
        // Allowing state loss lets the commit run even after the activity state was saved; the
        // change can then be lost if that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes the whole activity, so fragments added through addFragment are not popped
        // one at a time.
        finish();
    }

    @Override
    public void onCookiesCleanup()
    {

    }

    @Override
    public void reloadLanguage()
    {

    }
}
