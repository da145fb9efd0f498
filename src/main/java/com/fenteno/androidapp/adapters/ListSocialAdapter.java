/*
 * Binds users to RecyclerView rows that show an avatar, a name and a follow toggle. The toggle is
 * hidden on the signed-in user's own row. On other rows its icon and tag reflect isFollowing, and
 * a click sends a follow or unfollow through the FollowDialog. Tapping a row posts that user as a
 * sticky EventBus event and opens UserActivity with the avatar view.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.UserActivity;
import com.fenteno.androidapp.dialogs.FollowDialog;
import com.fenteno.androidapp.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ListSocialAdapter extends RecyclerView.Adapter<ListSocialAdapter.ViewHolder> {
  private Context context;

  private List<User> userList;

  private FollowDialog followDialog;

  public ListSocialAdapter(Context context, List<User> list, FollowDialog dialog) {
    this.context = context;
    userList = list;
    followDialog = dialog;
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView name;
    public ImageView follow;

    public ViewHolder(View view) {
      super(view);
      icon = (ImageView) view.findViewById(R.id.row_icon);
      name = (TextView) view.findViewById(R.id.row_title);
      follow = (ImageView) view.findViewById(R.id.row_follow);
    }
  }

  @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.row_social, null);

    Utils.overrideFonts(context, view.findViewById(R.id.parent));
    return new ViewHolder(view);
  }

  @Override public void onBindViewHolder(final ViewHolder holder, int position) {
    final User user = userList.get(position);

    holder.name.setText(user.getName());
    Picasso.with(context).load(user.getAvatar()).into(holder.icon);

    // The comparison is by id against the user held by the application, so the current account
    // never gets a follow button.
    if (user.getId() == AppApplication.getApplication(context).getMyUser().getId()) {
      holder.follow.setVisibility(View.GONE);
    } else {
      holder.follow.setVisibility(View.VISIBLE);
      if(user.isFollowing()) {
        holder.follow.setImageResource(R.drawable.following_icon);
        // The tag records the state at bind time. The click listener reads the tag rather than the
        // User, and the tag changes only when the row is bound again.
        holder.follow.setTag("Yes");
      } else {
        holder.follow.setImageResource(R.drawable.follow_icon);
        holder.follow.setTag(null);
      }

      // A new listener is set on each bind, so it captures this position's user rather than one
      // left from an earlier use of the holder.
      holder.follow.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          if(view.getTag() != null) {
            followDialog.sendUnfollow(user);
          } else {
            followDialog.sendFollow(user);
          }
        }
      });
    }
    
    holder.itemView.setOnClickListener(new View.OnClickListener() {
       @Override public void onClick(View v) {
         // The event is sticky, so a subscriber that registers after the activity starts still
         // receives this user.
         EventBus.getDefault().postSticky(user);
         // The cast requires the adapter to be built with an Activity as its context.
         UserActivity.launch((Activity) context, holder.icon);
       }
     });
  }

  @Override public int getItemCount() {
    return userList.size();
  }

  @Override public long getItemId(int i) {
    return 0;
  }
}
