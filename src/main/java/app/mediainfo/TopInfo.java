package app.mediainfo;

import com.telraren.eitvcloudapi.model.Property;

import java.util.List;

/**
 * What the top info part shows of a channel or playlist: its name, media count (negative: none
 * shown), description and custom field values. id is the collection whose custom fields describe it.
 */
public class TopInfo {
    public String name;
    public String id;
    public int mediaCount;
    public String description;
    public String htmlContent;
    public List<Property> properties;

    /**
     * Each value is kept exactly as given. Nulls pass through and the properties list is held, not
     * copied.
     */
    public TopInfo(String name, String id, int mediaCount, String description, String htmlContent, List<Property> properties) {
        this.name = name;
        this.id = id;
        this.mediaCount = mediaCount;
        this.description = description;
        this.htmlContent = htmlContent;
        this.properties = properties;
    }
}
