/*
 * Turns a list of EpgNode into epg_item rows that show each node's label. The list is held by
 * reference, not copied, so later changes to it show after notifyDataSetChanged.
 */
package tm.dynsite.iptv.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tm.dynsite.iptv.R;
import tm.dynsite.iptv.models.EpgNode;

/**
 * List adapter for the archive days of the extended EPG, a row a day.
 */
public class EpgAdapter extends BaseAdapter {

    private List<EpgNode> listObject;
    private Context mContext;

    public EpgAdapter(Context context, List<EpgNode> list) {
        mContext = context;
        listObject = list;
    }

    public int getCount() {
        return listObject.size();
    }

    public Object getItem(int position) {
        return listObject.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and epg_item is inflated only for new rows; the selector
        // background is set again every time.
        View v = (convertView != null) ? convertView : View.inflate(mContext, R.layout.epg_item, null);
        v.setBackgroundResource(R.drawable.list_selector);
        ((TextView) v.findViewById(R.id.label)).setText(listObject.get(position).getLabel());
        return v;
    }
}
