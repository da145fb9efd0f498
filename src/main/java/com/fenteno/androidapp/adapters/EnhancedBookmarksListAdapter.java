/*
 * Backs a ListView of bookmarks, each row showing the bookmark title and either a date or a page
 * number. The adapter edits the caller's list in place, and each edit calls notifyDataSetChanged
 * so the list redraws. getView reuses rows through a ViewHolder kept in the row tag.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrator.apiclient.model.Bookmark;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class EnhancedBookmarksListAdapter extends BaseAdapter {

    private Context context;

    private List<Bookmark> bookmarksList;

    public EnhancedBookmarksListAdapter(Context context, List<Bookmark> bookmarksList) {
        this.context = context;

        // The caller's list is stored without a copy, so removeAllItems, remove and insert change
        // the caller's list too.
        this.bookmarksList = bookmarksList;
    }

    void removeAllItems() {
        bookmarksList.clear();
        EnhancedBookmarksListAdapter.this.notifyDataSetChanged();
    }

    /**
     * The list's index rules apply: an index outside 0..size-1 throws IndexOutOfBoundsException,
     * and later items shift down by one.
     */
    public void remove(int position) {
        bookmarksList.remove(position);
        EnhancedBookmarksListAdapter.this.notifyDataSetChanged();
    }

    /**
     * Valid positions run from 0 to size inclusive; inserting shifts later items up.
     */
    public void insert(int position, Bookmark bookmark) {
        bookmarksList.add(position, bookmark);
        EnhancedBookmarksListAdapter.this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookmarksList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarksList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes after any insert or remove before it.
        return position;
    }



    private class ViewHolder {
        int position;

        public TextView chapter;
        public TextView time;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflating against the parent without attaching keeps the row's XML layout
            // parameters.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_bookmark, parent, false);

            holder = new ViewHolder();

            Utils.overrideFonts(context, convertView.findViewById(R.id.parent));

            holder.chapter = (TextView)convertView.findViewById(R.id.chapter);
            holder.time = (TextView)convertView.findViewById(R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Updated on every bind, so a recycled row's holder always reflects its current position.
        holder.position = position;

        Bookmark bookmark = new Bookmark();
        bookmark = (Bookmark) bookmarksList.get(position);

        holder.chapter.setText(bookmark.getTitle());


        // A timestamp of 0 falls back to the page number. Any other value is multiplied by 1000L,
        // forcing long arithmetic, before being formatted.
        if(bookmark.getTimestamp() != 0) {
            String getDate = Utils.millisToString(bookmark.getTimestamp()*1000L);
            // Keeps only the text before the first space; a formatted string with no space makes
            // indexOf return -1, and substring then throws.
            holder.time.setText(getDate.substring(0, getDate.indexOf(" ")));
        } else {
            // The row shows the localized page label followed by a space and the page number.
            holder.time.setText(context.getString(R.string.page) + " " + bookmark.getPage());
        }

        return convertView;
    }
}
