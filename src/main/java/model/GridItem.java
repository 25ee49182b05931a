package model;

/**
 * One app member of the members grid: its name, icon and domain.
 */
public class GridItem {

    /**
     * A plain holder: each field stays null until its setter runs.
     */
    private String name;
    private String iconUrl;
    private String domain;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
