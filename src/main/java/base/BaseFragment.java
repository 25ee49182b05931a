package base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.instance.InstanceInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;

/**
 * A screen part that knows the instance and user it shows (those of the application unless set)
 * and drops its views' drawables when its view goes.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until set; getInstance and getUser then fall back to the application's current instance
     * and user.
     */
    protected Instance instance;
    protected User user;
    protected InstanceInfo config;
    /**
     * The view the part inflated, under the name its code uses.
     */
    protected View rootView;
    protected View view;
    protected View v;
    protected View contentView;

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Hands a new instance to the part; parts that keep it elsewhere override this.
     */
    public void onInstanceChanged(Instance instance) {
        setInstance(instance);
    }

    /**
     * Same as setInstance here.
     */
    public void applyInstance(Instance instance) {
        setInstance(instance);
    }

    public void onUserChanged(User user) {
        setUser(user);
    }

    /**
     * Loads the content again; parts that can override this.
     */
    public void reload() {
    }

    public void refresh() {
    }

    public void setConfig(InstanceInfo config) {
        this.config = config;
    }

    public InstanceInfo getConfig() {
        return config;
    }

    /**
     * Follows the application's current instance while none is set, so setting null goes back to
     * following it.
     */
    public Instance getInstance() {
        return instance != null ? instance : EitvApplication.getInstance().getCurrentInstance();
    }

    public User getUser() {
        return user != null ? user : EitvApplication.getInstance().getCurrentUser();
    }

    /**
     * The tag the player screens add this part under.
     */
    public String getFragmentTag() {
        // The class name, so two parts of the same class share one tag.
        return getClass().getName();
    }

    public void removeChildFragments() {
        // All children are removed in one transaction; the list is only read here, and the
        // removals take effect at commit.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        // Allowed after the state was saved, but then the removal is lost if that state is
        // restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Detaches the drawables of the view and of every view inside it, and empties its layouts, so
     * the bitmaps can be freed as soon as the screen part is gone.
     */
    public static void releaseViews(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // The drawable no longer refers back to the view, so the view can be freed.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // An AdapterView does not support removeAllViews, so its children are left to its adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are released before the group is emptied, since the loop sees none
            // afterwards.
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViews(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
