/*
 * Binds a list of Highlight objects to list rows, one row per entry. getView inflates the row
 * layout only for a new view and caches its child views in a ViewHolder stored as the view's tag.
 * It then fills in the title, the formatted timestamp and the text from the entry at that
 * position. Rows with a non-empty note show the note area on a blue strip, and rows without one
 * hide it and use a yellow strip.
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

@Deprecated
public class ListHighlightsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied; getCount and getView read it directly, so the caller's list
	 * must match what the list view was last told.
	 */
	private List<Highlight> highlightList;

	public ListHighlightsAdapter(Context context, List<Highlight> list) {

		this.context = context;
		this.highlightList = list;
	}

	@Override
	public int getCount() {

		return highlightList.size();
	}

	@Override
	public Object getItem(int arg0) {

		// Returns null and 0 for every position, so rows are reached only through getView.
		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	static class ViewHolder {
		public TextView chapter;
		public TextView time;
		public TextView highlight;
		public TextView note;
		public LinearLayout layoutNote;
		public LinearLayout layoutColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// Only a new view is inflated and given fonts; a recycled convertView already carries the
		// holder set in this branch.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.row_highlight, null);

			Utils.overrideFonts(context, view.findViewById(R.id.parent));

			ViewHolder holder = new ViewHolder();
			holder.chapter = (TextView) view.findViewById(R.id.chapter);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.highlight = (TextView) view.findViewById(R.id.textHighlight);
			holder.note = (TextView) view.findViewById(R.id.noteText);
			holder.layoutNote = (LinearLayout) view
					.findViewById(R.id.layoutNote);
			holder.layoutColor = (LinearLayout) view
					.findViewById(R.id.layoutColor);
			view.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		Highlight hg = new Highlight();
		hg = highlightList.get(position);

		holder.chapter.setText(hg.getTitle());
		holder.time.setText(Utils.millisToString(hg.getTimestamp()));
		holder.highlight.setText(hg.getText());
		
		// A note counts as present only when it is non-null and not empty. Both branches set
		// visibility and color, because a recycled row may still show the other state.
		if(hg.getNote() != null && !hg.getNote().equalsIgnoreCase("")){
			holder.layoutNote.setVisibility(View.VISIBLE);
			holder.note.setText(hg.getNote());
			holder.layoutColor.setBackgroundColor(context.getResources().getColor(R.color.blue_highlight));
		}else{
			holder.layoutNote.setVisibility(View.GONE);
			holder.layoutColor.setBackgroundColor(context.getResources().getColor(R.color.yellow_highlight));
		}

		return view;
	}

}
