package com.telraren.eitvplay.userinterface.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.base.EitvBaseActivity;
import app.webview.WebViewFragment;

import com.telraren.eitvcloudapi.model.GeneralMedia;
import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.Invoice;
import com.telraren.eitvcloudapi.model.PaymentGateway;
import com.telraren.eitvcloudapi.model.Subscription;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.Subscriptions;
import com.telraren.eitvcloudapi.model.TVODPrice;
import com.telraren.eitvcloudapi.model.TvOdInfoId;
import com.telraren.eitvcloudapi.model.UserGroup;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvcloudapi.network.HttpRequester;
import com.telraren.eitvcloudapi.network.requests.posts.PagseguroFields;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.CardHolder;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenError;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguTokenRequestData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeTokenResponse;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenError;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.eitvcloudapi.network.responses.DefaultStatusResponse;
import com.telraren.eitvcloudapi.network.responses.DeleteSusbscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.IuguTokenResponse;
import com.telraren.eitvcloudapi.network.responses.PagSeguroSessionIdResponse;
import com.telraren.eitvcloudapi.network.responses.PayTVODMediaResponse;
import com.telraren.eitvcloudapi.network.responses.ReactivateSubscriptionResponse;
import com.telraren.eitvcloudapi.network.responses.SubscribeUserGroupResponse;
import com.telraren.eitvcloudapi.network.responses.VindiTokenResponse;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.eitvplay.userinterface.widgets.BankSlipFormWidget;
import com.telraren.eitvplay.userinterface.widgets.CouponWidget;
import com.telraren.eitvplay.userinterface.widgets.CreditCardFormWidget;
import com.telraren.eitvplay.userinterface.widgets.CustomInputField;
import com.telraren.eitvplay.userinterface.widgets.InvoicesWidget;
import com.telraren.eitvplay.userinterface.widgets.PaymentMethodWidget;
import com.telraren.pekplay.R;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import dialogs.DialogCallback;
import dialogs.DialogHelper;
import dialogs.InputDialog;

import plans.PlanItemView;
import plans.PlanSelector;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as listener for the payment method, coupon, card, bank slip and invoice widgets and for the
 * plan selector. It is also the Retrofit Callback passed to most HttpRequester calls, so those
 * replies meet in onResponse and onFailure, and the Observer whose update receives PagseguroFields
 * changes.
 */
public class SubscribeActivity extends EitvBaseActivity implements PaymentMethodWidget.PaymentMethodWidgetListener,
        CouponWidget.CouponWidgetListener, CreditCardFormWidget.CreditCardFormWidgetListener,
        BankSlipFormWidget.BankSlipFormWidgetListener,
        PlanSelector.PlanSelectorListener,
        InvoicesWidget.InvoicesWidgetListener, Callback, Observer {

    private LinearLayout mainLayout;
    private LinearLayout subscribeLayout;
    private LinearLayout agreementLayout;
    /**
     * Both layouts sit inside creditCardForm; onPaymentMethodSelected shows them only for
     * "pagseguro" card payments, whose server errors onResponse maps onto the buyer and holder
     * fields there.
     */
    private LinearLayout ownerCardFormLayout;
    private LinearLayout buyerFormLayout;

    /**
     * Filled by the payment info request in onCreate and only used to prefill the bank slip form.
     */
    private User.PaymentInfo paymentInfo;

    /**
     * Payer data for a "pagseguro" bank slip, kept here while the session and sender hash are
     * fetched; update hands it to submitWithDefaultCard once the hash arrives, so it must be set
     * before requestPagSeguroSession runs.
     */
    private SubscriptionUserData boletoData;

    private AppCompatTextView titleView;
    private AppCompatTextView planNameView;
    private AppCompatTextView durationLabel;
    private AppCompatTextView trialTextView;
    private AppCompatTextView pixPaymentView;
    private AppCompatButton finishPixButton;

    /**
     * Shows a video's HTML description when one exists; it is cleared and destroyed in onDestroy.
     */
    private WebView planDescriptionWebView;

    private CustomInputField payerCpfCnpjField;
    private CustomInputField payerCpfField;
    private CustomInputField payerTelephoneField;

    /**
     * Holds one PlanItemView per listed plan or price; refreshPlanList and showSubscription both
     * empty it before adding their views.
     */
    private RadioGroup durationsContainer;

    private PaymentMethodWidget paymentMethodWidget;
    private CreditCardFormWidget creditCardForm;
    private BankSlipFormWidget bankSlipForm;
    private CouponWidget couponWidget;

    private AppCompatCheckBox agreementCheckBox;
    private AppCompatButton subscribeButton;
    private AppCompatButton subscriptionActionButton;

    private ProgressBar progressBar;
    private LinearLayout progressLayout;

    private InvoicesWidget invoicesWidget;

    /**
     * Shows the joined base errors of a failed payment; a later successful reply hides it, and so
     * does the next subscribe press after a failure.
     */
    private AppCompatTextView baseErrorView;

    /**
     * Tracks which PlanItemView is chosen; getSelectedDurationName and getInstallments read the
     * choice when form data is built, and choices are reported back through onPlanSelected.
     */
    private PlanSelector planSelector;

    /**
     * Gateway name such as "iugu", "stripe", "vindi" or "pagseguro" that picks the tokenizing
     * request and the error-field mapping. It is set from the group's gateway, from the chosen
     * video price in onPlanSelected, or by getPaymentGatewayValue; several methods call equals on
     * it, so it must be set before a payment is submitted.
     */
    private String provider;
    /**
     * Gateway public key sent with card token requests; refreshPlanList and onPlanSelected
     * overwrite it, so it follows the last plan list build or price choice.
     */
    private String publicApiKey;
    /**
     * Rental or purchase type of the chosen video price; requestPagSeguroSession refuses to start
     * a video session while it is null.
     */
    private String tvodType;
    /**
     * Keys accepted by getPaymentGatewayValue to choose which gateway value it returns.
     */
    private final String currencyKey = "currency";
    private final String providerKey = "provider";
    private final String publicApiKeyKey = "public_api_key";

    /**
     * Video being paid for; null in the group flow, except that showSubscription points it at the
     * group when a group bank slip subscription is shown.
     */
    private GeneralMediaInfo mediaInfo;

    private User user;
    private Instance instance;
    private UserGroupInfo userGroupInfo;
    /**
     * Plan to preselect; it starts from the intent extra and is replaced whenever the selector
     * reports a PlanItem, so refreshPlanList keeps the user's choice across rebuilds.
     */
    private UserGroupInfo.PlanItem selectedPlan;
    /**
     * Keys for the rental and purchase prices in getPaymentGatewayValue; refreshPlanList passes
     * the same values.
     */
    private final String rentalType = "rental";
    private final String purchaseType = "purchase";
    /**
     * Last video price chosen; refreshPlanList reselects it after each rebuild.
     */
    private TVODPrice tvodPrice;
    /**
     * Subscription being shown; cancel, reactivate, card change and invoice download all read its
     * id or invoices, so those actions depend on it having been loaded.
     */
    private SubscriptionInfo subscriptionInfo;

    private Toolbar toolbar;
    private AppCompatImageButton backButton;
    private AppCompatImageView actionBarImage;

    /**
     * Coupon currently applied; its code is copied into each SubscriptionUserData built here, and
     * onCouponApplied compares it by reference to skip a rebuild for the same object.
     */
    private Coupon coupon;
    /**
     * Password dialog of the cancel flow, kept so its cancel callback can flag a wrong password on
     * it.
     */
    private InputDialog dialog;
    /**
     * Set only by submitCreditCard; while true, submitCardToken sends the next card token to
     * changeCreditCard instead of starting a new subscription.
     */
    private boolean awaitingCardToken;
    /**
     * Read from the intent; when true the card form is told to show its change card button.
     */
    private boolean showChangeCardButton = false;
    /**
     * When true, loadSubscriptionState looks up the existing subscription even if the group is not
     * marked subscribed.
     */
    private boolean isUserConfig = false;
    /**
     * Set when a reply reports a failed payment, so the next subscribe press hides the old base
     * error first.
     */
    private boolean paymentError = false;
    /**
     * Tells the Subscriptions branch of onResponse what the list is for: true means checking
     * whether the user may subscribe, false means searching for this group's subscription.
     */
    private boolean loadingSubscriptions = false;

    private PagseguroFields pagseguroFields;
    /**
     * Sender hash, card brand and card token collected from PagseguroFields across separate update
     * calls; they start empty and submitCardToken empties them after use.
     */
    private String senderHash;
    private String cardBrand;
    private String cardToken;

    /**
     * Turns a card token into a subscription request or a card change. In the card change flow the
     * flag is cleared first, so a later token starts a subscription again. Otherwise exactly one
     * of the two branches below runs: other providers send the form built here, while "pagseguro"
     * takes the card widget's "pagseguro" payment data and adds the sender hash and brand. A token
     * of "default" comes from submitSelectedCard when the stored card is kept.
     */
    private void submitCardToken(String token){
        SubscriptionUserData formData;
        // The local copy is read with equals below, so provider must be non-null here.
        String provider = this.provider;
        if(awaitingCardToken){
            awaitingCardToken = false;
            changeCreditCard(token);
        }else{
            formData = new SubscriptionUserData();
            formData.payment_method = "card";
            formData.card_token = token;
            // Installments and duration come from the current plan selection; the duration is the
            // plan name for a group or the price type for a video.
            formData.installments = planSelector.getInstallments();
            formData.reload = "false";
            formData.duration = getSelectedDurationName();

            if(coupon != null){
                formData.coupon = coupon.code;
            }
            if(!provider.equals("pagseguro")) {
                submitSubscription(formData);
            }

            // The "pagseguro" form replaces the one built above, so each shared field is set again
            // on it before it is sent.
            if(provider.equals("pagseguro")) {
                formData = (SubscriptionUserData)creditCardForm.getPaymentData("pagseguro");
                formData.sender_hash = senderHash;
                formData.card_brand = cardBrand;
                formData.card_token = token;
                formData.payment_method = "card";
                formData.installments = planSelector.getInstallments();
                formData.reload = "false";
                formData.duration = getSelectedDurationName();

                if (coupon != null) {
                    formData.coupon = coupon.code;
                }
                // Empties the collected values once they are in formData; update needs all three
                // non-empty before it calls this method again.
                this.senderHash = "";
                this.cardBrand = "";
                this.cardToken = "";
                submitSubscription(formData);
            }
        }
    }

    /**
     * Entry point of the subscribe button. Progress is shown first; each submit path hides it
     * again when validation fails or when a reply arrives. Only the "card", "boleto" and "coupon"
     * methods start a submission.
     */
    private void submitPayment(){
        setProgressVisible(true);
        switch (paymentMethodWidget.getCurrentSelectedMethod()){
            case "card":
                submitSelectedCard();
                break;
            case "boleto":
                submitBoleto();
                break;
            case "coupon":
                submitCoupon();
                break;
        }

        // Runs right after submission starts, not on its reply: when the group offers coupons and
        // requires one, the coupon widget gets the required message, and when the chosen method is
        // "coupon" while coupons are optional it gets the invalid message.
        if(userGroupInfo != null){
            if(userGroupInfo.coupon && userGroupInfo.coupon_required){
                couponWidget.setCouponRequiredError(getResources().getString(R.string.coupon_field_required));
            }

            if(paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")){
                if(userGroupInfo.coupon && !userGroupInfo.coupon_required){
                    couponWidget.setCouponRequiredError(getResources().getString(R.string.coupon_field_invalid));
                }
            }
        }
    }

    /**
     * Validates the bank slip form for the current provider and sends a boleto payment. For
     * "pagseguro" nothing is sent yet: the payer data waits in boletoData while a session is
     * requested, and update calls submitWithDefaultCard once the sender hash comes back, adding
     * duration and coupon there. Other providers send the complete form at once. An invalid form
     * hides the progress that submitPayment showed.
     */
    private void submitBoleto(){
        String provider = this.provider;
        if(bankSlipForm.isValid(provider)) {
            SubscriptionUserData formData;
            if (provider.equals("pagseguro")) {
                this.boletoData = new SubscriptionUserData();
                boletoData.payment_method = "boleto";
                boletoData.payer = bankSlipForm.getPayerData(provider);
                // Marks the fields as not a card; the injected script reads this through isCard
                // and then skips the brand and token steps, producing only the sender hash.
                pagseguroFields.setCard(false);
                requestPagSeguroSession();
            } else {
                formData = new SubscriptionUserData();
                formData.payment_method = "boleto";
                formData.payer = bankSlipForm.getPayerData(provider);
                formData.reload = "false";
                formData.duration = getSelectedDurationName();
                if (coupon != null) {
                    formData.coupon = coupon.code;
                }
                submitSubscription(formData);
            }
        }else{
            setProgressVisible(false);
        }
    }

    /**
     * Reached from the card form's submit listener to change the card of an existing subscription:
     * awaitingCardToken makes submitCardToken pass the token to changeCreditCard. Only the "iugu",
     * "stripe" and "vindi" token requests are offered; any other provider gets the unsupported
     * message, and the flag is cleared so a later token is not treated as a card change.
     */
    private void submitCreditCard(){
        setProgressVisible(true);
        if(creditCardForm.isFormValid()){
            awaitingCardToken = true;
            String provider = this.provider;

            switch (provider){
                case "iugu":
                    submitIuguCard();
                    break;
                case "stripe":
                    submitStripeCard();
                    break;
                case "vindi":
                    submitVindiCard();
                    break;
                default:
                    DialogHelper.showMessage(this, this.instance, getString(R.string.unsuported_subscription_type));
                    awaitingCardToken = false;
            }
        }else{
            setProgressVisible(false);
        }
    }

    /**
     * Card path of the subscribe button. A new card is validated and tokenized by the provider's
     * request, whose reply reaches submitCardToken; for "pagseguro" the fields are marked as a
     * card and a session is requested, and the token later arrives through update. When the stored
     * card is kept, the literal "default" is passed as the token without any gateway request.
     */
    private void submitSelectedCard(){
        if(creditCardForm.isNewCardSelected()){
            if(creditCardForm.isFormValid()){
                String provider = this.provider;
                switch (provider){
                    case "iugu":
                        submitIuguCard();
                        break;
                    case "stripe":
                        submitStripeCard();
                        break;
                    case "vindi":
                        submitVindiCard();
                        break;
                    case "pagseguro":
                        pagseguroFields.setCard(true);
                        requestPagSeguroSession();
                        break;
                    default:
                        DialogHelper.showMessage(this, this.instance, getString(R.string.unsuported_subscription_type));
                }
            }else{
                setProgressVisible(false);
            }
        }else{
            submitCardToken("default");
        }
    }

    /**
     * Sends a coupon-only payment with no card or payer data. In the group flow refreshPlanList
     * has cleared the selector for this method, so getSelectedDurationName gives an empty string
     * there.
     */
    private void submitCoupon(){
        SubscriptionUserData formData = new SubscriptionUserData();
        formData.payment_method = "coupon";
        formData.installments = planSelector.getInstallments();
        formData.reload = "false";
        formData.duration = getSelectedDurationName();
        if(coupon != null){
            formData.coupon = coupon.code;
        }

        submitSubscription(formData);
    }

    /**
     * Requests a card token from the "iugu" endpoint with the card widget's data and the public
     * key as account id. The call is kept in pendingCall, and a failure on a cancelled call is
     * ignored so a closing screen shows no dialog. A token goes on to submitCardToken; an error
     * reply is parsed as follows.
     */
    private void submitIuguCard(){
        setProgressVisible(true);
        IuguCardData cardData = (IuguCardData) creditCardForm.getPaymentData("iugu");
        IuguTokenRequestData data = new IuguTokenRequestData();
        data.account_id = publicApiKey;

        data.data = cardData;
        data.test = HttpRequester.SERVER.equals("modolo");

        this.pendingCall = HttpRequester.requestIuguCardToken(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if(call.isCanceled()){
                    return;
                }
                DialogHelper.showMessage(SubscribeActivity.this, instance, t.getMessage());
                setProgressVisible(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    if(response.body() instanceof IuguTokenResponse){
                        IuguTokenResponse successResponse = (IuguTokenResponse)response.body();
                        submitCardToken(successResponse.token);
                    }
                }else{
                    try{
                        // The error body is read once into a string, since an OkHttp response body
                        // can only be consumed once, and both parsers below reuse it.
                        String body = response.errorBody().string();
                        // A status other than 422 is first read as a general error and shown; if
                        // that parse throws, control falls through to the 422 parser.
                        if(response.raw().code() != 422){
                            try {
                                IuguTokenError.DefaultError defaultError = new Gson().fromJson(body, IuguTokenError.DefaultError.class);
                                DialogHelper.showMessage(SubscribeActivity.this, instance, defaultError.errors);
                                setProgressVisible(false);
                                return;
                            } catch (Exception parseException){
                                parseException.printStackTrace();
                            }
                        }
                        // For 422 only the first card number message is shown, after the localized
                        // number label and a space, and the number field is cleared; for example
                        // errors.number ["x"] shows the label followed by " x".
                        IuguTokenError.Error422 error = new Gson().fromJson(body, IuguTokenError.Error422.class);
                        if(error.errors != null){
                            if(error.errors.number != null && error.errors.number.size() > 0){
                                String errorMessage = error.errors.number.get(0);
                                DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.number) + " " + errorMessage);
                                creditCardForm.resetCardNumber();
                                setProgressVisible(false);
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        DialogHelper.showMessage(SubscribeActivity.this, instance, e.getMessage());
                    }
                }
            }
        },data);
    }

    /**
     * Fetches a "pagseguro" session id, from the video endpoint when mediaInfo is set and from the
     * group endpoint otherwise, so the video wins when both are set. On success the empty-field
     * errors are reset, the id is stored on pagseguroFields, the card form receives the fields for
     * card payments, and the hidden WebView is loaded to run the gateway script. A failure shows a
     * retry message and hides progress.
     */
    private void requestPagSeguroSession(){
        setProgressVisible(true);
        if(mediaInfo != null){
            // tvodType is set only by onPlanSelected for a price that has a gateway, and the video
            // session request needs it.
            if(tvodType == null){
                DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                setProgressVisible(false);
                return;
            }
            HttpRequester.NewPagSeguroSessionIdTVOD(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                    setProgressVisible(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if(response.isSuccessful() && response.body() instanceof PagSeguroSessionIdResponse){
                        pagseguroFields.setFieldsEmptyErrorsFalse();
                        String pagseguro_session_id = ((PagSeguroSessionIdResponse)response.body()).pagseguro_session_id;
                        pagseguroFields.setSession_id(pagseguro_session_id);
                        if(paymentMethodWidget.getCurrentSelectedMethod().equals("card")){
                            creditCardForm.setPagseguroFields(pagseguroFields);
                        }
                        loadPagseguroWebView(pagseguroFields);
                    }else{
                        DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                        setProgressVisible(false);
                    }
                }
            }, mediaInfo.collection, mediaInfo.id, tvodType);
        } else if (userGroupInfo != null) {
            HttpRequester.NewPagSeguroSessionId(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                    setProgressVisible(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if(response.isSuccessful() && response.body() instanceof PagSeguroSessionIdResponse){
                        pagseguroFields.setFieldsEmptyErrorsFalse();
                        String pagseguro_session_id = ((PagSeguroSessionIdResponse)response.body()).pagseguro_session_id;
                        pagseguroFields.setSession_id(pagseguro_session_id);

                        if(paymentMethodWidget.getCurrentSelectedMethod().equals("card")){
                            creditCardForm.setPagseguroFields(pagseguroFields);
                        }
                        loadPagseguroWebView(pagseguroFields);
                    }else{
                        DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                        setProgressVisible(false);
                    }
                }
            }, userGroupInfo.id);
        }
    }

    /**
     * Requests a "stripe" card token with the public key added to the card data; a token goes on
     * to submitCardToken and a failure on a cancelled call is ignored. isCanceled is wrapped in a
     * try, so an exception there still leads to the message below.
     */
    private void submitStripeCard(){
        setProgressVisible(true);
        StripeCardData cardData = (StripeCardData)creditCardForm.getPaymentData("stripe");
        cardData.publicKey = publicApiKey;
        HttpRequester.requestStripeCardToken(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                try {
                    if (call.isCanceled()) {
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                DialogHelper.showMessage(SubscribeActivity.this, instance, t.getMessage());
                setProgressVisible(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful() && response.body() instanceof StripeTokenResponse){
                    StripeTokenResponse stripeResponse = (StripeTokenResponse)response.body();
                    submitCardToken(stripeResponse.token);
                }
            }
        }, cardData);
    }

    /**
     * Requests a "vindi" card token with the public key passed beside the card data; the call is
     * kept in pendingCall and cancelled calls are ignored. A success hands the payment profile's
     * gateway token to submitCardToken.
     */
    private void submitVindiCard(){
        setProgressVisible(true);
        String publicKey = publicApiKey;
        VindiTokenRequestData cardData = (VindiTokenRequestData)creditCardForm.getPaymentData("vindi");

        this.pendingCall = HttpRequester.requestVindiCardToken(publicKey, new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                if(call.isCanceled()){
                    return;
                }
                DialogHelper.showMessage(SubscribeActivity.this, instance, t.getMessage());
                setProgressVisible(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful() && response.body() instanceof VindiTokenResponse){
                    VindiTokenResponse successResponse = (VindiTokenResponse)response.body();
                    submitCardToken(successResponse.payment_profile.gateway_token);
                }else{
                    try{
                        String body = response.errorBody().string();
                        Gson gson = new Gson();
                        VindiTokenError error = gson.fromJson(body, VindiTokenError.class);
                        // Builds one line per error: a field label for known invalid_parameter
                        // fields, then the error's own message, with lines separated by newlines.
                        // Example: errors on card_number with "m1" and card_cvv with "m2" give
                        // "Número do cartão m1\nCódigo de segurança m2". A missing or empty list
                        // shows nothing.
                        List<VindiTokenError.DefaultError> errors = error.errors;
                        if((errors != null && !errors.isEmpty())){
                            String message = "";
                            int count = error.errors.size();
                            for(int i = 0; i < count; i++) {
                                VindiTokenError.DefaultError er = error.errors.get(i);
                                if(er.id.equals("unauthorized") && er.parameter.equals("authorization")){
                                    message = "" + message;
                                }
                                if(er.id.equals("invalid_parameter")){
                                    if(er.parameter.equals("card_number")){
                                        message += "Número do cartão ";
                                    }
                                    if(er.parameter.equals("card_cvv")){
                                        message += "Código de segurança ";
                                    }
                                    if(er.parameter.equals("card_expiration")){
                                        message += "Data de vencimento do cartão ";
                                    }

                                    if(er.parameter.equals("holder_name")){
                                        message += "Código de segurança ";
                                    }
                                }
                                message += er.message;
                                if((i + 1) < count){
                                    message += "\n";
                                }
                            }
                            DialogHelper.showMessage(SubscribeActivity.this, instance, message);
                            setProgressVisible(false);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        DialogHelper.showMessage(SubscribeActivity.this, instance, e.getMessage());
                    }
                }
            }
        },cardData);
    }

    /**
     * Asks the server to reactivate the shown subscription; the reply comes back to onResponse as
     * a ReactivateSubscriptionResponse. The result is set to 1100 before the call, so the caller
     * gets it even if the user leaves before the reply.
     */
    private void reactivateSubscription(){
        setProgressVisible(true);
        setResult(1100);
        this.pendingCall = HttpRequester.reactivateSubscription(this, user.userInfo.id, subscriptionInfo.id);
    }

    /**
     * Shows the free days only for a subscription in "trial" status; exactly one day uses the
     * singular string, so trial_days 1 gives "1 " plus number_free_day and 5 gives "5 " plus
     * number_free_days.
     */
    private void showTrialDays(SubscriptionInfo subscriptionInfo){
        if (subscriptionInfo != null){
            if (subscriptionInfo.status.equals("trial")) {
                if(subscriptionInfo.trial_days == 1){
                    trialTextView.setText(subscriptionInfo.trial_days + " " + getResources().getString(R.string.number_free_day));
                }else{
                    trialTextView.setText(subscriptionInfo.trial_days + " " + getResources().getString(R.string.number_free_days));
                }
                ThemeUtils.styleText(trialTextView, instance);
                trialTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Joins messages with newlines and no trailing newline; null or empty input gives an empty
     * string. Example: ["a", "b"] gives "a\nb".
     */
    private String joinErrors(LinkedList<String> errors){
        String message = "";
        if(errors != null){
            for(int i = 0; i < errors.size(); i++){
                message += errors.get(i);
                if(i < (errors.size() - 1)){
                    message += "\n";
                }
            }
        }
        return message;
    }

    /**
     * Swaps the form for the progress view and back; the keyboard is hidden on each call,
     * including when loading starts from a button press.
     */
    private void setProgressVisible(boolean loading){
        subscribeLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        if(progressLayout != null) {
            progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        hideKeyboard();
    }

    /**
     * Sets up the form for a new purchase. For a group, the payment methods and coupon visibility
     * come from the group; for a video, rental methods take precedence over purchase methods. The
     * plan list is rebuilt and the terms and subscribe button are shown, then
     * onPaymentMethodSelected adapts the forms to the selected method and rebuilds the list once
     * more. It ends with progress hidden.
     */
    private void configurePlanView(){
        if(userGroupInfo != null) {
            paymentMethodWidget.setPaymentMethods(userGroupInfo.payment_methods);
            planSelector.setPaymentMethod(paymentMethodWidget.getCurrentSelectedMethod());

            if(userGroupInfo.coupon){
                couponWidget.setVisibility(View.VISIBLE);
            }else{
                couponWidget.setVisibility(View.GONE);
            }
            couponWidget.setUserGroup(userGroupInfo);
            subscribeButton.setText(getString(R.string.subscribe_plan));
        }else if(mediaInfo != null){
            if(mediaInfo.tvod_rental_payment_methods != null){
                paymentMethodWidget.setPaymentMethods(mediaInfo.tvod_rental_payment_methods);
            } else if (mediaInfo.tvod_purchase_payment_methods != null) {
                paymentMethodWidget.setPaymentMethods(mediaInfo.tvod_purchase_payment_methods);
            }
            // The coupon widget is shown only when the first present price, rental before
            // purchase, allows a coupon; a rental price without coupon leaves its visibility
            // unchanged and the purchase price is then not checked.
            if (mediaInfo.tvOdRentalPrice != null) {
                if(mediaInfo.tvOdRentalPrice.coupon){
                    couponWidget.setVisibility(View.VISIBLE);
                }
            }else if (mediaInfo.tvOdPurchasePrice != null){
                if(mediaInfo.tvOdPurchasePrice.coupon){
                    couponWidget.setVisibility(View.VISIBLE);
                }
            }else {
                couponWidget.setVisibility(View.GONE);
            }
            couponWidget.setMediaInfo(mediaInfo);
            subscribeButton.setText(getString(R.string.pay));
        }else{
            couponWidget.setVisibility(View.GONE);
        }
        refreshPlanList();
        agreementLayout.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
        invoicesWidget.setVisibility(View.GONE);
        subscriptionActionButton.setVisibility(View.GONE);
        AppCompatTextView tvTermos = findViewById(R.id.terms_textview);
        // Tapping the terms text opens the terms dialog, whose accept and decline actions set the
        // agreement checkbox that submitSubscription requires.
        tvTermos.setOnClickListener(view -> DialogHelper.showTermsDialog(SubscribeActivity.this, instance, new Runnable() {
            @Override
            public void run() {
                agreementCheckBox.setChecked(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                agreementCheckBox.setChecked(false);
            }
        }));
        onPaymentMethodSelected(paymentMethodWidget.getCurrentSelectedMethod(), provider);
        setProgressVisible(false);
    }

    /**
     * Renders an existing subscription read-only: one PlanItemView bound to it, the form matching
     * its payment method, its invoices, and no terms or subscribe button. The currency comes from
     * the group gateway for a "UserGroup" subscription, or for a "Video" one from the price named
     * by its duration, rental or purchase.
     */
    private void showSubscription(SubscriptionInfo subscription){
        paymentMethodWidget.setSubscription(subscription);
        durationsContainer.removeAllViews();

        PlanItemView planItemView = new PlanItemView(this, instance);

        String currency = "";
        if(subscription.subscriptable_type.equals("UserGroup")){
            currency = getPaymentGatewayValue(currencyKey, null);
        }else if(subscription.subscriptable_type.equals("Video")){
            currency = getPaymentGatewayValue(currencyKey, subscription.duration);
        }
        // A recurrent card subscription passes false to setDefaultCardSelected and a non-recurrent
        // one passes true; card and boleto subscriptions also get the trial text and the cancel or
        // reactivate button.
        switch (subscription.payment_method) {
            case "card":
                if(subscription.recurrent) {
                    creditCardForm.setDefaultCardSelected(false);
                }else{
                    creditCardForm.setDefaultCardSelected(true);

                }
                creditCardForm.setCardLastDigits(subscription.card_last_digits);
                creditCardForm.setVisibility(View.VISIBLE);
                bankSlipForm.setVisibility(View.GONE);
                couponWidget.setVisibility(View.GONE);

                planItemView.bindSubscription(currency, subscription, true);
                showTrialDays(subscription);
                configureCancelButton(subscription);
                break;
            case "coupon":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                couponWidget.reset();
                couponWidget.setVisibility(View.VISIBLE);
                planItemView.bindSubscription(currency, subscription, false);
                break;
            case "boleto":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.VISIBLE);

                // UserGroupInfo is assigned as GeneralMediaInfo here, so mediaInfo points at the
                // group afterwards; downloadInvoice then takes its mediaInfo branch and names the
                // file after the group id.
                if(userGroupInfo != null && subscription.subscriptable_type.equals("UserGroup")){
                    mediaInfo = userGroupInfo;
                }

                bankSlipForm.setSubscription(subscription);
                couponWidget.setVisibility(View.GONE);
                planItemView.bindSubscription(currency, subscription, true);
                showTrialDays(subscription);
                configureCancelButton(subscription);
                // Result 1100, the same code as the mustReloadOnBack extra, is set once a bank
                // slip subscription is shown.
                setResult(1100);
                break;
            case "pix":
                creditCardForm.setVisibility(View.GONE);
                couponWidget.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                // Only a pending pix subscription gets the finish button, which opens the pix
                // payment page.
                if (subscription.status != null && subscription.status.equals("pending")){
                    if(finishPixButton != null){
                        finishPixButton.setVisibility(View.VISIBLE);
                        finishPixButton.setOnClickListener(v -> openPixPage(subscription, v));
                    }
                }else{
                    if (finishPixButton != null){
                        finishPixButton.setVisibility(View.GONE);
                    }
                }
                if(pixPaymentView != null) {
                    pixPaymentView.setVisibility(View.VISIBLE);
                }
                break;
            case "ios":
                creditCardForm.setVisibility(View.GONE);
                couponWidget.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                pixPaymentView.setVisibility(View.VISIBLE);
                pixPaymentView.setText(R.string.subscribed_ios);
                break;
        }

        // Pix and "ios" subscriptions show a text view instead of a plan item.
        if(!subscription.payment_method.equals("pix") &&
                !subscription.payment_method.equals("ios")) {
            planItemView.setInstance(instance);
            durationsContainer.addView(planItemView);
        }

        // The invoices widget is shown only when the subscription has at least one invoice;
        // downloadInvoice reads the first one.
        List<Invoice> invoices = subscription.invoices;
        if(invoices != null && invoices.size() > 0){
            invoicesWidget.setInvoices(instance, subscription, currency);
            invoicesWidget.setVisibility(View.VISIBLE);
        }else{
            invoicesWidget.setVisibility(View.GONE);
        }
        agreementLayout.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);

        setProgressVisible(false);
    }

    /**
     * Sends the built form once the terms are accepted; otherwise it shows the terms message and
     * hides progress. The group and video checks are independent: each that holds sends its
     * request, and pendingCall keeps the last one sent. onResponse handles the
     * SubscribeUserGroupResponse and PayTVODMediaResponse replies.
     */
    private void submitSubscription(SubscriptionUserData formData){
        if(agreementCheckBox.isChecked()){
            setProgressVisible(true);

            if(userGroupInfo != null){
                this.pendingCall = HttpRequester.subscribeUserGroup(this, userGroupInfo.id, formData);
            }

            if(mediaInfo != null){
                this.pendingCall = HttpRequester.payTVODVideos(this, mediaInfo.collection, mediaInfo.id, formData);
            }

        }else{
            DialogHelper.showMessage(this, instance, getString(R.string.must_accept_terms));
            setProgressVisible(false);
        }
    }

    /**
     * Rebuilds the plan views and the selector from scratch, binding each item with the current
     * coupon, so it runs again whenever the coupon, payment method or loaded data changes.
     */
    private void refreshPlanList() {
        durationsContainer.removeAllViews();
        planSelector.clear();

        if (userGroupInfo != null) {
            PlanItemView planItemView;

            // Both values come from the group's gateway; the second argument is ignored in the
            // group branch.
            String currency = getPaymentGatewayValue(currencyKey, null);
            publicApiKey = getPaymentGatewayValue(publicApiKeyKey, null);

            UserGroupInfo.Plans plans = userGroupInfo.plans;
            if (plans != null) {
                for (UserGroupInfo.PlanItem plan : plans.getPlans()) {
                    // Only plans with a price above zero are listed; a plan priced 0 gets no view
                    // and cannot be selected.
                    if (plan.price > 0) {
                        planItemView = new PlanItemView(this, instance);
                        planItemView.bindPlan(plan, currency, userGroupInfo, coupon);
                        planItemView.setInstance(instance);
                        durationsContainer.addView(planItemView);
                        planSelector.addItem(planItemView);
                    }
                }

                // No listed plan hides the duration section; the "coupon" method also clears the
                // selector, so no duration is sent with a group coupon payment; otherwise the
                // section is shown and the remembered plan is reselected.
                if (planSelector.size() == 0) {
                    durationsContainer.setVisibility(View.GONE);
                    durationLabel.setVisibility(View.GONE);
                } else if (paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")) {
                    planSelector.clear();
                    durationsContainer.setVisibility(View.GONE);
                    durationLabel.setVisibility(View.GONE);
                } else {
                    durationsContainer.setVisibility(View.VISIBLE);
                    durationLabel.setVisibility(View.VISIBLE);
                    planSelector.selectPlan(selectedPlan);
                }
            }

            // A user who has not used the trial sees the day count, singular for one day, and a
            // former trial user sees the unavailable message; the coupon method hides the text.
            if (!paymentMethodWidget.getCurrentSelectedMethod().equals("coupon")) {
                if (userGroupInfo.trial) {
                    if (!userGroupInfo.trial_user) {
                        if (userGroupInfo.trial_days == 1) {
                            trialTextView.setText(userGroupInfo.trial_days + " " + getResources().getString(R.string.number_free_day));
                        } else {
                            trialTextView.setText(userGroupInfo.trial_days + " " + getResources().getString(R.string.number_free_days));
                        }
                        ThemeUtils.styleText(trialTextView, instance);
                        trialTextView.setVisibility(View.VISIBLE);
                    }
                }

                if (userGroupInfo.trial) {
                    if (userGroupInfo.trial_user) {
                        trialTextView.setText(getResources().getString(R.string.evaluation_unavailable));
                        ThemeUtils.styleText(trialTextView, instance);
                        trialTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                trialTextView.setVisibility(View.GONE);
            }
        }

        // Rental is added before purchase, so when both exist currency and publicApiKey end with
        // the purchase values until onPlanSelected sets the key of the chosen price.
        if(mediaInfo != null){
            PlanItemView planItemView;
            String currency = "";
            if (mediaInfo.tvOdRentalPrice != null) {
                currency = getPaymentGatewayValue(currencyKey, rentalType);
                publicApiKey = getPaymentGatewayValue(publicApiKeyKey, rentalType);
                planItemView = new PlanItemView(this, instance);
                planItemView.bindTvod(mediaInfo.tvOdRentalPrice, currency, coupon);
                planItemView.setInstance(instance);
                durationsContainer.addView(planItemView);
                planSelector.addItem(planItemView);
            }
            if(mediaInfo.tvOdPurchasePrice != null){
                currency = getPaymentGatewayValue(currencyKey, purchaseType);
                publicApiKey = getPaymentGatewayValue(publicApiKeyKey, purchaseType);
                planItemView = new PlanItemView(this, instance);
                planItemView.bindTvod(mediaInfo.tvOdPurchasePrice, currency, coupon);
                planItemView.setInstance(instance);
                durationsContainer.addView(planItemView);
                planSelector.addItem(planItemView);
            }
            planSelector.selectPlan(tvodPrice);
        }
    }

    /**
     * Picks what the screen shows from the loaded group or video and closes the screen when
     * neither is loaded. For a group, the provider is resolved and the user's first subscription
     * page is requested, either to find the existing subscription (loadingSubscriptions false) or
     * to check whether a new one is allowed (true). For a video, the description is loaded and
     * either its existing subscription or the plan form is shown.
     */
    private void loadSubscriptionState() {

        if (userGroupInfo != null) {
            // Resolved only when still null, so a provider set from a fetched group is kept;
            // country defaults follow because they depend on it.
            if(provider == null) {
                provider = getPaymentGatewayValue(providerKey, null);
                applyCountryDefaults();
            }
            planNameView.setText(userGroupInfo.name);

            creditCardForm.reset();
            bankSlipForm.reset();

            // A subscribed group, or a visit from the user settings, searches the list for this
            // group's subscription.
            if (userGroupInfo.subscribed || isUserConfig) {
                setProgressVisible(true);
                subscriptionActionButton.setVisibility(View.GONE);
                this.pendingCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id,1,false);
            } else {
                setProgressVisible(true);
                if(user != null) {
                    creditCardForm.setCardLastDigits(user.userInfo.payment_card_last_4_digits);
                    // A missing or empty stored card number selects the default card option.
                    if(user.userInfo.payment_card_last_4_digits != null){
                        if(user.userInfo.payment_card_last_4_digits.equals("")){
                            creditCardForm.setDefaultCardSelected(true);
                        }
                    }else{
                        creditCardForm.setDefaultCardSelected(true);
                    }
                    if(creditCardForm.hasDefaultCard()) {
                        creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
                    }
                }else {
                    creditCardForm.setCardLastDigits("");
                }
                this.pendingCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id,1,false);
                // The flag marks the reply of the request above as the check of whether the user
                // may subscribe again.
                loadingSubscriptions = true;
            }
        }else if(mediaInfo != null){

            planNameView.setText(mediaInfo.name);

            String description = mediaInfo.tvod_html_description;
            if(description != null && !description.isEmpty()){
                WebViewFragment.configureWebView(this, planDescriptionWebView, null,null);
                WebViewFragment.loadDescriptionHtml(instance, planDescriptionWebView, mediaInfo.tvod_html_description);
                planDescriptionWebView.setVisibility(View.VISIBLE);
            }else{
                planDescriptionWebView.setVisibility(View.GONE);
            }

            creditCardForm.reset();
            bankSlipForm.reset();

            creditCardForm.setCardLastDigits(user.userInfo.payment_card_last_4_digits);
            creditCardForm.setCardEditable(true);

            // A video with an existing subscription is shown read-only; otherwise the plan form is
            // built.
            if (mediaInfo.tvod_subscription != null) {
                creditCardForm.setDefaultCardSelected(true);
                showSubscription(mediaInfo.tvod_subscription);
            } else {
                creditCardForm.setVisibility(View.VISIBLE);
                if(user.userInfo.payment_card_last_4_digits != null) {
                    if(user.userInfo.payment_card_last_4_digits.equals("")){
                        creditCardForm.setDefaultCardSelected(true);
                    }
                }else{
                    creditCardForm.setDefaultCardSelected(true);
                }
                bankSlipForm.setVisibility(View.GONE);
                configurePlanView();
            }
            // With a default card the stored card details layout stays hidden.
            if(creditCardForm.hasDefaultCard()) {
                creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
            }
            setProgressVisible(false);
        } else {
            finish();
        }
    }

    /**
     * Asks the user to confirm cancelling the shown subscription. Users whose userInfo has the
     * facebook or google flag confirm without a password; others type their password in an
     * InputDialog. When the instance defines a cancellation quiz, the quiz opens with the password
     * and its answer comes back through onActivityResult; otherwise the cancel request is sent at
     * once.
     */
    @SuppressLint("InflateParams")
    private void confirmCancel(){
        setProgressVisible(false);

        if(user.userInfo.facebook || user.userInfo.google){
            DialogHelper.showConfirmDialog(this, instance, getString(R.string.cancelation_confirmation), getString(R.string.delete_susbscription_warning), new Runnable() {
                @Override
                public void run() {
                    if(EitvApplication.currentInstanceInfo.cancellation_quiz != null) {
                        openQuiz(
                                instance,
                                user,
                                EitvApplication.currentInstanceInfo.cancellation_quiz.id,
                                null,
                                null,
                                true
                        );
                    }else{
                        // This request passes the activity as callback, so its reply is handled by
                        // onResponse.
                        pendingCall = HttpRequester.cancelSubscription(SubscribeActivity.this, user.userInfo.id, subscriptionInfo.id, null);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);
                }
            },false,true);
        }else {
            dialog =  DialogHelper.showInput(this, instance, getString(R.string.cancelation_confirmation), getString(R.string.delete_susbscription_warning), getString(R.string.password_hint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, new DialogCallback() {
                @Override
                public void onConfirm(String password) {
                    if(EitvApplication.currentInstanceInfo.cancellation_quiz != null) {
                        openQuiz(instance, user,
                                EitvApplication.currentInstanceInfo.cancellation_quiz.id,
                                null,
                                password,
                                true
                        );
                    }else {
                        // The password path uses its own callback, so a status of 400 can mark the
                        // password as wrong in the dialog instead of showing a general error.
                        pendingCall = HttpRequester.cancelSubscription(new Callback() {
                            @Override
                            public void onFailure(Call call, Throwable t) {
                                showCloseDialog(instance, getString(R.string.error_try_again_later));
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                DefaultStatusResponse errorResponse = HttpRequester.parseDefaultError(response);
                                if (response.body() instanceof DeleteSusbscriptionResponse) {
                                    // Success needs a DeleteSusbscriptionResponse body, no parsed
                                    // default error and status 200; it shows a toast and finishes
                                    // with 1100.
                                    if (errorResponse == null && response.code() == 200) {
                                        Toast.makeText(SubscribeActivity.this, R.string.subscription_canceled, Toast.LENGTH_SHORT).show();
                                        finishWithResult(1100);
                                    }
                                } else if (response.errorBody() != null) {
                                    if (response.code() == 400) {
                                        dialog.showPasswordError();
                                    } else {
                                        showCloseDialog(instance, getString(R.string.error_try_again_later));
                                    }
                                }
                            }
                        }, user.userInfo.id, subscriptionInfo.id, password);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Replaces the card of the shown group subscription with a new token; without a group or a
     * loaded subscription nothing is sent. The reply goes to onResponse.
     */
    private void changeCreditCard(String token){
        if(userGroupInfo != null && subscriptionInfo != null){
            this.pendingCall = HttpRequester.changeCreditCard(this, user.userInfo.id, subscriptionInfo.id, token);
        }
    }

    /**
     * Applies the current instance's theme to the widgets and views; onCreate calls it after the
     * views are found and before any data arrives.
     */
    private void applyInstanceStyles(Instance instance){
        paymentMethodWidget.applyTheme(instance);
        creditCardForm.setInstance(instance);
        bankSlipForm.setInstance(instance);
        couponWidget.setInstance(instance);
        invoicesWidget.setInstance(instance);

        ThemeUtils.applyHeaderColor(toolbar, instance);
        ThemeUtils.applyIconColor(backButton, instance);
        ThemeUtils.styleBackground(mainLayout, instance);
        ThemeUtils.styleText(planNameView, instance);
        ThemeUtils.styleText(pixPaymentView, instance);
        ThemeUtils.styleText(durationLabel, instance);
        ThemeUtils.applyCheckBoxStyle(agreementCheckBox, instance);
        ThemeUtils.styleButton(subscribeButton, instance);
        ThemeUtils.applyLinkStyle(subscriptionActionButton, instance);
        ThemeUtils.styleProgressBar(progressBar, instance);
        ThemeUtils.styleButton(finishPixButton, instance);
    }

    @Override
    public void reloadLanguage(){

    }

    @Override
    public void setLoading(boolean loading) {
    }

    /**
     * Takes a new coupon together with the widget's group data and rebuilds the plan list so each
     * plan is bound with the coupon; the same coupon object again does nothing.
     */
    @Override
    public void onCouponApplied(Coupon coupon, UserGroupInfo userGroupInfo) {
        if(this.coupon != coupon){
            this.coupon = coupon;
            this.userGroupInfo = userGroupInfo;
            refreshPlanList();
        }
    }

    /**
     * Adapts the forms to a payment method and rebuilds the plan list. The provider comes from the
     * argument, then the provider field, then the instance's subscription_type.
     */
    @Override
    public void onPaymentMethodSelected(String paymentMethod, String subscription_type) {

        if(subscription_type == null){
            subscription_type = this.provider;
            if(subscription_type == null){
                subscription_type = EitvApplication.getInstance().getCurrentInstance().instanceInfo.subscription_type;
            }
        }

        switch (paymentMethod){
            case "card":
                // "pagseguro" card payments show the buyer and holder forms and hide the stored
                // card details; other providers hide those forms and show the stored card details.
                if(subscription_type.equals("pagseguro")) {
                    buyerFormLayout.setVisibility(View.VISIBLE);
                    ownerCardFormLayout.setVisibility(View.VISIBLE);
                    creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
                }else{
                    buyerFormLayout.setVisibility(View.GONE);
                    ownerCardFormLayout.setVisibility(View.GONE);
                    creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.VISIBLE);
                }
                creditCardForm.setVisibility(View.VISIBLE);

                // A default card hides the stored card details whatever the provider.
                if(creditCardForm.hasDefaultCard()) {
                    creditCardForm.findViewById(R.id.default_card_data_layout).setVisibility(View.GONE);
                }

                bankSlipForm.setVisibility(View.GONE);
                durationLabel.setVisibility(View.VISIBLE);
                durationsContainer.setVisibility(View.VISIBLE);
                break;
            case "boleto":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.VISIBLE);
                bankSlipForm.setProvider(subscription_type);
                durationLabel.setVisibility(View.VISIBLE);
                durationsContainer.setVisibility(View.VISIBLE);
                break;
            case "coupon":
                creditCardForm.setVisibility(View.GONE);
                bankSlipForm.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
                durationsContainer.setVisibility(View.GONE);
                break;
        }

        // The coupon widget and the selector are told the method before the list is rebuilt.
        couponWidget.setPaymentMethod(paymentMethod);
        planSelector.setPaymentMethod(paymentMethod);
        refreshPlanList();
    }

    /**
     * Only forgets the coupon; the plan list is not rebuilt here, so item views keep their bound
     * prices until the next rebuild.
     */
    @Override
    public void onCouponCleared() {
        this.coupon = null;
    }

    /**
     * Stores the chosen item. A video price carries its own gateway, so the provider, price type
     * and public key switch to it, country defaults are reapplied, and the method list is reloaded
     * when the widget does not support that provider.
     */
    @Override
    public void onPlanSelected(Object durationItem) {
        if(durationItem instanceof UserGroupInfo.PlanItem){
            selectedPlan = (UserGroupInfo.PlanItem)durationItem;
        }

        if(durationItem instanceof TVODPrice){
            tvodPrice = (TVODPrice)durationItem;
            PaymentGateway payment_gateway = tvodPrice.payment_gateway;
            if(payment_gateway != null){
                provider = payment_gateway.provider;
                tvodType = tvodPrice.tvod_type;
                publicApiKey = payment_gateway.public_api_key;
                applyCountryDefaults();

                if(paymentMethodWidget != null && !paymentMethodWidget.isSupportedProvider(provider)){
                    if(mediaInfo != null) {
                        paymentMethodWidget.setSubscriptionType(provider);
                        if(mediaInfo.tvod_rental_payment_methods != null){
                            paymentMethodWidget.setPaymentMethods(mediaInfo.tvod_rental_payment_methods);
                        } else if (mediaInfo.tvod_purchase_payment_methods != null) {
                            paymentMethodWidget.setPaymentMethods(mediaInfo.tvod_purchase_payment_methods);
                        }
                    }
                }
            }
            // The coupon widget gets the price type even when the price has no gateway.
            couponWidget.setTvodType(tvodPrice.tvod_type);
        }
    }

    @Override
    public void addFragment(Fragment fragment) {

    }

    /**
     * Video counterpart of onCouponApplied: a new coupon and the widget's video data lead to a
     * plan list rebuild.
     */
    @Override
    public void onMediaCouponApplied(Coupon coupon, GeneralMediaInfo mediaInfo) {
        if(this.coupon != coupon){
            this.coupon = coupon;
            this.mediaInfo = mediaInfo;
            refreshPlanList();
        }
    }

    /**
     * Invoice widget hook; the current provider decides whether downloadInvoice rewrites the
     * invoice URL.
     */
    @Override
    public void onInvoiceDownload() {
        downloadInvoice(provider);
    }

    /**
     * Card form submit hook; goes through submitCreditCard, which marks the next token as a card
     * change.
     */
    @Override
    public void onSubscribeSubmit() {
        submitCreditCard();
    }

    /**
     * Handles the cancellation quiz opened by confirmCancel (request 5000): result 5100 or 5200
     * sends the cancel request, with the "userObj" String extra in the argument where the direct
     * path passes the password, or an empty string when the extra is not a String.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 5000 && (resultCode == 5100 || resultCode == 5200)){
            Serializable quizResponse = data.getSerializableExtra("userObj");
            if(quizResponse instanceof String) {
                this.pendingCall = HttpRequester.cancelSubscription(SubscribeActivity.this, user.userInfo.id, subscriptionInfo.id, (String)quizResponse);
            } else {
                this.pendingCall = HttpRequester.cancelSubscription(SubscribeActivity.this, user.userInfo.id, subscriptionInfo.id, "");
            }
        }
    }

    /**
     * super runs first, then pending requests are cancelled so their callbacks, which skip
     * cancelled calls, do not act on the closing screen, and the result is set to 1100.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        HttpRequester.cancelAllRequests();
        finishWithResult(1100);
    }

    /**
     * Calls logout for the stored user with the "signout" argument.
     */
    @Override
    public void onCookiesCleanup(){
        logout(this.user, false, "signout");
    }

    /**
     * Reads the intent, finds and themes the views, wires the listeners and starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_activity);

        user = (User)getIntent().getSerializableExtra("user");
        instance = EitvApplication.getInstance().getCurrentInstance();
        // Either userGroupInfo or mediaInfo drives the screen; loadSubscriptionState finishes when
        // both are still null.
        userGroupInfo = (UserGroupInfo)getIntent().getSerializableExtra("userGroupInfo");
        selectedPlan = (UserGroupInfo.PlanItem)getIntent().getSerializableExtra("selectedPlan");
        mediaInfo = (GeneralMediaInfo)getIntent().getSerializableExtra("mediaInfo");

        // hasExtra guards the cast, since a missing extra would be null and unboxing it to boolean
        // would throw.
        if(getIntent().hasExtra("showChangeCardButton")){
            showChangeCardButton = (Boolean)getIntent().getSerializableExtra("showChangeCardButton");
        }

        if(getIntent().hasExtra("isUserConfig")){
            isUserConfig = (Boolean)getIntent().getSerializableExtra("isUserConfig");
        }

        // finish() only schedules the close, so the rest of onCreate still runs.
        if(EitvApplication.getInstance().isNotificationFlag()){
            finish();
        }

        pixPaymentView = findViewById(R.id.payment_method_pix);
        finishPixButton = findViewById(R.id.finish_payment_btn_pix);
        mainLayout = findViewById(R.id.subscribe_main_layout);
        baseErrorView = findViewById(R.id.base_error);
        planNameView = findViewById(R.id.subscribe_plan_name);
        planDescriptionWebView = findViewById(R.id.subscribe_plan_html_desc);
        subscribeLayout = findViewById(R.id.subscribe_layout);
        paymentMethodWidget = findViewById(R.id.paymentMethod);
        creditCardForm = findViewById(R.id.credit_card_form);
        bankSlipForm = findViewById(R.id.bank_slip_form);
        couponWidget = findViewById(R.id.coupom_widget);
        durationLabel = findViewById(R.id.duration_label);
        durationsContainer = findViewById(R.id.durations_container);
        agreementLayout = findViewById(R.id.agreement_layout);
        agreementCheckBox = findViewById(R.id.agreement_checkbox);
        subscribeButton = findViewById(R.id.subscribe_bt);
        subscriptionActionButton = findViewById(R.id.subscription_action_bt);
        invoicesWidget = findViewById(R.id.invoice_widget);
        progressLayout = findViewById(R.id.progress_layout);
        progressBar = findViewById(R.id.progress_bar);
        // These fields are looked up inside the form widgets, not in the activity layout.
        buyerFormLayout = creditCardForm.findViewById(R.id.buyer_form_layout);
        ownerCardFormLayout = creditCardForm.findViewById(R.id.owner_card_form_layout);
        payerCpfCnpjField = bankSlipForm.findViewById(R.id.payer_cpf_cnpj);
        payerCpfField = bankSlipForm.findViewById(R.id.payer_cpf);
        payerTelephoneField = bankSlipForm.findViewById(R.id.payer_telephone);
        trialTextView = findViewById(R.id.trial_text);
        // update and submitCardToken check these for emptiness, so they start as empty strings
        // rather than null.
        cardToken = "";
        cardBrand = "";
        senderHash = "";
        // Built with this activity; update casts its Observable to this type, and
        // loadPagseguroWebView exposes the same object to the page script.
        this.pagseguroFields = new PagseguroFields(this);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarImage = actionBar.getCustomView().findViewById(R.id.action_bar_image);
            titleView = actionBar.getCustomView().findViewById(R.id.title_app_member);
            actionBarImage.setVisibility(View.GONE);
            titleView.setText(HttpRequester.APP_NAME_ACTION_BAR);
            titleView.setOnClickListener(this::returnToMainPortal);
            ThemeUtils.styleTitle(titleView, instance);
            titleView.setVisibility(View.VISIBLE);
        }

        backButton = findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        // The toolbar back arrow only finishes; unlike onBackPressed it neither cancels requests
        // nor sets a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyInstanceStyles(instance);
        String userGroupId = getIntent().getStringExtra("userGroupId");
        String tvODId = getIntent().getStringExtra("tvodId");
        boolean mustReloadOnBack = getIntent().getBooleanExtra("mustReloadOnBack", false);

        // The caller gets 1100 even if the user leaves at once.
        if(mustReloadOnBack){
            setResult(1100);
        }

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A previous payment error is cleared from view before the new attempt.
                if(paymentError){
                    paymentError = false;
                    baseErrorView.setVisibility(View.GONE);
                }
                submitPayment();
            }
        });

        if(showChangeCardButton) {
            creditCardForm.setShowChangeCardButton(showChangeCardButton);
        }

        creditCardForm.setWidgetListener(this);
        paymentMethodWidget.setInstance(instance);
        paymentMethodWidget.setPaymentMethodWidgetListener(this);
        couponWidget.setWidgetListener(this);
        invoicesWidget.setWidgetListener(this);
        invoicesWidget.setBankSlipWidgetListener(this);
        bankSlipForm.setWidgetListener(this);

        // The selector exists before any request is sent, so a reply that rebuilds the plan list
        // can use it.
        planSelector = new PlanSelector();
        planSelector.setListener(this);
        setProgressVisible(true);

        // A group id is fetched only when no group object came in; its UserGroup reply calls
        // loadSubscriptionState. A video id fetches the user's subscription for that video, whose
        // TvOdInfoId reply shows it. Otherwise the extras are used right away, while payment info
        // is fetched alongside only to prefill the bank slip form, and its failure is ignored.
        if(userGroupInfo == null && userGroupId != null && !userGroupId.isEmpty()){
            pendingCall = HttpRequester.requestUserGroup(this,userGroupId,1);
        } else if (tvODId != null && !tvODId.isEmpty()) {
            pendingCall = HttpRequester.requestTvOdUser(this, user.userInfo.id, tvODId);
        }else {
            HttpRequester.requestUserPaymentInfo(new Callback() {

                @Override
                public void onFailure(Call call, Throwable t) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if(response.isSuccessful()){
                        if(response.body() instanceof User){
                            User.PaymentInfo paymentInfo = ((User)response.body()).payment_info;
                            if(paymentInfo != null){
                                SubscribeActivity.this.paymentInfo = paymentInfo;
                                bankSlipForm.setFieldsInitialValues(SubscribeActivity.this.paymentInfo);
                            }
                        }
                    }
                }
            });
            loadSubscriptionState();
        }
    }

    /**
     * Clears the cache of the description WebView and destroys it along with the screen.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(planDescriptionWebView != null) {
            planDescriptionWebView.clearCache(true);
            planDescriptionWebView.destroy();
        }
    }

    /**
     * Shared failure handler; cancelled calls, such as those cancelled in onBackPressed, are
     * ignored, and other failures hide progress and show the general failure message through
     * showCloseDialog.
     */
    @Override
    public void onFailure(Call call, Throwable t) {
        if(call.isCanceled()){
            return;
        }

        setProgressVisible(false);
        showCloseDialog(instance, getString(R.string.general_fail_message));
    }

    /**
     * Shared reply handler that dispatches on the body's type. Branches that start another request
     * or finish mostly return early; the rest fall through to hiding progress at the end. A failed
     * status is treated as a payment error and its messages are mapped onto the form.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            baseErrorView.setVisibility(View.GONE);
            if(response.body() instanceof SubscribeUserGroupResponse){
                SubscribeUserGroupResponse subscribeResponse = (SubscribeUserGroupResponse)response.body();
                // A started group subscription refetches the group and sets 1100; the UserGroup
                // reply reruns loadSubscriptionState with the new data. A false status falls
                // through to hiding progress.
                if(subscribeResponse.status){
                    this.pendingCall = HttpRequester.requestUserGroup(this,userGroupInfo.id, 1);
                    setResult(1100);
                    return;
                }
            }else if(response.body() instanceof TvOdInfoId) {
                TvOdInfoId tvOdInfoId = (TvOdInfoId)response.body();
                this.planNameView.setText(tvOdInfoId.tvod.name);
                // Shows the user's video subscription and hides the action button that
                // showSubscription may have set up.
                showSubscription(subscriptionInfo = tvOdInfoId.tvod);
                subscriptionActionButton.setVisibility(View.GONE);
                return;
            }else if(response.body() instanceof Subscription) {
                subscriptionInfo = ((Subscription)response.body()).info;
                showSubscription(subscriptionInfo);
                return;
            }else if(response.body() instanceof Subscriptions) {
                Subscriptions subscriptions = (Subscriptions)response.body();

                // Search mode: the first subscription whose user_group_id matches this group is
                // kept and its details are requested; with no match on this page the next page is
                // requested.
                if(!this.loadingSubscriptions) {
                    for (SubscriptionInfo subscriptionInfo : subscriptions.subscriptions) {
                        if (subscriptionInfo.user_group_id.equals(userGroupInfo.id)) {
                            this.subscriptionInfo = subscriptionInfo;
                            this.pendingCall = HttpRequester.requestUserSubscription(this, user.userInfo.id, subscriptionInfo.id);
                            return;
                        }
                    }

                    int nextPage = subscriptions.pagination.current + 1;
                    this.pendingCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id, nextPage, false);
                    return;
                }else{
                    this.loadingSubscriptions = false;
                    // Check mode: when the user has any subscription and the instance forbids
                    // multiple ones, canSubscribe(false) decides; allowed on the last page shows
                    // the plan form, allowed on an earlier page fetches the next page in check
                    // mode, and not allowed shows the limit message. Example: subscriptions on
                    // page 1 of 2 with canSubscribe true fetch page 2. No subscriptions, or
                    // multiple allowed, shows the plan form.
                    boolean multipleSubscriptions = subscriptions.subscriptions.size() > 0 && !EitvApplication.currentInstanceInfo.subscription_multiple;
                    if(multipleSubscriptions) {
                        if (subscriptions.canSubscribe(false)) {
                            if (subscriptions.pagination.last) {
                                configurePlanView();
                            } else {
                                int nextPage = subscriptions.pagination.current + 1;
                                this.loadingSubscriptions = true;
                                this.pendingCall = HttpRequester.requestUserSubscriptions(this, user.userInfo.id, nextPage, false);
                            }
                        } else {
                            showCloseDialog(instance, getString(R.string.cannot_subscribe_more_than_one));
                            setProgressVisible(false);
                        }
                    }else{
                        configurePlanView();
                    }
                }
            }
            // A fetched group replaces the current one and its gateway sets the provider before
            // loadSubscriptionState runs, so that method skips its own provider lookup when the
            // value is set.
            if(response.body() instanceof UserGroup){
                UserGroup userGroup = (UserGroup)response.body();
                userGroupInfo = userGroup.userGroupInfo;
                provider = userGroupInfo.payment_gateway.provider;
                loadSubscriptionState();
                return;
            } else if (response.body() instanceof DeleteSusbscriptionResponse){
                DeleteSusbscriptionResponse deleteSubscriptionResponse = (DeleteSusbscriptionResponse)response.body();
                // A successful cancel finishes with 1100; otherwise the server message is shown.
                if(deleteSubscriptionResponse.isSuccessful()) {
                    finishWithResult(1100);
                }else{
                    DialogHelper.showMessage(this, instance, deleteSubscriptionResponse.message);
                }
                setProgressVisible(false);
                return;
            } else if (response.body() instanceof ReactivateSubscriptionResponse) {
                ReactivateSubscriptionResponse reactivateSubscriptionResponse = (ReactivateSubscriptionResponse)response.body();

                // A successful reactivation refetches the group so the screen shows the updated
                // subscription.
                if(reactivateSubscriptionResponse.isSuccessful()) {
                    this.pendingCall = HttpRequester.requestUserGroup(this,userGroupInfo.id, 1);
                }else{
                    DialogHelper.showMessage(this, instance, reactivateSubscriptionResponse.message);
                }
                setProgressVisible(false);
                return;
            } else if (response.body() instanceof PayTVODMediaResponse) {
                PayTVODMediaResponse payTVODMediaResponse = (PayTVODMediaResponse) response.body();
                // A successful video payment refetches the video; its GeneralMedia reply decides
                // whether the screen closes.
                if (payTVODMediaResponse.success) {
                    this.pendingCall = HttpRequester.requestMedia(this, mediaInfo.collection, mediaInfo.id, 1, true, false);
                }else{
                    DialogHelper.showMessage(this, instance, getString(R.string.buy_tvod_error));
                    setProgressVisible(false);
                }
                return;
            }else if(response.body() instanceof GeneralMedia){
                GeneralMedia generalMedia = (GeneralMedia) response.body();
                // A "paid" video subscription finishes with 2100; any other status, such as a
                // pending slip, is shown with 2100 set for when the user leaves. A video without a
                // subscription shows the purchase error.
                if(generalMedia.info.tvod_subscription != null){
                    if(generalMedia.info.tvod_subscription.status.equals("paid")) {
                        finishWithResult(2100);
                    }else{
                        showSubscription(generalMedia.info.tvod_subscription);
                        subscriptionInfo = generalMedia.info.tvod_subscription;
                        setResult(2100);
                    }
                }else{
                    DialogHelper.showMessage(this, instance, getString(R.string.buy_tvod_error));
                }
            } else if (response.body() instanceof DefaultStatusResponse) {
                DefaultStatusResponse defaultStatusResponse = (DefaultStatusResponse) response.body();

                // A successful plain status reply also refetches the group; a failed one shows its
                // message.
                if(defaultStatusResponse.isSuccessful()) {
                    this.pendingCall = HttpRequester.requestUserGroup(this,userGroupInfo.id, 1);
                    return;
                }else{
                    DialogHelper.showMessage(this, instance, defaultStatusResponse.message);
                }
            }
        } else {
            // paymentError makes the next subscribe press clear the old error before retrying.
            paymentError = true;

            baseErrorView.setVisibility(View.GONE);
            String provider = this.provider;

            // parsePaymentError gives per-field messages; without field errors the default error
            // format is tried, and when that also yields nothing showCloseDialog is used and the
            // method returns without hiding progress.
            SubscribeUserGroupResponse errorResponse = HttpRequester.parsePaymentError(response);
            if(errorResponse != null) {
                Log.d("SubscribeActivity", errorResponse.toString());
                if(errorResponse.errors != null){
                    LinkedList<String> errors = errorResponse.errors.base;

                    if(errors != null) {
                        baseErrorView.setText(joinErrors(errors));
                        baseErrorView.setVisibility(View.VISIBLE);
                    }

                    // Field errors are mapped only for bank slips or for "pagseguro"; each payer
                    // field goes to the card form's buyer field for a "pagseguro" card payment and
                    // to the bank slip form otherwise.
                    if(paymentMethodWidget.getCurrentSelectedMethod().equals("boleto") || provider.equals("pagseguro")) {
                        String message = "";

                        if (errorResponse.errors.payer_name != null) {
                            message = joinErrors(errorResponse.errors.payer_name);
                            if(provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")){
                                creditCardForm.getBuyer_name().setError(message);
                            }else {
                                bankSlipForm.getPayer_name().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_street != null) {
                            message = joinErrors(errorResponse.errors.payer_address_street);
                            if(provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street().setError(message);
                            }else {
                                bankSlipForm.getPayer_street().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_number != null) {
                            message = joinErrors(errorResponse.errors.payer_address_number);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street_number().setError(message);
                            }else {
                                bankSlipForm.getPayer_street_number().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_complement != null) {
                            message = joinErrors(errorResponse.errors.payer_address_complement);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_street_complement().setError(message);
                            }else {
                                bankSlipForm.getPayer_street_complement().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_district != null) {
                            message = joinErrors(errorResponse.errors.payer_address_district);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_district().setError(message);
                            }else {
                                bankSlipForm.getPayer_district().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_zip_code != null) {
                            message = joinErrors(errorResponse.errors.payer_address_zip_code);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_cep().setError(message);
                            }else {
                                bankSlipForm.getPayer_cep().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_city != null) {
                            message = joinErrors(errorResponse.errors.payer_address_city);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_city().setError(message);
                            }else {
                                bankSlipForm.getPayer_city().setError(message);
                            }
                        }

                        if (errorResponse.errors.payer_address_state != null) {
                            message = joinErrors(errorResponse.errors.payer_address_state);
                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getPayer_state_error().setError(message);
                            }else {
                                bankSlipForm.getPayer_state_error().setError(message);
                            }
                        }

                        // CPF/CNPJ goes to the buyer field for a "pagseguro" card, to the combined
                        // field for "iugu" and "stripe", and to the CPF field for other providers.
                        if (errorResponse.errors.payer_cpf_cnpj != null) {
                            message = joinErrors(errorResponse.errors.payer_cpf_cnpj);

                            if (provider.equals("pagseguro") && paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                creditCardForm.getBuyer_cpf().setError(message);
                            } else if (provider.equals("iugu") || provider.equals("stripe")) {
                                bankSlipForm.getPayer_cpf_cnpj().setError(message);
                            } else {
                                bankSlipForm.getPayer_cpf().setError(message);
                            }
                        }

                        if (provider.equals("pagseguro")) {

                            // Area code and number share one telephone field: when both have
                            // errors the messages are joined with a newline, so area code ["a"]
                            // and number ["b"] give "a\nb".
                            if (errorResponse.errors.payer_phone_area_code != null) {
                                message = joinErrors(errorResponse.errors.payer_phone_area_code);
                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("boleto")) {
                                    bankSlipForm.getPayer_telephone().setError(message);
                                }
                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                    creditCardForm.getBuyer_telephone().setError(message);
                                }
                            }

                            if (errorResponse.errors.payer_phone_number != null) {
                                if (errorResponse.errors.payer_phone_area_code != null) {
                                    message += "\n";
                                    message += joinErrors(errorResponse.errors.payer_phone_number);
                                } else {
                                    message = joinErrors(errorResponse.errors.payer_phone_number);
                                }

                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("boleto")) {
                                    bankSlipForm.getPayer_telephone().setError(message);
                                }
                                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                    creditCardForm.getBuyer_telephone().setError(message);
                                }
                            }

                            // Holder detail and card number errors apply only to "pagseguro" card
                            // payments, where the holder form is shown; holder phone area code and
                            // number are joined like the buyer phone.
                            if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                                if (errorResponse.errors.card_holder_name != null) {
                                    message = joinErrors(errorResponse.errors.card_holder_name);
                                    creditCardForm.getCard_name().setError(message);
                                }
                                if (errorResponse.errors.card_holder_date_of_birth != null) {
                                    message = joinErrors(errorResponse.errors.card_holder_date_of_birth);
                                    creditCardForm.getBirth_owner_card().setError(message);
                                }

                                if (errorResponse.errors.card_holder_cpf_cnpj != null) {
                                    message = joinErrors(errorResponse.errors.card_holder_cpf_cnpj);
                                    creditCardForm.getCpf_owner_card().setError(message);
                                }
                                if (errorResponse.errors.card_holder_phone_area_code != null) {
                                    message = joinErrors(errorResponse.errors.card_holder_phone_area_code);
                                    creditCardForm.getTelephone_owner_card().setError(message);
                                }
                                if (errorResponse.errors.card_holder_phone_number != null) {
                                    if (errorResponse.errors.card_holder_phone_area_code != null) {
                                        message += "\n";
                                        message += joinErrors(errorResponse.errors.card_holder_phone_number);
                                    } else {
                                        message = joinErrors(errorResponse.errors.card_holder_phone_number);
                                    }
                                    creditCardForm.getTelephone_owner_card().setError(message);
                                }
                                if (errorResponse.errors.card_number != null) {
                                    message = joinErrors(errorResponse.errors.card_number);
                                    creditCardForm.getCard_number().setError(message);
                                }
                            }
                        }

                        // The country field error is mapped for each provider except "pagseguro".
                        if (!provider.equals("pagseguro")) {
                            if (errorResponse.errors.payer_address_country != null) {
                                message = joinErrors(errorResponse.errors.payer_address_country);
                                bankSlipForm.getPayer_country().setError(message);
                            }
                        }
                    }
                }else{
                    DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
                    if(defaultError == null) {
                        showCloseDialog(instance, getString(R.string.error_try_again_later));
                        return;
                    }else{
                        DialogHelper.showMessage(SubscribeActivity.this, instance, defaultError.message);
                    }
                }
            }else{
                DefaultStatusResponse defaultError = HttpRequester.parseDefaultError(response);
                if(defaultError == null) {
                    showCloseDialog(instance, getString(R.string.error_try_again_later));
                    return;
                }else{
                    DialogHelper.showMessage(SubscribeActivity.this, instance, defaultError.message);
                }
            }
        }
        // Reached by each branch that did not return, including body types that match no branch.
        setProgressVisible(false);
    }

    /**
     * Runs the gateway's browser script in a hidden WebView to get the sender hash and, for cards,
     * the brand and card token. JavaScript is enabled and pagseguroFields is exposed to the page
     * as AccessPagseguroAPI, so the script reads the card data from it and writes its results back
     * to it. The page comes from the server for the group or for the video; when both are set the
     * video URL is loaded second.
     */
    private void loadPagseguroWebView(PagseguroFields pagseguroFields){
        WebView pagSeguro = findViewById(R.id.pagseguroWebView);

        WebSettings settings = pagSeguro.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        pagSeguro.addJavascriptInterface(pagseguroFields, "AccessPagseguroAPI");
        if(userGroupInfo != null) {
            pagSeguro.loadUrl(HttpRequester.SERVER_ADDR_HTTPS + "user_groups/" + userGroupInfo.id + "/subscription");
        }
        if(mediaInfo != null){
            pagSeguro.loadUrl(HttpRequester.SERVER_ADDR_HTTPS + mediaInfo.collection + "/" + mediaInfo.id + "/payment");
        }
        // The script uses the gateway object the loaded page provides, so it is injected from
        // onPageFinished.
        pagSeguro.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Obtains the sender hash and, for cards, the brand and card token, reporting back through AccessPagseguroAPI
                pagSeguro.loadUrl("javascript:(function() { console.log(AccessPagseguroAPI.getSession_id());" +
                        "var isCard = AccessPagseguroAPI.isCard();" +
                        "var session_id = AccessPagseguroAPI.getSession_id();" +
                        "PagSeguroDirectPayment.setSessionId(session_id);" +
                        "PagSeguroDirectPayment.onSenderHashReady(" +
                        "function(response){" +
                        "if(response.status == 'error') {" +
                        "AccessPagseguroAPI.setPagseguro_error(true);" +
                        "console.log(response.message);" +
                        "return false;" +
                        "}" +
                        "var hash = response.senderHash;" +
                        "console.log('sender hash: ' + hash);" +
                        "AccessPagseguroAPI.setSender_hash(hash);" +
                        "});" +
                        "if(isCard) {" +
                        "PagSeguroDirectPayment.getBrand({" +
                        "cardBin: AccessPagseguroAPI.getFirst_6_digits()," +
                        "success: function(response) {" +
                        "var card_brand = response.brand.name;" +
                        "AccessPagseguroAPI.setCard_brand(card_brand);" +
                        "var card_brand_getter = '';" +
                        "console.log('size card_brand_getter: ' + card_brand_getter.length);" +
                        "card_brand_getter = AccessPagseguroAPI.getCard_brand();" +
                        "console.log('size card_brand_getter: ' + card_brand_getter.length);" +
                        "if(card_brand_getter.length != 0) {" +
                        "PagSeguroDirectPayment.createCardToken({" +
                        "cardNumber: AccessPagseguroAPI.getCard_number(),"+
                        "brand: AccessPagseguroAPI.getCard_brand()," +
                        "cvv: AccessPagseguroAPI.getCvv()," +
                        "expirationMonth: AccessPagseguroAPI.getExpirationMonth()," +
                        "expirationYear: AccessPagseguroAPI.getExpirationYear()," +
                        "success: function(response) {" +
                        "var card_token = response.card.token;" +
                        "AccessPagseguroAPI.setCard_token(card_token);" +
                        "},error: function(response) {" +
                        "AccessPagseguroAPI.setPagseguro_error(true);" +
                        "}," +
                        "complete: function(response) {" +

                        "}" +
                        "});" +
                        "}" +
                        "},error: function(response) {" +
                        "AccessPagseguroAPI.setPagseguro_error(true);" +
                        "}," +
                        "complete: function(response) {" +
                        "}" +
                        "});" +
                        "}" +
                        "})()");
            }
        });
    }

    /**
     * Widget hook that shows an error in a message dialog.
     */
    @Override
    public void showErrorMessage(String message) {
        DialogHelper.showMessage(this, instance, message);
    }

    /**
     * Collects the results the script writes into PagseguroFields, which can arrive over several
     * notifications. A reported error shows a retry message and hides progress. A bank slip needs
     * only the sender hash and is submitted once it is present; a card payment waits until hash,
     * brand and token are all non-empty. Example: a first call with just the hash stores it, and a
     * later call bringing brand and token triggers submitCardToken.
     */
    @Override
    public void update(Observable o, Object arg) {
        PagseguroFields pagseguroFields = (PagseguroFields) o;
        if(pagseguroFields != null) {
            if (pagseguroFields.isPagseguro_error()) {
                    DialogHelper.showMessage(SubscribeActivity.this, instance, getString(R.string.error_try_again_later));
                    setProgressVisible(false);
            } else {
                if (pagseguroFields.getSender_hash() != null &&
                        !pagseguroFields.getSender_hash().isEmpty()) {
                    senderHash = pagseguroFields.getSender_hash();
                    if(paymentMethodWidget.getCurrentSelectedMethod().equals("boleto")) {
                        submitWithDefaultCard(boletoData);
                    }
                }

                if (paymentMethodWidget.getCurrentSelectedMethod().equals("card")) {
                    if (pagseguroFields.getCard_brand() != null &&
                            !pagseguroFields.getCard_brand().isEmpty()) {
                        cardBrand = pagseguroFields.getCard_brand();
                    }

                    if (pagseguroFields.getCard_token() != null &&
                            !pagseguroFields.getCard_token().isEmpty()) {
                        cardToken = pagseguroFields.getCard_token();
                    }

                    if (senderHash != null && cardBrand != null && cardToken != null &&
                            !senderHash.isEmpty() &&
                            !cardBrand.isEmpty() &&
                            !cardToken.isEmpty()) {
                        submitCardToken(cardToken);
                    }
                }
            }
        }
    }

    /**
     * Completes the "pagseguro" bank slip started in submitBoleto: holder fields, brand and last
     * digits are blanked, the token is the literal "default", and the sender hash is added when
     * present, together with duration and coupon.
     */
    private void submitWithDefaultCard(SubscriptionUserData formData){
        CardHolder cardHolder = new CardHolder();
        cardHolder.name = "";
        cardHolder.date_of_birth = "";
        cardHolder.cpf_cnpj = "";
        cardHolder.phone_area_code = "";
        cardHolder.phone_number = "";
        formData.card_holder = cardHolder;
        if(senderHash != null && !senderHash.isEmpty()){
            formData.sender_hash = senderHash;
        }
        formData.card_brand = "";
        formData.card_last_4_digits = "";
        formData.card_token = "default";
        formData.reload = "false";
        formData.duration = getSelectedDurationName();
        if(coupon != null){
            formData.coupon = coupon.code;
        }
        submitSubscription(formData);
    }

    /**
     * Fixes the country to "Brasil" and locks it: on the bank slip form for "iugu", and on both
     * forms for "pagseguro" and "vindi"; other providers keep an editable country. provider must
     * be set before this runs.
     */
    private void applyCountryDefaults(){
        if(provider.equals("iugu")){
            bankSlipForm.getPayer_country().setText("Brasil");
            bankSlipForm.getPayer_country().setEnabled(false);
        }
        if(provider.equals("pagseguro") || provider.equals("vindi")){
            creditCardForm.getPayer_country().setText("Brasil");
            creditCardForm.getPayer_country().setEnabled(false);
            bankSlipForm.getPayer_country().setText("Brasil");
            bankSlipForm.getPayer_country().setEnabled(false);
        }
    }

    /**
     * Offers cancel or reactivate only for recurrent group subscriptions; videos and non-recurrent
     * groups hide the button. "pending", "paid" and "trial" get a cancel button leading to
     * confirmCancel, and "canceled" gets a reactivate button, themed when the instance has custom
     * colors; any other status leaves the button as it was.
     */
    private void configureCancelButton(SubscriptionInfo subscriptionInfo) {
        if(userGroupInfo == null) {
            subscriptionActionButton.setVisibility(View.GONE);
            return;
        }
        if(userGroupInfo != null && !userGroupInfo.recurrent) {
            subscriptionActionButton.setVisibility(View.GONE);
            return;
        }
        switch (subscriptionInfo.status) {
            case "pending":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCancel();
                    }
                });
                break;
            case "canceled":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.subscription_reactivate));
                if(instance != null && ThemeUtils.hasCustomColors()) {
                    ThemeUtils.styleButton(subscriptionActionButton, instance);
                }else {
                    subscriptionActionButton.setBackground(getResources().getDrawable(R.drawable.general_confirm_button_background));
                    subscriptionActionButton.setTextColor(getResources().getColor(R.color.general_confirm_button_text_color));
                }
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reactivateSubscription();
                    }
                });
                break;
            case "paid":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCancel();
                    }
                });
                break;
            case "trial":
                subscriptionActionButton.setVisibility(View.VISIBLE);
                subscriptionActionButton.setText(getString(R.string.cancel_signature));
                subscriptionActionButton.setBackgroundColor(getResources().getColor(R.color.status_expired_color));
                subscriptionActionButton.setTextColor(getResources().getColor(R.color.white));
                subscriptionActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmCancel();
                    }
                });
                break;
        }
    }

    /**
     * Sets the result before finishing so the caller receives it; this class uses 1100 and, after
     * video payments, 2100.
     */
    public void finishWithResult(int result){
        setResult(result);
        finish();
    }

    /**
     * Downloads the first invoice as a PDF unless one is already downloading. A video's own
     * subscription is tried first; otherwise the shown subscription's first invoice is used, named
     * after the video id when mediaInfo is set and after the subscription id otherwise.
     */
    private void downloadInvoice(String provider){
        if(pdfDownloading){
            DialogHelper.showMessage(this,instance,"",getString(R.string.downloading_slip));
        }else{
            if (mediaInfo != null){
                if(mediaInfo.tvod_subscription != null){
                    String url = mediaInfo.tvod_subscription.invoices.get(0).url;
                    if(provider.equals("pagseguro")) {
                        // PagSeguro slips are downloaded from the PDF variant of the print page
                        String replace = "print.jhtml";
                        // Only the last occurrence is replaced; for example ".../print.jhtml?x"
                        // becomes ".../print_pdf.jhtml?x".
                        int index = url.lastIndexOf(replace);
                        String newUrl = url.substring(0, index) + "print_pdf.jhtml" + url.substring(index + replace.length());
                        downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, newUrl);
                    }else{
                        downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, url);
                    }
                    return;
                }
            }
            if(subscriptionInfo != null && mediaInfo != null){
                String url = subscriptionInfo.invoices.get(0).url;
                if(provider.equals("pagseguro")) {
                    String replace = "print.jhtml";
                    int index = url.lastIndexOf(replace);
                    String newUrl = url.substring(0, index) + "print_pdf.jhtml" + url.substring(index + replace.length());
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, newUrl);
                }else{
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", mediaInfo.id, url);
                }
            }
            if(subscriptionInfo != null && mediaInfo == null){
                String url = subscriptionInfo.invoices.get(0).url;
                if(provider.equals("pagseguro")) {
                    String replace = "print.jhtml";
                    int index = url.lastIndexOf(replace);
                    String newUrl = url.substring(0, index) + "print_pdf.jhtml" + url.substring(index + replace.length());
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", subscriptionInfo.id, newUrl);
                }else {
                    downloadPdf(getString(R.string.downloading_slip), "invoice_", subscriptionInfo.id, url);
                }
            }
        }
    }

    /**
     * Gives the plan name for a group plan, the price type for a video price, and an empty string
     * when nothing is selected, as after the coupon method clears the selector.
     */
    private String getSelectedDurationName(){
        Object selected = planSelector.getSelectedItem();
        if(selected != null) {
            if(selected instanceof UserGroupInfo.PlanItem) {
                return ((UserGroupInfo.PlanItem) selected).getName();
            }else if(selected instanceof TVODPrice){
                return ((TVODPrice) selected).tvod_type;
            }
        }
        return "";
    }

    /**
     * Looks up a gateway value from the group, or for a video from the price named by key.
     * Currency is returned as a symbol from CurrencyFormatter; provider and public key are
     * returned raw, or as an empty string when nothing matches. The group branch ignores key,
     * while the video branch calls equals on it, so key must be non-null there.
     */
    public String getPaymentGatewayValue(String valueKey, String key) {
        String value = "";
        if(valueKey.equals(currencyKey)){
            if(userGroupInfo != null){
                if(userGroupInfo.payment_gateway != null){
                    value = userGroupInfo.payment_gateway.currency;
                }
            }else if(mediaInfo != null){
                String valueRental = "";
                String valuePurchase = "";
                // Key purchaseType gives the purchase currency; key rentalType gives the rental
                // currency, falling back to valuePurchase when there is no rental price. Example:
                // key "purchase" with currency "USD" fills valuePurchase, the else branch copies
                // it, and the symbol for "USD" is returned.
                if(key.equals(purchaseType) && mediaInfo.tvOdPurchasePrice != null){
                    if(mediaInfo.tvOdPurchasePrice.payment_gateway != null) {
                        valuePurchase = mediaInfo.tvOdPurchasePrice.payment_gateway.currency;
                    }
                }
                if(key.equals(rentalType)){
                    if(mediaInfo.tvOdRentalPrice != null){
                        if(mediaInfo.tvOdRentalPrice.payment_gateway != null){
                            valueRental = mediaInfo.tvOdRentalPrice.payment_gateway.currency;
                        }
                    }else{
                        valueRental = valuePurchase;
                    }
                }else{
                    valueRental = valuePurchase;
                }
                value = valueRental;
            }
            return CurrencyFormatter.getSymbol(value);
        }

        if(valueKey.equals(providerKey)){
            if(userGroupInfo != null){
                if(userGroupInfo.payment_gateway != null){
                    value = userGroupInfo.payment_gateway.provider;
                }
            }else if(mediaInfo != null){
                // Both checks run, each matching only its own key.
                if(key.equals(purchaseType)&& mediaInfo.tvOdPurchasePrice != null){
                    if(mediaInfo.tvOdPurchasePrice.payment_gateway != null) {
                        value = mediaInfo.tvOdPurchasePrice.payment_gateway.provider;
                    }
                }
                if(key.equals(rentalType) && mediaInfo.tvOdRentalPrice != null){
                    if(mediaInfo.tvOdRentalPrice.payment_gateway != null){
                        value = mediaInfo.tvOdRentalPrice.payment_gateway.provider;
                    }
                }
            }
        }

        if(valueKey.equals(publicApiKeyKey)){
            if(userGroupInfo != null){
                if(userGroupInfo.payment_gateway != null){
                    value = userGroupInfo.payment_gateway.public_api_key;
                }
            }else if(mediaInfo != null){
                if(key.equals(purchaseType)&& mediaInfo.tvOdPurchasePrice != null){
                    if(mediaInfo.tvOdPurchasePrice.payment_gateway != null) {
                        value = mediaInfo.tvOdPurchasePrice.payment_gateway.public_api_key;
                    }
                }
                if(key.equals(rentalType) && mediaInfo.tvOdRentalPrice != null){
                    if(mediaInfo.tvOdRentalPrice.payment_gateway != null){
                        value = mediaInfo.tvOdRentalPrice.payment_gateway.public_api_key;
                    }
                }
            }
        }

        return value;
    }

    /**
     * Builds the pix URL for the user and subscription and opens it in the subscription WebView
     * with request code 6000.
     */
    private void openPixPage(SubscriptionInfo subscriptionInfo, View view){
        String url = HttpRequester.getDefaultWebViewSubscribePixUrl(this.user, subscriptionInfo);
        openWebViewSubscribe(url, 6000);
    }
}
