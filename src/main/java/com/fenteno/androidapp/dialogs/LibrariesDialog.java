/*
 * Shows dialogs and sends server requests for a user's libraries: adding a book to a library,
 * creating a library (optionally with a book in it), deleting a library, following or unfollowing
 * one, removing a book and ending a reading. Each action calls a URL under Constants.getBaseUrl()
 * with the user's auth token. Success goes to the LibrariesListener and to toasts; failures show
 * error toasts. Shared fields carry state between steps: list taps set selectedLibToAdd for the OK
 * handler, and the create form sets isLibPrivate, libPhoto and bitmapCamera, which the host
 * activity's forwarded onActivityResult fills with a picked image.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.controller.ApiClient24Symbols.ApiClient24SymbolsListener;
import com.jalrator.apiclient.controller.ApiClient24Symbols.ApiClient24SymbolsReaderListener;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.Profile;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.ListLibrariesToAddAdapter;
import com.fenteno.androidapp.manager.TakePictureManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibrariesDialog {

	/**
	 * Callbacks run only after a successful server answer, and each call site checks the listener
	 * for null first.
	 */
	public interface LibrariesListener {
		void onBookAdded();
		void onLibraryCreated(List<Libraries> listLib);
		void onFollowLib();
		void onUnfollowLib();
		void onDeleteBook(Book b, int position);
		void onEndBook(Book b, int position);
	}
	
	private static final String TAG = "LibrariesDialog";

	private Context mContext;
	private Activity mActivity;
	private LibrariesListener librariesListener;
	/**
	 * Sent as "folder[private]": "1" when the lock toggle is active, otherwise "0". It is reset to
	 * "0" each time a create form is built.
	 */
	private String isLibPrivate = "0";
	private ApiClient24Symbols api;
	/**
	 * Set only by the Activity constructor, so the picture picker works only for instances built
	 * that way.
	 */
	private TakePictureManager tpm;
	
	/**
	 * Button of the most recently built create form; onActivityResult draws the picked image into
	 * it.
	 */
	private ImageButton libPhoto;
	/**
	 * Image picked for the new library, or null. It is cleared for each new form and shown at
	 * 60x60 in the creation toast.
	 */
	private Bitmap bitmapCamera;
	/**
	 * Request code passed to the picker. The host must pass the matching result to
	 * onActivityResult.
	 */
	public static final int TAKE_PICTURE = 1;
	/**
	 * Index into the list shown by the add dialog; -1 means no library is chosen yet.
	 */
	private int selectedLibToAdd = -1;

	/**
	 * Sets mActivity and tpm, which every dialog method needs.
	 */
	public LibrariesDialog(Activity a, LibrariesListener listener) {
		mActivity = a;
		mContext = a;
		api = new ApiClient24Symbols(a);
		librariesListener = listener;
		tpm = new TakePictureManager(mActivity);
	}
	
	/**
	 * Leaves mActivity and tpm unset, so such an instance suits only the mContext-based calls:
	 * follow, unfollow, deleteBook and endBook.
	 */
	public LibrariesDialog(Context c, LibrariesListener listener) {
		mContext = c;
		librariesListener = listener;
		api = new ApiClient24Symbols(c);
	}

	/**
	 * The tablet and phone branches differ only in the second CustomDialog argument.
	 */
	public void addBookToLibrary(final String bookId) {
		if (Utils.isTableta(mActivity)) {
			final CustomDialog cd = new CustomDialog(mActivity, false);
			cd.setTextTitle(mActivity.getString(R.string.add_to_bookshelve));
			cd.setContent(createAddView(cd, bookId));
			cd.show();
		} else {
			final CustomDialog cd = new CustomDialog(mActivity, true);
			cd.setTextTitle(mActivity.getString(R.string.add_to_bookshelve));
			cd.setContent(createAddView(cd, bookId));
			cd.show();
		}
	}
	
	/**
	 * A null book id means no "edition_id" is sent, and success reports onLibraryCreated instead
	 * of onBookAdded.
	 */
	public void createNewLibrary() {
		createAndAdd(null);
	}
	
	public void createAndAdd(final String bookId) {
		if (Utils.isTableta(mActivity)) {
			final CustomDialog cd = new CustomDialog(mActivity, false);
			cd.setTextTitle(mActivity.getString(R.string.new_bookshelves));
			cd.setContent(createNewLibraryView(cd, bookId));
			cd.show();
		} else {
			final CustomDialog cd = new CustomDialog(mActivity, true);
			cd.setTextTitle(mActivity.getString(R.string.new_bookshelves));
			cd.setContent(createNewLibraryView(cd, bookId));
			cd.show();
		}
	}
	
	/**
	 * Builds the add dialog's content: a list of the user's saved folders, a "create" button, and
	 * an OK handler that sends the chosen index.
	 */
	private View createAddView(final CustomDialog cd, final String bookId) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_add_book, null);
		Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 0, 0, 10);
		v.setLayoutParams(llp);
		
		final ListView lvLibs = (ListView) v.findViewById(R.id.listLibs);
		// Fixes the list height at half the screen height, e.g. a 1920-pixel screen gives a
		// 960-pixel list.
		lvLibs.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(Utils.getAltoPantalla(mActivity)*0.5)));
		
		Button createNew = (Button) v.findViewById(R.id.btnCreate);
		createNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this dialog before opening the create form with the same book id, so the
				// new library gets the book.
				cd.dismiss();
				createAndAdd(bookId);
			}
		});
		
		// Resets the choice so an index left from an earlier dialog cannot be sent with this one.
		selectedLibToAdd = -1;
		final List<Libraries> listLib = AppApplication.getApplication(mActivity).getMyUser().getFolders();
		// If the folder list fails the check, no adapter or click listener is set, the index stays
		// -1 and OK shows the select-library error.
		if (Utils.checkLista(listLib)) {
			final ListLibrariesToAddAdapter listAdapter = new ListLibrariesToAddAdapter(mActivity, listLib);
			lvLibs.setAdapter(listAdapter);
			lvLibs.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Updates the visible check marks and tells the adapter the position, so rows
					// that are recycled while scrolling keep the right mark.
					setBackgroundOnOff(lvLibs, v);
					listAdapter.setPositionClicked(position);
					selectedLibToAdd = position;
				}
			});
		}
		
		cd.setOnClickListenerOkButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedLibToAdd != -1) {
					sendAddBook(cd, listLib, bookId);
				} else {
					ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_select_lib));
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Sends auth_token and edition_id to /library/{id}/add.json for the selected folder. A null
	 * result means no connection. Otherwise ConnectionManager.handleError reads the body, and only
	 * status 200 counts as success.
	 */
	private void sendAddBook(final CustomDialog cd, final List<Libraries> listLib, String bookId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
		params.put("edition_id", bookId);

		// Closes the dialog before the request, so the user sees only the result toast.
		cd.dismiss();
		// selectedLibToAdd is read again inside the callback, so it must still point at the same
		// folder when the response arrives.
		api.getRawDataByUrl(Constants.getBaseUrl() + "/library/" + listLib.get(selectedLibToAdd).getId() + "/add.json", params, new ApiClient24SymbolsReaderListener() {
			@Override
			public void onFinish(Object result) {
				if (result == null) {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				} else {
					SymbolsError error = ConnectionManager.handleError((String) result);
					if (error.getStatus() == 200) {
						if (librariesListener != null) librariesListener.onBookAdded();
						if (listLib.get(selectedLibToAdd).getAvatar() != null && !listLib.get(selectedLibToAdd).getAvatar().isEmpty()) {
							// Loads the library avatar at 60x60 for the success toast. A null
							// bitmap or a failed load still shows the toast, without an image.
							Picasso.with(mActivity).load(listLib.get(selectedLibToAdd).getAvatar()).resize(60, 60).into(new Target() {
								@Override
								public void onBitmapLoaded(Bitmap bitmap, LoadedFrom from) {
									if (bitmap != null) {
										BitmapDrawable bmp = new BitmapDrawable(mActivity.getResources(), bitmap);
										ToastManager.showBookAddToLibrarySuperToast(mActivity, bmp);
									} else {
										ToastManager.showBookAddToLibrarySuperToast(mActivity, null);
									}
								}
								@Override
								public void onBitmapFailed(Drawable errorDrawable) {
									ToastManager.showBookAddToLibrarySuperToast(mActivity, null);
								}
								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {}
							});
						} else {
							// An avatar that is null or empty skips Picasso and shows the toast
							// without an image.
							ToastManager.showBookAddToLibrarySuperToast(mActivity, null);
						}
					} else {
						// An empty server message falls back to the generic error string.
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.ups));
						} else {
							ToastManager.showErrorMessageServerSuperToast(mContext, error);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Hides the check mark in each row attached to the list, then shows it in the tapped row. Each
	 * row must be a LinearLayout whose first child is a LinearLayout with the check ImageView at
	 * index 2, or the casts fail.
	 */
	private void setBackgroundOnOff(ListView lv, View v) {
		for (int i=0; i<lv.getChildCount(); i++) {
			LinearLayout ll = (LinearLayout)((LinearLayout) lv.getChildAt(i)).getChildAt(0);
			ImageView iv = (ImageView) ll.getChildAt(2);
			iv.setVisibility(View.INVISIBLE);
		}
		if (v != null) {
			ImageView iv = (ImageView)((LinearLayout) ((LinearLayout) v).getChildAt(0)).getChildAt(2);
			iv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the create form. On OK it posts name, description, private flag and the optional book
	 * to /library/create.json, then replaces the user's folders with the list returned by the
	 * server.
	 */
	private View createNewLibraryView(final CustomDialog cd, final String bookId) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.layout_new_bookshelve, null);
		Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 0, 0, 10);
		v.setLayoutParams(llp);
		
		final EditText libName = (EditText) v.findViewById(R.id.libName);
		final EditText libDesc = (EditText) v.findViewById(R.id.libDesc);
		libPhoto = (ImageButton) v.findViewById(R.id.btnImageLib);
		final ImageButton libPrivate = (ImageButton) v.findViewById(R.id.btnImagePrivate);
		Button btnCreate = (Button) v.findViewById(R.id.btnCreate);
		// Clears the privacy flag and picked image so a new form never inherits them from an
		// earlier one.
		isLibPrivate = "0";
		bitmapCamera = null;

		libPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker's result comes back only through the host's onActivityResult.
				tpm.openImageIntent(TAKE_PICTURE);
			}
		});
		
		// One toggle serves both the row and the button. A null or non-"active" tag counts as
		// public, so the first tap makes the library private ("1").
		OnClickListener toggle = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (libPrivate.getTag() != null && libPrivate.getTag().equals("active")) {
					libPrivate.setTag("inactive");
					libPrivate.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_private_lib));
					libPrivate.setImageResource(R.drawable.edit_unlock);
					isLibPrivate = "0";
				} else {
					libPrivate.setTag("active");
					libPrivate.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_private));
					libPrivate.setImageResource(R.drawable.edit_lock);
					isLibPrivate = "1";
				}
			}
		};
		v.findViewById(R.id.layoutPrivate).setOnClickListener(toggle);
		libPrivate.setOnClickListener(toggle);
		
		cd.setOnClickListenerOkButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rejects only an empty name or a name that is exactly one space; names of two or
				// more spaces pass.
				if (libName.getText().toString().equalsIgnoreCase("") || libName.getText().toString().equalsIgnoreCase(" ")) {
					ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_lib_name));
				} else {

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
					params.put("folder[name]", libName.getText().toString());
					params.put("folder[description]", libDesc.getText().toString());
					params.put("folder[private]", isLibPrivate);

					// Only the create-and-add path sends edition_id, so the server creates the
					// library with the book in it.
					if (bookId != null) params.put("edition_id", bookId);
					
					cd.dismiss();
					// The auth token goes in both the query string and the form parameters.
					api.sendPostByUrlWithType(Constants.getBaseUrl() + "/library/create.json?auth_token=" + AppApplication.getApplication(mActivity).getMyUser().getAuth_token(), params, "Libraries", new ApiClient24SymbolsListener() {
						
						@Override
						public void onServerFinish(List<?> objects) {
							if (Utils.checkLista(objects)) {
								// The first parsed object's JSON is parsed again as a Profile, and
								// that profile's library list becomes the user's folders, which
								// updateAppUser then stores. If that parse gives null, no toast or
								// callback follows.
								Libraries fakeLib = (Libraries) objects.get(0);
								List<?> list = JSONParser.getObjetosString(fakeLib.getJson(), mActivity, "Profile");
								if (list != null) {
									Profile profile = (Profile) list.get(0);
									ArrayList<Libraries> listLib = profile.getLibraries();
									AppApplication.getApplication(mActivity).getMyUser().setFolders(listLib);
									AppApplication.getApplication(mActivity).updateAppUser(AppApplication.getApplication(mActivity).getMyUser());
									// With a book, it shows the book-added toast and calls
									// onBookAdded. Without one, it passes the new list to
									// onLibraryCreated and shows the picked photo scaled to 60x60,
									// if any.
									if (bookId != null) {
										ToastManager.showBookAddToLibrarySuperToast(mActivity, null);
										
										if (librariesListener != null) librariesListener.onBookAdded();
									} else {
										if (librariesListener != null) librariesListener.onLibraryCreated(listLib);
										
										if (bitmapCamera != null) {
											BitmapDrawable bmp = new BitmapDrawable(mActivity.getResources(), Bitmap.createScaledBitmap(bitmapCamera, 60, 60, true));
											ToastManager.showCreateLibrarySuperToast(mActivity, bmp);
										} else {
											ToastManager.showCreateLibrarySuperToast(mActivity, null);
										}
									}
								}
							} else {
								// An empty or failed object list is treated as a connection error.
								ToastManager.showConnectionErrorSuperToast(mActivity);
							}
						}

						@Override
						public void onServerError(SymbolsError error) {
							// An empty server message counts as a connection error; otherwise the
							// server's message is shown.
							if (StringUtils.isEmpty(error.getMessage())) {
								ToastManager.showConnectionErrorSuperToast(mContext);
							} else {
								ToastManager.showErrorMessageServerSuperToast(mContext, error);
							}
						}
						
						@Override
						public void onDatabaseFinish(List<?> objects) {}
					});
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Asks for confirmation. OK closes the dialog and then deletes; cancel only closes it.
	 */
	public void showDeleteLibraryDialog(final String libId) {
		final CustomDialog deleteLibDialog = new CustomDialog(mActivity, false);
		deleteLibDialog.setTextTitle(mActivity.getString(R.string.delete_library).toUpperCase());
		deleteLibDialog.setContent(createRemoveView());
		deleteLibDialog.setOnClickListenerOkButton(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteLibDialog.dismiss();
				deleteLibrary(libId);
			}
		});
		deleteLibDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deleteLibDialog.dismiss();
			}
		});
		deleteLibDialog.show();
	}
	
	/**
	 * Reuses the error layout as a question view: the first line is blanked and the second holds
	 * the remove question.
	 */
	private View createRemoveView() {
		View vError = LayoutInflater.from(mActivity).inflate(R.layout.layout_error, null);
		Utils.overrideFonts(mActivity, vError.findViewById(R.id.parent));
		TextView vErrorEmptyText1 = (TextView) vError.findViewById(R.id.emptyText1);
		TextView vErrorEmptyText2 = (TextView) vError.findViewById(R.id.emptyText2);

		vErrorEmptyText1.setText("");
		vErrorEmptyText2.setText(mActivity.getString(R.string.question_remove_lib));
		return vError;
	}
	
	/**
	 * Shows a loading toast until either callback closes it. On success it replaces the folders
	 * from the returned profile, stores the user and closes the host activity.
	 */
	private void deleteLibrary(String libId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
		
		final SuperActivityToast deleteDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_deleting_bookshelve));
		deleteDialog.show();
		
		api.sendPostByUrlWithType(Constants.getBaseUrl() + "/library/" + libId + "/destroy.json", params, "Libraries", new ApiClient24SymbolsListener() {
			@Override
			public void onServerFinish(List<?> objects) {
				deleteDialog.dismiss();
				if (Utils.checkLista(objects)) {
					Libraries fakeLib = (Libraries) objects.get(0);
					List<?> list = JSONParser.getObjetosString(fakeLib.getJson(), mActivity, "Profile");
					if (list != null) {
						Profile profile = (Profile) list.get(0);
						ArrayList<Libraries> listLib = profile.getLibraries();
						AppApplication.getApplication(mActivity).getMyUser().setFolders(listLib);
						AppApplication.getApplication(mActivity).updateAppUser(AppApplication.getApplication(mActivity).getMyUser());
						// Closes the host activity once the stored folders no longer include the
						// deleted library.
						mActivity.finish();
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				}
			}
			
			@Override
			public void onServerError(SymbolsError error) {
				deleteDialog.dismiss();
				if (StringUtils.isEmpty(error.getMessage())) {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				} else {
					ToastManager.showErrorMessageServerSuperToast(mActivity, error);
				}
			}
			
			@Override
			public void onDatabaseFinish(List<?> objects) {}
		});
	}
	
	/**
	 * Follow and unfollow share one request path and differ only in the URL and the success flag.
	 */
	public void sendFollowLibrary(final String id) {
		String url = Constants.getBaseUrl() + "/library/" + id + "/follow.json";
		followLibrary(url, true);
	}
	
	public void sendUnfollowLibrary(final String id) {
		String url = Constants.getBaseUrl() + "/library/" + id + "/unfollow.json";
		followLibrary(url, false);
	}

	/**
	 * Uses only mContext, so it works with either constructor. On status 200 it calls onFollowLib
	 * or onUnfollowLib first and then shows the matching info toast.
	 */
	private void followLibrary(String url, final boolean follow) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mContext).getMyUser().getAuth_token());
		
		api.getRawDataByUrl(url, params, new ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object result) {
				if (result == null) {
					ToastManager.showConnectionErrorSuperToast(mContext);
				} else {
					SymbolsError error = ConnectionManager.handleError((String) result);
					if (error.getStatus() == 200) {
						if (follow) {
							if (librariesListener != null) librariesListener.onFollowLib();
							ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_follow_lib));
						} else {
							if (librariesListener != null) librariesListener.onUnfollowLib();
							ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_unfollow_lib));
						}
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.ups));
						} else {
							ToastManager.showErrorMessageServerSuperToast(mContext, error);
						}
					}
				}
			}			
		});
	}

	/**
	 * Removes the book from the library held by AppApplication.getLibrary(), not from one passed
	 * in. The position goes back unchanged to onDeleteBook so the caller can drop that row.
	 */
	public void deleteBook(final Book b, final int position) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mContext).getMyUser().getAuth_token());
		params.put("edition_id", String.valueOf(b.getId()));
		
		api.getRawDataByUrl(Constants.getBaseUrl() + "/library/" + AppApplication.getApplication(mContext).getLibrary().getId() + "/remove.json", params, new ApiClient24SymbolsReaderListener() {
			@Override
			public void onFinish(Object result) {
				if (result == null) {
					ToastManager.showConnectionErrorSuperToast(mContext);
				} else {
					SymbolsError error = ConnectionManager.handleError((String) result);
					if (error.getStatus() == 200) {
						if (librariesListener != null) librariesListener.onDeleteBook(b, position);
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.error_deleting_book));
						} else {
							ToastManager.showErrorMessageServerSuperToast(mContext, error);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Ends the reading of a book through /edition/{id}/end_reading.json, with the token in the
	 * query and no form parameters. On success the "data" array replaces the user's readings
	 * before onEndBook runs.
	 */
	public void endBook(final Book b, final int position) {
		api.getRawDataByUrl(Constants.getBaseUrl() + "/edition/" + b.getId() + "/end_reading.json?auth_token=" + AppApplication.getApplication(mContext).getMyUser().getAuth_token(), null, new ApiClient24SymbolsReaderListener() {
			@Override
			public void onFinish(Object result) {
				if (result == null) {
					ToastManager.showConnectionErrorSuperToast(mContext);
				} else {
					try {
						// The body is parsed before the status check, so a response that is not
						// JSON throws JSONException and shows the connection error.
						JSONObject json = new JSONObject((String) result);
						SymbolsError error = ConnectionManager.handleError((String) result);
						if (error.getStatus() == 200) {
							JSONArray readings = json.getJSONArray("data");
							setEndBook(readings);
							if (librariesListener != null) librariesListener.onEndBook(b, position);
						} else {
							if (StringUtils.isEmpty(error.getMessage())) {
								ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.ups));
							} else {
								ToastManager.showErrorMessageServerSuperToast(mContext, error);
							}
						}
					} catch (JSONException e) {
						ToastManager.showConnectionErrorSuperToast(mContext);
						Log.e(TAG, e.getMessage());
					} catch (Exception e) {
						ToastManager.showErrorMessageSuperToast(mContext, mContext.getString(R.string.error_deleting_book));
						Log.e(TAG, e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Turns each array entry into an int through its string form, e.g. [12, "34"] becomes [12,
	 * 34]. A non-numeric entry throws before the readings change, and a null array changes
	 * nothing. The new user is then pushed to MainActivity's side panel or stored through
	 * updateAppUser.
	 */
	private void setEndBook(JSONArray array) throws NumberFormatException, JSONException {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (array != null) { 
			for (int i=0; i<array.length(); i++) {
				list.add(Integer.parseInt(array.get(i).toString()));
			}
			AppApplication.getApplication(mContext).getMyUser().setReadings(list);
			if (mContext instanceof MainActivity)
				((MainActivity)mContext).updateLateralUser(AppApplication.getApplication(mContext).getMyUser());
			else
				AppApplication.getApplication(mContext).updateAppUser(AppApplication.getApplication(mContext).getMyUser());
		}
	}
	
	/**
	 * Passes every result to the picture manager. A non-null bitmap fills the create form's button
	 * edge to edge, so a form must have been built for libPhoto to be set.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		bitmapCamera = tpm.onTakePictureResult(requestCode, resultCode, data);
		
		if (bitmapCamera != null) {
			libPhoto.setScaleType(ScaleType.FIT_XY);
			libPhoto.setPadding(0, 0, 0, 0);
			libPhoto.setImageBitmap(bitmapCamera);
		}
	}

}
