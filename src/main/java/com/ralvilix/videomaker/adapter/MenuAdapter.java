/*
 * Lists menu entries, each with a text and one status image: a lock or unlock icon when the entry
 * has a lock status, otherwise a check mark on the selected entry and a blank image elsewhere. The
 * strings and a parallel status array share one length; setData replaces both and clears every
 * status to 0, so setLockStatus calls must come after it. Selection and data changes redraw the
 * list at once, while lock changes show on the next redraw.
 */
package com.ralvilix.videomaker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvilix.videomaker.R;

public class MenuAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private String[] items;
    private int curPos;
    /**
     * One value per item: 1 shows the lock icon, -1 the unlock icon, and any other value falls
     * through to the selection mark.
     */
    private int[] lockStatus;
    private Context con;

    static private class Holder {
        public TextView textView;
        public ImageView imgView;
    }

    public MenuAdapter(Context context, String[] items) {
        this.items = items;
        con = context;
        lockStatus = new int[items.length];
        for (int i = 0; i < lockStatus.length; i++) {
            lockStatus[i] = 0;
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // -1 matches no row, so at start every row without a lock status shows the blank image.
        curPos = -1;
    }

    public void setData(String[] items) {
        this.items = items;
        lockStatus = new int[items.length];
        for (int i = 0; i < lockStatus.length; i++) {
            lockStatus[i] = 0;
        }
        this.notifyDataSetChanged();
    }

    public void setSelectedIndex(int pos) {
        curPos = pos;
        this.notifyDataSetChanged();
    }

    public void setLockStatus(int pos, int status) {
        // Does not redraw by itself, and throws ArrayIndexOutOfBoundsException when pos is
        // negative or not below the item count.
        lockStatus[pos] = status;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_menuitem, parent, false);
            holder = new Holder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.textView.setText((String) getItem(position));
        // Lock state takes priority over selection, so a row with status 1 or -1 never shows the
        // check mark even when it is selected.
        if (lockStatus[position] == 1) {
            Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_lock);
            holder.imgView.setImageDrawable(drawable);
        } else if (lockStatus[position] == -1) {
            Drawable drawable = AppCompatResources.getDrawable(con, R.drawable.ic_unlock);
            holder.imgView.setImageDrawable(drawable);
        } else {
            if (position == curPos) {
                holder.imgView.setImageResource(R.drawable.checked);
            } else {
                holder.imgView.setImageResource(R.drawable.blank);
            }
        }
        return convertView;
    }
}
