package chat;

import app.webview.WebViewFragment;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.network.HttpRequester;

/**
 * The chat of a live event: the page the server serves for it, under the signed-in user's session.
 */
public class ChatFragment extends WebViewFragment {

    public void setMediaInfo(GeneralMediaInfo media) {
        // The media must not be null. For collection "videos" and id "12", the relative url is
        // "videos/12/chat".
        setUrl(HttpRequester.parseRelativeUrl(media.collection + "/" + media.id + "/chat"));
    }
}
