package plans;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plan list's choice: one PlanItemView at a time, told to the listener as the plan or
 * price it shows.
 */
public class PlanSelector {

    public interface PlanSelectorListener {
        void onPlanSelected(Object durationItem);
    }

    private final List<PlanItemView> items = new ArrayList<>();
    private PlanItemView selected;
    private String paymentMethod;
    private PlanSelectorListener listener;

    public void setListener(PlanSelectorListener listener) {
        this.listener = listener;
    }

    public void addItem(PlanItemView view) {
        items.add(view);
        // Every click goes through select, so clicking the view that is already chosen still
        // notifies the listener.
        view.setOnClickListener(v -> select(view));
    }

    public void clear() {
        // Only forgets the views. The click listeners already set on them stay.
        items.clear();
        selected = null;
    }

    public int size() {
        return items.size();
    }

    /**
     * Chooses the view showing this plan or price, or the first one when none does.
     */
    public void selectPlan(Object item) {
        for (PlanItemView view : items) {
            if (view.matches(item)) {
                select(view);
                return;
            }
        }
        // With no views, nothing is chosen and the listener isn't called.
        if (!items.isEmpty()) {
            select(items.get(0));
        }
    }

    private void select(PlanItemView view) {
        selected = view;
        view.setChecked(true);
        // setListener must have run first: the listener is called with no null check.
        listener.onPlanSelected(view.getItem());
    }

    public Object getSelectedItem() {
        return selected == null ? null : selected.getItem();
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /** Card payments go in one installment; the other methods have none. */
    public int getInstallments() {
        return "card".equals(paymentMethod) ? 1 : 0;
    }
}
