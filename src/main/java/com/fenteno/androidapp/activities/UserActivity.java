/*
 * Shows one user's profile, taking the User either from a sticky EventBus event or, when a nonzero
 * user id comes in the extras, from a server request. Once the User is known, initView sets the
 * follow state, puts a ProfileFragment in content_frame, builds the FollowDialog and maybe starts
 * ads. setActionBar draws the title and follow icon, and it runs again after every follow change
 * so the icon matches isFollowed. A logout broadcast receiver is registered in onResume and
 * unregistered in onPause, and it opens a reconnect dialog when authentication is needed.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.dialogs.FollowDialog;
import com.fenteno.androidapp.fragments.ProfileFragment;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UserActivity extends AppCompatActivity {

	// User
	User mUser;

	// Activities
	private Activity mActivity = this;
	/**
	 * Both fields point to this activity, so the anonymous listeners below can reach it where
	 * plain `this` would mean the listener.
	 */
	private Context mContext = this;

	// Views
	private Fragment profileFragment;
	AdManager adManager;

	// Extras
	public final static String EXTRA_IMAGE = "cover";
	/**
	 * onCreate treats the id 0 as "no id", because getInt returns 0 when the extra is missing.
	 */
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";

	// Data

	User user;

	// Edition
	private boolean isFollowed;

	// Dialog
	private FollowDialog followDialog;

	// Intent
	int userId = 0;

	// Manager
	ReconnectManager reconnectManager;

	/**
	 * With no id extra, onCreate reads the User from a sticky EventBus event, so the caller posts
	 * that event before launching.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, UserActivity.class);
		context.startActivity(intent);
	}

	/**
	 * The given view becomes the shared element of the scene transition, under the name
	 * EXTRA_IMAGE.
	 */
	public static void launch(Activity context, View view) {
		Intent intent = new Intent(context, UserActivity.class);
		ActivityOptionsCompat options =
			ActivityOptionsCompat.makeSceneTransitionAnimation(context, view, EXTRA_IMAGE);
		ActivityCompat.startActivity(context, intent, options.toBundle());
	}

	/**
	 * A nonzero userId makes onCreate fetch the user from the server; passing 0 falls back to the
	 * sticky event, as with the no-id launch.
	 */
	public static void launch(Context activity, int userId) {
		Intent intent = new Intent(activity, UserActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		activity.startActivity(intent);
	}

	public static void launch(Activity activity, View view, int userId) {
		Intent intent = new Intent(activity, UserActivity.class);
		intent.putExtra(EXTRA_USER_ID, userId);
		ActivityOptionsCompat options =
			ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, EXTRA_IMAGE);
		ActivityCompat.startActivity(activity, intent, options.toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before setActionBar, which looks up textTitle, iconOption and
		// iconBack in it.
		setContentView(R.layout.activity_user);

		// A user id in the extras means the user must be loaded from the server
		if (getIntent().getExtras() != null &&
			getIntent().getExtras().getInt(EXTRA_USER_ID) != 0) {
			userId = getIntent().getExtras().getInt(EXTRA_USER_ID);
		} else {
			user = EventBus.getDefault().getStickyEvent(User.class);
		}

		// User
		AppApplication app = AppApplication.getApplication(this);
		// The signed-in user: fetchUser takes its auth token from it and initAds checks its
		// premium and promotion flags.
		mUser = app.getMyUser();

		// Draws an empty title and the unfollowed icon while the user is unknown; followDialog is
		// still null, so a tap on the follow icon does nothing until initView runs.
		setActionBar("");

		if (userId == 0) {
			initView();
		} else {
			fetchUser();
		}
	}

	private void initView() {
		// isFollowed has to be set before setActionBar so the icon reflects the real follow state.
		isFollowed = user.isFollowing();
		String name = user.getName();

		setActionBar(name);

		// replace keeps a single profile fragment in content_frame even if initView runs more than
		// once.
		profileFragment = new ProfileFragment(user);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, profileFragment)
			.commit();

		// Manager
		reconnectManager = new ReconnectManager(this);

		// FollowDialog
		followDialog = new FollowDialog(this, new FollowDialog.FollowListener() {
			@Override
			public void onFollow() {
				// The state changes first and the action bar is then redrawn, so the icon swaps
				// between follow_icon and following_icon.
				isFollowed = true;
				setActionBar(name);
			}

			@Override
			public void onUnfollow() {
				isFollowed = false;
				setActionBar(name);
			}
		});

		initAds();
	}

	/**
	 * Each call sets the click listeners again, replacing the previous ones rather than adding
	 * more.
	 */
	private void setActionBar(String title) {

		// Title
		((TextView) findViewById(R.id.textTitle)).setText(title.toUpperCase());

		// Follow icon
		if (isFollowed) {
			((ImageView) findViewById(R.id.iconOption)).setImageResource(R.drawable.following_icon);
		} else {
			((ImageView) findViewById(R.id.iconOption)).setImageResource(R.drawable.follow_icon);
		}

		// Follow
		findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (followDialog == null) return; // no user shown yet (still loading, or not found)
				// The current isFollowed picks the request; the result comes back through onFollow
				// or onUnfollow, which flip the flag.
				if (isFollowed) {
					followDialog.sendUnfollow(user);
				} else {
					followDialog.sendFollow(user);
				}
			}
		});

		// Back
		findViewById(R.id.iconBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	private void initAds() {
		// Ads load only when the user is neither premium nor on an active promotion; otherwise
		// adManager stays null, which onPause and onDestroy check for.
		if (!mUser.isUserPremium() && !mUser.isPromotionActive()) {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.bannerFBLayout);
			adManager = new AdManager(mActivity, adLayout);
			adManager.loadBanner();
			adManager.loadInterstitial();
		}
	}

	// Request
	private void fetchUser() {
		ApiClient24Symbols api = new ApiClient24Symbols(mContext);
		// For userId 42 this builds base URL + "/user/42.json?auth_token=" + the signed-in user's
		// token.
		String link =
			Constants.getBaseUrl() + "/user/" + userId + ".json?auth_token=" + mUser.getAuth_token();
		api.getListaUserByUrl(link, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			@Override
			public void onDatabaseFinish(List<?> lista) {
				// The first element of a non-empty result is taken as the User in setDataUser.
				if (Utils.checkLista(lista)) {
					setDataUser(lista);
				} else {
					ToastManager.showConnectionErrorSuperToast(mContext);
				}
			}

			@Override
			public void onServerFinish(List<?> lista) {
				if (Utils.checkLista(lista)) {
					// A first element of type Boolean is passed over here, so no profile is built
					// from it.
					if (!(lista.get(0) instanceof Boolean)) {
						setDataUser(lista);
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mContext);
				}
			}

			@Override
			public void onServerError(SymbolsError symbolsError) {
				// An empty server message falls back to the generic connection-error toast.
				if (StringUtils.isEmpty(symbolsError.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(mContext);
				} else {
					ToastManager.showErrorMessageServerSuperToast(mContext, symbolsError);
				}
			}
		});
	}

	private void setDataUser(List<?> lista) {
		// The cast expects a User as the first element; initView then builds the whole screen
		// around it.
		user = (User) lista.get(0);
		initView();
	}

	@Override protected void onDestroy() {
		if (adManager != null) {
			adManager.destroyBanner();
			adManager.destroyInterstitial();
			adManager.cancelBannerTimer();
		}
		super.onDestroy();
	}

	/**
	 * Receives the logout broadcast for as long as it is registered between onResume and onPause.
	 */
	TraceReceiver tr = new TraceReceiver() {
		@Override protected void onAuthNeeded() {
			// reconnectManager is only created in initView, which may not have run yet while the
			// fetch is pending, so it is created here if needed.
			if (reconnectManager == null) reconnectManager = new ReconnectManager(UserActivity.this);
			reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
				@Override public void onReconnectSuccess() {
					// A successful reconnect goes to the main screen; a failed one logs out.
					reconnectManager.startMain();
				}

				@Override public void onReconnectError() {
					reconnectManager.logout();
				}
			});
		}
	};

	@Override protected void onResume() {

		// Registered here and unregistered in onPause, so the receiver only listens while the
		// activity is in the foreground.
		registerReceiver(tr, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));

		super.onResume();
	}

	@Override protected void onPause() {
		unregisterReceiver(tr);
		if (adManager != null) {
			// Only the banner timer stops on pause; the banner and interstitial are released in
			// onDestroy.
			adManager.cancelBannerTimer();
		}
		super.onPause();
	}
}
