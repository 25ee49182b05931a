package search;

/**
 * A search within one channel.
 */
public class ChannelSearchQuery extends SearchQuery {
    /**
     * Adds the channel to the inherited text search.
     */
    public String channelId;
}
