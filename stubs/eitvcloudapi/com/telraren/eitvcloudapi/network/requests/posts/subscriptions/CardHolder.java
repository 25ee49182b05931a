// Replacement of the absent API client library com.telraren.eitvcloudapi: CardHolder.
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions;

import java.io.Serializable;

public class CardHolder implements Serializable {
    public String name, cpf_cnpj, date_of_birth, phone_area_code, phone_number;
}
