/*
 * Builds each row as a single centred TextView. Rows are styled from the application's current
 * instance when created and filled with the profile name when bound. Profiles are appended one at
 * a time with an insert notice, and taps reach the listener only when the adapter was made
 * selectable.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telraren.eitvcloudapi.model.Profile;
import com.telraren.eitvplay.EitvApplication;

import java.util.ArrayList;
import java.util.List;

import app.listeners.ItemClickListener;
import utils.ThemeUtils;

/**
 * The profiles of the account, by name; with selectable set, a tap hands the profile to the
 * listener.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ItemClickListener listener;
    private final boolean selectable;
    private final List<Profile> items = new ArrayList<>();

    public ProfileAdapter(Context context, ItemClickListener listener, boolean selectable) {
        this.context = context;
        this.listener = listener;
        this.selectable = selectable;
    }

    public void addItem(Profile profile) {
        items.add(profile);
        // Notifying only the new last index binds just that row, not the whole list.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is built from the adapter's own context, not from the parent's.
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setPadding(16, 32, 16, 32);
        // The style is read from the instance current when the row is created. A row reused later
        // keeps that style.
        ThemeUtils.styleText(name, EitvApplication.getInstance().getCurrentInstance());
        // ViewHolder is abstract, so an empty anonymous subclass is enough for a plain view.
        return new RecyclerView.ViewHolder(name) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Profile profile = items.get(position);
        ((TextView) holder.itemView).setText(profile.name);
        // selectable is fixed for the adapter's life, so every row either gets a listener or none.
        // A recycled row therefore never keeps a listener it should not have.
        if (selectable) {
            holder.itemView.setOnClickListener(v -> listener.onItemSelected(profile));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
