/*
 * Shows a flat list of strings as rows, using every three consecutive strings as one row's three
 * texts. Row n reads indices 3n, 3n+1 and 3n+2 of the list it was given.
 */
package in.co.evmetra.classteacher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter of sachievement, scomplaint and svehicle: every three strings of listData make one
 * row.
 */
public class calAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<String> listData;

    public calAdapter(Context aContext, ArrayList<String> listData) {
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
    }

    @Override
    public int getCount() {
        // Integer division drops a trailing one or two strings: 7 strings give 2 rows.
        return listData.size() / 3;
    }

    @Override
    public Object getItem(int position) {
        // The item of a row is its first string.
        return listData.get(position * 3);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is inflated only when none is offered for reuse. All three texts are then
        // overwritten, so reused rows show nothing stale.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.cal_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.row_text1)).setText(listData.get(position * 3));
        ((TextView) convertView.findViewById(R.id.row_text2)).setText(listData.get(position * 3 + 1));
        ((TextView) convertView.findViewById(R.id.row_text3)).setText(listData.get(position * 3 + 2));
        return convertView;
    }
}
