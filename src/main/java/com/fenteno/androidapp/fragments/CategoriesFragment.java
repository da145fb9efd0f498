/*
 * Lists the available categories in a staggered grid, filling in the layout, adapter and loading
 * hooks of BaseFragment. getAdapter creates the backing list and adapter, and setData later
 * refills that same list in place, so setData depends on getAdapter having run. onViewCreated sets
 * the loading toast text, the title and the column count. loadData requests categories for the
 * user's token and the device language, then passes a result to setData or shows an error toast.
 */
package com.fenteno.androidapp.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Categories;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.ListCategoriesAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoriesFragment extends BaseFragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = "CategoriesFragment";
	
	private List<Categories> list;
	private String name;
	private ListCategoriesAdapter adapter;
	
	public CategoriesFragment(){}
	
	public CategoriesFragment(ApiClient24Symbols api) {
		super();
		this.api = api;
	}
	
	public CategoriesFragment(String name, ApiClient24Symbols api) {
		super();
		this.name = name;
		this.api = api;
	}

	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_categories;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pDialog.setText(getActivity().getString(R.string.info_loading_data).toUpperCase());
		
		TextView txtName = (TextView) view.findViewById(R.id.name);
		txtName.setText(getActivity().getString(R.string.categories));
		
		((StaggeredGridLayoutManager) staggeredGridLayoutManager).setSpanCount(getResources().getInteger(R.integer.num_cols_categories));
	}

	@Override
	protected void setData(List<?> list, int page) {
		// Only the first element is read, and its nested categories replace the whole list, so the
		// page argument has no effect.
		ArrayList<Categories> cats = ((Categories) list.get(0)).getItems().getCategories();
		// Clearing and refilling the same list keeps the adapter's reference valid, which is why
		// notifyDataSetChanged is enough.
		this.list.clear();
		this.list.addAll(cats);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void loadData(int page) {
		pDialog.show();
		// The locale parameter is the default locale's language code, such as "en".
		String urlData = Constants.getBaseUrl() + "/categories.json?auth_token=" 
				+ aplication.getMyUser().getAuth_token() 
				+ "&locale=" + Locale.getDefault().getLanguage();
		api.getListaCategoriesByUrl(urlData, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			
			@Override
			public void onServerFinish(List<?> list) {
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
				if (Utils.checkLista(list)) {
					// A Boolean first element is not category data and leaves the grid unchanged.
					if (!(list.get(0) instanceof Boolean)) {
						setData(list, 0);
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}
			
			@Override
			public void onServerError(SymbolsError error) {
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
				// An error with no message gets the generic connection toast; otherwise the
				// server's message is shown.
				if (StringUtils.isEmpty(error.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				} else {
					ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
				}
			}
			
			@Override
			public void onDatabaseFinish(List<?> list) {
				if (pDialog != null) {
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
				if (Utils.checkLista(list)) {
					setData(list, 0);
				} else {
					ToastManager.showConnectionErrorSuperToast(getActivity());
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public RecyclerView.Adapter getAdapter() {
		// Each call creates a fresh list and adapter, which setData then fills.
		list = new ArrayList<Categories>();
		adapter = new ListCategoriesAdapter(getActivity(), list);
		return adapter;
	}

}
