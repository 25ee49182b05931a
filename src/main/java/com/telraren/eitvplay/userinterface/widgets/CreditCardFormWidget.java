/*
 * Builds and checks a card payment form on top of PayerFormWidget, then turns its entries into the
 * request object a gateway expects. onFinishInflate creates the fields inside sections from the
 * layout, plus a new typed-card section placed after the stored-card section; the buyer and holder
 * sections start hidden. isFormValid should pass before getPaymentData or setPagseguroFields, as
 * both read the expiry through expiry(), which gives null for a bad one. isNewCardSelected decides
 * between the stored card and the typed one.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.telraren.eitvcloudapi.network.requests.posts.PagseguroFields;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.CardHolder;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.SubscriptionUserData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.iugu.IuguCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe.StripeCardData;
import com.telraren.eitvcloudapi.network.requests.posts.subscriptions.vindi.VindiTokenRequestData;
import com.telraren.pekplay.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The credit card form: the card (number, expiry, CVV, holder's name), the stored card the user may
 * pay with instead (default_card_data_layout), and for PagSeguro the buyer's data
 * (buyer_form_layout) and the card holder's (owner_card_form_layout). It hands the card on in the
 * shape each gateway takes.
 */
public class CreditCardFormWidget extends PayerFormWidget {

    public interface CreditCardFormWidgetListener {
        /** The user asked to put the typed card on the subscription. */
        void onSubscribeSubmit();
    }

    private LinearLayout cardLayout;
    private View defaultCardLayout;
    private AppCompatCheckBox savedCardBox;
    private AppCompatButton changeCardButton;
    private CustomInputField card_number, card_expiry, card_cvv, card_name, buyer_name, buyer_cpf, buyer_telephone,
            birth_owner_card, cpf_owner_card, telephone_owner_card;
    /**
     * Set through setDefaultCardSelected and only read back by hasDefaultCard; nothing in this
     * widget acts on it.
     */
    private boolean defaultCardSelected;
    private CreditCardFormWidgetListener listener;

    public CreditCardFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LinearLayout buyer = findViewById(R.id.buyer_form_layout);
        buyer_name = field(buyer, R.string.payer_name_hint, TEXT, true);
        buyer_cpf = field(buyer, R.string.cpf_hint, NUMBER, true);
        buyer_telephone = field(buyer, R.string.telephone_hint, PHONE, true);
        addAddressFields(buyer);
        buyer.setVisibility(GONE);

        LinearLayout defaultCard = findViewById(R.id.default_card_data_layout);
        defaultCardLayout = defaultCard;
        savedCardBox = new AppCompatCheckBox(getContext());
        // The box starts ticked, so while the stored-card section is visible isNewCardSelected
        // returns false and the stored card is used until the user unticks it.
        savedCardBox.setChecked(true);
        defaultCard.addView(savedCardBox);
        changeCardButton = new AppCompatButton(getContext());
        changeCardButton.setText(R.string.change_card);
        changeCardButton.setVisibility(GONE);
        // The change-card button stays hidden until setShowChangeCardButton(true); a click goes to
        // onSubscribeSubmit on the listener read at click time.
        changeCardButton.setOnClickListener(v -> listener.onSubscribeSubmit());
        defaultCard.addView(changeCardButton);

        cardLayout = new LinearLayout(getContext());
        cardLayout.setOrientation(VERTICAL);
        // Placing the typed-card section right after the stored-card section keeps the two choices
        // next to each other in the form.
        addView(cardLayout, indexOfChild(defaultCard) + 1);
        card_number = field(cardLayout, R.string.card_number_hint, NUMBER, true);
        card_expiry = field(cardLayout, R.string.card_expiry_hint, TEXT, true);
        card_cvv = field(cardLayout, R.string.card_cvv_hint, NUMBER, true);
        card_name = field(cardLayout, R.string.card_holder_hint, TEXT, true);

        LinearLayout owner = findViewById(R.id.owner_card_form_layout);
        birth_owner_card = field(owner, R.string.birth_date_hint, TEXT, true);
        cpf_owner_card = field(owner, R.string.cpf_hint, NUMBER, true);
        telephone_owner_card = field(owner, R.string.telephone_hint, PHONE, true);
        // Apart from isFormValid, the holder section's fields are read only in the default branch
        // of getPaymentData.
        owner.setVisibility(GONE);
    }

    public void setWidgetListener(CreditCardFormWidgetListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the form's checks, marking each field that fails: every shown field filled, the card
     * number's check digit, an expiry (MM/YY) not yet past, a CVV of 3 or 4 digits, the CPFs and
     * phones of the PagSeguro buyer and holder.
     */
    public boolean isFormValid() {
        boolean valid = checkRequired();
        // Each check is joined with & or &= so all of them run and every bad field gets marked
        // even after an earlier failure; in the return, the phone checks come before && valid for
        // the same reason.
        valid &= check(card_number, isCardNumber(digits(card_number)), R.string.invalid_number);
        valid &= check(card_expiry, expiry() != null, R.string.invalid_expiry);
        valid &= check(card_cvv, digits(card_cvv).matches("\\d{3,4}"), R.string.invalid_number);
        valid &= checkCpf(buyer_cpf) & checkCpf(cpf_owner_card);
        return checkPhone(buyer_telephone) & checkPhone(telephone_owner_card) && valid;
    }

    /** Length 13 to 19 and a right Luhn check digit. */
    private static boolean isCardNumber(String number) {
        // Lengths outside 13 to 19 fail before any sum is taken.
        if (number.length() < 13 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        // Walking from the rightmost digit, every second one is doubled and 9 is taken off a
        // two-digit result, so 7 becomes 14 and then 5. For 4111111111111111, the eight undoubled
        // 1s give 8, the seven doubled 1s give 14, and the leading 4 doubled gives 8, for a total
        // of 30, a multiple of 10, so the number passes.
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** Month ("01") and four-digit year of an MM/YY expiry not yet past, or null. */
    private String[] expiry() {
        String[] parts = card_expiry.getText().trim().split("/");
        // The month may have one or two digits and the year exactly two, so a four-digit year
        // fails here.
        if (parts.length != 2 || !parts[0].matches("\\d{1,2}") || !parts[1].matches("\\d{2}")) {
            return null;
        }
        int month = Integer.parseInt(parts[0]);
        // A two-digit year is read as 2000 plus YY.
        int year = 2000 + Integer.parseInt(parts[1]);
        Calendar now = Calendar.getInstance();
        // Both sides count months from year zero; Calendar.MONTH starts at 0, hence the +1. An
        // expiry in the current month gives equal totals and is still accepted.
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return null;
        }
        // A one-digit month is padded, so 5 comes out as "05".
        return new String[]{String.format(Locale.ROOT, "%02d", month), String.valueOf(year)};
    }

    /**
     * The card in the shape the provider's token request takes; for PagSeguro, the subscription
     * data with the card holder and the buyer as payer.
     */
    public Object getPaymentData(String provider) {
        String[] expiry = expiry();
        String number = digits(card_number);
        String name = card_name.getText().trim();
        // Provider strings other than "iugu", "stripe" and "vindi" all reach the default branch.
        switch (provider) {
            case "iugu":
                IuguCardData iugu = new IuguCardData();
                iugu.number = number;
                iugu.verification_value = digits(card_cvv);
                // The holder's name splits at its first space, so "A B C" gives first name "A" and
                // last name "B C"; a name with no space goes whole into first_name with an empty
                // last name.
                int space = name.indexOf(' ');
                iugu.first_name = space < 0 ? name : name.substring(0, space);
                iugu.last_name = space < 0 ? "" : name.substring(space + 1);
                iugu.month = expiry[0];
                iugu.year = expiry[1];
                return iugu;
            case "stripe":
                StripeCardData stripe = new StripeCardData();
                stripe.number = number;
                stripe.exp_month = expiry[0];
                stripe.exp_year = expiry[1];
                stripe.cvc = digits(card_cvv);
                stripe.name = name;
                return stripe;
            case "vindi":
                VindiTokenRequestData vindi = new VindiTokenRequestData();
                vindi.holder_name = name;
                // Vindi takes the expiry as one string: the month, a slash, then the four-digit
                // year.
                vindi.card_expiration = expiry[0] + "/" + expiry[1];
                vindi.card_number = number;
                vindi.card_cvv = digits(card_cvv);
                vindi.payment_method_code = "credit_card";
                return vindi;
            default:
                SubscriptionUserData data = new SubscriptionUserData();
                CardHolder holder = new CardHolder();
                holder.name = name;
                holder.date_of_birth = birth_owner_card.getText();
                holder.cpf_cnpj = digits(cpf_owner_card);
                String phone = digits(telephone_owner_card);
                // The first two phone digits are the area code and the rest are the number, so
                // "11987654321" gives "11" and "987654321"; two digits or fewer leave both empty.
                holder.phone_area_code = phone.length() > 2 ? phone.substring(0, 2) : "";
                holder.phone_number = phone.length() > 2 ? phone.substring(2) : "";
                data.card_holder = holder;
                data.payer = payerData(buyer_name, buyer_cpf, buyer_telephone);
                // Needs at least four card digits, which any number passing isFormValid has.
                data.card_last_4_digits = number.substring(number.length() - 4);
                return data;
        }
    }

    /** Hands the card to the PagSeguro page, which makes the card token from it. */
    public void setPagseguroFields(PagseguroFields fields) {
        String[] expiry = expiry();
        // Like getPaymentData, this needs an expiry that expiry() accepts.
        fields.setCardData(digits(card_number), digits(card_cvv), expiry[0], expiry[1]);
    }

    /**
     * Whether the typed card is the one to pay with: the stored card is not offered, or the user
     * unticked it.
     */
    public boolean isNewCardSelected() {
        return defaultCardLayout.getVisibility() != VISIBLE || !savedCardBox.isChecked();
    }

    /**
     * True when the form's own card is the default, so no stored card is offered.
     */
    public void setDefaultCardSelected(boolean selected) {
        defaultCardSelected = selected;
    }

    public boolean hasDefaultCard() {
        return defaultCardSelected;
    }

    public void setCardLastDigits(String lastDigits) {
        savedCardBox.setText(getContext().getString(R.string.use_saved_card, lastDigits));
    }

    public void setCardEditable(boolean editable) {
        // Each field in the typed-card section is toggled; CustomInputField passes the state on to
        // its text input.
        for (int i = 0; i < cardLayout.getChildCount(); i++) {
            cardLayout.getChildAt(i).setEnabled(editable);
        }
    }

    public void setShowChangeCardButton(boolean show) {
        changeCardButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void resetCardNumber() {
        card_number.setText("");
    }

    /**
     * Clears only the number, expiry and CVV; the holder's name and the buyer and holder fields
     * keep their text.
     */
    public void reset() {
        clearErrors();
        card_number.setText("");
        card_expiry.setText("");
        card_cvv.setText("");
    }

    public CustomInputField getCard_number() {
        return card_number;
    }

    public CustomInputField getCard_name() {
        return card_name;
    }

    public CustomInputField getBuyer_name() {
        return buyer_name;
    }

    public CustomInputField getBuyer_cpf() {
        return buyer_cpf;
    }

    public CustomInputField getBuyer_telephone() {
        return buyer_telephone;
    }

    public CustomInputField getBirth_owner_card() {
        return birth_owner_card;
    }

    public CustomInputField getCpf_owner_card() {
        return cpf_owner_card;
    }

    public CustomInputField getTelephone_owner_card() {
        return telephone_owner_card;
    }
}
