/*
 * ListView adapter that fills a recycled comment row from a Comment and its User. The name falls
 * back from display name to username, and the avatar comes circular either from its URL or from a
 * bundled placeholder. The date is hidden when there is no timestamp. Holders are created once per
 * inflated row and kept in the view's tag.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Comment;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Rows of a book's comments: the author's avatar and name, the date and the text. The adapter keeps
 * the caller's list instance, which the caller clears and refills before notifyDataSetChanged.
 */
public class ListCommentsAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<Comment> listComments;

    public ListCommentsAdapter(Activity activity, ArrayList<Comment> listComments) {
        this.mActivity = activity;
        this.listComments = listComments;
    }

    @Override
    public int getCount() {
        return listComments.size();
    }

    @Override
    public Object getItem(int position) {
        return listComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The comment's id, so item-click callbacks get it instead of the position.
        return listComments.get(position).getId();
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView date;
        public TextView body;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.row_comment, parent, false);
            Utils.overrideFonts(mActivity, convertView.findViewById(R.id.parent));
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.imageCommentUser);
            holder.name = (TextView) convertView.findViewById(R.id.textCommentUser);
            holder.date = (TextView) convertView.findViewById(R.id.textCommentDate);
            holder.body = (TextView) convertView.findViewById(R.id.textCommentBody);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Comment comment = listComments.get(position);
        // May be null: the name is then left empty and the placeholder avatar is used.
        User author = comment.getUser();

        // The name falls back to the username, as in the side menu.
        String name = "";
        if (author != null) {
            // An empty or null display name uses the username instead.
            name = !TextUtils.isEmpty(author.getName()) ? author.getName() : author.getUsername();
        }
        holder.name.setText(name);
        holder.name.setTypeface(Utils.FONT_BOLD);

        // Both avatar branches resize to a square of this many pixels before the circle crop, so
        // the circle matches the icon size.
        int size = mActivity.getResources().getDimensionPixelSize(R.dimen.iconBigHeight);
        if (author != null && !TextUtils.isEmpty(author.getAvatar())) {
            Picasso.with(mActivity).load(author.getAvatar()).resize(size, size).transform(new CropCircleTransformation()).into(holder.avatar);
        } else {
            // Going through Picasso here too replaces any URL load still pending on a recycled
            // holder's ImageView.
            Picasso.with(mActivity).load(R.drawable.menu_lat_img_user).resize(size, size).transform(new CropCircleTransformation()).into(holder.avatar);
        }

        // The timestamp is in seconds.
        if (comment.getTimestamp() > 0) {
            // Seconds become milliseconds, e.g. 1500000000 gives 1500000000000. Multiplying by the
            // long 1000L does the product in long arithmetic.
            holder.date.setText(Utils.millisToString(comment.getTimestamp() * 1000L));
            holder.date.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the space. Visibility carries over in recycled rows, so both branches
            // must set it.
            holder.date.setVisibility(View.GONE);
        }
        holder.body.setText(comment.getBody());

        return convertView;
    }
}
