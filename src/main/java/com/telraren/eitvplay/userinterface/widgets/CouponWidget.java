package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.telraren.eitvcloudapi.model.GeneralMediaInfo;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.pekplay.R;

import utils.ThemeUtils;

/**
 * A coupon code field with its apply button. The code is handed on for the plan or the media
 * being paid; the server checks it when the payment is sent. Applying an empty field drops the
 * coupon.
 */
public class CouponWidget extends LinearLayout {

    public interface CouponWidgetListener {
        void onCouponApplied(Coupon coupon, UserGroupInfo userGroupInfo);

        void onCouponCleared();

        void onMediaCouponApplied(Coupon coupon, GeneralMediaInfo mediaInfo);
    }

    private final CustomInputField codeField;
    private final AppCompatButton applyButton;
    private CouponWidgetListener listener;
    private UserGroupInfo userGroupInfo;
    private GeneralMediaInfo mediaInfo;

    public CouponWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        codeField = new CustomInputField(context);
        codeField.setHint(context.getString(R.string.coupon_hint));
        applyButton = new AppCompatButton(context);
        applyButton.setText(R.string.apply_coupon);
        applyButton.setOnClickListener(v -> apply());
        addView(codeField);
        addView(applyButton);
    }

    private void apply() {
        // Surrounding blanks are dropped, so a field of spaces counts as empty and clears the
        // coupon.
        String code = codeField.getText().trim();
        // The last error is cleared on every tap; a new one comes only through
        // setCouponRequiredError.
        codeField.setError(null);
        if (code.isEmpty()) {
            // setWidgetListener has to be called before the button can be tapped.
            listener.onCouponCleared();
            return;
        }
        // Only the code is filled in; the other Coupon fields keep their defaults.
        Coupon coupon = new Coupon();
        coupon.code = code;
        // A plan wins over media: while a non-null user group is set, onMediaCouponApplied is
        // never called, even with media set.
        if (userGroupInfo != null) {
            listener.onCouponApplied(coupon, userGroupInfo);
        } else {
            listener.onMediaCouponApplied(coupon, mediaInfo);
        }
    }

    public void setWidgetListener(CouponWidgetListener listener) {
        this.listener = listener;
    }

    public void setUserGroup(UserGroupInfo userGroupInfo) {
        this.userGroupInfo = userGroupInfo;
    }

    public void setMediaInfo(GeneralMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * Another price was chosen; the error of the code given for the last one no longer holds.
     */
    public void setTvodType(String tvodType) {
        codeField.setError(null);
    }

    /**
     * Another payment method was chosen; the error of the last attempt no longer holds.
     */
    public void setPaymentMethod(String paymentMethod) {
        codeField.setError(null);
    }

    public void setCouponRequiredError(String message) {
        codeField.setError(message);
    }

    public void reset() {
        // The plan and media set before are kept, so the next apply still goes to them.
        codeField.setText("");
        codeField.setError(null);
    }

    public void setInstance(Instance instance) {
        ThemeUtils.styleText(codeField, instance);
        ThemeUtils.styleButton(applyButton, instance);
    }
}
