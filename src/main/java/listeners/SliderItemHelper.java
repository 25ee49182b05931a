/*
 * Plays a slider item by handing its id, collection and type to the activity, together with the
 * application's current instance and user.
 */
package listeners;

import com.telraren.eitvcloudapi.model.pages.SliderItem;
import com.telraren.eitvplay.EitvApplication;

import base.BaseActivity;

/**
 * Opens what a slider item shows.
 */
public class SliderItemHelper {

    public static void handleSliderItem(BaseActivity activity, SliderItem item) {
        activity.playMediaById(item.id, item.collection, item.type,
                EitvApplication.getInstance().getCurrentInstance(), EitvApplication.getInstance().getCurrentUser());
    }
}
