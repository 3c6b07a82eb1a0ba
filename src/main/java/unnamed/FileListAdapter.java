package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavex.ringtonemp3.maker.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The browse tab's rows. It shows the very list it is handed, which the fragment also reads by
 * position, so the filter removes non-matching items from that list. A folder listing always sets a
 * filter (maybe empty) and shows names; the start list sets none and shows whole paths.
 */
public class FileListAdapter extends BaseAdapter {
    private final Context context;
    private List<FileItem> items = new ArrayList<>();
    private boolean showNames;

    public FileListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Keeps the items whose name contains the filter, ignoring case.
     */
    public void setFilter(String filter) {
        showNames = true;
        String lower = filter.toLowerCase(Locale.getDefault());
        for (Iterator<FileItem> it = items.iterator(); it.hasNext(); ) {
            if (!it.next().getName().toLowerCase(Locale.getDefault()).contains(lower)) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        FileItem item = items.get(position);
        ((ImageView) row.findViewById(R.id.file_icon)).setImageDrawable(item.getIcon());
        ((TextView) row.findViewById(R.id.file_name)).setText(showNames ? item.getName() : item.getPath());
        return row;
    }
}
