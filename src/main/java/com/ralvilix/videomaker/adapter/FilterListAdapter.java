/*
 * Shows a list of strings as single-text rows with one highlighted position. Rows are recycled
 * through a Holder kept in the view tag, and setSelectedIndex updates the highlight and triggers a
 * redraw; the selected row gets a fixed selected background and half-transparent white text.
 */
package com.ralvilix.videomaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvilix.videomaker.R;

public class FilterListAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    /**
     * Highlighted row index, 0 on creation, so the first row starts highlighted.
     */
    private int curPos;

    static private class Holder {
        public TextView textView;
    }

    public FilterListAdapter(Context context, String[] items) {
        super(context, R.layout.item_filter, items);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        curPos = 0;
    }

    public void setSelectedIndex(int pos) {
        curPos = pos;
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_filter, parent, false);
            holder = new Holder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText(getItem(position));
        // Every row resets both background and text color, since a recycled view may come from the
        // previously selected row.
        if (position == curPos) {
            holder.textView.setBackgroundResource(R.drawable.bg_submenuitem_selected);
            holder.textView.setTextColor(Color.argb(128, 255, 255, 255));
        } else {
            holder.textView.setBackgroundResource(R.drawable.selector_submenuitem);
            holder.textView.setTextColor(Color.WHITE);
        }
        return convertView;
    }
}
