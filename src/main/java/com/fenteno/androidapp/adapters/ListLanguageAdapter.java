/*
 * Shows the available book languages as rows and puts a check icon on the row whose locale matches
 * the current user's book language. The user is taken from the application object when the adapter
 * is built, and every bound row compares against that object. Row height is set on each bind from
 * a dimension chosen by whether Utils.isTableta reports a tablet.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrator.apiclient.model.Languages;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class ListLanguageAdapter extends BaseAdapter {
	private Context context;

	private List<Languages> languageList;
	private User user;

	public ListLanguageAdapter(Context context, List<Languages> list) {
		this.context = context;
		languageList = list;
		AppApplication app = (AppApplication) context.getApplicationContext();
		// Read once here. The context's application context must be an AppApplication, or the cast
		// fails.
		user = app.getMyUser();
	}

	@Override
	public int getCount() {
		return languageList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	static class ViewHolder {
		public TextView name;
		public ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.row_language, null);

			Utils.overrideFonts(context, convertView.findViewById(R.id.parent));
			ViewHolder holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.text);

			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);

		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		Languages language = new Languages();
		language = (Languages) languageList.get(position);
		holder.name.setTypeface(Utils.FONT_BOLD);
		holder.name.setText(language.getName());
		holder.name.setTextColor(context.getResources().getColor(R.color.main_text));
		
		// The comparison ignores case, so "ES" and "es" match; a null book language leaves every
		// row unchecked.
		if (user.getBooks_language() != null && user.getBooks_language().equalsIgnoreCase(language.getLocale())) {
			holder.image.setImageResource(R.drawable.check_icon);
			holder.image.setVisibility(View.VISIBLE);

		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so text stays aligned on checked
			// and unchecked rows.
			holder.image.setVisibility(View.INVISIBLE);
		}

		// Phones get the iconBigHeight dimension and tablets get iconMediumHeight; getDimension
		// returns pixels, which are truncated to int.
		if (!Utils.isTableta(context))
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					(int) context.getResources().getDimension(R.dimen.iconBigHeight)));
		else
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
					(int) context.getResources().getDimension(R.dimen.iconMediumHeight)));

		return convertView;
	}

}
