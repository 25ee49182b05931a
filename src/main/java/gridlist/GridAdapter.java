/*
 * Feeds a grid with items that can be narrowed by a search text. items is the caller's list and is
 * the one displayed; filter clears and refills it in place. allItems is a copy taken at
 * construction and is the source for each filter. Each cell shows the item's name and its icon,
 * loaded with Glide at 100x100 pixels without disk caching.
 */
package gridlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.EitvApplication;
import com.telraren.pekplay.R;

import java.util.LinkedList;
import java.util.Locale;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import utils.ThemeUtils;

import model.GridItem;

public class GridAdapter extends BaseAdapter {

    private Context context;
    private LinkedList<GridItem> items;
    private LinkedList<GridItem> allItems;
    private LayoutInflater inflater;
    private Instance instance;


    public GridAdapter(Context context, Instance instance, LinkedList<GridItem> items){
        this.instance = EitvApplication.getInstance().getCurrentInstance();
        this.context = context;
        // The caller's list is shared, so filter changes it. Items added to it later are lost on
        // the next filter, because filter rebuilds from allItems.
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.allItems = new LinkedList<GridItem>();
        this.allItems.addAll(items);
    }

    /**
     * Matching is a case-insensitive substring test in the default locale. For example, "Ne"
     * becomes "ne" and matches "News" and "Channel". An empty query restores every item.
     */
    public void filter(String query){
        query = query.toLowerCase(Locale.getDefault());

        items.clear();

        if(query.length() == 0){
            items.addAll(allItems);
        } else {
            for(GridItem item:allItems){
                if(item.getName().toLowerCase(Locale.getDefault()).contains(query)){
                    items.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }

    public GridItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the current filtered list, so it changes when filter runs.
        return position;
    }




    public static class ViewHolder{
        AppCompatTextView titleView;
        AppCompatImageView imageView;

        public ViewHolder(View view){
            titleView = view.findViewById(R.id.app_gridview_text);
            imageView = view.findViewById(R.id.app_gridview_image);
        }


    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new cell is inflated on every call, so the tag check below always creates a fresh
        // holder.
        View view = inflater.inflate(R.layout.activity_custom_grid_view, null);

        if(view.getTag() == null){
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        // NONE skips the disk cache, so icons are fetched again instead of being read from a disk
        // copy.
        Glide.with(context).load(items.get(position).getIconUrl())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().override(100, 100))
                .into(holder.imageView);

        ThemeUtils.styleText(holder.titleView);

        holder.titleView.setText(items.get(position).getName());

        return view;
    }


}
