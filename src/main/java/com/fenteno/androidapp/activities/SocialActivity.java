/*
 * Hosts one list of a user's social connections, either who they follow or their followers, chosen
 * by a boolean extra at launch. The user is the sticky User event on the EventBus, and it is
 * handed to the chosen fragment. While the screen is in the foreground, a TraceReceiver listens
 * for the logout broadcast. When it reports that authentication is needed, a reconnect dialog is
 * shown: success restarts the main screen and error logs out.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.fragments.FollowersFragment;
import com.fenteno.androidapp.fragments.FollowingFragment;
import com.fenteno.androidapp.manager.InviteManager;
import com.fenteno.androidapp.manager.ReconnectManager;

import de.greenrobot.event.EventBus;

public class SocialActivity extends AppCompatActivity{
	/**
	 * Intent extra key. Without extras, or without this key, the flag stays false and the
	 * followers list is shown.
	 */
	private static final String EXTRA = "isFollowingFragment";
	private Activity mActivity = this;
	private User user;
	private boolean isFollowingFragment;
	private Fragment followingFragment;
	private Fragment followersFragment;

	ReconnectManager reconnectManager;

	public static void launch(Context context, boolean isFollowingFragment) {
		Intent i = new Intent(context, SocialActivity.class);
		i.putExtra(EXTRA, isFollowingFragment);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_social);

		if(getIntent().getExtras()!=null)
		isFollowingFragment = getIntent().getExtras().getBoolean(EXTRA);

		// Takes the most recent sticky User posted on the EventBus, or null if none has been
		// posted, and passes it unchanged to the fragment.
		user = EventBus.getDefault().getStickyEvent(User.class);
		reconnectManager = new ReconnectManager(this);

		// Example: launch(context, true) shows FollowingFragment titled with the following string,
		// and launch(context, false) shows FollowersFragment.
		if(isFollowingFragment) {
			setActionBar(getString(R.string.following));
			followingFragment = new FollowingFragment(user);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, followingFragment)
					.commit();

		} else {
			setActionBar(getString(R.string.followers));
			followersFragment = new FollowersFragment(user);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, followersFragment)
					.commit();
		}
	}

	/**
	 * The title is upper-cased, and the right icon becomes an invite button handled by
	 * InviteManager.inviteToFB. The back icon delegates to onBackPressed.
	 */
	private void setActionBar(String tittle) {
		((TextView) findViewById(R.id.textTitle)).setText(tittle.toUpperCase());
		((ImageView) findViewById(R.id.iconOption)).setImageResource(R.drawable.title_bar_btn_invite);
		findViewById(R.id.iconOption).setPadding(-5,-5,-5,-5);

		findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InviteManager.inviteToFB(mActivity);
			}
		});

		findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Registered in onResume and unregistered in onPause, so logout broadcasts are handled
		// only while visible. The two calls must stay paired, since unregistering a receiver that
		// is not registered throws.
		registerReceiver(tr, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(tr);
		super.onPause();
	}

	/**
	 * When onAuthNeeded fires is decided inside TraceReceiver, and here it only opens the
	 * reconnect dialog.
	 */
	TraceReceiver tr = new TraceReceiver() {

		@Override
		protected void onAuthNeeded() {
			reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
				@Override
				public void onReconnectSuccess() {
					reconnectManager.startMain();
				}

				@Override
				public void onReconnectError() {
					reconnectManager.logout();
				}
			});
		}
	};
}
