package app.listeners;

import com.telraren.eitvcloudapi.model.Category;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.pages.SliderItem;

/**
 * Told what the user opened from the components of a page: a media, a slider item or a category.
 */
public interface ComponentListener {

    /**
     * Every implementation must handle media; slider and category clicks have empty defaults.
     */
    void onMediaSelected(GeneralMediaInfo media);

    /**
     * Screens without sliders ignore their clicks.
     */
    default void onSliderItemClick(SliderItem item) {
    }

    /**
     * Screens without categories ignore their clicks.
     */
    default void onCategoryClicked(Category.CategoryInfo category) {
    }
}
