package app.access;

import com.telraren.eitvcloudapi.model.instance.Instance;

/**
 * Told which instance was picked from the list of instances.
 */
public interface InstanceListListener {

    /**
     * Called with the instance picked from the list.
     */
    void onInstanceSelected(Instance instance);
}
