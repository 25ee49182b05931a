package profile;

/**
 * Told of the actions on the user's own lists (user groups, medias, PDFs) and when the screen
 * must be refreshed.
 */
public interface MediaActionListener {

    void onUserGroupClick(String userGroupId);

    void onPdfDownloadClick(String url, String fileName, String extension, String mediaId);

    /**
     * collection and type go with id to say which media to play.
     */
    void onMediaPlayClick(String id, String collection, String type);

    void onItemSelected(String itemId);

    void onDismiss();

    void onRefreshRequested();
}
