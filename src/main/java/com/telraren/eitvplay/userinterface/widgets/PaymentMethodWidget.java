/*
 * Holds one choice among payment method keys, shown as radio buttons. setPaymentMethods rebuilds
 * the buttons and checks the first one. Each tap records its key in currentMethod, which
 * getCurrentSelectedMethod returns, and tells the listener along with the subscription type. The
 * starting choice is made without telling the listener. setSubscription goes through the same path
 * with a single, disabled button.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.pekplay.R;

import java.util.Collections;
import java.util.List;

import utils.ThemeUtils;

/**
 * The payment methods offered ("card", "boleto", "coupon", "pix"), one to choose; the first is
 * chosen at the start. For an existing subscription it shows the method it is paid with.
 */
public class PaymentMethodWidget extends LinearLayout {

    public interface PaymentMethodWidgetListener {
        void onPaymentMethodSelected(String paymentMethod, String subscription_type);
    }

    private final AppCompatTextView title;
    private final RadioGroup methodsGroup;
    /**
     * Empty means nothing is chosen, and it stays empty after an empty list of methods.
     */
    private String currentMethod = "";
    private String subscriptionType;
    private Instance instance;
    private PaymentMethodWidgetListener listener;

    public PaymentMethodWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new AppCompatTextView(context);
        title.setText(R.string.payment_method);
        methodsGroup = new RadioGroup(context);
        addView(title);
        addView(methodsGroup);
    }

    public void setPaymentMethods(List<String> methods) {
        methodsGroup.removeAllViews();
        // Resetting lets the loop below pick the first method of the new list. Duplicate keys in
        // the list give duplicate buttons.
        currentMethod = "";
        for (String method : methods) {
            AppCompatRadioButton button = new AppCompatRadioButton(getContext());
            button.setText(label(method));
            button.setOnClickListener(v -> {
                currentMethod = method;
                // The listener must be set before any button is tapped.
                listener.onPaymentMethodSelected(method, subscriptionType);
            });
            methodsGroup.addView(button);
            // Styled with the instance held at this moment, so setInstance or applyTheme should
            // come before this call.
            ThemeUtils.applyCheckBoxStyle(button, instance);
            if (currentMethod.isEmpty()) {
                currentMethod = method;
                button.setChecked(true);
            }
        }
    }

    private String label(String method) {
        switch (method) {
            case "card":
                return getContext().getString(R.string.payment_method_card);
            case "boleto":
                return getContext().getString(R.string.payment_method_boleto);
            case "coupon":
                return getContext().getString(R.string.payment_method_coupon);
            // Keys without their own text, such as "pix", show the key itself.
            default:
                return method;
        }
    }

    public String getCurrentSelectedMethod() {
        return currentMethod;
    }

    public void setSubscription(SubscriptionInfo subscription) {
        setPaymentMethods(Collections.singletonList(subscription.payment_method));
        // The shown method cannot be changed, yet getCurrentSelectedMethod still returns it.
        methodsGroup.getChildAt(0).setEnabled(false);
    }

    /**
     * The gateway the offered methods belong to; it is passed on with each choice.
     */
    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public boolean isSupportedProvider(String provider) {
        // Compares with the type from setSubscriptionType, case included.
        return provider.equals(subscriptionType);
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    public void applyTheme(Instance instance) {
        this.instance = instance;
        ThemeUtils.styleText(title, instance);
    }

    public void setPaymentMethodWidgetListener(PaymentMethodWidgetListener listener) {
        this.listener = listener;
    }
}
