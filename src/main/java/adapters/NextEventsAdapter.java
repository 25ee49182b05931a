/*
 * One line per upcoming event, in BaseChannelAdapter's horizontal row layout.
 */
package adapters;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;

import java.util.List;

/**
 * The events still to come, one row each.
 */
public class NextEventsAdapter extends BaseChannelAdapter {

    public NextEventsAdapter(Instance instance, User user) {
        super(instance, user, false, false, null);
    }

    /**
     * Replaces the whole list directly, so BaseChannelAdapter's sort in addItem does not run; rows
     * change only after a notify call.
     */
    public void setItems(List<GeneralMediaInfo> events) {
        items.clear();
        items.addAll(events);
    }
}
