/*
 * Shows a user's libraries in a list, with public ones first. When the view is created, it makes
 * sure an API client and a user exist. On the logged-in user's own page, it also wires the
 * create-library buttons to a LibrariesDialog. Each onResume either requests the profile from the
 * server or reuses the one already held, and both paths go through setDataLibraries, then
 * createLibraries, then createLibrariesUI. When the dialog reports a new library, the held profile
 * is updated and the profile is requested again.
 */
package com.fenteno.androidapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.Profile;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.LibrariesAdapter;
import com.fenteno.androidapp.dialogs.LibrariesDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LibrariesFragment extends Fragment {
	
	private static final String TAG = "LibrariesFragment";
	
	private View contentView;
	private Context context;
	private ListView listLib;
	/**
	 * Holds the first visible list position, overwritten on every scroll event of listLib.
	 */
	private int mLastFirstVisibleItem = 1;
	private boolean more = true;
	private AppApplication aplication;
	private SuperActivityToast pDialog;
	private Button newLibButton;
	
	private LibraryBooks librarieBooks;

	/**
	 * Once set, by a constructor or by a server or cache result, onResume redisplays this profile
	 * instead of requesting it again.
	 */
	private Profile profile;
	/**
	 * Copied from the profile in setDataLibraries.
	 */
	private int ownerId;
	
	private List<Libraries> libraries;
	/**
	 * Built by createLibraries, public libraries first; it must be set before createLibrariesUI
	 * reads it.
	 */
	private List<Libraries> librariesOrdered;
	private LibrariesDialog librariesDialog;
	private ApiClient24Symbols api;
	private User user;
	private String name;

	/**
	 * Used when the system rebuilds the fragment: api is rebuilt and user falls back to the
	 * logged-in user when the view is created.
	 */
	public LibrariesFragment(){
	}

	/**
	 * With a profile given, the first onResume shows it without a request.
	 */
	public LibrariesFragment(ApiClient24Symbols api, Profile profile, User user){
		this.api = api;
		this.profile = profile;
		this.user = user;
	}

	public LibrariesFragment(ApiClient24Symbols api, User user){
		this.api = api;
		this.user = user;
	}

	public LibrariesFragment(String name, ApiClient24Symbols api, User user){
		this.name = name;
		this.api = api;
		this.user = user;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		Log.w("AAAAAA", "onCreateView ");
		MainActivity activity = null;
		if(getActivity() instanceof MainActivity){
			activity = (MainActivity) getActivity();
		}
		// The api is null after the system rebuilds the fragment through the no-argument
		// constructor.
		if(api == null){
			api = new ApiClient24Symbols(getActivity());
		}

		// Only onLibraryCreated acts: it replaces the profile's libraries with a copy of the new
		// list, then reloads from the server.
		librariesDialog = new LibrariesDialog(getActivity(), new LibrariesDialog.LibrariesListener() {
			@Override
			public void onLibraryCreated(List<Libraries> libraries) {
				if(profile != null){
					profile.setLibraries(new ArrayList<>(libraries));
				}
				loadData();
			}

			@Override
			public void onBookAdded() {

			}

			@Override
			public void onDeleteBook(Book book, int pos) {

			}

			@Override
			public void onEndBook(Book book, int pos) {

			}

			@Override
			public void onFollowLib() {

			}

			@Override
			public void onUnfollowLib() {

			}
		});

		contentView = inflater.inflate(R.layout.fragment_libraries, null);
		// Created here but shown only by loadData, and only when no profile is held yet.
		pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_books));
		context = getActivity();
		aplication = (AppApplication) getActivity().getApplication();
		if (user == null) {
			user = aplication.getMyUser();
		}
		listLib = (ListView) contentView.findViewById(R.id.listLib);

		View header = LayoutInflater.from(context).inflate(R.layout.button_new_library, null);

		// Only the owner of the page gets the create-library header. It is added here, before
		// createLibrariesUI sets the adapter, because older platform versions reject headers added
		// after setAdapter.
		if (user.getId() == aplication.getMyUser().getId()){
			listLib.addHeaderView(header);
			newLibButton = (Button) contentView.findViewById(R.id.addNew);
			newLibButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					librariesDialog.createNewLibrary();
				}
			});
			// Both the button in the layout and the copy in the list header open the same create
			// dialog.
			header.findViewById(R.id.addNew).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					librariesDialog.createNewLibrary();
				}
			});
		}
		
		return contentView;
	}

	/**
	 * Dismisses the loading toast and binds a new adapter over librariesOrdered on every call, so
	 * each resume rebuilds the list from the current ordering.
	 */
	private void createLibrariesUI() {

		
		if (pDialog.isShowing()) {
			pDialog.dismiss();
		}

		com.jalrator.apiclient.utils.Log.w("AAAAAA", "librariesOrdered size: " + librariesOrdered.size());
		LibrariesAdapter adapter = new LibrariesAdapter(context, librariesOrdered, api, user);
		listLib.setAdapter(adapter);
		listLib.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only scroll events from listLib update the stored position.
				if (view.getId() == listLib.getId()) {
					final int currentFirstVisibleItem = listLib.getFirstVisiblePosition();
					mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					com.jalrator.apiclient.utils.Log.i("a", "scrolling stopped...");
				}
			}
		});
	}

	/**
	 * Requests the viewed user's profile; for user id 42 the URL is base URL +
	 * "/user/42/profile.json?auth_token=" followed by the logged-in user's token. The loading
	 * toast appears only when nothing is on screen yet.
	 */
	private void loadData() {
		Log.w("AAAAAA", "loadData ");
		if(profile == null) {
			pDialog.show();
		}
		api.getListaProfileByUrl(Constants.getBaseUrl() + "/user/" + user.getId() +
						"/profile.json?auth_token=" + aplication.getMyUser().getAuth_token(),
				new ApiClient24Symbols.ApiClient24SymbolsListener() {

					@Override
					public void onServerFinish(List<?> list) {
						Log.w("AAAAAA", "onServerFinish ");
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						if (Utils.checkLista(list)) {
							Log.w("AAAAAA", "onServerFinish 1 ");
							// A Boolean first element carries no profile, so the list is left as
							// it was.
							if (list.get(0) instanceof Boolean) {
								Log.w("AAAAAA", "onServerFinish 2 ");
							} else {
								Log.w("AAAAAA", "onServerFinish 3 ");
								// Skips the update when the callback arrives after the activity
								// has gone or is finishing.
								if (getActivity() != null && !getActivity().isFinishing()) {
									Log.w("AAAAAA", "onServerFinish 4 ");
									profile = (Profile) list.get(0);
									setDataLibraries();
								}
							}
						} else {
							Log.w("AAAAAA", "onServerFinish 5 ");
							ToastManager.showConnectionErrorSuperToast(getActivity());
						}
					}

					@Override
					public void onDatabaseFinish(List<?> list) {
						Log.w("AAAAAA", "onDatabaseFinish ");
						// Cached data is only used while offline
						if (getActivity() != null && !Utils.checkConnectionStatus(getActivity())) {
							// When a connection is present, the cached result is ignored and the
							// server callback updates the screen instead.
							Log.w("AAAAAA", "onDatabaseFinish 1 ");
							if (pDialog != null && pDialog.isShowing()) {
								pDialog.dismiss();
							}
							if (Utils.checkLista(list)) {
								Log.w("AAAAAA", "onDatabaseFinish 2 ");
								if (getActivity() != null && !getActivity().isFinishing()) {
									Log.w("AAAAAA", "onDatabaseFinish 3 ");
									profile = (Profile) list.get(0);
									setDataLibraries();
								}
							} else {
								Log.w("AAAAAA", "onDatabaseFinish 4 ");
								ToastManager.showConnectionErrorSuperToast(getActivity());
							}
						}
					}

					@Override
					public void onServerError(SymbolsError error) {
						Log.w("AAAAAA", "onServerError ");
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(getActivity());
						} else {
							ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
						}
					}
				});
		
	}

	/**
	 * A non-empty library list shows the list and hides the empty view and, for the owner, the
	 * layout button; the header button inside the list stays. An empty list does the reverse.
	 */
	private void setDataLibraries() {
		Log.w("AAAAAA", "setDataLibraries ");
		libraries = profile.getLibraries();
		ownerId = profile.getOwner_id();

		if (Utils.checkLista(libraries)) {
			listLib.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.empty).setVisibility(View.GONE);
			if (user.getId() == aplication.getMyUser().getId()) {
				newLibButton.setVisibility(View.GONE);
			}
			Log.w("AAAAAA", "setDataLibraries ");
			createLibraries();
		} else {
			Log.w("AAAAAA", "setDataLibraries ELSE");
			listLib.setVisibility(View.GONE);
			contentView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			if (user.getId() == aplication.getMyUser().getId()) {
				newLibButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only libraries whose private flag equals "false", in any case, count as public; a null or
	 * any other value counts as private. For flags "false", "true", null, "FALSE", the order
	 * becomes the 1st, 4th, 2nd and 3rd library, and each group keeps its original order.
	 */
	private void createLibraries() {
		List<Libraries> public_libraries = new ArrayList<Libraries>();
		List<Libraries> private_libraries = new ArrayList<Libraries>();
		com.jalrator.apiclient.utils.Log.w("AAAAAA", "libraries size: " + libraries.size());
		for (Libraries libraries : libraries) {
			if (libraries.getPrivate_() != null && libraries.getPrivate_().equalsIgnoreCase("false")) {
				public_libraries.add(libraries);
			} else {
				private_libraries.add(libraries);
			}
		}
		
		// Public libraries are listed first, then the rest
		librariesOrdered = new ArrayList<Libraries>();
		librariesOrdered.addAll(public_libraries);
		librariesOrdered.addAll(private_libraries);
		com.jalrator.apiclient.utils.Log.w("AAAAAA", "librariesOrdered size: " + librariesOrdered.size());
		createLibrariesUI();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes results on so that flows started by the dialog can finish.
		librariesDialog.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		Log.w("AAAAAA", "onResume ");
		// The first resume fetches from the server. Later resumes redraw the held profile without
		// a new request.
		if(profile == null) {
			loadData();
		}else{
			setDataLibraries();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		// The api client is told to stop and destroy alongside the fragment's own lifecycle.
		api.onStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		api.onDestroy();
	}

}
