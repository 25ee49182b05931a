// Replacement of the absent API client library com.telraren.eitvcloudapi: its Retrofit service.
package com.telraren.eitvcloudapi.network;

import com.telraren.eitvcloudapi.model.*;
import com.telraren.eitvcloudapi.model.campsoft.IspList;
import com.telraren.eitvcloudapi.model.customfields.CustomFieldsList;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.pages.Page;
import com.telraren.eitvcloudapi.model.quizzes.QuizMedia;
import com.telraren.eitvcloudapi.model.user.GenericUser;
import com.telraren.eitvcloudapi.model.user.SocialNetworkUser;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.requests.posts.login.FormUserData;
import com.telraren.eitvcloudapi.network.requests.posts.login.SocialUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeTokenResponse;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.eitvcloudapi.network.responses.*;
import java.util.List;
import java.util.Map;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.*;

/*
 * Paths are relative to <eitvcloud.address><instance>/ (e.g. http://localhost:8080/pekplay/).
 * Every request carries the headers Accept-Language, Device-Id, App-Type ("android"), App-Version
 * and User-Profile (empty when unset), and the cookies the server set (the session cookie at login;
 * an expired Set-Cookie removes one). Map bodies carry the keys named at each call. Ids are strings,
 * page numbers start at 1, pagination is {"current": n, "last": true|false}.
 * Reply JSON keys and types are the model classes' public fields. Success replies of the status types:
 * {"status":"success", ...} (QuizResponse, SubscribeUserGroupResponse: "status": true). Error replies
 * (any non-2xx) are JSON:
 *   {"status":"error","message":"text","verified":false,"errors":{"base":["text"],"field_name":["text"]}}
 * and for user forms (users, users/{id}) "errors":{"user":{"email":["text"], ...}}.
 * 429 makes the client fail the call with TooManyRequestsException.
 */
public interface EitvApiService {
    @GET("instance_info") Call<Instance> instanceInfo();
    @GET("home") Call<Home> home(@Query("page") int page);
    @GET("guide") Call<Guide> guide();
    @GET("app_members") Call<AppMembers> appMembers(@Query("per_page") int perPage, @Query("page") int page);
    @GET("leaderboards") Call<Leaderboards> leaderboards(@Query("page") int page);

    @GET("categories") Call<CategoryInfoList> categories(@Query("all") boolean all);
    @GET("categories/{id}") Call<Category> category(@Path("id") String id, @Query("page") int page);

    @GET("channels") Call<ChannelInfoList> channels(@Query("page") int page);
    @GET("channels/{id}") Call<Channel> channel(@Path("id") String id, @Query("page") int page,
            @Query("quiz_page") int quizPage, @Query("restricted") boolean restricted);
    @GET("channels/{id}/guide") Call<ChannelGuide> channelGuide(@Path("id") String id, @Query("date") String date);
    @GET("channels/{id}/programs/{programId}") Call<Program> program(@Path("id") String channelId,
            @Path("programId") String programId, @Query("page") int page);
    @GET("channels/{id}/subchannels/{subId}") Call<SubChannel> subChannel(@Path("id") String channelId,
            @Path("subId") String subId, @Query("page") int page, @Query("restricted") boolean restricted);
    @GET("channels/{id}/subchannels/{subId}/{collection}/{mediaId}") Call<GeneralMedia> subChannelMedia(
            @Path("id") String channelId, @Path("subId") String subId, @Path("collection") String collection,
            @Path("mediaId") String mediaId);
    /** body {"subscribe": true|false} */
    @POST("channels/{id}/subscribe") Call<DefaultPostResponse> subscribeChannel(@Path("id") String id, @Body Map<String, Object> body);
    /** body {"program_id","action","seconds","playlist"} or {"program_id","action","played_time","position","playlist"} */
    @POST("channels/{id}/views") Call<DefaultPostResponse> channelViews(@Path("id") String id, @Body Map<String, Object> body);

    @GET("videos") Call<VideoMediaInfoList> videos(@Query("page") int page);
    @GET("audios") Call<AudioMediaInfoList> audios(@Query("page") int page);
    @GET("embeds") Call<EmbedMediaList> embeds(@Query("page") int page);
    @GET("events") Call<EventMediaInfoList> events(@Query("page") int page);
    @GET("playlists") Call<PlaylistInfoList> playlists(@Query("page") int page);
    @GET("playlists/{id}") Call<Playlist> playlist(@Path("id") String id, @Query("page") int page, @Query("media_page") int mediaPage);
    @GET("playlists/{id}/{collection}/{mediaId}") Call<Playlist> playlistMedia(@Path("id") String id,
            @Path("collection") String collection, @Path("mediaId") String mediaId);

    /** collection: "videos", "audios", "embeds", "events", "playlists", ... */
    @GET("{collection}/{id}") Call<GeneralMedia> media(@Path("collection") String collection, @Path("id") String id,
            @Query("comments_page") int commentsPage, @Query("tvod") boolean tvod, @Query("donation") boolean donation);
    @GET("{collection}/{id}/signed_link") Call<SignedLink> signedLink(@Path("collection") String collection, @Path("id") String id);
    @GET("{collection}/{id}/subtitles") Call<SubtitleList> subtitles(@Path("collection") String collection, @Path("id") String id);
    @GET("{collection}/{id}/comments/{commentId}") Call<Comment> comment(@Path("collection") String collection,
            @Path("id") String id, @Path("commentId") String commentId);
    @GET("{collection}/{id}/comments/{commentId}/replies") Call<CommentReplies> commentReplies(
            @Path("collection") String collection, @Path("id") String id, @Path("commentId") String commentId,
            @Query("page") int page, @Query("offset") int offset);
    /** body {"content", "parent_id"} (parent_id empty for a top-level comment) */
    @POST("{collection}/{id}/comments") Call<CommentMediaResponse> commentMedia(@Path("collection") String collection,
            @Path("id") String id, @Body Map<String, Object> body);
    @DELETE("{collection}/{id}/comments/{commentId}") Call<DeleteCommentResponse> deleteComment(
            @Path("collection") String collection, @Path("id") String id, @Path("commentId") String commentId);
    /** body {"rating": "up"|"down"|""} ("" takes the user's rating back); collection "programs" for a live program */
    @POST("{collection}/{id}/rating") Call<RatingResponse> rateMedia(@Path("collection") String collection,
            @Path("id") String id, @Body Map<String, Object> body);
    /** body {"rating": "up"|"down"|""} */
    @POST("{collection}/{id}/comments/{commentId}/rating") Call<RatingResponse> rateComment(@Path("collection") String collection,
            @Path("id") String id, @Path("commentId") String commentId, @Body Map<String, Object> body);
    /** body {"action","seconds","playlist","playlist_id"} or {"action","played_time","position","playlist","playlist_id"};
     *  collection "ads" for advertisements */
    @POST("{collection}/{id}/views") Call<DefaultPostResponse> mediaViews(@Path("collection") String collection,
            @Path("id") String id, @Body Map<String, Object> body);
    /** body SubscriptionUserData; billing: answers unpaid */
    @POST("{collection}/{id}/tvod") Call<PayTVODMediaResponse> payTvod(@Path("collection") String collection,
            @Path("id") String id, @Body SubscriptionUserData data);
    @GET("{collection}/{id}/pagseguro_session") Call<PagSeguroSessionIdResponse> pagSeguroSessionTvod(
            @Path("collection") String collection, @Path("id") String id, @Query("tvod_type") String tvodType);

    @GET("quizzes/{id}") Call<QuizMedia> quiz(@Path("id") String id);
    /** multipart: part "quiz" = JSON {"quiz_type", "questions": [Question with its "answers"]};
     *  a file answer's file as part "upload_<question_id>" */
    @Multipart @POST("users/{userId}/quizzes") Call<QuizResponse> postQuiz(@Path("userId") String userId,
            @Part("quiz") Map<String, Object> quiz, @Part List<MultipartBody.Part> files);

    @GET("pages/{id}") Call<Page> page(@Path("id") String id, @Query("page") int page);
    @GET("page_items/{id}/medias") Call<PageMedia> pageMedias(@Path("id") String id, @Query("page") int page);

    @GET("search") Call<Search> search(@Query("q") String text, @Query("page") int page);
    @GET("search/categories") Call<Search> searchCategories(@Query("q") String text,
            @Query("category_ids") String categoryIds, @Query("page") int page);
    @GET("search/channels") Call<Search> searchChannels(@Query("q") String text,
            @Query("channel_id") String channelId, @Query("page") int page);

    /** collection: the collection the fields describe, e.g. "videos" */
    @GET("custom_fields") Call<CustomFieldsList> customFields(@Query("collection") String collection);
    @GET("users/custom_fields") Call<GenericUser> newUserCustomFields();

    /** body {"login","password"}; sets the session cookie */
    @POST("users/login") Call<DefaultStatusResponse> login(@Body Map<String, Object> body);
    /** body {"login","password","isp"} */
    @POST("users/login_campsoft") Call<DefaultStatusResponse> loginCampsoft(@Body Map<String, Object> body);
    /** body {"uid","provider"} */
    @POST("users/login_social") Call<DefaultStatusResponse> loginSocial(@Body Map<String, Object> body);
    @GET("users/verify_social") Call<SocialNetworkUser> verifySocial(@Query("provider") String provider, @Query("uid") String uid);
    @POST("users/logout") Call<DefaultStatusResponse> logout();
    /** body {"media_type" (e.g. "video"), "media_id", "action": "add"|"remove"} */
    @POST("watch_later") Call<DefaultStatusResponse> watchLater(@Body Map<String, Object> body);
    /** body {"email"} */
    @POST("users/password_reset") Call<DefaultStatusResponse> resetPassword(@Body Map<String, Object> body);
    /** body {"email"} */
    @POST("users/resend_verification") Call<DefaultStatusResponse> resendVerification(@Body Map<String, Object> body);
    /** body {"code","password"} */
    @POST("users/email_verification") Call<EmailVerificationResponse> emailVerification(@Body Map<String, Object> body);
    /** multipart: part "user" = FormUserData JSON, optional part "user_file" (the user's picture) */
    @Multipart @POST("users") Call<FormUserResponse> newUser(@Part("user") FormUserData user, @Part MultipartBody.Part file);
    @Multipart @PUT("users/{id}") Call<DefaultStatusResponse> editUser(@Path("id") String id,
            @Part("user") FormUserData user, @Part MultipartBody.Part file);
    @POST("users/social") Call<FormUserResponse> newSocialUser(@Body SocialUserData data);
    @GET("users/{id}/edit") Call<GenericUser> editUserForm(@Path("id") String id);
    /** body {"password","require_password"} */
    @POST("users/{id}/remove") Call<DefaultStatusResponse> removeUser(@Path("id") String id, @Body Map<String, Object> body);
    @GET("user") Call<User> user();
    @GET("user/payment_info") Call<User> userPaymentInfo();

    @GET("profiles") Call<ProfileList> profiles();
    /** body {"pin"} */
    @POST("profiles/{id}/switch") Call<DefaultStatusResponse> switchProfile(@Path("id") String id, @Body Map<String, Object> body);
    /** body {"pin"} */
    @POST("profiles/unblock") Call<DefaultStatusResponse> unblockParentalControl(@Body Map<String, Object> body);
    /** body {"code"} */
    @POST("access_codes/validate") Call<AccessCode> validateAccessCode(@Body Map<String, Object> body);

    @POST("notifications/{id}/received") Call<DefaultPostResponse> notificationReceived(@Path("id") String id);
    @POST("notifications/{id}/opened") Call<DefaultPostResponse> notificationOpened(@Path("id") String id);

    @GET("users/{id}/donations") Call<DonationsList> donations(@Path("id") String userId, @Query("page") int page);
    @GET("users/{id}/tvods") Call<TvOdInfoList> tvods(@Path("id") String userId, @Query("page") int page, @Query("all") boolean all);
    @GET("users/{id}/tvods/{tvodId}") Call<TvOdInfoId> tvod(@Path("id") String userId, @Path("tvodId") String tvodId);
    @GET("users/{id}/subscriptions") Call<Subscriptions> subscriptions(@Path("id") String userId,
            @Query("page") int page, @Query("all") boolean all);
    @GET("users/{id}/subscriptions/{subId}") Call<Subscription> subscription(@Path("id") String userId, @Path("subId") String subId);
    /** body {"password"} (the user's password, passed through the cancellation quiz when there is one; none for a social account) */
    @HTTP(method = "DELETE", path = "users/{id}/subscriptions/{subId}", hasBody = true)
    Call<DeleteSusbscriptionResponse> cancelSubscription(@Path("id") String userId, @Path("subId") String subId,
            @Body Map<String, Object> body);
    @POST("users/{id}/subscriptions/{subId}/reactivate") Call<ReactivateSubscriptionResponse> reactivateSubscription(
            @Path("id") String userId, @Path("subId") String subId);
    /** body {"card_token"}; billing */
    @PUT("users/{id}/subscriptions/{subId}/card") Call<DefaultStatusResponse> changeCreditCard(@Path("id") String userId,
            @Path("subId") String subId, @Body Map<String, Object> body);

    @GET("user_groups/{id}") Call<UserGroup> userGroup(@Path("id") String id, @Query("page") int page);
    /** body SubscriptionUserData; billing: answers unpaid */
    @POST("user_groups/{id}/subscribe") Call<SubscribeUserGroupResponse> subscribeUserGroup(@Path("id") String id,
            @Body SubscriptionUserData data);
    @GET("user_groups/{id}/pagseguro_session") Call<PagSeguroSessionIdResponse> pagSeguroSession(@Path("id") String id);

    /** card tokens: billing stand-ins on the same server; they answer with an error body */
    @POST("payments/iugu/token") Call<IuguTokenResponse> iuguToken(@Body IuguTokenRequestData data);
    @POST("payments/stripe/token") Call<StripeTokenResponse> stripeToken(@Body StripeCardData data);
    @POST("payments/vindi/token") Call<VindiTokenResponse> vindiToken(@Query("public_key") String publicKey,
            @Body VindiTokenRequestData data);

    /** body {"client_id","client_secret"} */
    @POST("campsoft/authenticate") Call<CampsoftAuthenticationResponse> campsoftAuthenticate(@Body Map<String, Object> body);
    @GET("campsoft/isps") Call<IspList> campsoftIsps(@Query("access_token") String accessToken);
}
