// Replacement of the absent API client library com.telraren.eitvcloudapi: DefaultStatusResponse.
package com.telraren.eitvcloudapi.network.responses;

import java.io.Serializable;
import java.util.LinkedList;

public class DefaultStatusResponse implements Serializable {
    public String status, message;
    public boolean verified;
    public Errors errors;

    /** Field errors of a payment form, and general ones under base. */
    public static class Errors implements Serializable {
        public LinkedList<String> base, card_number, card_holder_name, card_holder_cpf_cnpj, card_holder_date_of_birth,
                card_holder_phone_area_code, card_holder_phone_number, payer_name, payer_cpf_cnpj, payer_phone_area_code,
                payer_phone_number, payer_address_street, payer_address_number, payer_address_complement,
                payer_address_district, payer_address_city, payer_address_state, payer_address_zip_code, payer_address_country;
    }

    public boolean isSuccessful() {
        return "success".equals(status);
    }

    @Override
    public String toString() {
        return status + ": " + message;
    }
}
