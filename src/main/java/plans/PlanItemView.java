/*
 * A radio button for one plan choice. bindPlan and bindTvod go through bind, which keeps the bound
 * object and its key (the plan name or the TVOD type) and writes a label with the price.
 * PlanSelector uses matches, which compares that key, to find the view for a given plan or price.
 * bindSubscription shows an existing subscription checked and not clickable, with an optional
 * status from statusLabel. Duration labels come from three parallel arrays.
 */
package plans;

import android.content.Context;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.TVODPrice;
import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.network.responses.Coupon;
import com.telraren.pekplay.R;

import java.util.Locale;

import utils.ThemeUtils;

/**
 * One choice in the plan list: a plan of a user group or a price of a media (rental or purchase),
 * shown with its price; or the plan of an existing subscription, shown with its status.
 */
public class PlanItemView extends AppCompatRadioButton {

    /**
     * DURATIONS, RECURRENT_LABELS and ONCE_LABELS are read at the same index, so all three must
     * keep the same length and order. For example, "annual" at index 4 picks R.string.annual for a
     * recurrent plan and R.string.subscription_duration_annual otherwise.
     */
    private static final String[] DURATIONS = {"monthly", "quarterly", "triannually", "semiannual", "annual", "biennial",
            "perpetual", "rental", "purchase"};
    private static final int[] RECURRENT_LABELS = {R.string.monthly, R.string.quarterly, R.string.triannually,
            R.string.semiannual, R.string.annual, R.string.biennial, R.string.subscription_duration_perpetual,
            R.string.tvod_rental, R.string.tvod_purchase};
    private static final int[] ONCE_LABELS = {R.string.subscription_duration_monthly,
            R.string.subscription_duration_quarterly, R.string.subscription_duration_triannually,
            R.string.subscription_duration_semiannual, R.string.subscription_duration_annual,
            R.string.subscription_duration_biennial, R.string.subscription_duration_perpetual, R.string.tvod_rental,
            R.string.tvod_purchase};

    private Object item;
    private String key;

    public PlanItemView(Context context, Instance instance) {
        super(context);
        setInstance(instance);
    }

    public void bindPlan(UserGroupInfo.PlanItem plan, String currency, UserGroupInfo userGroupInfo, Coupon coupon) {
        // The plan's name is both its matching key and the duration looked up for its label;
        // whether it recurs comes from the user group.
        bind(plan, plan.getName(), userGroupInfo.recurrent, currency, plan.price, coupon);
    }

    public void bindTvod(TVODPrice price, String currency, Coupon coupon) {
        // A TVOD price is never recurrent, so rental and purchase always take their ONCE_LABELS
        // text.
        bind(price, price.tvod_type, false, currency, price.price, coupon);
    }

    private void bind(Object item, String key, boolean recurrent, String currency, int price, Coupon coupon) {
        this.item = item;
        this.key = key;
        // Prices come in cents: 1990 is shown as "19,90".
        String text = label(key, recurrent) + ": " + currency
                + String.format(Locale.getDefault(), "%.2f", price / 100.0).replace(".", ",");
        // With a coupon, the label gets the coupon's code in parentheses after the price.
        if (coupon != null) {
            text += " (" + getContext().getString(R.string.coupon_applied, coupon.code) + ")";
        }
        setText(text);
    }

    /**
     * The plan of a subscription the user has; it can't be chosen.
     */
    public void bindSubscription(String currency, SubscriptionInfo subscription, boolean showStatus) {
        this.item = subscription;
        // A subscription with no duration shows no label, only the status when showStatus is set.
        String text = subscription.duration == null ? "" : label(subscription.duration, subscription.recurrent);
        if (showStatus) {
            text += " - " + statusLabel(getContext(), subscription.status);
        }
        setText(text);
        setChecked(true);
        // The view is checked but not clickable, so it shows the user's plan without being chosen
        // by touch.
        setClickable(false);
    }

    private String label(String duration, boolean recurrent) {
        for (int i = 0; i < DURATIONS.length; i++) {
            if (DURATIONS[i].equals(duration)) {
                return getContext().getString(recurrent ? RECURRENT_LABELS[i] : ONCE_LABELS[i]);
            }
        }
        // An unknown key is shown as it is, so "weekly" stays "weekly".
        return duration;
    }

    public static String statusLabel(Context context, String status) {
        // String.valueOf turns a null status into "null", so the switch never receives null. Any
        // unmatched status, null included, is returned as that text.
        switch (String.valueOf(status)) {
            case "paid":
                return context.getString(R.string.subscription_status_paid);
            case "pending":
                return context.getString(R.string.subscription_status_pending);
            case "expired":
                return context.getString(R.string.subscription_status_expired);
            case "trial":
                return context.getString(R.string.subscription_status_trial);
            case "canceled":
                return context.getString(R.string.subscription_status_canceled);
            default:
                return String.valueOf(status);
        }
    }

    /** The plan or price shown. */
    public Object getItem() {
        return item;
    }

    /** Whether this shows the plan or price given (the same duration or TVOD type). */
    public boolean matches(Object other) {
        if (other instanceof UserGroupInfo.PlanItem) {
            // Plans and TVOD prices match by key, and an object of any other type never matches.
            return ((UserGroupInfo.PlanItem) other).getName().equals(key);
        }
        return other instanceof TVODPrice && ((TVODPrice) other).tvod_type.equals(key);
    }

    public void setInstance(Instance instance) {
        ThemeUtils.applyCheckBoxStyle(this, instance);
    }
}
