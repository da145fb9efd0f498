/*
 * BaseAdapter for a ListView that shows each chapter's title in a recycled row. A ViewHolder is
 * built only when a row is first inflated, then found again through the view's tag.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrator.apiclient.model.Chapters;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

/**
 * Table of contents of an edition: one row per chapter title. Positions index the list the caller
 * passed, which it uses to find the chapter of a clicked row.
 */
public class ListChaptersAdapter extends BaseAdapter {

    private Context context;
    private List<Chapters> chapterList;

    public ListChaptersAdapter(Context context, List<Chapters> chapterList) {
        this.context = context;
        this.chapterList = chapterList;
    }

    @Override
    public int getCount() {
        return chapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return chapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The chapter's own id, not its position, so item-click callbacks receive the chapter id.
        return chapterList.get(position).getId();
    }

    static class ViewHolder {
        public TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Null means no recycled row is available. Inflation, fonts and the holder lookup happen
        // only then.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_chapter, parent, false);
            Utils.overrideFonts(context, convertView.findViewById(R.id.parent));
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textChapter);
            convertView.setTag(holder);
        }

        // Every inflated row got a tag above, so this works for new and recycled rows alike.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.title.setText(chapterList.get(position).getTitle());

        return convertView;
    }
}
