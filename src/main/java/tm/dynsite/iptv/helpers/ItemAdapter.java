/*
 * Binds a list of channel Datum items to list rows, showing the label and toggling favorite, lock
 * and archive icons from each item's flags. Before choosing the lock icon it asks
 * DatabaseHelper.hasLock about items not yet marked locked.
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

public class ItemAdapter extends BaseAdapter {

    private ImageLoader mImageLoader;
    private List<Datum> listObject;
    private Context mContext;
    private DatabaseHelper dbHelper;

    public ItemAdapter(Context context, List<Datum> list) {
        mContext = context;
        listObject = list;
        mImageLoader = CustomRequestQueue.getmInstance(context).getmImageLoader();
        // Every adapter opens its own helper on the given context.
        dbHelper = new DatabaseHelper(context);
    }

    public int getCount() {
        return listObject.size();
    }

    public Object getItem(int position) {
        return listObject.get(position);
    }

    public long getItemId(int position) {
        // Row ids are positions, so they change if the list is reordered.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Datum item = listObject.get(position);
        // Each call inflates a new row and never reuses convertView.
        View v = View.inflate(mContext, R.layout.list_item, null);
        v.setBackgroundResource(R.drawable.list_selector);
        TextView label = v.findViewById(R.id.label);
        ImageView favIcon = v.findViewById(R.id.favIcon);
        ImageView lockIcon = v.findViewById(R.id.lockIcon);
        ImageView historyIcon = v.findViewById(R.id.historyIcon);
        label.setText(item.getLabel());
        // Only unlocked items hit the database; a found lock is written back into the item, so
        // later redraws of that row skip the query, while a removed lock stays shown until the
        // item is reloaded.
        if (item.getLocked() == 0) {
            // item.getId() must be numeric text, or parseInt throws.
            boolean hasLock = dbHelper.hasLock(Integer.parseInt(item.getId()), item.getType());
            item.setLocked(hasLock ? 1 : 0);
        }
        int favVisibility = (item.getFavorite() == 1) ? View.VISIBLE : View.GONE;
        int lockVisibility = (item.getLocked() == 1) ? View.VISIBLE : View.GONE;
        int historyVisibility = (item.getArchive() == 1) ? View.VISIBLE : View.GONE;
        favIcon.setVisibility(favVisibility);
        lockIcon.setVisibility(lockVisibility);
        historyIcon.setVisibility(historyVisibility);
        return v;
    }

}
