/*
 * Lists libraries with their avatars and puts a check mark on at most one row, the position last
 * passed to setPositionClicked. Each bind shows the name in upper case, sets the check, and loads
 * the avatar with Picasso, falling back to a bundled image when no avatar URL is set.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Libraries;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class ListLibrariesToAddAdapter extends BaseAdapter {

  private static final String TAG = "ListLibrariesToAddAdapter";

  /**
   * -1 matches no row index, so no row is checked until setPositionClicked is called.
   */
  private int positionClicked = -1;
  private Context context;
  private List<Libraries> listLibs;

  public ListLibrariesToAddAdapter(Context context, List<Libraries> listLibs) {
    this.context = context;
    this.listLibs = listLibs;
  }

  @Override public int getCount() {
    return listLibs.size();
  }

  @Override public Object getItem(int i) {
    return null;
  }

  @Override public long getItemId(int i) {
    return 0;
  }

  static class ViewHolder {
    ImageView imageLib;
    TextView name;
    RelativeLayout parent;
    ImageView check;
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    ViewHolder holder;

    if (view == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.row_add_book, null);
      Utils.overrideFonts(context, view.findViewById(R.id.parent));

      holder = new ViewHolder();

      holder.imageLib = (ImageView) view.findViewById(R.id.libImage);
      holder.name = (TextView) view.findViewById(R.id.text);
      holder.check = (ImageView) view.findViewById(R.id.image);

      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }

    Libraries library = new Libraries();
    library = listLibs.get(i);
    holder.name.setTypeface(Utils.FONT_BOLD);
    holder.name.setText(library.getName().toUpperCase());

    if (positionClicked == i)
      holder.check.setVisibility(View.VISIBLE);
    else
      holder.check.setVisibility(View.INVISIBLE);

    if (library.getAvatar() != null && !library.getAvatar().isEmpty()) {
      Picasso.with(context).load(library.getAvatar()).into(holder.imageLib);
    } else {
      // Cancelling first stops a load still pending on a recycled ImageView, left from an earlier
      // row, from later replacing the placeholder.
      Picasso.with(context).cancelRequest(holder.imageLib);
      holder.imageLib.setImageResource(R.drawable.profile_library);
    }

    return view;
  }

  /**
   * Only stores the index. Rows already on screen change only when they are next bound, since
   * getView is the only reader.
   */
  public void setPositionClicked(int position) {
    positionClicked = position;
  }
}
