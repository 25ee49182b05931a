// Replacement of the absent API client library com.telraren.eitvcloudapi: EitvMenuItem.
package com.telraren.eitvcloudapi.model.instance;

import com.telraren.eitvcloudapi.model.MultiLanguageText;
import java.io.Serializable;
import java.util.List;

public class EitvMenuItem implements Serializable {
    public String id, url, thumb, thumb_url;
    public int thumb_id;
    public MultiLanguageText menu_text;
    public boolean available, navigation_bar, following, thumb_menu_hide;
    public int count;
    public MenuValues menu_values;
    public List<EitvMenuItem> children;

    public static class MenuValues implements Serializable {
        public boolean url_display_app_android;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
