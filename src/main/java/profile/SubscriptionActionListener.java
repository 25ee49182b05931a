package profile;

/**
 * Told when the user picks one of their rentals or subscriptions, to open it.
 */
public interface SubscriptionActionListener {

    /**
     * Rentals pass a media id, and subscriptions pass a user group id.
     */
    void onTvodSubscribeClick(String mediaId);

    void onUserGroupSubscribeClick(String userGroupId);
}
