/*
 * Downloads book editions for the current user and keeps their stored copies. checkDownloadEdition
 * fetches an edition manifest from the server and acts on its status. On success,
 * startDownloadBook, startDownloadResources and startDownloadChapters run in that order, each
 * started from the previous step's callback. The chain ends in finishDownload or setErrorChapter.
 * The in-flight id list, the edition, resource-manager and chapter-manager tables and the one
 * progress dialog are shared by this chain and by stop, start and cancel. Other methods read or
 * write saved editions through DatabaseHandler or InternalStorageManager, and show the cancel,
 * delete, premium and geoblock dialogs.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalrator.apiclient.connection.Connection;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.CanRedeem;
import com.jalrator.apiclient.model.Edition;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.dialogs.PaymentDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsManager {

	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------

	private static final String TAG = "DownloadsManager";

	// ------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------

	private Activity mActivity;
	/**
	 * Created once by getSharedInstance with the first Activity passed to it. The constructor is
	 * public, so other instances can still exist beside it.
	 */
	public static DownloadsManager sharedInstance = null;

	/**
	 * Reassigned each time checkDownloadEdition starts a new download, so cancelDownload dismisses
	 * whichever dialog was created last.
	 */
	private ProgressDialog pDialog;
	private DownloadNotificationManager downloadNotificationManager;

	/**
	 * Ids with a download in progress. checkDownloadEdition uses this to choose between starting a
	 * download and offering to cancel one. An arriving manifest is also used only if its id is
	 * still listed.
	 */
	private ArrayList<Integer> listIdDownloading;
	private InternalStorageManager ism;

	/**
	 * Book objects of the downloads in progress, returned to callers by getBooksDownloading.
	 */
	private ArrayList<Book> booksDownloading;
	/**
	 * Assigned only in launchPremiumDialog; onActivityResult forwards results to it.
	 */
	private PaymentDialog paymentDialog;

	/**
	 * Resource and chapter managers, stored by book id so stopDownload, startDownload and
	 * cancelDownload can reach the active one.
	 */
	private HashMap<Integer, DownloadResourcesManager> drmTable;
	private HashMap<Integer, DownloadChaptersManager> dcmTable;
	/**
	 * Holds the Edition parsed from the manifest from the time it arrives until finishDownload,
	 * setErrorChapter or cancelDownload removes it.
	 */
	private HashMap<Integer, Edition> editionTable;
	/**
	 * Picasso keeps only weak references to Target objects, so each pending cover target is kept
	 * here until one of its callbacks removes it.
	 */
	private final List<Target> coverTargets = new ArrayList<Target>();

	int loopCount = 10;
	
	/**
	 * Later calls ignore their activity argument once the instance exists; checkDownloadEdition is
	 * where the stored Activity gets replaced.
	 */
	public static synchronized DownloadsManager getSharedInstance(Activity activity) {
		if (sharedInstance == null) {
			sharedInstance = new DownloadsManager(activity);
		}
		return sharedInstance;
	}

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------

	public DownloadsManager(Activity activity) {
		// This Activity supplies strings, dialogs, database handlers and the user's auth token to
		// the methods below.
		this.mActivity = activity;
		this.downloadNotificationManager = new DownloadNotificationManager(activity);
		this.ism = new InternalStorageManager(activity);
		this.listIdDownloading = new ArrayList<Integer>();
		this.booksDownloading = new ArrayList<Book>();

		this.drmTable = new HashMap<Integer, DownloadResourcesManager>();
		this.dcmTable = new HashMap<Integer, DownloadChaptersManager>();
		this.editionTable = new HashMap<Integer, Edition>();
	}

	// ------------------------------------------------------------------------
	// Download Management
	// ------------------------------------------------------------------------

	public void checkDownloadEdition(final Activity activity, final int id, final DownloadFinishManagerListener listener) {
		// Later background callbacks and dialogs use the Activity of the most recent caller.
		this.mActivity = activity;

		// The id is registered before the request is sent, so a second tap during the request
		// opens the cancel dialog instead of starting a duplicate download.
		if (!isEditionDownloading(id)) {
			listIdDownloading.add(id);
			ToastManager.showDownloadingSuperToast(activity);

			// preparing progress dialog
			pDialog = new ProgressDialog(activity);
			pDialog.setMessage(activity.getString(R.string.info_downloading_book));
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);

			// Each dialog in this class is shown only while its Activity is not finishing.
			if (!Utils.isActivityFinishing(activity))
				pDialog.show();

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... voids) {
					return Connection.getStringFromUrl(mActivity, Constants.getBaseUrl() + "/edition/" +
							id + "/download.json?auth_token=" + ((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token()
							+ "&basePATH=content://com.fenteno.androidapp/" + ism.getEditionResourceNameInternalStorage(String.valueOf(id)));
				}

				@Override
				protected void onPostExecute(String json) {
					// handleError turns the raw response into an error object whose status picks
					// one of the branches below.
					SymbolsError error = ConnectionManager.handleError(json);
					int status = error.getStatus();

					if (status == 200) {
						// cancelDownload removes the id while the request is in flight, so a late
						// 200 response is dropped instead of restarting the download.
						if (!isEditionDownloading(id))
							return;
						List<?> l = JSONParser.getObjetosString(json, mActivity, "Edition");
						// The Edition is stored under its book id, and startDownloadBook and the
						// steps after it look it up by that key.
						editionTable.put(((Edition) l.get(0)).getBook().getId(), (Edition) l.get(0));
						startDownloadBook(id, pDialog, listener);
					} else if (status == 201) {
						// Every non-200 branch dismisses the dialog and removes the id, so the
						// next tap starts a fresh download.
						pDialog.dismiss();
						// The cast to Integer selects remove(Object). remove(5) with an int would
						// remove the element at index 5, not the id 5.
						listIdDownloading.remove((Integer) id);
						List<?> l = JSONParser.getObjetosString(json, mActivity, "CanRedeem");
						if (Utils.checkLista(l)) {
							ApiClient24Symbols apiClient24Symbols = new ApiClient24Symbols(activity);
							new BuyManager(activity, apiClient24Symbols).showExchangeBook(id, (CanRedeem) l.get(0), true, new BuyManager.BuyManagerListener() {
								@Override
								public void onBuyBookFinish(Boolean success) {
									if (success)
										checkDownloadEdition(activity, id, listener);
								}

								@Override
								public void onCanRedeem(CanRedeem canRedeem) {
								}
							});
						}
					} else if (status == 404) {
						pDialog.dismiss();
						listIdDownloading.remove((Integer) id);
						List<?> l = JSONParser.getObjetosString(json, mActivity, "CanRedeem");
						if (Utils.checkLista(l)) {
							ApiClient24Symbols apiClient24Symbols = new ApiClient24Symbols(activity);
							new BuyManager(activity, apiClient24Symbols).showExchangeBook(id, (CanRedeem) l.get(0), true, new BuyManager.BuyManagerListener() {
								@Override
								public void onBuyBookFinish(Boolean success) {
									if (success)
										checkDownloadEdition(activity, id, listener);
								}

								@Override
								public void onCanRedeem(CanRedeem canRedeem) {
								}
							});
						}
					} else if (status == 401) {
						pDialog.dismiss();
						listIdDownloading.remove((Integer) id);
						Intent iLogout = new Intent();
						// The logout action name is built from the package name, for example
						// "<package>.intent.action.LOGOUT", and is sent as a broadcast.
						iLogout.setAction(mActivity.getPackageName() + ".intent.action.LOGOUT");
						mActivity.sendBroadcast(iLogout);
					} else if (status == 402) {

						pDialog.dismiss();
						listIdDownloading.remove((Integer) id);

						// Without a server message the premium dialog shows its default texts;
						// with one, the server's message, title and button are shown.
						if (StringUtils.isEmpty(error.getMessage()))
							showPremiumDialog(mActivity, true);
						else
							showPremiumDialog(mActivity, error.getMessage(), error.getTitle(), error.getButton(), error.getImage(), true);
					} else if (status == 403) {

						pDialog.dismiss();
						listIdDownloading.remove((Integer) id);

						// Same fallback as above, but for the geoblocked dialog.
						if (StringUtils.isEmpty(error.getMessage()))
							showGeoblockedDialog(mActivity);
						else
							showGeoblockedDialog(mActivity, error.getMessage(), error.getTitle(), error.getButton(), error.getImage());
					} else {
						pDialog.dismiss();
						listIdDownloading.remove((Integer) id);

						// A generic localized download error is shown unless the server sent its
						// own message.
						if (StringUtils.isEmpty(error.getMessage()))
							ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_downloading_book));
						else
							ToastManager.showErrorMessageServerSuperToast(mActivity, error);
					}

					super.onPostExecute(json);
				}

			}.execute();
		} else {
			showCancelDownloadDialog(mActivity, id);
		}
	}

	/**
	 * A null response is treated as an empty string. That string, or any text without an integer
	 * "status" field, makes JSON parsing throw, and the method then returns 0.
	 */
	private int getJsonStatus(String json) {
		if (json == null)
			json = "";
		int status = 0;

		try {
			JSONObject error = new JSONObject(json);
			status = error.getInt("status");

		} catch (JSONException e) {
			Log.e(TAG, "downloadEdition() -> Error in Json Downloading Edition: " + e.getMessage());
		}

		return status;
	}

	private void startDownloadBook(final int id, final ProgressDialog pDialog, final DownloadFinishManagerListener listener) {
		Log.w(TAG, "ADDING BOOK: " + id);
		// Reads the edition that onPostExecute stored in editionTable.
		Edition e = this.editionTable.get(id);
		e.getBook().setDownloaded(false);

		this.booksDownloading.add(e.getBook());

		// The notification and the dialog both get one step more than the chapter count; an
		// edition with 12 chapters gives a maximum of 13.
		downloadNotificationManager.createNotification(e.getBook().getId(), e.getBook().getTitle(), e.getChapters().size() + 1);

		pDialog.setMax(e.getChapters().size() + 1);

		// Resources are downloaded first; chapters start only from the resource manager's
		// callback.
		startDownloadResources(id, pDialog, listener);
	}

	private void startDownloadResources(final int id, final ProgressDialog pDialog, final DownloadFinishManagerListener listener) {
		Log.i(TAG, "Start download Resources");

		Edition ib = editionTable.get(id);

		// The resource manager writes into this edition's internal storage folder, using the
		// resources path from the manifest.
		DownloadResourcesManager drm = new DownloadResourcesManager(mActivity, ism.getEditionResourceNameInternalStorage(String.valueOf(ib.getBook().getId())), ib.getResources_path(), new DownloadResourcesManager.DownloadResourcesFinishManagerListener() {
			@Override
			public void onDownloadFinish(String path) {
				// A null path signals a failed resource download: the notification shows an error
				// and the edition is dropped from tracking.
				if (path == null) {
					downloadNotificationManager.error(id);
					setErrorChapter(ib);
				} else
					startDownloadChapters(id, pDialog, listener);
			}
		});
		drm.initDownload(id, pDialog, downloadNotificationManager);
		// The manager is stored after initDownload so stop, start and cancel can reach it by book
		// id.
		drmTable.put(ib.getBook().getId(), drm);
	}

	private void startDownloadChapters(final int id, final ProgressDialog pDialog, final DownloadFinishManagerListener listener) {
		final Edition ed = editionTable.get(id);

		// The chapter manager gets the whole Edition and reports one boolean when it is done.
		DownloadChaptersManager cm = new DownloadChaptersManager(mActivity, ed, new DownloadChaptersManager.DownloadChaptersFinishManagerListener() {
			@Override
			public void onDownloadFinish(boolean result) {
				if (result) {
					finishDownload(ed, listener);
				} else {
					setErrorChapter(ed);
				}
			}
		});
		cm.initDownload(pDialog, downloadNotificationManager);
		// Once stored, this manager takes priority over the resource manager in stopDownload,
		// startDownload and cancelDownload.
		dcmTable.put(ed.getBook().getId(), cm);
	}

	/**
	 * Used for both resource and chapter failures. It clears the in-memory tracking so the next
	 * tap starts again, then shows a chapter error toast.
	 */
	private void setErrorChapter(Edition e) {

		this.listIdDownloading.remove((Integer) e.getBook().getId());
		this.booksDownloading.remove(e.getBook());
		this.editionTable.remove(e.getBook().getId());

		ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_downloading_chapters));
	}

	/**
	 * Clears tracking first, so isEditionDownloading returns false for this id once the download
	 * has finished.
	 */
	private void finishDownload(Edition e, DownloadFinishManagerListener listener) {

		Log.w(TAG, "REMOVING BOOK: " + e.getBook().getId());
		this.booksDownloading.remove(e.getBook());
		this.listIdDownloading.remove((Integer) e.getBook().getId());
		this.editionTable.remove(e.getBook().getId());

		// toast download complete
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
				coverTargets.remove(this);

				if (bitmap != null) {
					BitmapDrawable b = new BitmapDrawable(mActivity.getResources(), bitmap);
					ToastManager.showDownloadedSuperToast(mActivity, b);
				} else
					ToastManager.showDownloadedSuperToast(mActivity, null);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {
				coverTargets.remove(this);
				ToastManager.showDownloadedSuperToast(mActivity, null);
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
			}
		};
		// Added before load so the target stays strongly referenced while Picasso fetches the
		// image.
		coverTargets.add(target);
		// The cover's list image is loaded at 45 by 60 pixels for the toast.
		Picasso.with(mActivity).load(e.getBook().getCover().getList()).resize(45, 60).into(target);

		// The listener is called right away and does not wait for the cover image.
		if (listener != null)
			listener.onDownloadFinish(e);

		Log.i(TAG, "Download finished!!");

	}

	/**
	 * When both managers exist the chapter manager is stopped, because chapters run only after
	 * resources have finished. An unknown id does nothing.
	 */
	public void stopDownload(int id) {

		DownloadChaptersManager cm = dcmTable.get(id);
		DownloadResourcesManager rm = drmTable.get(id);

		if (cm != null)
			cm.stopDownload();
		else if (rm != null)
			rm.cancelDownload();
	}

	/**
	 * Resumes with the same rule: the chapter manager if present, otherwise the resource manager.
	 */
	public void startDownload(int id) {

		DownloadChaptersManager cm = dcmTable.get(id);
		DownloadResourcesManager rm = drmTable.get(id);

		if (cm != null)
			cm.startDownload();
		else if (rm != null)
			rm.startDownload();
	}

	/**
	 * Dismisses the shared dialog, removes all tracking for the id and cancels whichever manager
	 * is active. It then removes the notification and deletes the edition's stored files.
	 */
	public void cancelDownload(int id) {

		if (this.pDialog.isShowing())
			this.pDialog.dismiss();

		if (this.editionTable.get(id) != null)
			this.booksDownloading.remove(this.editionTable.get(id).getBook());

		// Once this id is gone, a manifest response still in flight is discarded in onPostExecute.
		this.listIdDownloading.remove((Integer) id);
		this.editionTable.remove(id);

		DownloadChaptersManager cm = dcmTable.get(id);
		DownloadResourcesManager rm = drmTable.get(id);

		if (cm != null)
			cm.cancelDownload();
		else if (rm != null)
			rm.cancelDownload();

		this.downloadNotificationManager.remove(id);

		this.deleteDownload(id);
	}

	/**
	 * contains boxes the int, so it compares by value with the stored Integer ids.
	 */
	public boolean isEditionDownloading(int id) {
		return listIdDownloading.contains(id);
	}

	// ------------------------------------------------------------------------
	// Database Management
	// ------------------------------------------------------------------------

	public boolean addDownload(Edition e, boolean complete) {
		// The complete flag is set on the Edition before the write. Rows are stored under the
		// current user's auth token, and a new handler is opened and closed on each call.
		e.setComplete(complete);
		DatabaseHandler dbHandler = new DatabaseHandler(mActivity);
		boolean result = dbHandler.addDownload(e, ((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token());
		dbHandler.close();
		return result;
	}

	public void addDownloadBackground(Edition e, boolean complete) {
		e.setComplete(complete);
		final DatabaseHandler dbHandler = new DatabaseHandler(mActivity);
		// The handler is closed in the callback, after the background write has finished.
		dbHandler.add_update_DownloadDB_background(e, ((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token(), true, new DatabaseHandler.DatabaseListener() {
			@Override
			public void onDatabaseFinish(List<?> list) {
				dbHandler.close();
			}
		});
	}

	/**
	 * Writes the edition to internal storage, not to the database, and always returns true.
	 */
	public boolean updateDownload(Edition e, boolean complete) {
		ism.updateEditionInternalStorage(e);
		return true;
	}

	public void updateDownloadBackground(Edition e, boolean complete) {
		ism.updateEditionInternalStorageBackground(e);
	}

	/**
	 * The boolean from internal storage decides whether showDeleteDownloadDialog calls its
	 * listener.
	 */
	public boolean deleteDownload(int id) {
		boolean result = ism.deleteEditionInternalStorage(id, false);
		return result;
	}

	/**
	 * Reads from internal storage off the main thread and delivers the result on the main thread;
	 * a null listener is allowed.
	 */
	public void getDownloadByIdInBG(final int id, final DownloadManagerListener listener) {
		new AsyncTask<Void, Void, Edition>() {
			@Override
			protected Edition doInBackground(Void... params) {
				return getDownloadById(id);
			}

			@Override
			protected void onPostExecute(Edition edition) {
				if (listener != null)
					listener.onGetDownload(edition);

				super.onPostExecute(edition);
			}
		}.execute();
	}

	/**
	 * Reads internal storage, whereas checkDownloadById reads the database row for the current
	 * user.
	 */
	public Edition getDownloadById(int id) {
		Edition result = ism.getEditionInternalStorage(id);
		return result;
	}

	/**
	 * A download counts as complete when its edition exists in internal storage.
	 */
	public boolean isDownloadComplete(int id) {
		return ism.existEditionInternalStorage(id);
	}

	/**
	 * Looks up the row by id under the current user's auth token.
	 */
	public Edition checkDownloadById(int id) {
		DatabaseHandler dbHandler = new DatabaseHandler(mActivity);
		Edition result = dbHandler.getDownloadById(id, ((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token());
		dbHandler.close();
		return result;
	}

	public List<Edition> getAllDownload() {
		DatabaseHandler dbHandler = new DatabaseHandler(mActivity);
		List<Edition> result = dbHandler.getAllDownloads(((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token());
		dbHandler.close();
		return result;
	}

	public void getAllDownloadInternalStorageInBackground(final DownloadManagerListener listener) {
		ism.getAllEditionBookInternalStorageInBackground(listener);
	}

	public void getAllDownloadInBackground(final DatabaseHandler.DatabaseListener databaseListener) {
		final DatabaseHandler dbHandler = new DatabaseHandler(mActivity);

		// The caller's listener runs before the handler is closed.
		dbHandler.getAllDownloadFromDB(((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token(), new DatabaseHandler.DatabaseListener() {
			@Override
			public void onDatabaseFinish(List<?> list) {
				databaseListener.onDatabaseFinish(list);
				dbHandler.close();
			}
		});
	}

	public int getDownloadCount() {
		DatabaseHandler dbHandler = new DatabaseHandler(mActivity);
		// Counts only rows stored under the current user's auth token.
		int result = dbHandler.getDownloadsCount(((AppApplication) mActivity.getApplicationContext()).getMyUser().getAuth_token());
		dbHandler.close();
		return result;
	}

	// ------------------------------------------------------------------------
	// Dialog
	// ------------------------------------------------------------------------

	public void showCancelDownloadDialog(final Activity activity, final int id) {
		// After confirmation the whole cancelDownload sequence runs, including deletion of stored
		// files.
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setContent(AppDialog.createErrorView(activity, mActivity.getString(R.string.info_cancel_download)));

		cd.setColorOkButton(R.color.premium_color);

		cd.setTextTitle(mActivity.getString(R.string.cancel_download).toUpperCase());
		cd.setTextOkButton(mActivity.getString(R.string.cancel_download));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cd.dismiss();
				cancelDownload(id);
			}
		});

		if (!Utils.isActivityFinishing(activity))
			cd.show();
	}

	public void showDeleteDownloadDialog(final Activity activity, final int id, final DownloadDeleteManagerListener listener) {
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setContent(AppDialog.createErrorView(activity, mActivity.getString(R.string.info_delete_download)));

		cd.setColorOkButton(R.color.premium_color);

		cd.setTextTitle(mActivity.getString(R.string.delete).toUpperCase());
		cd.setTextOkButton(mActivity.getString(R.string.delete));
		cd.setOnClickListenerOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cd.dismiss();
				// The listener is called only when deletion returned true.
				if (deleteDownload(id) && listener != null)
					listener.onDownloadDeleteFinish();
			}
		});

		if (!Utils.isActivityFinishing(activity))
			cd.show();
	}

	public void showPremiumDialog(final Activity activity, final boolean download) {
		// With every text null, each part of the dialog falls back to a localized default.
		showPremiumDialog(activity, null, null, null, null, download);
	}

	public void showPremiumDialog(final Activity activity, final String message, final String title, final String button, final String image, final boolean download) {
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setContent(createPremiumView(message, download));

		// An empty title or button text falls back to a localized string.
		if (StringUtils.isEmpty(title))
			cd.setTextTitle(activity.getString(R.string.premium_).toUpperCase());
		else
			cd.setTextTitle(title);

		if (!StringUtils.isEmpty(button))
			cd.setTextOkButton(button);
		else
			cd.setTextOkButton(activity.getString(R.string.premium));

		cd.setOnClickListenerOkButton(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cd.dismiss();
				launchPremiumDialog(activity, download);
			}
		});

		// In read mode, when download is false, cancelling the dialog closes the reader if the
		// activity is a ReaderPagerActivity; otherwise it finishes the activity.
		cd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!download) {
					if (activity instanceof ReaderPagerActivity) {
						((ReaderPagerActivity) activity).closeReader();
					} else
						activity.finish();
				}
			}
		});

		if (!Utils.isActivityFinishing(activity))
			cd.show();

	}

	private void launchPremiumDialog(final Activity activity, final boolean download) {
		// In read mode, a successful subscription also closes the reader or finishes the activity.
		paymentDialog = new PaymentDialog(activity, new PaymentDialog.PaymentListener() {
			@Override
			public void onSubscriptionSuccess() {
				if (!download) {
					if (activity instanceof ReaderPagerActivity) {
						((ReaderPagerActivity) activity).closeReader();
					} else
						activity.finish();
				}
			}
		});

		// Without Google services, the subscriptions page of the host is opened with ACTION_VIEW
		// instead; paymentDialog is still assigned in that case.
		if (Utils.checkGoogleServices(activity)) {
			paymentDialog.show();
		} else {
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(Constants.getUrlHost() + "/subscriptions"));
			activity.startActivity(i);
		}
	}

	/**
	 * Text order: the server message if present, otherwise a download or a read premium message
	 * chosen by the flag. The first text view is hidden.
	 */
	private View createPremiumView(final String message, final boolean download) {

		View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_premium, null);
		Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));

		ImageView iv = (ImageView) v.findViewById(R.id.emptyImage);
		// getDimension gives the size in pixels, which is what the decoder expects.
		iv.setImageBitmap(Utils.decodeSampledBitmapFromResource(mActivity.getResources(), R.drawable.trophy_icon, (int) mActivity.getResources().getDimension(R.dimen.iconEmpty), (int) mActivity.getResources().getDimension(R.dimen.iconEmpty)));

		v.findViewById(R.id.emptyText1).setVisibility(View.GONE);

		if (!StringUtils.isEmpty(message))
			((TextView) v.findViewById(R.id.emptyText2)).setText(message);
		else if (download)
			((TextView) v.findViewById(R.id.emptyText2)).setText(mActivity.getString(R.string.error_premium_download));
		else
			((TextView) v.findViewById(R.id.emptyText2)).setText(mActivity.getString(R.string.error_premium_read));

		return v;
	}

	/**
	 * Same layout with a fixed subscribe message; the first text view is left visible here.
	 */
	private View createSubscribeView() {

		View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_premium, null);
		Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));

		ImageView iv = (ImageView) v.findViewById(R.id.emptyImage);
		iv.setImageBitmap(Utils.decodeSampledBitmapFromResource(mActivity.getResources(), R.drawable.trophy_icon, (int) mActivity.getResources().getDimension(R.dimen.iconEmpty), (int) mActivity.getResources().getDimension(R.dimen.iconEmpty)));

		((TextView) v.findViewById(R.id.emptyText2)).setText(mActivity.getString(R.string.error_subscribe_needed));

		return v;
	}

	private void showGeoblockedDialog(Activity activity) {
		this.showGeoblockedDialog(activity, null, null, null, null);
	}

	/**
	 * The server message and button text are used only when the title is non-empty. Otherwise the
	 * default geoblocked message and OK are shown, with no title. The dialog cannot be dismissed
	 * except through its button.
	 */
	private void showGeoblockedDialog(Activity activity, String message, String title, String button, String image) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String msgGeolocked = mActivity.getString(R.string.error_geolocked);
		String ok = mActivity.getString(R.string.ok);

		String msg = (StringUtils.isEmpty(title)) ? msgGeolocked : message;
		String b = (StringUtils.isEmpty(title)) ? ok : button;

		builder.setMessage(msg)
				.setCancelable(false)
				.setIcon(R.drawable.icon)
				.setPositiveButton(b, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		if (!StringUtils.isEmpty(title))
			builder.setTitle(title);

		AlertDialog alert = builder.create();

		if (!Utils.isActivityFinishing(mActivity))
			alert.show();
	}

	/**
	 * Parses the cover's list string as a Uri and decodes it through MediaStore. Any exception is
	 * logged and null is returned.
	 */
	private Bitmap getImageResource(Book b) {
		Bitmap result = null;

		try {
			Uri imageUri = Uri.parse(b.getCover().getList());
			result = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), imageUri);
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Error");
		}

		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// paymentDialog is assigned only in launchPremiumDialog, which must have run before this
		// is called.
		this.paymentDialog.onActivityResult(requestCode, resultCode, data);
	}

	// ------------------------------------------------------------------------
	// Listener
	// ------------------------------------------------------------------------

	public interface DownloadFinishManagerListener {
		/**
		 * Called from finishDownload after both resources and chapters succeed, with the finished
		 * Edition.
		 */
		void onDownloadFinish(Edition e);
	}

	public interface DownloadDeleteManagerListener {
		/**
		 * Called only after deleteDownload returned true.
		 */
		void onDownloadDeleteFinish();
	}

	public interface DownloadManagerListener {
		/**
		 * getDownloadByIdInBG calls this with the edition it read, which may be null.
		 */
		void onGetDownload(Edition e);

		void onGetAllDownloads(List<?> list);
	}

	// ------------------------------------------------------------------------
	// Getters && Setters
	// ------------------------------------------------------------------------

	public ArrayList<Book> getBooksDownloading() {
		// Returns the live list, so callers see downloads being added and removed.
		return booksDownloading;
	}

	public void setBooksDownloading(ArrayList<Book> booksDownloading) {
		// After replacement, startDownloadBook, finishDownload, setErrorChapter and cancelDownload
		// add to and remove from the new list.
		this.booksDownloading = booksDownloading;
	}
}
