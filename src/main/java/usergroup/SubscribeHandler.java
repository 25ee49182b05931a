package usergroup;

import com.telraren.eitvcloudapi.model.UserGroupInfo;

/**
 * Told when the user opens a plan of a user group or asks to subscribe to the group (the plan is
 * null when none was chosen).
 */
public interface SubscribeHandler {

    /**
     * UserGroupRowFragment calls this with a null plan for a click on the group itself.
     */
    void onPlanClick(UserGroupInfo group, UserGroupInfo.PlanItem plan);

    void onSubscribeClick(UserGroupInfo group, UserGroupInfo.PlanItem plan);

    /**
     * The subscriptions of the user changed, so the session is to be read again.
     */
    default void onSessionRefresh() {
    }
}
