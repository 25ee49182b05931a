/*
 * Collects a bank slip payer's name, CPF or CPF/CNPJ, phone and address, using PayerFormWidget's
 * field helpers. After inflation the fields are created, setProvider chooses which identity and
 * phone fields show, isValid marks bad entries, and getPayerData reads the visible identity field.
 * setSubscription swaps the whole form for a download button that calls the listener, and reset
 * brings the form back.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.pekplay.R;

/**
 * The payer's data for a bank slip (boleto). Iugu and Stripe take a CPF or a CNPJ, the others a
 * CPF only; PagSeguro also wants a phone. For a slip already issued, the form gives way to a
 * button that downloads it.
 */
public class BankSlipFormWidget extends PayerFormWidget {

    public interface BankSlipFormWidgetListener {
        void onInvoiceDownload();
    }

    private CustomInputField payer_name, payer_cpf, payer_cpf_cnpj, payer_telephone;
    private AppCompatButton downloadButton;
    private BankSlipFormWidgetListener listener;

    public BankSlipFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        payer_cpf = field(R.id.payer_cpf, R.string.cpf_hint, NUMBER);
        payer_cpf_cnpj = field(R.id.payer_cpf_cnpj, R.string.cpf_cnpj_hint, NUMBER);
        payer_telephone = field(R.id.payer_telephone, R.string.telephone_hint, PHONE);
        payer_name = field(this, R.string.payer_name_hint, TEXT, true);
        // Removing the name field and re-adding it at index 0 moves it above every other child.
        removeView(payer_name);
        addView(payer_name, 0);
        addAddressFields(this);
        downloadButton = new AppCompatButton(getContext());
        downloadButton.setText(R.string.download_slip);
        downloadButton.setVisibility(GONE);
        // The lambda reads listener only when clicked, so setWidgetListener may come after
        // inflation; the button is added last, below the address fields.
        downloadButton.setOnClickListener(v -> listener.onInvoiceDownload());
        addView(downloadButton);
    }

    public void setWidgetListener(BankSlipFormWidgetListener listener) {
        this.listener = listener;
    }

    public void setProvider(String provider) {
        // For example, "iugu" shows only the CPF/CNPJ field, "pagseguro" the CPF field plus the
        // phone, and any other value the CPF field without a phone.
        boolean cpfOrCnpj = provider.equals("iugu") || provider.equals("stripe");
        payer_cpf.setVisibility(cpfOrCnpj ? GONE : VISIBLE);
        payer_cpf_cnpj.setVisibility(cpfOrCnpj ? VISIBLE : GONE);
        payer_telephone.setVisibility(provider.equals("pagseguro") ? VISIBLE : GONE);
    }

    public boolean isValid(String provider) {
        // The &= steps run every check even after one fails, so each bad field gets its mark; the
        // phone check comes before && valid in the return for the same reason.
        boolean valid = checkRequired();
        valid &= checkCpf(payer_cpf);
        valid &= checkCpfCnpj(payer_cpf_cnpj);
        return checkPhone(payer_telephone) && valid;
    }

    public User.PaymentInfo getPayerData(String provider) {
        // The identity comes from whichever of the two CPF fields setProvider left visible.
        return payerData(payer_name, payer_cpf.getVisibility() == VISIBLE ? payer_cpf : payer_cpf_cnpj, payer_telephone);
    }

    /**
     * Fills the form with the payer data the user gave before.
     */
    public void setFieldsInitialValues(User.PaymentInfo info) {
        payer_name.setText(info.name);
        // One stored value fills both identity fields, since only one of them is shown.
        payer_cpf.setText(info.cpf_cnpj);
        payer_cpf_cnpj.setText(info.cpf_cnpj);
        // Area code and number are joined into one string; a null area code leaves the field
        // empty.
        payer_telephone.setText(info.phone_area_code == null ? "" : info.phone_area_code + info.phone_number);
        payer_street.setText(info.address_street);
        payer_street_number.setText(info.address_number);
        payer_street_complement.setText(info.address_complement);
        payer_district.setText(info.address_district);
        payer_cep.setText(info.address_zip_code);
        payer_city.setText(info.address_city);
        payer_state_error.setText(info.address_state);
        if (payer_country.isEnabled()) {
            payer_country.setText(info.address_country);
        }
    }

    /**
     * A slip already issued: only its download is offered.
     */
    public void setSubscription(SubscriptionInfo subscription) {
        // The download button is a child too, so this loop hides it and it must be shown again
        // after.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
        downloadButton.setVisibility(VISIBLE);
    }

    public void reset() {
        clearErrors();
        // Every child shows again, including the fields setProvider hid, so setProvider has to be
        // called afterwards to restore the provider's choice.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        downloadButton.setVisibility(GONE);
    }

    public CustomInputField getPayer_name() {
        return payer_name;
    }

    public CustomInputField getPayer_cpf() {
        return payer_cpf;
    }

    public CustomInputField getPayer_cpf_cnpj() {
        return payer_cpf_cnpj;
    }

    public CustomInputField getPayer_telephone() {
        return payer_telephone;
    }
}
