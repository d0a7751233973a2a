/*
 * Renders a list of strings as rows of text plus an icon, marking one selected row. getView
 * recycles row views through a Holder stored in the view tag, and setSelectedIndex stores the
 * chosen position and asks the list to redraw, so the next getView calls restyle the rows. Row 0
 * uses the no-music icon pair and every other row uses the music icon pair, each in a selected or
 * a plain form.
 */
package com.ralvilix.videomaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilix.videomaker.R;

public class BgmListAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    /**
     * Position drawn as selected; it starts at 0, so the first row is marked until
     * setSelectedIndex is called, and a value outside the list marks no row.
     */
    private int curPos;
    /**
     * Kept so getView can load vector drawables through AppCompatResources.
     */
    private Context con;

    static private class Holder {
        public TextView textView;
        public ImageView imageView;
    }

    public BgmListAdapter(Context context, String[] items) {
        super(context, R.layout.item_filter, items);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        curPos = 0;
        con = context;
    }

    public void setSelectedIndex(int pos) {
        curPos = pos;
        this.notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is inflated only when no recycled view is passed in; the Holder in the tag saves
        // repeated findViewById lookups on reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_bgm, parent, false);
            holder = new Holder();
            holder.textView = (TextView) convertView.findViewById(R.id.textview);
            holder.imageView = (ImageView) convertView.findViewById(R.id.bgmIcon);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText(getItem(position));
        // Both branches set a color because a recycled row keeps the previous row's styling;
        // selected text is white at alpha 128 of 255, about half opaque.
        if (position == curPos) {
            holder.textView.setTextColor(Color.argb(128, 255, 255, 255));
        } else {
            holder.textView.setTextColor(Color.WHITE);
        }
        if (position == 0) {
            if (position == curPos) {
                Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_nomusic_selected);
                holder.imageView.setImageDrawable(drawable);
            } else {
                Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_nomusic);
                holder.imageView.setImageDrawable(drawable);
            }
        } else {
            if (position == curPos) {
                Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_music_selected);
                holder.imageView.setImageDrawable(drawable);
            } else {
                Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_music);
                holder.imageView.setImageDrawable(drawable);
            }
        }
        return convertView;
    }
}
