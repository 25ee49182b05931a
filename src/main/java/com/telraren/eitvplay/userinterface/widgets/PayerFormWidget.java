/*
 * Base for the payment forms. Subclasses build their fields through the two field helpers, which
 * record the required ones. They then validate with checkRequired and the check helpers and turn
 * the fields into a User.PaymentInfo with payerData. A field is judged only while it and its block
 * are shown, so hiding a block turns its checks off. addAddressFields must run before payerData or
 * the address getters, because the address fields are created there.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvcloudapi.model.user.User;
import com.telraren.pekplay.R;

import inputs.CpfValidator;

import java.util.ArrayList;
import java.util.List;

import utils.ThemeUtils;

/**
 * The payer's address block shared by the card form (PagSeguro buyer) and the bank slip form, with
 * the checks both forms run: required fields, CPF, CPF or CNPJ, and phone.
 */
public abstract class PayerFormWidget extends LinearLayout {

    protected static final int TEXT = InputType.TYPE_CLASS_TEXT;
    protected static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    protected static final int PHONE = InputType.TYPE_CLASS_PHONE;

    /**
     * Kept in the order added. checkRequired and clearErrors walk only these, so optional fields
     * such as the complement are never marked or cleared by them.
     */
    private final List<CustomInputField> requiredFields = new ArrayList<>();

    protected CustomInputField payer_street, payer_street_number, payer_street_complement, payer_district, payer_cep,
            payer_city, payer_state_error, payer_country;

    public PayerFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    protected CustomInputField field(ViewGroup parent, int hint, int inputType, boolean required) {
        CustomInputField field = new CustomInputField(getContext());
        field.setHint(getContext().getString(hint));
        field.getTextInputField().setInputType(inputType);
        parent.addView(field);
        if (required) {
            requiredFields.add(field);
        }
        return field;
    }

    /** A field added to the form by its layout counts as required. */
    protected CustomInputField field(int id, int hint, int inputType) {
        // Looks the field up among the form's own views, so the layout holding it must already be
        // inflated at this point.
        CustomInputField field = findViewById(id);
        field.setHint(getContext().getString(hint));
        field.getTextInputField().setInputType(inputType);
        requiredFields.add(field);
        return field;
    }

    protected void addAddressFields(ViewGroup parent) {
        payer_street = field(parent, R.string.street_hint, TEXT, true);
        payer_street_number = field(parent, R.string.street_number_hint, TEXT, true);
        payer_street_complement = field(parent, R.string.complement_hint, TEXT, false);
        payer_district = field(parent, R.string.district_hint, TEXT, true);
        payer_cep = field(parent, R.string.cep_hint, NUMBER, true);
        payer_city = field(parent, R.string.city_hint, TEXT, true);
        payer_state_error = field(parent, R.string.state_hint, TEXT, true);
        payer_country = field(parent, R.string.country_hint, TEXT, true);
    }

    /** A field counts while it and the block holding it are shown. */
    protected static boolean isActive(View field) {
        // Only the direct parent is checked, so a field still counts as active when a block
        // further up is hidden.
        return field.getVisibility() == VISIBLE && ((View) field.getParent()).getVisibility() == VISIBLE;
    }

    protected static String digits(CustomInputField field) {
        // Strips everything but digits: "123.456.789-09" becomes "12345678909".
        return field.getText().replaceAll("\\D", "");
    }

    /**
     * Marks every shown required field left empty, and clears the other errors.
     */
    protected boolean checkRequired() {
        boolean valid = true;
        for (CustomInputField field : requiredFields) {
            // A hidden field never counts as empty here, so any earlier error on it is cleared.
            boolean empty = isActive(field) && field.getText().trim().isEmpty();
            field.setError(empty ? getContext().getString(R.string.coupon_field_required) : null);
            // The loop goes on after a failure so that every empty field is marked at once.
            valid &= !empty;
        }
        return valid;
    }

    /** A shown, filled field whose value fails the check gets the message. */
    protected boolean check(CustomInputField field, boolean valid, int message) {
        // Empty and hidden fields pass, which leaves empty fields to checkRequired. A pass does
        // not clear the field's existing error.
        if (isActive(field) && !field.getText().trim().isEmpty() && !valid) {
            field.setError(getContext().getString(message));
            return false;
        }
        return true;
    }

    protected boolean checkCpf(CustomInputField field) {
        return check(field, CpfValidator.isValid(digits(field)), R.string.invalid_cpf);
    }

    protected boolean checkCpfCnpj(CustomInputField field) {
        // Any 14 digits pass as a CNPJ with no further check. A value that fails gets the CPF
        // message either way.
        return check(field, CpfValidator.isValid(digits(field)) || digits(field).length() == 14, R.string.invalid_cpf);
    }

    protected boolean checkPhone(CustomInputField field) {
        // Ten digits are a two-digit area code plus an eight-digit number; longer numbers pass as
        // well.
        return check(field, digits(field).length() >= 10, R.string.invalid_number);
    }

    /**
     * The payer as the server takes it; the phone's first two digits are its area code.
     */
    protected User.PaymentInfo payerData(CustomInputField name, CustomInputField cpfCnpj, CustomInputField phone) {
        User.PaymentInfo payer = new User.PaymentInfo();
        payer.name = name.getText();
        payer.cpf_cnpj = digits(cpfCnpj);
        String phoneDigits = digits(phone);
        // For "(11) 98765-4321" the digits are 11987654321, giving area code 11 and number
        // 987654321. With two digits or fewer, both parts stay unset.
        if (phoneDigits.length() > 2) {
            payer.phone_area_code = phoneDigits.substring(0, 2);
            payer.phone_number = phoneDigits.substring(2);
        }
        payer.address_street = payer_street.getText();
        payer.address_number = payer_street_number.getText();
        payer.address_complement = payer_street_complement.getText();
        payer.address_district = payer_district.getText();
        // The CEP is sent as digits only, so "01310-100" goes out as 01310100.
        payer.address_zip_code = digits(payer_cep);
        payer.address_city = payer_city.getText();
        payer.address_state = payer_state_error.getText();
        payer.address_country = payer_country.getText();
        return payer;
    }

    protected void clearErrors() {
        for (CustomInputField field : requiredFields) {
            field.setError(null);
        }
    }

    public void setInstance(Instance instance) {
        ThemeUtils.styleText(this, instance);
    }

    public CustomInputField getPayer_street() {
        return payer_street;
    }

    public CustomInputField getPayer_street_number() {
        return payer_street_number;
    }

    public CustomInputField getPayer_street_complement() {
        return payer_street_complement;
    }

    public CustomInputField getPayer_district() {
        return payer_district;
    }

    public CustomInputField getPayer_cep() {
        return payer_cep;
    }

    public CustomInputField getPayer_city() {
        return payer_city;
    }

    public CustomInputField getPayer_state_error() {
        return payer_state_error;
    }

    public CustomInputField getPayer_country() {
        return payer_country;
    }
}
