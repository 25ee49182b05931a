/*
 * Loads every page of the app member list from the server, then shows it as a searchable grid
 * where picking an entry switches the client to that member's server. onCreate styles the screen,
 * asks for the first page and raises the blocking progress overlay. onResponse merges each page
 * into appMembers and asks for the next one until the server marks a page as last. Only then does
 * showAppMembers build the grid items, the adapter and the search box, so the search listener
 * never runs against a partial list.
 */
package com.telraren.eitvplay.userinterface.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import gridlist.GridAdapter;

import com.telraren.eitvcloudapi.model.AppMembers;
import com.telraren.eitvcloudapi.model.InstanceInfoAppMembers;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.qrcode.QrCodeActivity;
import com.telraren.pekplay.R;

import app.base.EitvBaseActivity;

import java.util.LinkedList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import model.GridItem;

/**
 * Implements the raw Retrofit Callback, so onResponse checks the body type itself before casting
 * it.
 */
public class AppMembersActivity extends EitvBaseActivity implements Callback, SearchView.OnQueryTextListener
{


    private RelativeLayout progressLayout;

    private Toolbar toolbar;
    private AppCompatImageButton backButton;
    private AppCompatTextView selectAppTextView;
    private LinearLayout layout;

    /**
     * Grid items rebuilt from the merged list in showAppMembers; the click handler indexes this
     * list by grid position.
     */
    public LinkedList<GridItem> apps;
    /**
     * Holds all pages fetched so far; it stays null until the first page arrives and is then
     * extended in place.
     */
    private AppMembers appMembers;
    private GridAdapter adapter;
    private GridView gridView;
    private SearchView searchView;
    private Instance instance;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_app_members );

        selectAppTextView = findViewById( R.id.select_app_textview );
        layout = findViewById( R.id.activity_app_members_layout );
        unsubscribeUserDevice( null );

        progressLayout = layout.findViewById( R.id.login_progres_layout );

        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setCustomView( R.layout.actionbar );
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setDisplayShowCustomEnabled( true );
        }

        backButton = findViewById( R.id.back_bt );
        backButton.setVisibility( View.GONE );
        backButton.setOnClickListener( new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick( View view )
                                            {
                                                onBackPressed();
                                            }
                                        }
        );

        // The scanner reads the member's server from a QR code and restarts on it.
        findViewById( R.id.scan_qr_code ).setOnClickListener( view -> startActivity( new Intent( this, QrCodeActivity.class ) ) );

        // change the theme of the activity according to the current instance
        instance = EitvApplication.getInstance().getCurrentInstance();
        applyInstanceTheme( instance );

        apps = new LinkedList<>();

        initRequests();
        // The third argument is the page number, since onResponse passes pagination.current + 1
        // for each following page.
        HttpRequester.requestAppMembers( this, 9, 1 );
        // The overlay stays up and the window ignores touches until showAppMembers, onFailure or
        // a refused page calls setKeepScreenOn(false).
        setKeepScreenOn( true );
    }

    /**
     * Only the back icon takes its style from the instance; the layout and toolbar are fixed to
     * white, and the title text is styled without the instance.
     */
    private void applyInstanceTheme( Instance instance )
    {
        utils.ThemeUtils.styleIcon( backButton, instance );
        layout.setBackgroundColor( Color.WHITE );
        toolbar.setBackgroundColor( Color.WHITE );
        utils.ThemeUtils.styleText( selectAppTextView );

    }


    @Override
    public void setKeepScreenOn( boolean value )
    {
        // shows the progress layout and blocks touches while it is visible
        if( value )
        {
            progressLayout.setVisibility( View.VISIBLE );
            // Passing the flag as its own mask sets just FLAG_NOT_TOUCHABLE and leaves the other
            // window flags unchanged.
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        }
        else
        {
            progressLayout.setVisibility( View.GONE );
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        }
    }

    @Override
    public void reloadLanguage()
    {

    }

    @Override
    public void setLoading( boolean value )
    {

    }

    @Override
    public void addFragment( Fragment fragment )
    {

    }

    @Override
    public void onBackPressed()
    {
        // Pops the top fragment at once and hides the back button; the activity itself is not
        // finished here.
        getSupportFragmentManager().popBackStackImmediate();
        backButton.setVisibility( View.GONE );
    }


    @Override
    public void onFailure( Call call, Throwable t )
    {
        Log.d( "APP_MEMBERS_ACTIVITY", "onFailureAppMembers" );
        setKeepScreenOn( false );
    }

    /**
     * Pages are chained one request at a time. For example, if page 1 comes back with last false
     * and current 1, page 2 is requested; its instances are appended and its pagination replaces
     * the stored one. When page 3 reports last, the merged list of all three pages goes to
     * showAppMembers.
     */
    @Override
    public void onResponse( Call call, Response apiResponse )
    {
        if( apiResponse.isSuccessful() )
        {
            if( apiResponse.body() instanceof AppMembers )
            {
                AppMembers page = (AppMembers) apiResponse.body();
                if( appMembers == null )
                {
                    appMembers = page;
                }
                else
                {
                    // add in appmembers
                    appMembers.instances.addAll( page.instances );
                    appMembers.pagination = page.pagination;
                }

                if( !appMembers.pagination.last )
                {
                    HttpRequester.requestAppMembers( this, 9,
                            appMembers.pagination.current + 1
                    );
                }
                else
                {
                    showAppMembers( appMembers );
                }
            }
            else
            {
                // A successful reply with some other body type ends loading without building the
                // grid.
                setKeepScreenOn( false );
            }
        }
        else
        {
            // On an HTTP error status the overlay is removed and the grid is never built.
            setKeepScreenOn( false );
        }
    }

    @Override
    public void onCookiesCleanup()
    {

    }

    @Override
    public boolean onQueryTextSubmit( String query )
    {
        // Filtering happens only on submit; returning false also lets the SearchView run its
        // default submit action.
        adapter.filter( query );
        return false;
    }

    @Override
    public boolean onQueryTextChange( String newText )
    {
        // Typing alone does not filter; returning false leaves the change to the SearchView's
        // default handling.
        return false;
    }

    private void showAppMembers( AppMembers members )
    {
        if( members != null )
        {
            this.apps.clear();
            // Each member instance becomes one GridItem with its icon URL, name and domain, in the
            // order the server sent them.
            for( int i = 0; i < members.instances.size(); i++ )
            {
                GridItem app = new GridItem();
                InstanceInfoAppMembers item = members.instances.get( i );
                app.setIconUrl( item.app_icon_url );
                app.setName( item.app_name );
                app.setDomain( item.domain );
                this.apps.add( app );
            }

            gridView = findViewById( R.id.grid_view_app_members );
            adapter = new GridAdapter( this, instance, this.apps );
                    gridView.setAdapter( adapter );

            searchView = findViewById( R.id.search_apps );
            searchView.setActivated( true );
            searchView.setQueryHint( getResources().getString( R.string.app_search ).toUpperCase() );
            // Expanding the box and then clearing focus shows the search field open without it
            // taking focus when the grid appears.
            searchView.setIconified( false );
            searchView.clearFocus();
            searchView.setOnQueryTextListener( this );

            gridView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick( AdapterView<?> parent, View v, int position, long id )
                        {
                            // The server name is the domain up to its first dot, e.g.
                            // "demo.example.com" gives "demo"; a domain without a dot is taken
                            // whole.
                            int dotPosition = ( AppMembersActivity.this.apps.get( position ).getDomain() + "." ).indexOf( "." );
                            String domain = AppMembersActivity.this.apps.get( position ).getDomain().substring( 0, dotPosition );
                            // The server name is set on HttpRequester and also saved through
                            // saveDomain. The entry's name becomes the action bar title that the
                            // login screen reads later. SplashActivity then starts, and this
                            // activity stays on the stack.
                            HttpRequester.setServerName( domain );
                            saveDomain( domain );
                            HttpRequester.APP_NAME_ACTION_BAR = AppMembersActivity.this.apps.get( position ).getName();
                            Intent intent = new Intent( AppMembersActivity.this, SplashActivity.class );
                            startActivity( intent );
                        }
                    }
            );
        }
        // Runs even when members is null, so the overlay never stays up once the last page has
        // been handled.
        setKeepScreenOn( false );
    }
}
