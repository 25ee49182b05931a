/*
 * RecyclerView adapter for the user's donation list, built on BaseChannelAdapter, which holds the
 * items and the bottom listener. Each row shows the donation name and its amount with the
 * instance's currency symbol. A status label is colored by donation state, and a tinted background
 * is applied when custom theme colors exist. Binding the last position notifies the bottom
 * listener.
 */
package app.achievement;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.Donation;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import adapters.BaseChannelAdapter;
import utils.ThemeUtils;

import java.util.Locale;

public class DonationsAdapter extends BaseChannelAdapter {

    /**
     * Built from the application context, so the adapter does not depend on an activity.
     */
    private LayoutInflater inflater;
    private Instance instance;

    public DonationsAdapter(Instance instance, User user)
    {
        super(instance, user, false,false, null);
        this.instance = instance;
        inflater = LayoutInflater.from(EitvApplication.getInstance());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        final View view = inflater.inflate(R.layout.user_donation_layout, parent, false);
        return new DonationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        if(holder instanceof DonationViewHolder)
        {
            DonationViewHolder donationHolder = (DonationViewHolder) holder;
            // Assumes every item bound into a DonationViewHolder is a Donation; any other item
            // type throws ClassCastException.
            final Donation donation = (Donation) items.get(position);

            donationHolder.titleView.setText(donation.name);

            // The value is divided by 100 and shown with two decimals and a comma. For example,
            // 1550 gives 15.5, formatted as "15.50" and shown as "15,50".
            double value = donation.value / 100.00;
            String amount = String.format(Locale.getDefault(), "%.2f", value).replace(".", ",");
            // The currency symbol comes from the global instance info and is placed directly
            // before the amount, with no space.
            donationHolder.valueView.setText(String.format("%s%s",  EitvApplication.currentInstanceInfo.subscription_currency_symbol, amount));

            Context context = EitvApplication.getInstance();
            // Only "paid", "pending" and "expired" set text and color; any other status leaves the
            // status view untouched by this method.
            switch (donation.status)
            {
                case "paid":
                    donationHolder.statusView.setText(context.getResources().getString(R.string.subscription_status_paid));
                    donationHolder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_paid_color));
                    break;

                case "pending":
                    donationHolder.statusView.setText(context.getResources().getString(R.string.subscription_status_pending));
                    donationHolder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_pending_color));
                    break;

                case "expired":
                    donationHolder.statusView.setText(context.getResources().getString(R.string.subscription_status_expired));
                    donationHolder.statusView.setBackgroundColor(ContextCompat.getColor(context, R.color.status_expired_color));
                    break;
            }

            if (ThemeUtils.hasCustomColors())
            {
                // Color.parseColor throws IllegalArgumentException if color_body_font is not a
                // valid color string. The parsed color is adjusted with factor 0.15 before use as
                // the row background.
                final int backgroundColor = Color.parseColor(EitvApplication.currentInstanceInfo.color_body_font);
                final int alphaColor = ThemeUtils.adjustColor(backgroundColor, 0.15f);
                donationHolder.mainLayout.setBackgroundColor(alphaColor);
            }


            ThemeUtils.styleText(donationHolder.titleView, instance);
            ThemeUtils.styleText(donationHolder.valueView, instance);

        }
        // Runs for every holder type. With an empty list, size minus one is -1, so no position
        // matches.
        if(null != bottomListener)
        {
            //Notify the listener when the last item is bound
            if(position == items.size()-1)
            {
                bottomListener.onBottomReached();
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does not repeat the
     * findViewById calls.
     */
    public class DonationViewHolder extends RecyclerView.ViewHolder
    {

        LinearLayout mainLayout;
        AppCompatTextView titleView;
        AppCompatTextView statusView;
        AppCompatTextView valueView;

        public DonationViewHolder(View itemView)
        {
            super(itemView);
            mainLayout = itemView.findViewById(R.id.donation_main_layout);
            titleView = itemView.findViewById(R.id.donation_title);
            valueView = itemView.findViewById(R.id.donation_value);
            statusView = itemView.findViewById(R.id.donation_situation);
        }
    }
}
