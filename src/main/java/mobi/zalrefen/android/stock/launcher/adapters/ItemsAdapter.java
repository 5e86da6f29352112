package mobi.zalrefen.android.stock.launcher.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;

import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.utils.BitmapUtils;

/**
 * Icon and title of each app. The list given is the adapter's own list, so add and remove change
 * it. In a grid the icon stands above the title, in a list left of it.
 */
public class ItemsAdapter extends ArrayAdapter<ItemInfoCopy> {

    private final LayoutInflater inflater;
    private final boolean inGrid;

    public ItemsAdapter(Context context, ArrayList<ItemInfoCopy> items, boolean inGrid) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.inGrid = inGrid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.launcher_item, parent, false));
        ItemInfoCopy info = getItem(position);
        view.setText(info.title);
        if (inGrid) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, BitmapUtils.createIconDrawable(info.icon, getContext()), null, null);
            view.setGravity(Gravity.CENTER);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.createIconDrawable(info.icon, getContext()), null, null, null);
            view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        }
        return view;
    }
}
