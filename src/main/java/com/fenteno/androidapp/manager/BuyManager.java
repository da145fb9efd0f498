/*
 * Handles redeeming a book edition against the user's redemption limit. canRedeemEdition asks the
 * server for a CanRedeem record for an edition and hands the first result to the listener's
 * onCanRedeem. showExchangeBook takes such a record and builds a confirmation dialog. The dialog
 * shows the redeemed editions, padded with blank Book entries up to the limit. When the user
 * confirms and is under the limit, the dialog posts a purchase request, and its result reaches
 * onBuyBookFinish. The isDialogShow flag stops a second dialog from opening while one is up.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.CanRedeem;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.BooksRedeemedAdapter;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.HashMap;
import java.util.List;

public class BuyManager {

	/**
	 * Callbacks to the caller. onBuyBookFinish(true) fires only after the purchase endpoint
	 * answers with status 200. onBuyBookFinish(false) fires when the user cancels, or confirms
	 * while already at the limit.
	 */
	public interface BuyManagerListener {

		public void onBuyBookFinish(Boolean success);
		
		public void onCanRedeem(CanRedeem list);
	}
	
	private static final String TAG = "BuyManager";

	
	private Context context;
	
	private Activity activity;
	private ApiClient24Symbols api;
	private AppApplication aplication;
	/**
	 * This class never shows this toast. Each canRedeemEdition callback dismisses it if it is
	 * showing.
	 */
	private SuperActivityToast pDialog;
	
	/**
	 * Set before the dialog is built and cleared by each of the dialog's three handlers (OK, KO,
	 * cancel). While it is true, a further showExchangeBook call does nothing.
	 */
	private boolean isDialogShow = false;
	

	/**
	 * Keeps the activity for dialogs, inflation and strings. Also keeps its application context,
	 * cast to AppApplication, to read the signed-in user's auth token.
	 */
	public BuyManager(Activity activity, ApiClient24Symbols api) {
		this.context = activity.getApplicationContext();
		this.api = api;
		this.activity = activity;
		this.aplication = (AppApplication) context.getApplicationContext();
		this.pDialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.exchange));
	}

	public void showExchangeBook(final int id, final CanRedeem editions, boolean downloadBook, final BuyManagerListener listener) {
		if (!isDialogShow) {
			isDialogShow = true;
			final CustomDialog cd = new CustomDialog(activity, false);
			cd.setTextTitle(activity.getString(R.string.exchange));
			// Redemption counts as full only when the redeemed count equals the limit exactly. For
			// example, with limit 3 and 3 redeemed, the KO button is hidden. With 2 redeemed, both
			// buttons show.
			if (editions.getEditions_redeemed().size() == editions.getEditions_limit()) {
				cd.setKOButtonVisibility(View.GONE);
			}else {
				cd.setKOButtonVisibility(View.VISIBLE);
			}
			// Evaluated once when the dialog is built. The OK handler uses this snapshot rather
			// than re-reading the record.
			final boolean canRedeemMore = editions.getEditions_redeemed().size() == editions.getEditions_limit() ? false : true;
			cd.setContent(exchangeView(editions, downloadBook));
			cd.setOnClickListenerKOButton(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					if (listener !=null) listener.onBuyBookFinish(false);
					isDialogShow = false;
					cd.dismiss();
					
				}
			});
			cd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener !=null) listener.onBuyBookFinish(false);
					isDialogShow = false;
					cd.dismiss();
				}
			});
			
			cd.setOnClickListenerOkButton(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Under the limit, the listener is not called here. sendExchangeEdition calls
					// onBuyBookFinish(true) later, but only on a 200 response.
					if (canRedeemMore) {
						sendExchangeEdition(id, listener);
					}else {
						if (listener !=null) listener.onBuyBookFinish(false);
					}
					
					isDialogShow = false;
					cd.dismiss();
				}
			});
			
			// Avoids attaching a dialog window to an activity that is already finishing.
			if (!activity.isFinishing()) cd.show();
		}
	}
	
	/**
	 * Builds the dialog body. downloadBook picks the layout variant. Both branches pad the
	 * redeemed list with empty Book objects, so the grid shows one cell per slot up to the limit.
	 */
	private View exchangeView(final CanRedeem editions, Boolean downloadBook) {
		View rootView;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (downloadBook) {
			rootView = inflater.inflate(R.layout.layout_exchange_and_download_books, null);
		}else {
			rootView = inflater.inflate(R.layout.layout_exchange_books, null);
		}
		
		Utils.overrideFonts(activity, rootView.findViewById(R.id.parent));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 10);
		rootView.setLayoutParams(params);

		GridView gridBooks = (GridView) rootView.findViewById(R.id.gridBooksRedeemed);
		GridView gridBooksFull = (GridView) rootView.findViewById(R.id.gridBooksRedeemedFull);
		
		// At full capacity the padding loop adds nothing, because the size already equals the
		// limit.
		if (editions.getEditions_redeemed().size() == editions.getEditions_limit()) {
			//OCULTAR ADVERTENCIA Y MOSTRAR LISTA CANJEADOS
			rootView.findViewById(R.id.exchangeEmpty).setVisibility(View.GONE);
			rootView.findViewById(R.id.exchangeFull).setVisibility(View.VISIBLE);
			
			List data = editions.getEditions_redeemed();
			for (int i = editions.getEditions_redeemed().size(); i < editions.getEditions_limit(); i++) {
				data.add(new Book());
			}
			
			gridBooksFull.setAdapter(new BooksRedeemedAdapter(activity, data, true));
		}else {
			//OCULTAR ADVERTENCIA Y MOSTRAR POSIBILIDAD DE CANJEADOS
			rootView.findViewById(R.id.exchangeEmpty).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.exchangeFull).setVisibility(View.GONE);
			
			// For example, with limit 3 and 1 redeemed, the loop adds 2 empty Book entries.
			// gridBooks then shows 3 cells.
			List data = editions.getEditions_redeemed();
			for (int i = editions.getEditions_redeemed().size(); i < editions.getEditions_limit(); i++) {
				data.add(new Book());
			}
			
			gridBooks.setAdapter(new BooksRedeemedAdapter(activity, data, true));
			
		}
		
		return rootView;
		
		
	}

	/**
	 * Posts to /edition/{id}/purchase.json with the auth token as a parameter. A null response
	 * shows an error dialog. Otherwise the body goes through ConnectionManager.handleError. Any
	 * non-200 status shows the server message, or a generic toast when the message is empty, and
	 * does not notify the listener.
	 */
	private void sendExchangeEdition(final int editionId, final BuyManagerListener listener) {

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("auth_token", aplication.getMyUser().getAuth_token());


		// A separate loading toast, local to this request, distinct from pDialog. The response
		// callback dismisses it before handling the data.
		final SuperActivityToast dialog = ToastManager.createLoadingSuperToast(activity, activity.getString(R.string.info_redeeming));
		if (!dialog.isShowing()) dialog.show();

		api.getRawDataByUrl(Constants.getBaseUrl() + "/edition/" + editionId + "/purchase.json", parameters, 
				new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object data) {
				
				if (dialog.isShowing()) dialog.dismiss();
				if (data == null) {
					AppDialog.showErrorDialog(activity, activity.getString(R.string.error_redeeming));
				}else {
					SymbolsError e = ConnectionManager.handleError((String)data);
					if (e.getStatus() == 200) {
						if (listener !=null) listener.onBuyBookFinish(true);
					}else {
						if (StringUtils.isEmpty(e.getMessage())) {
							ToastManager.showErrorMessageSuperToast(activity, activity.getString(R.string.ups));
						}else {
							ToastManager.showErrorMessageServerSuperToast(activity, e);
						}
					}
				}
			}
			
		});
	}

	/**
	 * Sends the auth token in the query string. Both the onDatabaseFinish and onServerFinish paths
	 * pass list.get(0) to onCanRedeem when Utils.checkLista accepts the list. Otherwise they show
	 * a connection-error toast.
	 */
	public void canRedeemEdition(int editionId, final BuyManagerListener listener) {
		
		api.getListaCanRedeemByUrl(Constants.getBaseUrl() + "/can_redeem/" + editionId + ".json?auth_token=" + aplication.getMyUser().getAuth_token(), 
				new ApiClient24Symbols.ApiClient24SymbolsListener() {

			@Override
			public void onDatabaseFinish(List<?> list) {
				if (pDialog.isShowing()) pDialog.dismiss();
				if (Utils.checkLista(list)) {
					CanRedeem item = (CanRedeem) list.get(0);
					if (listener !=null) listener.onCanRedeem(item);
				}else {
					ToastManager.showConnectionErrorSuperToast(context);
				}
				
			}

			@Override
			public void onServerFinish(List<?> list) {
				if (pDialog.isShowing()) pDialog.dismiss();
				if (Utils.checkLista(list)) {
					// A Boolean first element is passed over without a toast and without calling
					// the listener.
					if (!(list.get(0) instanceof Boolean)) {
						CanRedeem item = (CanRedeem) list.get(0);
						if (listener !=null) listener.onCanRedeem(item);
					}
				}else {
					ToastManager.showConnectionErrorSuperToast(context);
				}
				
			}

			@Override
			public void onServerError(SymbolsError e) {
				if (pDialog.isShowing()) pDialog.dismiss();
				// A server error with an empty message falls back to the generic connection-error
				// toast.
				if (StringUtils.isEmpty(e.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(context);
				}else {
					ToastManager.showErrorMessageServerSuperToast(context, e);
				}
					
			}
		});
	
	}

	private void setDataRedeem(List<?> list) {
	}
	
}
