// Replacement of the absent API client library com.telraren.eitvcloudapi: UserGroupInfo.
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.LinkedList;

public class UserGroupInfo extends GeneralMediaInfo {
    public String title;
    public LinkedList<String> payment_methods;
    public int price, trial_days;
    public boolean subscribed, recommended, recurrent, trial, trial_user, coupon, coupon_required;
    public PaymentGateway payment_gateway;
    public LinkedList<ChannelInfo> channelsInfo;
    public Plans plans;

    public static class PlanItem implements Serializable {
        public String duration;
        public int price, full_price;

        /** The plan's name, as the server knows it ("monthly", "annual"...). */
        public String getName() {
            return duration;
        }
    }

    public static class Plans implements Serializable {
        public PlanItem monthly, quarterly, triannually, semiannual, annual, biennial, perpetual;

        /** The plans offered, shortest first. */
        public LinkedList<PlanItem> getPlans() {
            LinkedList<PlanItem> list = new LinkedList<>();
            for (PlanItem item : new PlanItem[]{monthly, quarterly, triannually, semiannual, annual, biennial, perpetual}) {
                if (item != null) {
                    list.add(item);
                }
            }
            return list;
        }
    }
}
