/*
 * Rebuilds its whole content on each setInvoices call: a title, one status row per invoice, then a
 * download button tied to the first invoice's address. Two listeners share the work. The widget
 * listener hears the error when that invoice has no address, and the bank slip listener is asked
 * to do the download. Both should be set before the button is pressed, and setInstance restyles
 * all the text after each rebuild.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.eitvcloudapi.model.Invoice;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.pekplay.R;

import plans.PlanItemView;

import utils.ThemeUtils;

/**
 * The invoices of a subscription, newest first, each with its status, and a button that
 * downloads the newest one's PDF.
 */
public class InvoicesWidget extends LinearLayout {

    public interface InvoicesWidgetListener {
        void showErrorMessage(String message);
    }

    private InvoicesWidgetListener listener;
    private BankSlipFormWidget.BankSlipFormWidgetListener bankSlipListener;

    public InvoicesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setInvoices(Instance instance, SubscriptionInfo subscription, String currency) {
        // Clearing first keeps repeated calls from stacking old rows under the new ones.
        removeAllViews();
        AppCompatTextView title = new AppCompatTextView(getContext());
        title.setText(R.string.invoices);
        addView(title);
        for (Invoice invoice : subscription.invoices) {
            AppCompatTextView row = new AppCompatTextView(getContext());
            row.setText(PlanItemView.statusLabel(getContext(), invoice.status));
            addView(row);
        }
        AppCompatButton download = new AppCompatButton(getContext());
        download.setText(R.string.download_invoice);
        // The address is read once, when the list is built, so the button keeps acting on that
        // invoice until setInvoices runs again.
        String url = subscription.invoices.get(0).url;
        download.setOnClickListener(v -> {
            if (url == null || url.isEmpty()) {
                listener.showErrorMessage(getContext().getString(R.string.no_data_available));
            } else {
                // Only the presence of an address is checked here; the download itself is left to
                // the bank slip listener.
                bankSlipListener.onInvoiceDownload();
            }
        });
        addView(download);
        setInstance(instance);
    }

    public void setInstance(Instance instance) {
        ThemeUtils.styleText(this, instance);
    }

    public void setWidgetListener(InvoicesWidgetListener listener) {
        this.listener = listener;
    }

    public void setBankSlipWidgetListener(BankSlipFormWidget.BankSlipFormWidgetListener listener) {
        this.bankSlipListener = listener;
    }
}
