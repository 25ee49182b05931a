/*
 * Callback for a tapped achievement row; it receives that row's achievement.
 */
package app.achievement;

import com.telraren.eitvcloudapi.model.Achievement;

public interface OnAchievementClickListener {
    void onAchievementClick(Achievement achievement);
}
