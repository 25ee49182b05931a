package offline;

import com.telraren.eitvcloudapi.model.instance.Instance;

/**
 * The configuration the app last ran with: the instance saved in the offline cache.
 */
public class ConfigurationData {

    public Instance instance;

    /**
     * Null when nothing was saved.
     */
    public static ConfigurationData getInstance() {
        // Also null when the saved cache lacks an instance or a user, because load refuses those.
        OfflineCache cache = OfflineCache.load();
        if (cache == null) {
            return null;
        }
        ConfigurationData data = new ConfigurationData();
        data.instance = cache.instance;
        return data;
    }
}
