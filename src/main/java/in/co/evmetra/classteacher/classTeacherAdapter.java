/*
 * List adapter that shows one row per student from a flat list holding three strings per student:
 * a name, a detail line and a photo path. Row p reads entries 3p, 3p+1 and 3p+2. A non-empty photo
 * path is appended to the host built from the SCODE preference and loaded with Picasso; an empty
 * one shows a fixed drawable. Checkbox state is stored per row position in a SparseBooleanArray,
 * which callers read through getitemChecked.
 */
package in.co.evmetra.classteacher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class classTeacherAdapter extends BaseAdapter  {
    private LayoutInflater layoutInflater;
    /**
     * The length should be a multiple of 3; a trailing partial group is not shown.
     */
    private ArrayList<String> listData;
    private Context context;
    /**
     * Keyed by row position rather than by view, so ticks survive view recycling.
     */
    SparseBooleanArray itemChecked;
    String s_code;

    public classTeacherAdapter(Context aContext, ArrayList<String> listData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        s_code = prefs.getString("SCODE", "");
        this.listData = listData;
        layoutInflater = LayoutInflater.from(aContext);
        context = aContext;
        // All rows start unchecked; for example, 9 entries give rows 0 to 2.
        itemChecked = new SparseBooleanArray(listData.size()/3);
        for (int i = 0; i < listData.size()/3; i++) {
            itemChecked.put(i,false);
        }
    }

    public SparseBooleanArray getitemChecked () {
        return itemChecked;
    }

    @Override
    public int getCount() {
        // Integer division, so 10 entries still give 3 rows.
        return listData.size()/3;
    }

    @Override
    public Object getItem(int position) {
        // Returns only the row's name, entry 3p.
        return listData.get(position*3);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and caches child views only for a new row; a recycled view reuses its holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.classteacher, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.label);
            holder.text.setTextColor(Color.BLACK);
            holder.text1 = (TextView) convertView.findViewById(R.id.label1);
            holder.text1.setTextColor(Color.DKGRAY);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.ck1 = (CheckBox) convertView.findViewById(R.id.cbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.text.setText(listData.get(position*3));
        holder.text1.setText(listData.get(position*3+1));
        // Example: row 1 reads entries 3, 4 and 5; if entry 5 is empty, the sm drawable is shown.
        if (!listData.get(position*3+2).isEmpty()) {
            Picasso.with(context).load("https://"+s_code+".campus-portal.example/" + listData.get(position*3+2)).placeholder(R.drawable.pbar).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.sm);
        }

        holder.ck1.setChecked(false);
        // Restore the saved checked state of this row, since views are recycled
        if (itemChecked.get(position, false)) {
            holder.ck1.setChecked(true);
        } else {
            holder.ck1.setChecked(false);
        }


        // A new listener is set on each bind so that it captures this row's position, not the
        // position the recycled view last showed.
        holder.ck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.ck1.isChecked()) {
                    itemChecked.put(position, true);
                } else{
                    itemChecked.put(position, false);
                }
            }
        });


        return convertView;
    }

    /**
     * Keeps a row's child views on the view's tag, so the lookups run only when the row is first
     * inflated.
     */
    static class ViewHolder{
        protected TextView text;
        protected TextView text1;
        protected ImageView image;
        protected CheckBox ck1;
    }
}
