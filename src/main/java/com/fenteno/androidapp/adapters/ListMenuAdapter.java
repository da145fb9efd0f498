/*
 * Feeds the side menu rows from parallel arrays: one name per position, plus off and on icon
 * arrays indexed the same way. The row whose text equals the name given to setItemSelected,
 * ignoring case, gets the highlighted background, white bold text and its on icon, and the other
 * rows get the off style. It implements ListAdapter directly and its observer methods keep
 * nothing, so the list is never told of changes and a new selection appears only when rows are
 * rebound.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

public class ListMenuAdapter implements ListAdapter {
	private Context context;
	private String[] listName;

	/**
	 * Each array must have at least as many entries as listName, since getView indexes all three
	 * by the same position.
	 */
	private TypedArray listIconOff;
	private TypedArray listIconOn;

	private String itemSelected;

	public ListMenuAdapter(Context context, String[] listName,
			TypedArray listIconOff, TypedArray listIconOn) {

		this.context = context;
		this.listName = listName;
		this.listIconOff = listIconOff;
		this.listIconOn = listIconOn;
	}

	static class ViewHolder {
		public TextView name;
		public TextView number;
		public ImageView avatar;
		public LinearLayout layout;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		ViewHolder holder;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.row_menu, null);
			Utils.overrideFonts(context, view.findViewById(R.id.parent));

			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.row_title);
			holder.avatar = (ImageView) view.findViewById(R.id.row_icon);
			holder.number = (TextView) view
					.findViewById(R.id.row_activity_number);
			holder.layout = (LinearLayout) view.findViewById(R.id.parent);
			view.setTag(holder);
		}

		holder = (ViewHolder) view.getTag();

		holder.name.setText(listName[position]);
		holder.number.setVisibility(View.GONE);

		// Matching is done on the displayed text, so two rows with the same name would both
		// highlight. While itemSelected is null, equalsIgnoreCase returns false and no row is
		// highlighted.
		if (holder.name.getText().toString().equalsIgnoreCase(itemSelected)) {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.bg_menu_item_highlighted));
			holder.name.setTextColor(context.getResources().getColor(R.color.white));
			holder.avatar.setImageResource(listIconOn.getResourceId(position,
					-1));
			holder.name.setTypeface(Utils.FONT_BOLD);
		} else {
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			holder.name.setTextColor(context.getResources().getColor(
					R.color.menu_text));
			holder.avatar.setImageResource(listIconOff.getResourceId(position,
					-1));
			holder.name.setTypeface(Typeface.DEFAULT);
		}

		// These checks run after the selection branch, so the premium and invite rows keep their
		// own color and bold face even when selected.
		if(holder.name.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.premium_))){
			holder.name.setTextColor(context.getResources().getColor(R.color.free_color));
			holder.name.setTypeface(Utils.FONT_BOLD);
		}
		
		if(holder.name.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.invite))){
			holder.name.setTextColor(context.getResources().getColor(R.color.invite_color));
			holder.name.setTypeface(Utils.FONT_BOLD);
		}

		return view;
	}

	/**
	 * Observers are dropped, so no notification ever reaches the list view.
	 */
	public void registerDataSetObserver(DataSetObserver arg0) {
	}

	public void unregisterDataSetObserver(DataSetObserver arg0) {
	}

	public int getCount() {
		return listName.length;
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * One view type means any convertView can be reused for any position.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int arg0) {
		return 0;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int arg0) {
		return true;
	}

	public void setItemSelected(String name) {
		itemSelected = name;
	}
}
