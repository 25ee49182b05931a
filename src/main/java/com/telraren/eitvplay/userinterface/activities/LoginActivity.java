/*
 * Drives sign-in for the current instance. If the application has no instance yet, it fetches one;
 * it then shows the login form and routes that form's events to account creation, web login, email
 * confirmation, profile choice and the loader, ending in MainActivity. The activity is the
 * Retrofit callback for instance info, profile lists and status replies, and onResponse dispatches
 * on the body type. The access code, user group info and selected plan arrive as intent extras and
 * are carried to MainActivity. The showingSubFragment and profilesSelected flags change how URL
 * changes and back presses behave.
 */
package com.telraren.eitvplay.userinterface.activities;

import accesscode.AccessCodeListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.AccessCode;
import com.telraren.eitvcloudapi.model.ProfileList;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import app.base.EitvBaseActivity;

import dialogs.DialogHelper;

import java.util.List;

import app.listeners.PlaybackCallback;

import app.webview.CertificateCallback;
import app.webview.WebViewFragment;

import app.login.EmailConfirmationListener;
import app.login.EmailVerificationDialog;
import app.login.LoginFragment;
import app.login.SocialLoginListener;

import app.access.InstanceListFragment;
import app.access.InstanceListListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.achievement.EditUserFragment;
import app.achievement.EditUserListener;

import app.login.LoginLoader;

/**
 * This activity handles the login process.
 * All fragments that measure the process of accessing the app are performed within this class.
 */
public class LoginActivity
        extends EitvBaseActivity
        implements Callback, SocialLoginListener, EditUserListener, AccessCodeListener, PlaybackCallback, EmailConfirmationListener, InstanceListListener, CertificateCallback
{

    /**
     * Null until it is taken from the application in onCreate or filled by the instance info reply
     * in onResponse.
     */
    private Instance instance;

    //actions bar components
    private ActionBar actionBar;
    private AppCompatImageView actionBarImage;
    private AppCompatImageView actionBarMembersIcon;
    private AppCompatTextView actionBarTitle;
    private Toolbar toolbar;
    private AppCompatImageButton backButton;

    private LoginLoader loader;

    /**
     * Read from the intent and used once by showLoginFragment, which then resets it.
     */
    private boolean createAccount;
    /**
     * Together with userGroupInfo and selectedPlan, passed to MainActivity by goToMain; onRegister
     * clears all three first.
     */
    private AccessCode accessCode;
    private UserGroupInfo userGroupInfo;
    private UserGroupInfo.PlanItem selectedPlan;

    private LinearLayout layout;
    /**
     * True only while the web login page is shown, so onUrlChanged ignores URLs reported at any
     * other time.
     */
    private boolean showingSubFragment = false;
    /**
     * Set once the profile chooser opens, after which any back press finishes the activity.
     */
    private boolean profilesSelected = false;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        loader = new LoginLoader( this );

        setContentView( R.layout.login_activity_layout );

        layout = findViewById( R.id.login_activity_layout );
        unsubscribeUserDevice( null );

        toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        actionBar = getSupportActionBar();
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

        instance = EitvApplication.getInstance().getCurrentInstance();

        // All extras are read before the branch below, because showLoginFragment uses accessCode
        // and createAccount.
        createAccount = getIntent().getBooleanExtra( "create_account", false );
        accessCode = (AccessCode) getIntent().getSerializableExtra( "accessCode" );
        userGroupInfo = (UserGroupInfo) getIntent().getSerializableExtra( "userGroupInfo" );
        selectedPlan = (UserGroupInfo.PlanItem) getIntent().getSerializableExtra( "selectedPlan" );

        if( instance == null )
        {
            // The reply reaches onResponse, which stores the instance and then shows the login
            // form.
            HttpRequester.requestInstanceInfo( this );
        }
        else
        {
            showLoginFragment();
        }
    }

    private void showFragment( Fragment fragment )
    {
        // Each fragment shown this way replaces the current one and goes on the back stack, so a
        // back press can pop it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace( R.id.login_main_layout, fragment )
                .addToBackStack( null )
                .commit();

        // The back button stays hidden for the instance list; every other fragment shown here
        // makes it visible.
        if( !(fragment instanceof InstanceListFragment) )
        {
            backButton.setVisibility( View.VISIBLE );
        }
    }

    private void showLoginFragment()
    {
        setupActionBar( instance );
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setInstance( instance );
        loginFragment.setLoginController( this );
        loginFragment.setEventListener( this );
        loginFragment.setAccessCodeListener( this );
        // The access code step counts as done when a code was passed in or account creation was
        // requested.
        loginFragment.setAccessCodeDone( accessCode != null || createAccount );

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The login form is added without a back stack entry and committed at once. It is
        // therefore in place before onCreateAccount replaces it, and the back stack stays empty
        // while it is the only screen.
        fragmentTransaction.add( R.id.login_main_layout, loginFragment );
        fragmentTransaction.setPrimaryNavigationFragment( loginFragment );
        fragmentTransaction.commitNowAllowingStateLoss();

        if( createAccount )
        {
            onCreateAccount( null );
            // Reset after use so a later call does not open account creation again.
            createAccount = false;
        }
    }

    private void setupActionBar( final Instance instance )
    {
        if( actionBar != null )
            actionBarImage = actionBar.getCustomView().findViewById( R.id.action_bar_image );

        // When the server is the app members server, the title is forced to "AppMembers";
        // otherwise it keeps the name set when a member was picked.
        if( HttpRequester.SERVER.equals( "appmembers" ) )
            HttpRequester.APP_NAME_ACTION_BAR = "AppMembers";

        if( actionBar != null )
        {
            actionBarTitle = actionBar.getCustomView().findViewById( R.id.title_app_member );
            actionBarImage.setVisibility( View.GONE );
            actionBarTitle.setText( HttpRequester.APP_NAME_ACTION_BAR );

            utils.ThemeUtils.styleTitle( actionBarTitle, instance );
            actionBarTitle.setVisibility( View.VISIBLE );

            // The members icon, which offers to leave this instance and go back to the member
            // list, is shown only when the notification flag is off.
            if( !EitvApplication.getInstance().isNotificationFlag() )
            {
                actionBarMembersIcon = actionBar.getCustomView().findViewById( R.id.action_bar_app_members_icon );

                utils.ThemeUtils.styleIcon( actionBarMembersIcon, instance );
                actionBarMembersIcon.setVisibility( View.VISIBLE );
                actionBarMembersIcon.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        DialogHelper.showConfirmDialog(
                                LoginActivity.this,
                                instance,
                                getResources().getString( R.string.title_close_app_members ),
                                getResources().getString( R.string.message_close_app_members ),
                                new Runnable()
                                {

                                    public void run()
                                    {
                                        logoutToAppMembers( false, null, null, null );
                                    }
                                }
                        );
                    }
                }
                );
            }
        }

        // Theme is applied to the back button, background and toolbar even when there is no action
        // bar.
        utils.ThemeUtils.styleIcon( backButton, instance );
        utils.ThemeUtils.styleBackground( layout, instance );
        utils.ThemeUtils.applyHeaderColor( toolbar, instance );
    }

    private void goToMain()
    {
        Intent myIntent = new Intent( this, MainActivity.class );
        myIntent.putExtra( "accessCode", accessCode );
        myIntent.putExtra( "userGroupInfo", userGroupInfo );
        myIntent.putExtra( "selectedPlan", selectedPlan );
        startActivity( myIntent );
        // Finishing means back from MainActivity does not return to the login screen.
        finish();
    }

    @Override
    public void onLoginSuccess()
    {

        // On confirm, the top fragment is popped before the email verification dialog opens.
        Runnable confirmRun = new Runnable()
        {
            public void run()
            {
                onBackPressed();
                showConfirmDialog();
            }
        };
        DialogHelper.showConfirmDialog( this, instance, getString( R.string.confirm_email ), getString( R.string.confirm_email_msg ), confirmRun, false );
    }

    @Override
    public void onCreateAccount( SocialUserData socialUser )
    {
        EditUserFragment editUserFragment = new EditUserFragment();
        editUserFragment.setSocialUser( socialUser );
        editUserFragment.setCallback( this );
        editUserFragment.setListener( this );
        editUserFragment.setInstance( instance );

        showFragment( editUserFragment );
    }

    @Override
    public void onSocialLogin( SocialUserData socialUser )
    {
        // llamamos al metodo de registro por red social usando el token que nos de el proveedor
        HttpRequester.loginSocialUser( this, socialUser.access_token, socialUser.provider );
    }

    public void showConfirmDialog()
    {
        EmailVerificationDialog addCodeDialog = new EmailVerificationDialog( this, instance, this );
        addCodeDialog.applyInstance( instance );
        addCodeDialog.show();
    }

    @Override
    public void onEmailConfirmed()
    {
        // Cookies are taken as proof that a session exists; without them, the confirmation
        // succeeded but login has not.
        if( HttpRequester.haveCookies() )
        {
            onLoggedIn();
            setKeepScreenOn( false );
        }
        else
        {
            DialogHelper.showMessage(
                    this,
                    instance,
                    getString( R.string.email_confirmation_success ),
                    getString( R.string.login_error )
            );
        }
    }

    @Override
    public void onCycleLogin( String cycleUserName )
    {
        onLoggedIn();
    }

    @Override
    public void onLoggedIn()
    {
        // Reads the instance from the application, which onResponse also updates. With user
        // profiles on, the profile list request is answered in onResponse; otherwise the loader
        // runs directly.
        if( EitvApplication.getInstance().getCurrentInstance().instanceInfo.user_profiles )
        {
            HttpRequester.requestProfiles( this );
        }
        else
        {
            loader.load( false );
        }
    }

    @Override
    public void onWebLogin( String url )
    {
        // Set before the page is shown so that URL changes from it are acted on.
        showingSubFragment = true;
        WebViewFragment userGuideFragment = new WebViewFragment();
        userGuideFragment.setInstance( instance );
        userGuideFragment.setProgressListener( this );
        userGuideFragment.setInAppMode( true );
        userGuideFragment.setUrl( url );
        showFragment( userGuideFragment );
    }

    @Override
    public void onContinue()
    {
        loader.load( false );
    }


    @Override
    public void onLoginError( String message )
    {
        // Retrying reopens the email confirmation prompt through onLoginSuccess.
        Runnable retryRun = new Runnable()
        {
            public void run()
            {
                onLoginSuccess();
            }
        };

        DialogHelper.showError( this, instance, message, retryRun );
    }

    @Override
    public void setLoading( boolean value )
    {

    }

    @Override
    public void setAccessCode( AccessCode accessCode )
    {
        this.accessCode = accessCode;
    }

    @Override
    public void onPlay()
    {
        goToMain();
    }

    @Override
    public void onRegister()
    {
        // Clearing these means MainActivity receives no access code, group info or plan.
        accessCode = null;
        userGroupInfo = null;
        selectedPlan = null;
        goToMain();
    }

    @Override
    public void onLoginRequired()
    {
        goToMain();
    }

    @Override
    public void onPause2()
    {
        // Splash is restarted only once an instance is known.
        if( instance != null )
            startActivity( new Intent( getApplicationContext(), SplashActivity.class ) );
    }

    @Override
    public void onPlaybackStop()
    {

    }

    @Override
    public void onLoad()
    {

    }

    @Override
    public void onComplete2()
    {

    }

    @Override
    public void onUrlChanged( String url )
    {
        if( showingSubFragment )
        {
            // Only an exact "/" counts. The flag is cleared first so repeated reports of that URL
            // do not call onRegister twice.
            if( url.equals( "/" ) )
            {
                showingSubFragment = false;
                onRegister();
            }
        }
    }

    @Override
    public void onRetry()
    {

    }

    @Override
    public void reloadLanguage()
    {

    }

    @Override
    public void addFragment( Fragment fragment )
    {
        showFragment( fragment );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Forwards the result to every fragment currently held, so whichever fragment started the
        // other activity receives it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for( Fragment f : fragments )
        {
            f.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    public void onInstanceSelected( Instance instance )
    {

    }

    @Override
    public void onBackPressed()
    {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack only schedules the pop, so the count read next is still the count from
        // before it. The activity finishes when nothing was on the back stack, which means only
        // the login form was showing, or once profiles were selected.
        fragmentManager.popBackStack();
        if( fragmentManager.getBackStackEntryCount() == 0 || profilesSelected )
        {
            finish();
        }
        showingSubFragment = false;
        backButton.setVisibility( View.GONE );
    }

    @Override
    public void onFailure( Call call, Throwable t )
    {
        // Failures of the other requests only print the stack trace.
        t.printStackTrace();
        // Without the instance the login form can't show: its request is offered again, or the
        // screen closes.
        if( instance == null )
            DialogHelper.showConfirmDialog( this, null, getString( R.string.error ), getString( R.string.general_fail_try_again ),
                    () -> HttpRequester.requestInstanceInfo( this ), this::finish, false, true );
    }

    @Override
    public void onResponse( Call call, Response apiResponse )
    {
        // Unsuccessful HTTP replies are ignored; each body type below is checked on its own.
        if( apiResponse.isSuccessful() )
        {
            if( apiResponse.body() instanceof Instance )
            {
                this.instance = (Instance) apiResponse.body();
                EitvApplication.getInstance().setCurrentInstance( this.instance );
                showLoginFragment();
            }

            if( apiResponse.body() instanceof ProfileList )
            {
                ProfileList profileList = (ProfileList) apiResponse.body();
                // An empty profile list skips the chooser and goes straight to the loader.
                if( profileList.profiles.size() > 0 )
                {
                    EitvApplication.getInstance().setProfileList( profileList );
                    openProfileChooser( instance, this );
                    // Set after openProfileChooser so a later back press finishes this activity.
                    profilesSelected = true;
                }
                else
                {
                    loader.load( false );
                }
            }
            if( apiResponse.body() instanceof DefaultStatusResponse )
            {
                DefaultStatusResponse statusResponse = (DefaultStatusResponse) apiResponse.body();
                // A successful status without cookies leaves the screen as it is.
                if( statusResponse.isSuccessful() )
                {
                    if( HttpRequester.haveCookies() )
                    {
                        onLoggedIn();
                        setKeepScreenOn( false );
                    }
                }
            }
        }
    }

    @Override
    public void onCookiesCleanup()
    {
        // A cookie cleanup signs the user out with the "signout" reason.
        logout( null, false, "signout" );
    }
}
