/*
 * Tiles for grids, using the vertical thumbnail-over-name row of BaseChannelAdapter.
 */
package adapters;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;

/**
 * Medias as tiles, thumbnail above the name, for grids.
 */
public class ChannelAdapter extends BaseChannelAdapter {

    public ChannelAdapter(Instance instance, User user, boolean selectable, boolean compact, UserGroupInfo userGroup) {
        super(instance, user, selectable, compact, userGroup);
        // This runs in the constructor, before any row is created, because onCreateViewHolder
        // reads the layout type each time it builds a row.
        setLayoutType(1);
    }
}
