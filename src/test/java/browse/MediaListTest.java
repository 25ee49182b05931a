package browse;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.Channel;
import com.telraren.eitvcloudapi.model.VideoMediaInfoList;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.pekplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.list.ChannelMediaFragment;
import base.GeneralMediaListFragment;
import testutil.SignedIn;
import testutil.TestServer;

/** Lists of medias page on to their last page. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {

    @Test
    public void theVideosPageOnWithLoadMoreUntilTheLastPage() {
        AppCompatActivity activity = SignedIn.start();
        GeneralMediaListFragment list = new GeneralMediaListFragment();
        list.setMediaList((VideoMediaInfoList) SignedIn.get(cb -> HttpRequester.requestVideoList(cb, 1)));
        SignedIn.show(activity, list);
        RecyclerView rows = list.getView().findViewById(R.id.general_media_list_recyclerview);
        View more = list.getView().findViewById(R.id.general_media_list_load_more_btn);
        TestServer.waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(4, rows.getAdapter().getItemCount());

        more.performClick();
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void thePlayersChannelListAsksNoPageAfterTheLast() {
        AppCompatActivity activity = SignedIn.start();
        ChannelMediaFragment list = new ChannelMediaFragment();
        list.setChannel((Channel) SignedIn.get(cb -> HttpRequester.requestChannel(cb, "ch1", 1, 1, false)));
        SignedIn.show(activity, list);
        LinearLayout medias = list.getView().findViewById(R.id.media_list);
        assertEquals(4, medias.getChildCount());

        medias.getChildAt(3).performClick();
        TestServer.waitFor(() -> medias.getChildCount() == 5);
        medias.getChildAt(4).performClick();
        assertEquals(View.GONE, list.getView().findViewById(R.id.list_progress_bar).getVisibility());
    }
}
