/*
 * Turns a list of Datum into grid_item cells that show a label and an icon. Icons are fetched
 * through the shared ImageLoader, so a bitmap already in its 40-entry cache is reused by any
 * adapter.
 */
package tm.dynsite.iptv.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import tm.dynsite.iptv.R;
import tm.dynsite.iptv.models.Datum;

/**
 * Grid adapter for the main menu: each section shows its icon and label.
 */
public class ItemIconAdapter extends BaseAdapter {

    private ImageLoader mImageLoader;
    private List<Datum> listObject;
    private Context mContext;

    public ItemIconAdapter(Context context, List<Datum> list) {
        mContext = context;
        listObject = list;
        // Taking the singleton's loader here creates the shared queue if nothing has created it
        // yet.
        mImageLoader = CustomRequestQueue.getmInstance(context).getmImageLoader();
    }

    public int getCount() {
        return listObject.size();
    }

    public Object getItem(int position) {
        return listObject.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Datum item = listObject.get(position);
        View v = (convertView != null) ? convertView : View.inflate(mContext, R.layout.grid_item, null);
        ImageView icon = v.findViewById(R.id.icon);
        ((TextView) v.findViewById(R.id.label)).setText(item.getLabel());
        // The placeholder is set first, so a recycled cell never keeps the previous item's icon,
        // whether or not this item has a thumbnail.
        icon.setImageResource(R.drawable.ic_launcher);
        if (item.getThumbnail() != null && !item.getThumbnail().isEmpty()) {
            // The listener puts ic_launcher in place while loading and on error, and sets the
            // bitmap when it arrives; a cached bitmap is shown at once.
            mImageLoader.get(item.getThumbnail(),
                    ImageLoader.getImageListener(icon, R.drawable.ic_launcher, R.drawable.ic_launcher));
        }
        return v;
    }
}
