/*
 * Shows a list of Highlight objects in an adapter-backed list view, one row per item. The
 * constructor keeps the list it is given rather than a copy, so removeAllItems, remove and insert
 * change the caller's list, then call notifyDataSetChanged so the view asks getCount and getView
 * again. getView reuses recycled rows through a ViewHolder kept in the row's tag and fills them
 * from the item at that position.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrator.apiclient.model.Highlight;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class EnhancedHighlightsListAdapter extends BaseAdapter {

    /**
     * The caller's list, used directly as the backing store; every position the view asks for
     * indexes into it.
     */
    private List<Highlight> highlightList;
    private Context context;

    public EnhancedHighlightsListAdapter(Context context, List<Highlight> list) {
        this.context = context;
        highlightList = list;
    }

    /**
     * Package-private; clearing the shared list also empties it for the code that passed it in.
     */
    void removeAllItems() {
        highlightList.clear();
        notifyDataSetChanged();
    }

    public void remove(int index) {
        highlightList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * The index must be between 0 and getCount() inclusive, or List.add throws
     * IndexOutOfBoundsException.
     */
    public void insert(int index, Highlight note) {
        highlightList.add(index, note);
        notifyDataSetChanged();
    }

    public int getCount() {
        return highlightList.size();
    }

    public Object getItem(int position) {
        return highlightList.get(position);
    }

    /**
     * The id is just the position, so after remove or insert the same highlight gets a different
     * id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View conv, ViewGroup parent) {
        View row = conv;
        ViewHolder holder = null;
        // Inflate, apply fonts and look up the child views only when no recycled row is offered; a
        // reused row already carries its holder as the tag.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.row_highlight, null);
            Utils.overrideFonts(context, row.findViewById(R.id.parent));
            holder = new ViewHolder();
            holder.chapter = (TextView) row.findViewById(R.id.chapter);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.highlight = (TextView) row.findViewById(R.id.textHighlight);
            holder.note = (TextView) row.findViewById(R.id.noteText);
            holder.layoutNote = (LinearLayout) row.findViewById(R.id.layoutNote);
            holder.layoutColor = (LinearLayout) row.findViewById(R.id.layoutColor);
            row.setTag(holder);
        }
        holder = (ViewHolder) row.getTag();

        Highlight n = new Highlight();
        n = highlightList.get(position);

        holder.chapter.setText(n.getTitle());
        // The timestamp is multiplied by 1000 before formatting, so it is taken as seconds: 1700
        // becomes 1 700 000 ms. Only the text before the first space of the formatted string is
        // shown.
        if (n.getTimestamp() != 0) {
            String date = Utils.millisToString(n.getTimestamp() * 1000);
            holder.time.setText(date.substring(0, date.indexOf(" ")));
        } else
            holder.time.setText(context.getString(R.string.page) + " " + n.getPage());
        holder.highlight.setText(n.getText());
        // A null or empty note, compared case-insensitively with "", hides the note area and gives
        // a yellow colour strip; any other note is shown with a blue strip.
        if (n.getNote() != null && !n.getNote().equalsIgnoreCase("")) {
            holder.layoutNote.setVisibility(View.VISIBLE);
            holder.note.setText(n.getNote());
            holder.layoutColor.setBackgroundColor(context.getResources().getColor(R.color.blue_highlight));
        } else {
            holder.layoutNote.setVisibility(View.GONE);
            holder.layoutColor.setBackgroundColor(context.getResources().getColor(R.color.yellow_highlight));
        }

        return row;
    }

    private class ViewHolder {
        public TextView chapter;
        public TextView highlight;
        public TextView note;
        public TextView time;
        public LinearLayout layoutColor;
        public LinearLayout layoutNote;
    }
}
