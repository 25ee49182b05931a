// Replacement of the absent API client library com.telraren.eitvcloudapi: PagseguroFields.
package com.telraren.eitvcloudapi.network.requests.posts;

import android.webkit.JavascriptInterface;
import java.util.Observer;

public class PagseguroFields extends java.util.Observable {
    private String session_id, sender_hash, card_brand, card_token, card_number, cvv, expirationMonth, expirationYear;
    private boolean card, pagseguro_error;

    /** Values the PagSeguro page reports through the JavaScript bridge are passed on to the observer. */
    public PagseguroFields(Observer observer) {
        addObserver(observer);
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }

    @JavascriptInterface public String getSession_id() { return session_id; }
    public void setSession_id(String session_id) { this.session_id = session_id; }
    @JavascriptInterface public boolean isCard() { return card; }
    public void setCard(boolean card) { this.card = card; }
    @JavascriptInterface public String getCard_number() { return card_number; }
    @JavascriptInterface public String getFirst_6_digits() { return card_number == null || card_number.length() < 6 ? card_number : card_number.substring(0, 6); }
    @JavascriptInterface public String getCvv() { return cvv; }
    @JavascriptInterface public String getExpirationMonth() { return expirationMonth; }
    @JavascriptInterface public String getExpirationYear() { return expirationYear; }

    /** The card the form holds, read by the page to make the card token. */
    public void setCardData(String number, String cvv, String month, String year) {
        this.card_number = number;
        this.cvv = cvv;
        this.expirationMonth = month;
        this.expirationYear = year;
    }

    @JavascriptInterface public String getSender_hash() { return sender_hash; }
    @JavascriptInterface public void setSender_hash(String sender_hash) { this.sender_hash = sender_hash; changed(); }
    @JavascriptInterface public String getCard_brand() { return card_brand; }
    @JavascriptInterface public void setCard_brand(String card_brand) { this.card_brand = card_brand; changed(); }
    @JavascriptInterface public String getCard_token() { return card_token; }
    @JavascriptInterface public void setCard_token(String card_token) { this.card_token = card_token; changed(); }
    @JavascriptInterface public boolean isPagseguro_error() { return pagseguro_error; }
    @JavascriptInterface public void setPagseguro_error(boolean error) { this.pagseguro_error = error; changed(); }

    /** Clears the reported values and the error flag before a new attempt. */
    public void setFieldsEmptyErrorsFalse() {
        sender_hash = card_brand = card_token = "";
        pagseguro_error = false;
    }
}
