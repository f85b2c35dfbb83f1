/*
 * Shows a list of user-name strings, one text row per string. Each row layout and its text view
 * are looked up by resource name at runtime, and the text view is cached in a holder tag so that
 * recycled rows skip the lookup.
 */
package com.eldevex.jdsdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldevex.jdsdk.utils.ResUtils;

import java.util.List;

public class UserNameAdapter extends  BaseAdapter{
    private List<String> items;
    private Context context;
    public UserNameAdapter(Context context, List<String> items){
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        // The row count follows the list passed to the constructor, so later changes to that list
        // show up on the next refresh.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is offered, so a row is inflated and its holder
        // is attached with setTag. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResUtils.getLayoutId(context,"jd_simple_list_item_1"), null);
            viewHolder.nameView = convertView.findViewById(ResUtils.getViewId(context,"tv_list_username"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The position indexes the list directly. Row 0 shows items.get(0).
        viewHolder.nameView.setText(items.get(position));
        return convertView;
    }
    class ViewHolder {
        TextView nameView;
    }
}
