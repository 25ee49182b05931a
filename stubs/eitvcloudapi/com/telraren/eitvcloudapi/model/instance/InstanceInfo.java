// Replacement of the absent API client library com.telraren.eitvcloudapi: InstanceInfo.
package com.telraren.eitvcloudapi.model.instance;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

public class InstanceInfo implements Serializable {
    public String domain, language, system_title, video_player, app_navigation_bar_position, parental_rating_display_position;
    public String color_body_bg, color_body_font, color_header_bg, color_header_font, color_menu_bg, color_menu_font, color_primary_bg, color_primary_font;
    public String login_username_title, login_password_title, signin_html_field, signup_html_field, gram_id_login_url, ponte_id_login_url;
    public String chromecast_app_id, subscription_type, subscription_currency_symbol;
    public boolean app_display_comments, app_display_created_at, app_display_duration, app_display_progress, app_display_rating, app_display_title, app_display_views, app_display_watch_later;
    public boolean app_poster_comments, app_poster_created_at, app_poster_duration, app_poster_progress, app_poster_rating, app_poster_title, app_poster_views;
    public boolean app_download, app_login_code, app_login_screen, app_search_category, app_search_channel, menu_customization, subchannel_navigation;
    public boolean facebook_login, google_login, apple_login, gram_id_login, ponte_id_login, user_create_public, user_cpf_required, user_international_id_required, user_profiles;
    public boolean achievement_enabled, achievement_certificate, achievement_display_leaderboard, chromecast_enabled, donation_enabled, tvod_enabled, subscription_enabled, subscription_multiple;
    public boolean player_date, player_progress, player_views, player_watermark;
    public int player_watermark_show, player_watermark_hide, app_store_revision;
    public TypeInfo achievementInfo, audioInfo, categoryInfo, channelInfo, codeInfo, communityInfo, donationInfo, embedInfo, eventInfo, guideInfo, homeInfo, leaderboardInfo, playlistInfo, quizInfo, subchannelInfo, tvodInfo, userGroupInfo, videoInfo;
    public Campsoft campsoft;
    public GeneralMediaInfo cancellation_quiz;
    public LinkedList<EitvMenuItem> menu_items;
    public HashMap<String, String> environment_variables;

    public static class Campsoft implements Serializable {
        public boolean campsoft_login;
        public String campsoft_api_key, campsoft_api_secret;
    }

    public boolean haveAvailableMenuItems() {
        if (menu_items != null) {
            for (EitvMenuItem item : menu_items) {
                if (item.available) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True while the instance shows this app build to store review (its revision is the one under review). */
    public boolean isAppOnAppStoreRevision(int appVersion) {
        return app_store_revision == appVersion;
    }

    public String getEnvironmentVariableValue(String name) {
        return environment_variables == null ? null : environment_variables.get(name);
    }
}
