/*
 * A view pager adapter that shows one centred text page for each plan of a user group. It reads
 * the plan list once, in the constructor. Each page gives the plan's duration and full price in
 * the currency of the group's payment gateway, coloured with the instance's body font colour.
 */
package usergroup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.telraren.eitvcloudapi.model.UserGroupInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import utils.CurrencyFormatter;
import utils.ThemeUtils;

/**
 * The pages of a user group's plans, one for each plan it offers, each with its price.
 */
public class ProgramInfoFragment extends PagerAdapter {

    private final Context context;
    private final UserGroupInfo group;
    private final Instance instance;
    private final List<UserGroupInfo.PlanItem> plans;

    public ProgramInfoFragment(Context context, UserGroupInfo group, Instance instance) {
        this.context = context;
        this.group = group;
        this.instance = instance;
        // A group with no plans object gives a pager of zero pages rather than failing.
        plans = group.plans != null ? group.plans.getPlans() : new LinkedList<>();
    }

    public UserGroupInfo.PlanItem getPlanItem(int position) {
        // Returns null past the last plan, e.g. for position 3 when there are three plans.
        return position < plans.size() ? plans.get(position) : null;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key that instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UserGroupInfo.PlanItem plan = plans.get(position);
        // Without a payment gateway the price shows with no currency symbol.
        String symbol = group.payment_gateway != null ? CurrencyFormatter.getSymbol(group.payment_gateway.currency) : "";
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        // full_price is in hundredths: 1990 shows as 19.90, with the default locale's decimal
        // mark.
        page.setText(String.format(Locale.getDefault(), "%s: %s%.2f", plan.duration, symbol, plan.full_price / 100.0));
        ThemeUtils.styleText(page, instance);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the TextView that instantiateItem added for this position.
        container.removeView((View) object);
    }
}
