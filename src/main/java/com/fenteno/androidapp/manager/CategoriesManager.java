/*
 * Builds the categories screen: it inflates the layout, binds an adapter to a list that is filled
 * asynchronously from the API, and opens a CategoryFragment on MainActivity when a row is clicked.
 * createCategoriesView must run first, because it creates pDialog, the list and the adapter that
 * loadData and setDataCategories rely on, and it starts loadData at its end. The adapter holds the
 * same list instance, so results are applied by clearing and refilling that list and then
 * notifying the adapter. Navigation and action-bar changes take effect only when the host Activity
 * is a MainActivity.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Categories;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.ListCategoriesAdapter;
import com.fenteno.androidapp.fragments.CategoryFragment;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoriesManager {

	private static final String TAG = "CategoriesManager";
	private ApiClient24Symbols api;
	private Activity context;
	/**
	 * Optional dialog, set only by the second constructor; when present it is dismissed before a
	 * category is opened.
	 */
	private CustomDialog cd;
	
	private int mLastFirstVisibleItem = 1;
	private SuperActivityToast pDialog;
	private ListView listView;
	private String name;
	private TextView number;	
	private ListCategoriesAdapter adapter;
	private List<Categories> list;
	private Categories category;
	
	public CategoriesManager(Activity context, ApiClient24Symbols api){
		this.context = context;
		this.api = api;
	}
	
	public CategoriesManager(Activity context, ApiClient24Symbols api, CustomDialog cd){
		this.context = context;
		this.api = api;
		this.cd = cd;
	}
	
	public View createCategoriesView(LayoutInflater inflater) {
		if (context instanceof MainActivity){
			MainActivity home = (MainActivity)context;
			home.getSupportActionBar().show();
		}
		// A null inflater falls back to one built from the Activity; inflating with a null parent
		// means the root's XML layout params are not applied.
		View view=(inflater == null ? LayoutInflater.from(context)
                : inflater).inflate(R.layout.fragment_categories, null);
		Utils.overrideFonts(context,view.findViewById(android.R.id.content));
		
		// The loading toast is created here so that loadData can show it.
		pDialog = ToastManager.createLoadingSuperToast(context, context.getString(R.string.info_loading_data));
		listView = (ListView) view.findViewById(R.id.listView);
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(context.getString(R.string.categories));
		number = (TextView) view.findViewById(R.id.number);

		// The adapter wraps this exact list instance, so later updates must mutate it rather than
		// replace the field.
		list = new ArrayList<Categories>();
		adapter = new ListCategoriesAdapter(context, list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (cd != null)
					cd.dismiss();
				// arg2 is the clicked position, used as an index into list, the same list the
				// adapter was given.
				switchFragment(new CategoryFragment(list.get(arg2).getName(), api, list.get(arg2).getCategory_path()));
			}

		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Reacts only to scroll events from this screen's list, recording its first
				// visible position.
				if(view.getId() == listView.getId()) {
				    final int currentFirstVisibleItem = listView.getFirstVisiblePosition();

				    mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					Log.i("a", "scrolling stopped...");
				}
			}
		});
		// Loading starts only after the adapter and listeners are in place, so even a fast reply
		// has a list to update.
		loadData();
		return view;
	}
	
	/**
	 * Carga la lista de categorías.
	 */
	private void loadData() {
		// The request carries the logged-in user's auth token and the device language code, such
		// as "es", as query parameters.
		AppApplication aplication = (AppApplication)context.getApplication();
		pDialog.show();
		
		api.getListaCategoriesByUrl("https://api.bookclub.example/api/v4/categories.json?auth_token="
						+ aplication.getMyUser().getAuth_token()
						+ "&locale=" + Locale.getDefault().getLanguage(),
				new ApiClient24Symbols.ApiClient24SymbolsListener() {

					// The loader is dismissed first; a list accepted by Utils.checkLista is
					// applied unless its first element is a Boolean, which leaves the current rows
					// as they are; any other list shows a connection error.
					@Override
					public void onServerFinish(List<?> arg0) {
						if (pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
						if (Utils.checkLista(arg0)) {
							if (!(arg0.get(0) instanceof Boolean))
								setDataCategories(arg0);
						} else {
							ToastManager.showConnectionErrorSuperToast(context);
						}
					}

					@Override
					public void onDatabaseFinish(List<?> lista) {
						if (pDialog != null && pDialog.isShowing())
							pDialog.dismiss();
						if (Utils.checkLista(lista)) {
							setDataCategories(lista);
						} else {
							ToastManager.showConnectionErrorSuperToast(context);
						}
					}

				});
	}

	/**
	 * toUpperCase uses the default locale, and a null name would throw here.
	 */
	private void switchActionBarName(String name){
		if (context != null && context instanceof MainActivity){
			MainActivity home = (MainActivity)context;
			TextView actionTitle = (TextView) home.getSupportActionBar()
	                .getCustomView().findViewById(R.id.textTitle);
			actionTitle.setText(name.toUpperCase());
		}
	}
	/**
	 * The first element must be a Categories wrapper whose items hold the real entries; a reply of
	 * one wrapper with 12 nested categories yields 12 rows.
	 */
	private void setDataCategories(List<?> arg0) {
		List<Categories> listCategories = ((Categories) arg0.get(0)).getItems()
				.getCategories();
		list.clear();
		list.addAll(listCategories);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * When the host is not a MainActivity, the fragment is simply not shown.
	 */
	private void switchFragment(Fragment fragment){
		if (context != null && context instanceof MainActivity){
			MainActivity home = (MainActivity)context;
			home.switchContent(fragment);
		}
	}
}
