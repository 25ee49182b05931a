// Replacement of the absent API client library com.telraren.eitvcloudapi: its request entry point.
package com.telraren.eitvcloudapi.network;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.UploadData;
import com.telraren.eitvcloudapi.model.quizzes.Answer;
import com.telraren.eitvcloudapi.model.quizzes.Question;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.exceptions.NoConnectivityException;
import com.telraren.eitvcloudapi.network.exceptions.TooManyRequestsException;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.FormUserResponse;
import com.telraren.eitvcloudapi.network.responses.SubscribeUserGroupResponse;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends the app's requests to the instance named by setServerName, under the address given by the
 * system property "eitvcloud.address". Callbacks run on the main thread.
 */
public class HttpRequester {
    private static final String PREFS = "eitvcloudapi", PREF_COOKIES = "cookies";
    private static final Callback NO_CALLBACK = new Callback() {
        public void onResponse(Call call, Response response) { }
        public void onFailure(Call call, Throwable t) { }
    };

    public static String SERVER;
    public static String SERVER_ADDR_HTTPS;
    public static String SERVER_ADDR_HTTP;
    public static String APP_NAME_ACTION_BAR = "";
    public static String CURRENT_LANGUAGE = "";
    public static String DEVICE_ID = "";
    public static String APP_TYPE = "android";
    public static String APP_VERSION = "";
    public static String USER_PROFILE_ID = "";

    private static Context context;
    private static String firebaseDeviceToken;
    private static boolean keepRunningCalls;
    private static final Map<String, Cookie> cookies = new LinkedHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
                public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                    saveCookies(list);
                }

                public List<Cookie> loadForRequest(HttpUrl url) {
                    synchronized (cookies) {
                        return new ArrayList<>(cookies.values());
                    }
                }
            })
            .addInterceptor(chain -> {
                if (!isOnline()) {
                    throw new NoConnectivityException();
                }
                Request request = chain.request().newBuilder()
                        .header("Accept-Language", CURRENT_LANGUAGE)
                        .header("Device-Id", DEVICE_ID)
                        .header("App-Type", APP_TYPE)
                        .header("App-Version", APP_VERSION)
                        .header("User-Profile", USER_PROFILE_ID)
                        .build();
                okhttp3.Response response = chain.proceed(request);
                if (response.code() == 429) {
                    response.close();
                    throw new TooManyRequestsException();
                }
                return response;
            })
            .build();
    private static EitvApiService service;

    // region Settings

    /** Gives the app context, restores the saved cookies and, if none is set, names the instance after the app. */
    public static void setApplication(Application application) {
        context = application.getApplicationContext();
        synchronized (cookies) {
            cookies.clear();
            for (String saved : prefs().getStringSet(PREF_COOKIES, new HashSet<>())) {
                Cookie cookie = Cookie.parse(HttpUrl.get(address()), saved);
                if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                    cookies.put(cookie.name(), cookie);
                }
            }
        }
        if (SERVER == null) {
            String packageName = application.getPackageName();
            setServerName(packageName.substring(packageName.lastIndexOf('.') + 1));
        }
    }

    /** The server's address, read at each setServerName so a test can point it at its own server. */
    private static String address() {
        return System.getProperty("eitvcloud.address", "http://localhost:8080/");
    }

    public static void setServerName(String serverName) {
        SERVER = serverName;
        SERVER_ADDR_HTTPS = address() + serverName + "/";
        SERVER_ADDR_HTTP = SERVER_ADDR_HTTPS;
        service = new Retrofit.Builder()
                .baseUrl(SERVER_ADDR_HTTPS)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EitvApiService.class);
    }

    public static boolean serverNameInitialized() {
        return SERVER != null && !SERVER.isEmpty();
    }

    public static void setAppLanguage(String language) {
        CURRENT_LANGUAGE = language == null ? "" : language;
    }

    public static void setAppVersion(String version) {
        APP_VERSION = version;
    }

    public static void setDeviceId(String deviceId) {
        DEVICE_ID = deviceId;
    }

    public static void setUserProfileId(String profileId) {
        USER_PROFILE_ID = profileId == null ? "" : profileId;
    }

    public static void setFirebaseDeviceToken(String token) {
        firebaseDeviceToken = token;
    }

    public static boolean firebaseDeviceTokenInitialized() {
        return firebaseDeviceToken != null && !firebaseDeviceToken.isEmpty();
    }

    /** While set, cancelAllRequests leaves running calls alone. */
    public static void setKeepRunningCalls(boolean keep) {
        keepRunningCalls = keep;
    }

    /** Cancels the calls on their way, except the view reports: a closing player's statistics still reach the server. */
    public static void cancelAllRequests() {
        if (!keepRunningCalls) {
            List<okhttp3.Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
            calls.addAll(client.dispatcher().runningCalls());
            for (okhttp3.Call call : calls) {
                if (!call.request().url().encodedPath().endsWith("/views")) {
                    call.cancel();
                }
            }
        }
    }

    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // endregion
    // region Cookies

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void saveCookies(List<Cookie> list) {
        synchronized (cookies) {
            for (Cookie cookie : list) {
                if (cookie.expiresAt() <= System.currentTimeMillis()) {
                    cookies.remove(cookie.name());
                } else {
                    cookies.put(cookie.name(), cookie);
                }
            }
            if (context != null) {
                Set<String> saved = new HashSet<>();
                for (Cookie cookie : cookies.values()) {
                    saved.add(cookie.toString());
                }
                prefs().edit().putStringSet(PREF_COOKIES, saved).apply();
            }
        }
    }

    public static boolean haveCookies() {
        synchronized (cookies) {
            return !cookies.isEmpty();
        }
    }

    /** The cookies as a Cookie header value, "name=value; name2=value2". */
    public static String getCookies() {
        StringBuilder header = new StringBuilder();
        synchronized (cookies) {
            for (Cookie cookie : cookies.values()) {
                header.append(header.length() == 0 ? "" : "; ").append(cookie.name()).append('=').append(cookie.value());
            }
        }
        return header.toString();
    }

    /** Drops the pairs that carry no value from a Cookie header value. */
    public static String removeUnnecessaryCookies(String cookieHeader) {
        StringBuilder header = new StringBuilder();
        for (String pair : cookieHeader.split(";\\s*")) {
            if (pair.indexOf('=') > 0 && pair.indexOf('=') < pair.length() - 1) {
                header.append(header.length() == 0 ? "" : "; ").append(pair);
            }
        }
        return header.toString();
    }

    // endregion
    // region Addresses

    public static String getDefaultHlsPlayUrl(String collection, String id) {
        return SERVER_ADDR_HTTPS + collection + "/" + id + "/playlist.m3u8";
    }

    public static String getDefaultVideoSubtitleUrl(String videoId, String subtitleId) {
        return SERVER_ADDR_HTTPS + "videos/" + videoId + "/subtitles/" + subtitleId + ".vtt";
    }

    public static String getDefaultWebViewPlayUrl(String collection, String id) {
        return SERVER_ADDR_HTTPS + collection + "/" + id + "/play";
    }

    public static String getDefaultWebViewArchivePlayUrl(String collection, String id) {
        return SERVER_ADDR_HTTPS + collection + "/" + id + "/archive";
    }

    public static String getDefaultWebViewPlaylistArchivePlayUrl(String playlistId, String collection, String id) {
        return SERVER_ADDR_HTTPS + "playlists/" + playlistId + "/" + collection + "/" + id + "/archive";
    }

    public static String getDefaultWebViewSubscribePixUrl(User user, SubscriptionInfo subscription) {
        return SERVER_ADDR_HTTPS + "users/" + user.userInfo.id + "/subscriptions/" + subscription.id + "/pix";
    }

    public static String getDefaultQuizUploadedUrl(String quizId, String resultId, String uploadId) {
        return SERVER_ADDR_HTTPS + "quizzes/" + quizId + "/results/" + resultId + "/uploads/" + uploadId;
    }

    /** A thumbnail address as given, or under the instance when it is relative. */
    public static String getThumbnailUrl(String url) {
        return url == null || url.startsWith("http") ? url : parseRelativeUrl(url);
    }

    public static String parseRelativeUrl(String path) {
        return SERVER_ADDR_HTTPS + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The collection of a media type, e.g. "video" gives "videos", "quiz" gives "quizzes". */
    public static String requestCollection(String type) {
        return "quiz".equals(type) ? "quizzes" : type.endsWith("s") ? type : type + "s";
    }

    // endregion
    // region Errors

    private static <T> T parseError(Response response, Class<T> type) {
        try {
            return new Gson().fromJson(response.errorBody().charStream(), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static DefaultStatusResponse parseDefaultError(Response response) {
        return parseError(response, DefaultStatusResponse.class);
    }

    public static FormUserResponse parseNewUserError(Response response) {
        return parseError(response, FormUserResponse.class);
    }

    public static SubscribeUserGroupResponse parsePaymentError(Response response) {
        return parseError(response, SubscribeUserGroupResponse.class);
    }

    // endregion
    // region Requests

    private static Call send(Callback callback, Call call) {
        call.enqueue(callback != null ? callback : NO_CALLBACK);
        return call;
    }

    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The file of an upload as a multipart part: its bytes if read, otherwise the file at its path. */
    private static MultipartBody.Part filePart(String name, UploadData upload) {
        try {
            byte[] bytes = upload.fileByteArray != null ? upload.fileByteArray : Files.readAllBytes(new File(upload.filePath).toPath());
            return MultipartBody.Part.createFormData(name, upload.getFileFancyName(),
                    RequestBody.create(upload.type == null ? null : MediaType.parse(upload.type), bytes));
        } catch (Exception e) {
            return null;
        }
    }

    public static Call requestInstanceInfo(Callback cb) {
        return send(cb, service.instanceInfo());
    }

    public static Call requestHome(Callback cb, int page) {
        return send(cb, service.home(page));
    }

    public static Call requestGuideSimple(Callback cb) {
        return send(cb, service.guide());
    }

    public static Call requestAppMembers(Callback cb, int perPage, int page) {
        return send(cb, service.appMembers(perPage, page));
    }

    public static Call requestLeaderboards(Callback cb, int page) {
        return send(cb, service.leaderboards(page));
    }

    public static Call requestCategoryList(Callback cb, boolean all) {
        return send(cb, service.categories(all));
    }

    public static Call requestCategory(Callback cb, String id, int page) {
        return send(cb, service.category(id, page));
    }

    public static Call requestChannelList(Callback cb, int page) {
        return send(cb, service.channels(page));
    }

    public static Call requestChannel(Callback cb, String id, int page, int quizPage, boolean restricted) {
        return send(cb, service.channel(id, page, quizPage, restricted));
    }

    public static Call requestChannelGuide(Callback cb, String channelId, String date) {
        return send(cb, service.channelGuide(channelId, date));
    }

    public static Call requestProgram(Callback cb, String channelId, String programId, int page) {
        return send(cb, service.program(channelId, programId, page));
    }

    public static Call requestSubChannel(Callback cb, String channelId, String subChannelId, int page, boolean restricted) {
        return send(cb, service.subChannel(channelId, subChannelId, page, restricted));
    }

    public static Call requestSubChannelMedia(Callback cb, String channelId, String subChannelId, String collection, String id) {
        return send(cb, service.subChannelMedia(channelId, subChannelId, collection, id));
    }

    public static Call subscribeChannel(Callback cb, String channelId, boolean subscribe) {
        return send(cb, service.subscribeChannel(channelId, body("subscribe", subscribe)));
    }

    public static Call channelViews(Callback cb, String channelId, String programId, String action, long seconds, boolean playlist) {
        return send(cb, service.channelViews(channelId, body("program_id", programId, "action", action, "seconds", seconds, "playlist", playlist)));
    }

    public static Call newChannelViews(Callback cb, String channelId, String programId, String action, long playedTime, long position, boolean playlist) {
        return send(cb, service.channelViews(channelId, body("program_id", programId, "action", action,
                "played_time", playedTime, "position", position, "playlist", playlist)));
    }

    public static Call mediaViews(Callback cb, String collection, String id, String action, long seconds, boolean playlist, String playlistId) {
        return send(cb, service.mediaViews(collection, id, body("action", action, "seconds", seconds, "playlist", playlist, "playlist_id", playlistId)));
    }

    public static Call newMediaViews(Callback cb, String collection, String id, String action, long playedTime, long position, boolean playlist, String playlistId) {
        return send(cb, service.mediaViews(collection, id, body("action", action, "played_time", playedTime,
                "position", position, "playlist", playlist, "playlist_id", playlistId)));
    }

    public static Call requestVideoList(Callback cb, int page) {
        return send(cb, service.videos(page));
    }

    public static Call requestAudioList(Callback cb, int page) {
        return send(cb, service.audios(page));
    }

    public static Call requestEmbedMediaList(Callback cb, int page) {
        return send(cb, service.embeds(page));
    }

    public static Call requestEventList(Callback cb, int page) {
        return send(cb, service.events(page));
    }

    public static Call requestPlaylistList(Callback cb, int page) {
        return send(cb, service.playlists(page));
    }

    public static Call requestPlaylist(Callback cb, String id, int page, int mediaPage) {
        return send(cb, service.playlist(id, page, mediaPage));
    }

    public static Call requestPlaylistMedia(Callback cb, String playlistId, String collection, String id) {
        return send(cb, service.playlistMedia(playlistId, collection, id));
    }

    public static Call requestMedia(Callback cb, String collection, String id, int commentsPage, boolean tvod, boolean donation) {
        return send(cb, service.media(collection, id, commentsPage, tvod, donation));
    }

    public static Call requestSignedLink(Callback cb, String collection, String id) {
        return send(cb, service.signedLink(collection, id));
    }

    public static Call requestSubtitlesList(Callback cb, String collection, String id) {
        return send(cb, service.subtitles(collection, id));
    }

    public static Call requestComment(Callback cb, String collection, String id, String commentId) {
        return send(cb, service.comment(collection, id, commentId));
    }

    public static Call requestCommentReplies(Callback cb, String collection, String id, String commentId, int page, int offset) {
        return send(cb, service.commentReplies(collection, id, commentId, page, offset));
    }

    public static Call commentMedia(Callback cb, String collection, String id, String content, String parentId) {
        return send(cb, service.commentMedia(collection, id, body("content", content, "parent_id", parentId)));
    }

    public static Call deleteMediaComment(Callback cb, String collection, String id, String commentId) {
        return send(cb, service.deleteComment(collection, id, commentId));
    }

    public static Call rateMedia(Callback cb, String collection, String id, String rating) {
        return send(cb, service.rateMedia(collection, id, body("rating", rating)));
    }

    public static Call rateComment(Callback cb, String collection, String id, String commentId, String rating) {
        return send(cb, service.rateComment(collection, id, commentId, body("rating", rating)));
    }

    public static Call submitWatchLaterMedia(Callback cb, String type, String id, String action) {
        return send(cb, service.watchLater(body("media_type", type, "media_id", id, "action", action)));
    }

    public static Call requestQuiz(Callback cb, String id) {
        return send(cb, service.quiz(id));
    }

    /** Sends the answers; a file answer's file goes as the part "upload_" + its question id. */
    public static Call postQuiz(Callback cb, String userId, String quizType, List<Question> questions) {
        List<MultipartBody.Part> files = new ArrayList<>();
        for (Question question : questions) {
            for (Answer answer : question.answers) {
                MultipartBody.Part file = answer.uploadData == null ? null : filePart("upload_" + answer.question_id, answer.uploadData);
                if (file != null) {
                    files.add(file);
                }
            }
        }
        return send(cb, service.postQuiz(userId, body("quiz_type", quizType, "questions", questions), files));
    }

    public static Call requestPage(Callback cb, String id, int page) {
        return send(cb, service.page(id, page));
    }

    public static Call requestPageMedias(Callback cb, String pageItemId, int page) {
        return send(cb, service.pageMedias(pageItemId, page));
    }

    public static Call search(Callback cb, String text, int page) {
        return send(cb, service.search(text, page));
    }

    public static Call searchCategories(Callback cb, String text, String categoryIds, int page) {
        return send(cb, service.searchCategories(text, categoryIds, page));
    }

    public static Call searchChannels(Callback cb, String text, String channelId, int page) {
        return send(cb, service.searchChannels(text, channelId, page));
    }

    public static Call requestCustomFields(Callback cb, String collection) {
        return send(cb, service.customFields(collection));
    }

    public static Call requestNewUserCustomFields(Callback cb) {
        return send(cb, service.newUserCustomFields());
    }

    public static Call login(Callback cb, String login, String password) {
        return send(cb, service.login(body("login", login, "password", password)));
    }

    public static Call loginCampsoft(Callback cb, String login, String password, String isp) {
        return send(cb, service.loginCampsoft(body("login", login, "password", password, "isp", isp)));
    }

    public static Call loginSocialUser(Callback cb, String uid, String provider) {
        return send(cb, service.loginSocial(body("uid", uid, "provider", provider)));
    }

    public static Call verifySocialUser(Callback cb, String provider, String uid) {
        return send(cb, service.verifySocial(provider, uid));
    }

    public static Call logoutRevokeToken(Callback cb) {
        return send(cb, service.logout());
    }

    public static Call resetPassword(Callback cb, String email) {
        return send(cb, service.resetPassword(body("email", email)));
    }

    public static Call resendVerificationCode(Callback cb, String email) {
        return send(cb, service.resendVerification(body("email", email)));
    }

    public static Call emailVerification(Callback cb, String code, String password) {
        return send(cb, service.emailVerification(body("code", code, "password", password)));
    }

    public static Call submitNewUser(Callback cb, FormUserData user, UploadData upload) {
        return send(cb, service.newUser(user, upload == null ? null : filePart("user_file", upload)));
    }

    public static Call submitFormEditUser(Callback cb, String userId, FormUserData user, UploadData upload) {
        return send(cb, service.editUser(userId, user, upload == null ? null : filePart("user_file", upload)));
    }

    public static Call submitNewSocialUser(Callback cb, SocialUserData data) {
        return send(cb, service.newSocialUser(data));
    }

    public static Call requestEditUser(Callback cb, String userId) {
        return send(cb, service.editUserForm(userId));
    }

    public static Call removeUser(Callback cb, String userId, String password, boolean requirePassword) {
        return send(cb, service.removeUser(userId, body("password", password, "require_password", requirePassword)));
    }

    public static Call requestUser(Callback cb) {
        return send(cb, service.user());
    }

    public static Call requestUserPaymentInfo(Callback cb) {
        return send(cb, service.userPaymentInfo());
    }

    public static Call requestProfiles(Callback cb) {
        return send(cb, service.profiles());
    }

    public static Call switchProfiles(Callback cb, String profileId, String pin) {
        return send(cb, service.switchProfile(profileId, body("pin", pin)));
    }

    public static Call requestUnblockParentalControl(Callback cb, String pin) {
        return send(cb, service.unblockParentalControl(body("pin", pin)));
    }

    public static Call validateAccessCode(Callback cb, String code) {
        return send(cb, service.validateAccessCode(body("code", code)));
    }

    public static Call confirmReceiveNotification(Callback cb, String notificationId) {
        return send(cb, service.notificationReceived(notificationId));
    }

    public static Call confirmOpenNotification(Callback cb, String notificationId) {
        return send(cb, service.notificationOpened(notificationId));
    }

    public static Call requestUserDonations(Callback cb, String userId, int page) {
        return send(cb, service.donations(userId, page));
    }

    public static Call requestTvOdsUser(Callback cb, String userId, int page, boolean all) {
        return send(cb, service.tvods(userId, page, all));
    }

    public static Call requestTvOdUser(Callback cb, String userId, String tvodId) {
        return send(cb, service.tvod(userId, tvodId));
    }

    public static Call requestUserSubscriptions(Callback cb, String userId, int page, boolean all) {
        return send(cb, service.subscriptions(userId, page, all));
    }

    public static Call requestUserSubscription(Callback cb, String userId, String subscriptionId) {
        return send(cb, service.subscription(userId, subscriptionId));
    }

    public static Call cancelSubscription(Callback cb, String userId, String subscriptionId, String password) {
        return send(cb, service.cancelSubscription(userId, subscriptionId, body("password", password)));
    }

    public static Call reactivateSubscription(Callback cb, String userId, String subscriptionId) {
        return send(cb, service.reactivateSubscription(userId, subscriptionId));
    }

    public static Call changeCreditCard(Callback cb, String userId, String subscriptionId, String cardToken) {
        return send(cb, service.changeCreditCard(userId, subscriptionId, body("card_token", cardToken)));
    }

    public static Call requestUserGroup(Callback cb, String id, int page) {
        return send(cb, service.userGroup(id, page));
    }

    public static Call subscribeUserGroup(Callback cb, String id, SubscriptionUserData data) {
        return send(cb, service.subscribeUserGroup(id, data));
    }

    public static Call payTVODVideos(Callback cb, String collection, String id, SubscriptionUserData data) {
        return send(cb, service.payTvod(collection, id, data));
    }

    public static Call NewPagSeguroSessionId(Callback cb, String userGroupId) {
        return send(cb, service.pagSeguroSession(userGroupId));
    }

    public static Call NewPagSeguroSessionIdTVOD(Callback cb, String collection, String id, String tvodType) {
        return send(cb, service.pagSeguroSessionTvod(collection, id, tvodType));
    }

    public static Call requestIuguCardToken(Callback cb, IuguTokenRequestData data) {
        return send(cb, service.iuguToken(data));
    }

    public static Call requestStripeCardToken(Callback cb, StripeCardData data) {
        return send(cb, service.stripeToken(data));
    }

    public static Call requestVindiCardToken(String publicKey, Callback cb, VindiTokenRequestData data) {
        return send(cb, service.vindiToken(publicKey, data));
    }

    public static Call authenticateCampsoft(Callback cb, String clientId, String clientSecret) {
        return send(cb, service.campsoftAuthenticate(body("client_id", clientId, "client_secret", clientSecret)));
    }

    public static Call requestIspList(Callback cb, String accessToken) {
        return send(cb, service.campsoftIsps(accessToken));
    }

    // endregion
}
