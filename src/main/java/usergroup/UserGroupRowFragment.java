package usergroup;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfoList;

import base.MediaPagerFragment;

/**
 * A row of the user groups (plans) on offer; a click opens the group through the handler.
 */
public class UserGroupRowFragment extends MediaPagerFragment {

    /**
     * Only stored by setLoading.
     */
    private boolean loading;

    public void setUserGroups(UserGroupInfoList userGroups) {
        addMediaItems(userGroups.userGroupList);
    }

    public void setSubscribeHandler(SubscribeHandler handler) {
        // Every item of the row must be a UserGroupInfo: the clicked media is cast to it.
        setListener((media, tag) -> handler.onPlanClick((UserGroupInfo) media, null));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
