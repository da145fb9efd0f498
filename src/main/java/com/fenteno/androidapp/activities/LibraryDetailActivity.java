/*
 * Shows one user's library: a header with its name, description, avatar, follower and book counts
 * and owner, plus a paged staggered grid of its books. The library is read from the application
 * object and the owner from the sticky EventBus User event, so both must be set before the screen
 * opens. onCreate() builds every view. loadData fetches a page, setDataLibrary merges it into the
 * list the adapter shows, and the scroll listener asks for later pages. If the owner is the
 * signed-in user, the action icon opens an edit mode that posts the name, privacy flag and an
 * optional new picture; for other users it follows or unfollows the library through
 * LibrariesDialog.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24Symbols.ApiClient24SymbolsListener;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.Profile;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.BooksAdapter;
import com.fenteno.androidapp.broadcast.TraceReceiver;
import com.fenteno.androidapp.dialogs.LibrariesDialog;
import com.fenteno.androidapp.manager.AdManager;
import com.fenteno.androidapp.manager.ReconnectManager;
import com.fenteno.androidapp.manager.TakePictureManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.service.SyncService;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.SpacesItemDecoration;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryDetailActivity extends AppCompatActivity {

	private static final String SCREEN_STATS = "LibraryDetail";
	/**
	 * Transition name passed to makeSceneTransitionAnimation; the target view in this screen's
	 * layout must carry the same transitionName for the shared image animation to run.
	 */
	private static final String TRANSITION_IMAGE = "coverLib";
	/**
	 * Request code given to TakePictureManager.openImageIntent and handed back to
	 * tpm.onTakePictureResult in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 1;
	/**
	 * The same instance, typed as Activity and as Context, so the anonymous listeners can reach it
	 * without qualified this.
	 */
	private Activity activity = this;
	private Context context = this;
	/**
	 * Library shown on screen, read from the application in onCreate(); its id builds the follow,
	 * delete and update requests.
	 */
	private Libraries library;
	/**
	 * Owner of the library, from the sticky User event; its id is compared with myUser's to choose
	 * owner or visitor mode.
	 */
	private User user;
	private RecyclerView gridView;
	private BooksAdapter adapter;
	private User myUser;
	private AppApplication application;
	/**
	 * Loading toast shown by every loadData call and dismissed by each of its callbacks.
	 */
	private SuperActivityToast pDialog;
	private ApiClient24Symbols api;
	private ImageView libImage;
	/**
	 * Last picture returned in onActivityResult; when not null, updateLibrary sends it as base64
	 * PNG and shows it in libImage once the server accepts.
	 */
	private Bitmap bitmapCamera;
	private TakePictureManager tpm;
	private LibrariesDialog librariesDialog;
	private TextView textNumBooks;
	private ImageView libImageEdit;
	/**
	 * Endless-scroll state: the item count recorded at the last finished load; loading starts
	 * true, so the first scroll after page 1 records the count instead of asking for page 2.
	 */
	int previousTotalItemCount = 0;
	boolean loading = true;
	private RecyclerView.LayoutManager staggeredGridLayoutManager;
	private LibraryBooks myBooks;
	/**
	 * Cleared when a page request starts and set again only after a page with books is merged, so
	 * at most one page request runs at a time.
	 */
	private boolean more = true;
	/**
	 * String "1" or "0" sent as folder[private]; set by checkPrivate and by the lock toggle.
	 */
	private String isLibPrivate = "0";
	/**
	 * Backing list shared with the adapter; setDataLibrary mutates it in place and then notifies
	 * the adapter.
	 */
	private List<Object> list;
	ReconnectManager reconnectManager;
	/**
	 * Registered in onResume for the logout action and unregistered in onPause; when
	 * authentication is needed it offers a reconnect.
	 */
	TraceReceiver traceReceiver = new TraceReceiver() {
		@Override
		protected void onAuthNeeded() {
			reconnectManager.showReconnectDialog(new ReconnectManager.ReconnectListener() {
				@Override
				public void onReconnectSuccess() {
					// initAds creates a new AdManager on each setup, so the old banner and
					// interstitial are torn down before the rebuild.
					if (adManager != null) {
						adManager.destroyBanner();
						adManager.destroyInterstitial();
						adManager.cancelBannerTimer();
						adManager = null;
					}
					// Rebuilds the whole screen with the refreshed session, reloading page 1.
					onCreate();
				}

				@Override
				public void onReconnectError() {
					// A failed reconnect ends the session.
					reconnectManager.logout();
				}
			});
		}
	};
	/**
	 * Starts from library.isFollowing(), is overwritten by each loaded page and by the dialog
	 * callbacks, and decides both the action icon and whether a click sends follow or unfollow.
	 */
	private boolean isLibraryFollowing = false;

	AdManager adManager;

	/**
	 * Opens without an animation; onCreate() reads the library from the application and the owner
	 * from the sticky event, so callers set both first.
	 */
	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, LibraryDetailActivity.class));
	}

	/**
	 * Opens with a shared-element transition from transitionImage to this screen's cover view.
	 */
	public static void launch(Activity activity, View transitionImage) {
		Intent intent = new Intent(activity, LibraryDetailActivity.class);
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
				transitionImage,   // The view which starts the transition
				TRANSITION_IMAGE    // The transitionName of the view we’re transitioning to
		);
		ActivityCompat.startActivity(activity, intent, options.toBundle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup lives in a parameterless method so the reconnect path can rerun it without a
		// Bundle.
		onCreate();
	}

	/**
	 * Order matters: librariesDialog must exist before the action bar wires clicks to it,
	 * setLibraryUIData assigns textNumBooks and isLibraryFollowing before they are read, and
	 * pDialog is created before loadData(1) shows it.
	 */
	private void onCreate() {
		setContentView(R.layout.activity_library);
		reconnectManager = new ReconnectManager(activity);
		Utils.overrideFonts(context, findViewById(android.R.id.content));
		application = (AppApplication) getApplication();
		myUser = application.getMyUser();
		user = EventBus.getDefault().getStickyEvent(User.class);
		library = application.getLibrary();
		api = new ApiClient24Symbols(getApplicationContext());
		tpm = new TakePictureManager(activity);
		// Only the follow and unfollow callbacks act: they flip isLibraryFollowing and redraw the
		// action bar so the icon matches.
		librariesDialog = new LibrariesDialog(activity, new LibrariesDialog.LibrariesListener() {
			@Override
			public void onLibraryCreated(List<Libraries> listLibs) {}

			@Override
			public void onFollowLib() {
				isLibraryFollowing = true;
				setActionBar(library.getName());
			}

			@Override
			public void onUnfollowLib() {
				isLibraryFollowing = false;
				setActionBar(library.getName());
			}

			@Override
			public void onBookAdded() {

			}

			@Override
			public void onDeleteBook(Book book, int deletedPosition) {

			}

			@Override
			public void onEndBook(Book book, int position) {

			}
		});
		// setUserLibData runs after setActionBar and sets textTitle again, so after setup the
		// title reads "library of" plus the owner's name until setActionBar runs again.
		setLibraryUIData();
		setActionBar(library.getName());
		setUserLibData();
		pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_loading_books));


		gridView = findViewById(R.id.staggeredGridView);
		list = new ArrayList<>();
		adapter = new BooksAdapter(activity, list);
		// Refreshes the book count from the list size while Utils.checkLista accepts the list, and
		// otherwise swaps the grid for the empty view.
		adapter.setOnItemClickListener(new BooksAdapter.OnItemClickListener() {
			@Override
			public void onClickListener() {
				if (Utils.checkLista(list)) {
					textNumBooks.setText(String.valueOf(list.size()));
				} else {
					gridView.setVisibility(View.GONE);
					findViewById(R.id.empty).setVisibility(View.VISIBLE);
				}
			}
		});

		// Column count comes from a resource, so it can differ by screen configuration.
		staggeredGridLayoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.num_cols), StaggeredGridLayoutManager.VERTICAL);
		gridView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.margin_items)));
		gridView.setLayoutManager(staggeredGridLayoutManager);

		gridView.setAdapter(adapter);

		// Page 1 is requested before the scroll listener is attached.
		loadData(1);
		gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}


			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// getItemCount is the number of items in the adapter, so this holds the total
				// loaded, not only those on screen.
				int visibleItemCount = staggeredGridLayoutManager.getItemCount();
				int pastVisiblesItems = 0;
				// A staggered manager reports one last-visible position per span; the largest of
				// them is used as the furthest item reached.
				if (staggeredGridLayoutManager instanceof StaggeredGridLayoutManager) {

					int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPositions(null);


					int[] firstVisibleItemPositions = ((StaggeredGridLayoutManager) staggeredGridLayoutManager).findFirstCompletelyVisibleItemPositions(null);


					// get maximum element within the list
					pastVisiblesItems = getLastVisibleItem(lastVisibleItemPositions);

				} else if (staggeredGridLayoutManager instanceof LinearLayoutManager) {
					pastVisiblesItems = ((LinearLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				} else if (staggeredGridLayoutManager instanceof GridLayoutManager) {
					pastVisiblesItems = ((GridLayoutManager) staggeredGridLayoutManager).findLastVisibleItemPosition();
				}
				// A count smaller than the recorded total means the list was reset, so the page
				// counter goes back to startingPageIndex and the new count is recorded; an empty
				// list re-arms loading.
				if (visibleItemCount < previousTotalItemCount) {
					currentPage = startingPageIndex;
					previousTotalItemCount = visibleItemCount;
					if (visibleItemCount == 0) {
						loading = true;
					}
				}
				// If it’s still loading, we check to see if the dataset count has
				// changed, if so we conclude it has finished loading and update the total item count.
				if (loading && (visibleItemCount > previousTotalItemCount)) {
					loading = false;
					previousTotalItemCount = visibleItemCount;
				}

				// If it isn’t currently loading, we check to see if we have breached
				// the visibleThreshold and need to load the next page.
				if (!loading && (pastVisiblesItems + visibleThreshold) > visibleItemCount) {
					currentPage++;
					if (more) {
						if (myBooks.getPagination().getCurrent_page() != myBooks.getPagination().getTotal_pages()) {
							loadData(myBooks.getPagination().getNext_page());
						}
					}
					// Set even when no request was sent, so the next rise in item count is what
					// clears it.
					loading = true;
				}
			}

		});
		initAds();

	}

	/**
	 * How many items from the end the furthest visible item must come within before the next page
	 * is requested.
	 */
	int visibleThreshold = 5;
	// The current offset index of data you have loaded
	int currentPage = 0;

	/**
	 * Returns the largest per-span position, e.g. {7, 9, 8} gives 9; an empty array gives 0.
	 */
	private int getLastVisibleItem(int[] lastVisibleItemPositions) {
		int maxSize = 0;
		for (int i = 0; i < lastVisibleItemPositions.length; i++) {
			if (i == 0) {
				maxSize = lastVisibleItemPositions[i];
			} else if (lastVisibleItemPositions[i] > maxSize) {
				maxSize = lastVisibleItemPositions[i];
			}
		}
		return maxSize;
	}

	/**
	 * Value currentPage falls back to when the item count shrinks.
	 */
	int startingPageIndex = 0;

	/**
	 * A banner loads only when the library owner is neither premium nor in an active promotion;
	 * otherwise adManager stays null and the null checks elsewhere skip it.
	 */
	private void initAds() {
		if (!user.isUserPremium()) {
			if (!user.isPromotionActive()) {
				LinearLayout mBannerContainter = findViewById(R.id.bannerFBLayout);
				adManager = new AdManager(this, mBannerContainter);
				adManager.loadBanner();
			}
		}
	}

	/**
	 * Restores the normal action bar, hides the edit bar, shows the title in upper case and wires
	 * back navigation before refreshing the option icon.
	 */
	private void setActionBar(String text) {
		findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
		findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textTitle)).setText(text.toUpperCase());
		findViewById(R.id.iconBack).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setActionBarIcon();
	}

	/**
	 * The owner gets the edit icon and edit-mode listener. Other users get the following or follow
	 * icon, with tag "Yes" or null to match, and a click sends the opposite request; the state
	 * changes only when the dialog calls back.
	 */
	private void setActionBarIcon() {
		if (user.getId() == myUser.getId()) {
			((ImageView) (findViewById(R.id.iconOption))).setImageResource(R.drawable.selector_edit_icon);
			editLibrary();
		} else {
			if (isLibraryFollowing) {
				((ImageView) (findViewById(R.id.iconOption))).setImageResource(R.drawable.following_shelf_icon);
				findViewById(R.id.iconOption).setTag("Yes");

			} else {
				((ImageView) (findViewById(R.id.iconOption))).setImageResource(R.drawable.follow_shelf_icon);
				findViewById(R.id.iconOption).setTag(null);

			}
			findViewById(R.id.iconOption).setPadding(10, 10, 10, 10);
			findViewById(R.id.iconOption).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isLibraryFollowing) {
						librariesDialog.sendUnfollowLibrary(String.valueOf(library.getId()));
					} else {
						librariesDialog.sendFollowLibrary(String.valueOf(library.getId()));
					}
				}
			});
		}
	}

	/**
	 * This action will load the library books from the url path.
	 */
	private void loadData(final int page) {
		// Blocks further page requests from the scroll listener until setDataLibrary merges a page
		// with books.
		more = false;
		pDialog.show();
		String jsonurl;
		// If the books path already holds a query, the token and page are appended with "&";
		// otherwise ".json?" is added, e.g. "/library/7/books" becomes host +
		// "/library/7/books.json?auth_token=T&page=2".
		if (!library.getBooks_path().contains("?"))
			jsonurl = Constants.getUrlHost() + library.getBooks_path() + ".json?auth_token=" + AppApplication.getApplication(context).getMyUser().getAuth_token() + "&page=" + page;
		else
			jsonurl = Constants.getUrlHost() + library.getBooks_path() + "&auth_token=" + AppApplication.getApplication(context).getMyUser().getAuth_token() + "&page=" + page;

		api.getListaLibraryBooksByUrl(jsonurl, new ApiClient24SymbolsListener() {

			@Override
			public void onServerFinish(List<?> listaLibraryBooks) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();

				if (Utils.checkLista(listaLibraryBooks)) {
					// A list whose first element is a Boolean is ignored: nothing is merged and no
					// toast is shown.
					if (!(listaLibraryBooks.get(0) instanceof Boolean))
						setDataLibrary(listaLibraryBooks, page);
				} else {
					ToastManager.showConnectionErrorSuperToast(context);
				}
			}

			@Override
			public void onServerError(SymbolsError symbolsError) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				if (StringUtils.isEmpty(symbolsError.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(context);
				} else {
					ToastManager.showErrorMessageServerSuperToast(context, symbolsError);
				}
			}

			@Override
			public void onDatabaseFinish(List<?> listaLibraryBooks) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				if (Utils.checkLista(listaLibraryBooks)) {
					setDataLibrary(listaLibraryBooks, page);
				} else {
					ToastManager.showConnectionErrorSuperToast(context);
				}

			}
		});

	}

	/**
	 * The first element is cast to LibraryBooks; its following flag refreshes the action icon
	 * before the books are merged.
	 */
	private void setDataLibrary(List<?> listaLibraryBooks, int page) {
		myBooks = (LibraryBooks) listaLibraryBooks.get(0);
		isLibraryFollowing = myBooks.isFollowing();
		setActionBarIcon();
		List<Book> books = myBooks.getBooks();
		if (Utils.checkLista(books)) {
			Log.e("LIBRARY", "NOT EMPTY");
			gridView.setVisibility(View.VISIBLE);
			findViewById(R.id.empty).setVisibility(View.GONE);
			// Page 1 replaces the list, later pages append. An empty later page changes nothing
			// and leaves more false, so paging stops there.
			if (page == 1) {
				list.clear();
				list.addAll(books);
			} else {
				for (Book book : books) {
					list.add(book);
				}
			}
			adapter.notifyDataSetChanged();
			more = true;
		} else if (page == 1) {
			Log.e("LIBRARY", "EMPTYYYYYYY");
			gridView.setVisibility(View.GONE);
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Fills the owner header; the avatar is loaded and the view sized to a square of
	 * iconMediumHeight only when the owner has one.
	 */
	private void setUserLibData() {
		ImageView userImage = (ImageView) findViewById(R.id.userImage);

		if (user.getAvatar() != null) {
			Picasso.with(context).load(user.getAvatar()).centerCrop().resize((int)context.getResources().getDimension(R.dimen.iconMediumHeight),(int)context.getResources().getDimension(R.dimen.iconMediumHeight)).into(userImage);
			userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.iconMediumHeight), (int)context.getResources().getDimension(R.dimen.iconMediumHeight));
			lparams.gravity = Gravity.CENTER_VERTICAL;
			userImage.setLayoutParams(lparams);
		}
		((TextView) findViewById(R.id.userName)).setText(context.getString(R.string.by) + " " + user.getName());
		((TextView) findViewById(R.id.textTitle)).setText(activity.getString(R.string.library_of) + " "
				+ user.getName());

	}

	/**
	 * Setting lib UI data
	 */
	private void setLibraryUIData() {
		// Fills both the view-mode and the edit-mode widgets from the library object, so edit mode
		// opens showing the current values.
		isLibraryFollowing = library.isFollowing();
		TextView textNumFollowers = (TextView) findViewById(R.id.textNumFollowers);
		textNumBooks = (TextView) findViewById(R.id.textNumBooks);
		textNumFollowers.setText(String.valueOf(library.getFollowers()));
		textNumBooks.setText(String.valueOf(library.getBooks_count()));
		/* UI Data */
		libImage = (ImageView) findViewById(R.id.libImage);
		TextView libName = (TextView) findViewById(R.id.libName);
		TextView libDescription = (TextView) findViewById(R.id.libDescription);

		libName.setText(library.getName());
		libName.setTypeface(Utils.FONT_BOLD);
		libDescription.setText(library.getDescription());
		libDescription.setCompoundDrawables(null, null, null, null);

		// The avatar loads only when non-null and not empty; otherwise the layout's default image
		// and size stay.
		if (library.getAvatar() != null && !library.getAvatar().equalsIgnoreCase("")) {
			Picasso.with(context).load(library.getAvatar()).centerCrop().resize(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig)).into(libImage);
			libImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig));
			lparams.gravity = Gravity.CENTER_VERTICAL;
			libImage.setLayoutParams(lparams);
			libImage.setPadding(0, 0, 0, 0);
		}
		EditText libNameEdit = (EditText) findViewById(R.id.libNameEdit);
		libNameEdit.setText(library.getName());
		libNameEdit.setTypeface(Utils.FONT_BOLD);

		Button btnRemoveLib = (Button) findViewById(R.id.btnRemoveLib);
		btnRemoveLib.setTypeface(Utils.FONT_BOLD);
		btnRemoveLib.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				librariesDialog.showDeleteLibraryDialog(String.valueOf(library.getId()));
			}
		});


		/* EDIT MODE */
		libImageEdit = (ImageView) findViewById(R.id.libImageEdit);
		if (library.getAvatar() != null && !library.getAvatar().equalsIgnoreCase("")) {
			Picasso.with(context).load(library.getAvatar()).resize(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig)).into(libImageEdit);
			libImageEdit.setScaleType(ImageView.ScaleType.CENTER_CROP);
			RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig));
			rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			libImageEdit.setLayoutParams(rlparams);
			libImageEdit.setPadding(0, 0, 0, 0);

		} else {
			// With no avatar the placeholder keeps 20-pixel padding; a picture picked later clears
			// it in onActivityResult.
			libImageEdit.setPadding(20, 20, 20, 20);
		}
		libImageEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tpm.openImageIntent(TAKE_PICTURE);
			}
		});

		// The tag "active" or "inactive" records the toggle state; the button and its surrounding
		// layout share one listener, so a tap on either flips it.
		final ImageButton libPrivate = (ImageButton) findViewById(R.id.btnImagePrivate);
		checkPrivate(libPrivate);
		OnClickListener ocl = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (libPrivate.getTag() != null && libPrivate.getTag().equals("active")) {
					libPrivate.setTag("inactive");
					libPrivate.setBackgroundColor(getResources().getColor(R.color.bg_private_lib));
					libPrivate.setImageResource(R.drawable.edit_unlock);
					isLibPrivate = "0";
				} else {
					libPrivate.setTag("active");
					libPrivate.setBackgroundColor(getResources().getColor(R.color.bg_private));
					libPrivate.setImageResource(R.drawable.edit_lock);
					isLibPrivate = "1";
				}
			}
		};
		findViewById(R.id.layoutPrivate).setOnClickListener(ocl);
		libPrivate.setOnClickListener(ocl);
	}

	/**
	 * Checking which color we have for private button
	 */
	private void checkPrivate(ImageButton libPrivate) {
		// The library's private value counts as private only when it equals "true", ignoring case;
		// anything else starts the toggle unlocked.
		if (library.getPrivate_().equalsIgnoreCase("true")) {
			libPrivate.setTag("active");
			libPrivate.setBackgroundColor(getResources().getColor(R.color.premium_color));
			libPrivate.setImageResource(R.drawable.edit_lock);
			isLibPrivate = "1";
		}else {
			libPrivate.setTag("inactive");
			libPrivate.setBackgroundColor(getResources().getColor(R.color.bg_private_lib));
			libPrivate.setImageResource(R.drawable.edit_unlock);
			isLibPrivate = "0";
		}
	}

	/**
	 * Hides the keyboard first so the name field loses input before the update request is sent.
	 */
	private void editLibraryData() {
		EditText libName = (EditText) findViewById(R.id.libNameEdit);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(libName.getWindowToken(), 0);
		// The view shows the edited name once the server accepts it.
		updateLibrary(libName);
	}

	/**
	 * Only the owner path calls this; a click swaps to the edit action bar and layout and puts the
	 * adapter into its edit mode.
	 */
	private void editLibrary() {
		((ImageView) (findViewById(R.id.iconOption))).setImageResource(R.drawable.selector_edit_icon);
		findViewById(R.id.iconOption).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.actionbar).setVisibility(View.GONE);
				findViewById(R.id.actionbarEdit).setVisibility(View.VISIBLE);
				adapter.setEditMode(true, BooksAdapter.DELETE_MODE.MY_LIBRARY);
				findViewById(R.id.layoutLibraryDetail).setVisibility(View.GONE);
				findViewById(R.id.layoutEditLibraryDetail).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.text)).setText(context.getString(R.string.edit).toUpperCase());
				setEditViews();
			}
		});

	}

	/**
	 * OK leaves edit mode and submits; skip leaves without sending, but the edited name, privacy
	 * flag and any picked bitmap stay in the views and fields.
	 */
	private void setEditViews() {
		findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
				findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
				adapter.setEditMode(false, BooksAdapter.DELETE_MODE.MY_LIBRARY);
				editLibraryData();
				findViewById(R.id.layoutLibraryDetail).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutEditLibraryDetail).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.skip).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
				findViewById(R.id.actionbarEdit).setVisibility(View.GONE);
				adapter.setEditMode(false, BooksAdapter.DELETE_MODE.MY_LIBRARY);
				findViewById(R.id.layoutLibraryDetail).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutEditLibraryDetail).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * This action will update the lib information.
	 */
	private void updateLibrary(final TextView libNameView) {
		// Only an empty name and a single space are rejected; the rejection shows an error toast
		// and sends nothing.
		if (!libNameView.getText().toString().equalsIgnoreCase("")
				&& !libNameView.getText().toString().equalsIgnoreCase(" ")) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("auth_token", application.getMyUser().getAuth_token());
			data.put("folder[name]", libNameView.getText().toString());
			data.put("folder[private]", isLibPrivate);
			if (bitmapCamera != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect; Base64.DEFAULT output
				// includes line breaks.
				bitmapCamera.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byte_arr = stream.toByteArray();
				String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
				data.put("folder[avatar]", image_str);
			}
			final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(activity,
					activity.getString(R.string.info_updating_bookshelve));
			updateDialog.show();
			// Posts to the base URL plus /library/{id}/update.json and asks the client to parse
			// the reply as Libraries.
			api.sendPostByUrlWithType(Constants.getBaseUrl()
					+ "/library/" + library.getId() + "/update.json", data,
					"Libraries", new ApiClient24SymbolsListener() {

						@Override
						public void onServerError(SymbolsError symbolsError) {
							updateDialog.dismiss();
							if (StringUtils.isEmpty(symbolsError.getMessage())) {
								ToastManager.showConnectionErrorSuperToast(context);
							} else {
								ToastManager.showErrorMessageServerSuperToast(context, symbolsError);
							}

						}

						@Override
						public void onServerFinish(List<?> list) {
							updateDialog.dismiss();
							if (Utils.checkLista(list)) {
								Libraries lib = (Libraries) list.get(0);
								((TextView) findViewById(R.id.libName)).setText(libNameView.getText().toString());
								// The returned library JSON is parsed again as a Profile; its
								// libraries replace the signed-in user's folders, and the user is
								// saved back to the application.
								List<?> listUser = JSONParser.getObjetosString(lib.getJson(), activity, "Profile");
								if (listUser != null) {
									Profile profile = (Profile) listUser.get(0);
									ArrayList<Libraries> myList2 = profile.getLibraries();
									AppApplication.getApplication(activity).getMyUser().setFolders(myList2);
									AppApplication.getApplication(activity).updateAppUser(
											AppApplication.getApplication(activity).getMyUser());
								}
								// The picked picture is shown in view mode only after the server
								// has accepted the update.
								if (bitmapCamera != null) {
									libImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
									libImage.setPadding(0, 0, 0, 0);
									LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), context.getResources().getDimensionPixelSize(R.dimen.iconXBig));
									lparams.gravity = Gravity.CENTER_VERTICAL;
									libImage.setLayoutParams(lparams);
									libImage.setImageBitmap(bitmapCamera);
								}
							} else {
								ToastManager.showConnectionErrorSuperToast(context);
							}
						}

						@Override
						public void onDatabaseFinish(List<?> lista) {

						}
					});
		} else {
			ToastManager.showErrorMessageSuperToast(this, context.getString(R.string.error_lib_name));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result replaces the stored bitmap, so a null result clears any picture picked
		// earlier.
		bitmapCamera = tpm.onTakePictureResult(requestCode, resultCode, data);

		if (bitmapCamera != null) {
			libImageEdit.setScaleType(ImageView.ScaleType.CENTER_CROP);
			libImageEdit.setPadding(0, 0, 0, 0);
			libImageEdit.setImageBitmap(bitmapCamera);
		}
	}

	@Override
	protected void onPause() {
		// Undoes what onResume started: toasts are cancelled, the sync service stops, the receiver
		// is unregistered and the banner timer is paused.
		SuperActivityToast.cancelAllSuperActivityToasts();
		SyncService.stopService(getApplicationContext());
		unregisterReceiver(traceReceiver);
		if (adManager != null)
			adManager.cancelBannerTimer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start Sync Service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O, starting a service from the app needs startForegroundService; older
			// versions use startService.
			ContextCompat.startForegroundService(this, new Intent(getApplicationContext(), SyncService.class));
		} else {
			startService(new Intent(getApplicationContext(), SyncService.class));
		}
		// Registration here pairs with the unregister in onPause, so the receiver is only active
		// while the screen is in the foreground.
		registerReceiver(traceReceiver, new IntentFilter("com.fenteno.androidapp.intent.action.LOGOUT"));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Forwards the stop to the API client.
		api.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the API client and any ads before the activity is destroyed.
		api.onDestroy();
		if (adManager != null) {
			adManager.destroyBanner();
			adManager.destroyInterstitial();
			adManager.cancelBannerTimer();
		}
		super.onDestroy();
	}


}
