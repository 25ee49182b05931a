// Replacement of the absent API client library com.telraren.eitvcloudapi: SubscriptionInfo.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class SubscriptionInfo implements Serializable {
    public String id, name, status, duration, payment_method, card_last_digits, subscriptable_type, user_group_id, current_period_end;
    public int trial_days;
    public boolean recurrent;
    public LinkedList<Invoice> invoices;
}
