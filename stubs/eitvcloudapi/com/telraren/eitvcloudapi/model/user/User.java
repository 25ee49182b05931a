// Replacement of the absent API client library com.telraren.eitvcloudapi: User.
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.Achievement;
import com.telraren.eitvcloudapi.model.customfields.CustomField;
import java.io.Serializable;
import java.util.LinkedList;

public class User implements Serializable {
    public UserInfo userInfo;
    public int achievement_points, achievement_rank;
    public LinkedList<Achievement> achievements;
    public LinkedList<String> channelsIds;
    public LinkedList<CustomField> custom_fields;
    public PaymentInfo payment_info;

    /** The payer's billing data: stored on the user, and sent as the payer of a bank slip payment. */
    public static class PaymentInfo implements Serializable {
        public String name, cpf_cnpj, phone_area_code, phone_number, address_street, address_number, address_complement,
                address_district, address_city, address_state, address_zip_code, address_country;
    }
}
