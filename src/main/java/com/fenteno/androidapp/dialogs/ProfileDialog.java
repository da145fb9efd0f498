/*
 * Builds and drives the profile dialogs: a read-only view of any user and an editable form for the
 * signed-in user. Both are filled by the same binding routine, which stores the widgets in fields.
 * Edits are sent as parameter maps posted to server endpoints, and each reply is sorted into
 * success, server error or connection error and reported with toasts. A birthday change goes
 * through a password prompt before it is posted, and the picked date lives in shared fields that
 * the date picker callback updates. The host activity must forward picture results to
 * onActivityResult so a new avatar can be attached to the next profile update.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.TakePictureManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Implements the date-change listener itself, so the picker built in createEditBirthdayView writes
 * straight into the birthday fields.
 */
public class ProfileDialog implements DatePicker.OnDateChangedListener {

	private Activity mActivity;
	private CustomDialog cdEditProfile = null;
	private CustomDialog cdShowProfile = null;

	// Edit profile
	private ImageView avatarEdit;
	/**
	 * These widget fields are rebound by every setEditView call. If both showProfile and
	 * showEditProfile run, they point at whichever view was built last, and sendEditProfile reads
	 * them.
	 */
	private EditText editName;
	private EditText editSurname;
	private EditText editEmail;
	private EditText editUserName;
	private EditText editWeb;
	private EditText editDesc;
	/**
	 * Selected gender; it is set from the user on binding, toggled by the two buttons, and sent as
	 * "female" or "male".
	 */
	private boolean isWoman = false;
	private TextView textBirthday;

	/**
	 * Birthday held with a zero-based month, as DatePicker reports it; one is added only when the
	 * date is shown or sent.
	 */
	private int yearBirthday;
	private int monthBirthday;
	private int dayBirthday;

	// Edit password
	private EditText editCurrentPass;
	/**
	 * Password widgets are rebound each time createEditPassView runs, so checkPass and the senders
	 * read the most recently opened password dialog.
	 */
	private EditText editNewPass;
	private EditText editConfirmPass;
	private Button btnforgetPass;

	private TakePictureManager tpm;
	/**
	 * Picture returned through onActivityResult; when non-null it is PNG-encoded and sent as the
	 * avatar on the next profile update.
	 */
	private Bitmap bitmapCamera;
	private ImageView avatar;
	private ApiClient24Symbols api;

	public interface EditProfileListener {
		void onProfileEditted();
	}

	/**
	 * Null until showEditProfile supplies one; notified only after a successful update has been
	 * parsed and applied.
	 */
	private EditProfileListener editProfileListener;

	/**
	 * One API client and one picture manager per dialog instance, both bound to the given activity
	 * and reused by every request and picker call.
	 */
	public ProfileDialog(Activity activity) {
		super();
		this.mActivity = activity;
		api = new ApiClient24Symbols(mActivity);
		tpm = new TakePictureManager(mActivity);
	}

	/**
	 * Shows a user's profile read-only; its OK button only closes the dialog and no edit listener
	 * is involved.
	 */
	public void showProfile(User user) {
		if (Utils.isXlarge(mActivity)) {
			cdShowProfile = new CustomDialog(mActivity, false);
		} else {
			cdShowProfile = new CustomDialog(mActivity, false);
		}
		cdShowProfile.setTextTitle(user.getUsername());
		cdShowProfile.setContent(createShowView(user));
		cdShowProfile.setOnClickListenerOkButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cdShowProfile.dismiss();
			}
		});
		cdShowProfile.show();
	}

	/**
	 * Opens the editable form for the signed-in user, taken from the application, and keeps the
	 * listener for when the update succeeds. Non-xlarge screens pass true to CustomDialog, xlarge
	 * screens pass false.
	 */
	public void showEditProfile(EditProfileListener epl) {
		this.editProfileListener = epl;
		if (Utils.isXlarge(mActivity)) {
			cdEditProfile = new CustomDialog(mActivity, false);
		} else {
			cdEditProfile = new CustomDialog(mActivity, true);
		}
		cdEditProfile.setTextTitle(mActivity.getString(R.string.edit_profile));
		cdEditProfile.setContent(createEditView());
		cdEditProfile.setOnClickListenerOkButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Field values are copied into the request synchronously here, so dismissing right
				// after does not change what is sent.
				sendEditProfile();
				cdEditProfile.dismiss();
			}
		});
		cdEditProfile.show();
	}

	private View createShowView(User user) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_show_profile, null);
		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));
		// Same binding as the edit form but with isEdit false, which hides an empty web field and
		// description and makes the web field open a browser.
		setEditView(view, user, false);
		LayoutParams param = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, 10);
		view.setLayoutParams(param);
		return view;
	}

	private View createEditView() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_edit_profile, null);
		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));
		setEditView(view, AppApplication.getApplication(mActivity).getMyUser(), true);
		LayoutParams param = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, 10);
		view.setLayoutParams(param);
		return view;
	}

	/**
	 * Binds every widget of a profile layout to fields, fills them from user and wires listeners.
	 * Both layouts must contain all the looked-up ids, since each result is used without a null
	 * check. The birthday is copied from user here, so opening a view replaces any earlier unsent
	 * date.
	 */
	private void setEditView(View view, User user, boolean isEdit) {
		avatarEdit = (ImageView) view.findViewById(R.id.btnImageProfile);
		
		editName = (EditText) view.findViewById(R.id.editProfileName);
		editName.setTypeface(Utils.FONT_BOLD);
		editSurname = (EditText) view.findViewById(R.id.editSurname);
		editSurname.setTypeface(Utils.FONT_BOLD);
		editUserName = (EditText) view.findViewById(R.id.editUser);
		editUserName.setTypeface(Utils.FONT_BOLD);
		editEmail = (EditText) view.findViewById(R.id.editEmail);
		editEmail.setTypeface(Utils.FONT_BOLD);
		editWeb = (EditText) view.findViewById(R.id.editWeb);
		editWeb.setTypeface(Utils.FONT_BOLD);
		editDesc = (EditText) view.findViewById(R.id.editDesc);
		editDesc.setTypeface(Utils.FONT_BOLD);

		final Button btnMan = (Button) view.findViewById(R.id.btnMan);
		final Button btnWoman = (Button) view.findViewById(R.id.btnWoman);
		textBirthday = (TextView) view.findViewById(R.id.textBirthday);
		yearBirthday = user.getYear_birthday();
		monthBirthday = user.getMonth_birthday();
		dayBirthday = user.getDay_birthday();
		// Shows the copied birthday at once; later picker changes are not shown until the server
		// accepts them in sendNewBirthday.
		setBirthday();

		// Change data listeners
		view.findViewById(R.id.layoutEditBirthday).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditBirthday();
			}
		});
		view.findViewById(R.id.btnEditPass).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// false selects the change-password mode of the password dialog.
				showEditPass(false);
			}
		});
		final Button button = (Button) view.findViewById(R.id.btnDeleteAccount);


		// Initializations
		
		Picasso.with(mActivity).load(user.getAvatar()).into(avatarEdit);
		editName.setText(user.getName());
		editSurname.setText(user.getSurname());
		editUserName.setText(user.getUsername());
		editEmail.setText(user.getEmail());
		editWeb.setText(user.getWeb());
		editDesc.setText(user.getDescription());
		// Only the editable form lets the avatar be replaced; the read-only view instead hides
		// empty optional fields.
		if (isEdit) {
			avatarEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tpm.openImageIntent(-1);
				}
			});
		}else{
			if (editWeb.getText().toString() == null || editWeb.getText().toString().isEmpty()) {
				view.findViewById(R.id.layoutweb).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.layoutweb).setVisibility(View.VISIBLE);
				editWeb.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						String url = editWeb.getText().toString();
						if (Uri.parse(url).getScheme() == null) {
							url = "http://" + url;
						}
						i.setData(Uri.parse(url));
						mActivity.startActivity(i);
					}
				});
			}
			if (editDesc.getText().toString() == null || editDesc.getText().toString().isEmpty()) {
				editDesc.setVisibility(View.GONE);
			} else {
				editDesc.setVisibility(View.VISIBLE);
			}
		}

		// Anything other than a case-insensitive "female", including a null gender, shows the male
		// button as selected.
		if (user.getGender() != null && user.getGender().equalsIgnoreCase("female")) {
			isWoman = true;
			btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
			btnMan.setTextColor(mActivity.getResources().getColor(R.color.main_text));
			btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
			btnWoman.setTextColor(mActivity.getResources().getColor(R.color.white));
		} else {
			isWoman = false;
			btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
			btnMan.setTextColor(mActivity.getResources().getColor(R.color.white));
			btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
			btnWoman.setTextColor(mActivity.getResources().getColor(R.color.main_text));
		}
		// Each toggle updates isWoman and swaps the highlight colours so exactly one of the two
		// buttons looks selected.
		btnMan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isWoman = false;
				btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
				btnMan.setTextColor(mActivity.getResources().getColor(R.color.white));
				btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
				btnWoman.setTextColor(mActivity.getResources().getColor(R.color.main_text));
			}
		});
		btnWoman.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isWoman = true;
				btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
				btnMan.setTextColor(mActivity.getResources().getColor(R.color.main_text));
				btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
				btnWoman.setTextColor(mActivity.getResources().getColor(R.color.white));
			}
		});
		
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendDeleteAccount();				
			}
		});
	}

	private void setBirthday() {
		// Month is zero-based
		int month = monthBirthday + 1;
		// Example: day 5, stored month 0 and year 1990 are shown as "5/1/1990", with no zero
		// padding.
		textBirthday.setText(dayBirthday + "/" + month + "/" + yearBirthday);
	}

	/**
	 * Picking a date does not send it. OK on this dialog opens the password dialog in confirm
	 * mode, and only that dialog's OK posts the date.
	 */
	private void showEditBirthday() {
		final CustomDialog cdd = new CustomDialog(mActivity, false);
		cdd.setTextTitle(mActivity.getString(R.string.birthday));
		cdd.setContent(createEditBirthdayView());
		cdd.setOnClickListenerOkButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditPass(true);
				cdd.dismiss();
			}
		});
		cdd.show();
	}

	private View createEditBirthdayView() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_edit_birthday, null);
		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.editBirthday);
		if (Utils.isHoneycombUp()) {
			datePicker.setCalendarViewShown(false);
		}
		// Passing this as the listener makes every picker change overwrite the shared birthday
		// fields at once, even if the dialogs are later cancelled.
		datePicker.init(yearBirthday, monthBirthday, dayBirthday, this);
		LayoutParams param = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, 10);
		view.setLayoutParams(param);
		return view;
	}

	/*
	 * Show password dialog, either to confirm a birthday change (edit true)
	 * or to set a new password.
	 */
	private void showEditPass(final boolean edit) {
		final CustomDialog cdd = new CustomDialog(mActivity, false);
		if (edit) {
			cdd.setTextTitle(mActivity.getString(R.string.pass));
		} else {
			cdd.setTextTitle(mActivity.getString(R.string.newPass));
		}
		
		cdd.setContent(createEditPassView(edit, cdd));
		cdd.setOnClickListenerOkButton(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Confirm mode sends the birthday without a local check. Change mode keeps the
				// dialog open until checkPass passes, so the user can correct the fields.
				if (edit) {
					sendNewBirthday();
					cdd.dismiss();
				} else {
					if (checkPass()) {
						sendNewPass();
						cdd.dismiss();
					}
				}
			}
		});
		cdd.show();
	}

	/**
	 * The dialog is passed in so the forgot-password button can close it after starting the reset
	 * request.
	 */
	private View createEditPassView(boolean edit, final CustomDialog cdd) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_edit_pass, null);
		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));

		editCurrentPass = (EditText) view.findViewById(R.id.editCurrentPassword);
		editNewPass = (EditText) view.findViewById(R.id.editNewPassword);
		editConfirmPass = (EditText) view.findViewById(R.id.editConfirmNewPassword);
		btnforgetPass = (Button) view.findViewById(R.id.btnforgetPass);
		btnforgetPass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendResetPassword();
				cdd.dismiss();
			}
		});
		
		
		// In confirm mode only the new-password field stays, with its hint changed to the password
		// label, and sendNewBirthday reads it as the password.
		if (edit) {
			editNewPass.setHint(mActivity.getResources().getString(R.string.pass));
			editConfirmPass.setVisibility(View.GONE);
			editCurrentPass.setVisibility(View.GONE);
			btnforgetPass.setVisibility(View.GONE);
		} else {
			editConfirmPass.setVisibility(View.VISIBLE);
			editCurrentPass.setVisibility(View.VISIBLE);
			btnforgetPass.setVisibility(View.VISIBLE);
		}
		LayoutParams param = new android.widget.LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.setMargins(0, 0, 0, 10);
		view.setLayoutParams(param);
		return view;
	}

	/**
	 * Check if all data is correct
	 * 
	 * @return True if filled all fields OK
	 */
	private boolean checkPass() {
		// The only path that returns true: current, new and confirmation are all non-empty and new
		// equals confirmation under case-sensitive equals. Example: "abc" against "abd" shows
		// error_passMustBeSame.
		if (editCurrentPass != null && !editCurrentPass.getText().toString().equalsIgnoreCase("") && editCurrentPass != null
				&& !editNewPass.getText().toString().equalsIgnoreCase("")) {
			if (editConfirmPass != null && !editConfirmPass.getText().toString().equalsIgnoreCase("")) {
				if (editNewPass.getText().toString().equals(editConfirmPass.getText().toString())) {
					return true;
				} else {
					ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_passMustBeSame));
					return false;
				}
			}
		}
		// Reached when some field is empty; a filled new password with an empty confirmation gets
		// the must-confirm message.
		if (editNewPass != null && !editNewPass.getText().toString().equalsIgnoreCase("")) {
			if (editConfirmPass == null || editConfirmPass.getText().toString().equalsIgnoreCase("")) {
				ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustConfirmPass));
				return false;
			}
		}
		if (editNewPass == null || editNewPass.getText().toString().equalsIgnoreCase("")) {
			if (editConfirmPass != null && !editConfirmPass.getText().toString().equalsIgnoreCase("")) {
				ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustInsertPass));
				return false;
			}
		}
		// Every other case ends here. For example, an empty current password with a matching
		// "abc"/"abc" passes the earlier checks without a toast and gets the must-insert message.
		ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustInsertPass));
		return false;
	}

	/**
	 * Posts the whole form, not only the changed fields, including the birthday held in the shared
	 * fields.
	 */
	private void sendEditProfile() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
		params.put("user[name]", editName.getText().toString());
		params.put("user[surname]", editSurname.getText().toString());
		params.put("user[email]", editEmail.getText().toString());
		params.put("user[sex]", isWoman ? "female" : "male");
		int month = monthBirthday + 1;
		// Month converted back to one-based: year 1990, stored month 0 and day 5 are sent as
		// "1990-1-5".
		params.put("user[birthday]", yearBirthday + "-" + month + "-" + dayBirthday);
		params.put("user[description]", editDesc.getText().toString());
		params.put("user[web]", editWeb.getText().toString());
		params.put("user[username]", editUserName.getText().toString());

		if (bitmapCamera != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG ignores the quality argument. The bytes are encoded with Base64.DEFAULT, which
			// wraps lines, and sent as an ordinary parameter.
			bitmapCamera.compress(Bitmap.CompressFormat.PNG, 100, stream);
			String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			params.put("user[avatar]", base64);
		}

		final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_updating_profile));
		updateDialog.show();

		api.getRawDataByUrl(Constants.getBaseUrl() + "/user/update.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object result) {
				// The loading toast is dismissed first so it clears on every outcome. A null
				// result counts as a connection failure; otherwise status 200 means success, and a
				// non-200 error with an empty message falls back to the generic connection toast.
				updateDialog.dismiss();
				if (result != null) {
					String json = (String) result;
					SymbolsError error = ConnectionManager.handleError(json);
					if (error.getStatus() == 200) {
						// Only a successful reply is parsed, so local user data and the listener
						// change only after the server has accepted the update.
						parseJson(json);
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(mActivity);
						} else {
							ToastManager.showErrorMessageServerSuperToast(mActivity, error);
						}
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				}
			}
		});
	}

	private void parseJson(final String json) {
		// Parsing runs off the main thread, and onPostExecute runs back on the UI thread, where
		// updateDBUser can touch views. The json is captured from the enclosing call, so the
		// string passed to execute is not read.
		new AsyncTask<String, Void, User>() {

			protected User doInBackground(String... params) {
				// The first parsed User is taken as the updated profile.
				return (User) JSONParser.getObjetosString(json, mActivity, "User").get(0);
			}

			@Override
			protected void onPostExecute(User user) {
				updateDBUser(user);
			}
		}.execute("");
	}

	/**
	 * Inside MainActivity the user goes to updateLateralUser; any other activity updates the
	 * application's stored user directly. The listener is called after either path.
	 */
	private void updateDBUser(final User user) {
		if (mActivity instanceof MainActivity) {
			((MainActivity) mActivity).updateLateralUser(user);
		} else {
			AppApplication.getApplication(mActivity).updateAppUser(user);
		}

		if (editProfileListener != null) {
			editProfileListener.onProfileEditted();
		}
	}

	/*
	 * Send request to server to change the password.
	 */
	private void sendNewPass() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
		// Reads the change-mode fields, which checkPass has already found non-empty and matching.
		params.put("user[current_password]", editCurrentPass.getText().toString());
		params.put("user[password]", editNewPass.getText().toString());
		params.put("user[password_confirmation]", editConfirmPass.getText().toString());
		final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_updating_pass));
		updateDialog.show();

		api.getRawDataByUrl(Constants.getBaseUrl() + "/user/password.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object result) {
				updateDialog.dismiss();
				if (result != null) {
					String json = (String) result;
					SymbolsError error = ConnectionManager.handleError(json);
					if (error.getStatus() == 200) {
						ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_pass_changed));
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(mActivity);
						} else {
							ToastManager.showErrorMessageServerSuperToast(mActivity, error);
						}
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				}
			}
		});
	}
	
	/**
	 * Birthday and password go to their own endpoint; the password comes from the single field
	 * shown in confirm mode.
	 */
	private void sendNewBirthday() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
		int month = monthBirthday + 1;
		params.put("user[birthday]", yearBirthday + "-" + month + "-" + dayBirthday);
		params.put("user[password]", editNewPass.getText().toString());
		final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_updating_profile));
		updateDialog.show();

		api.getRawDataByUrl(Constants.getBaseUrl() + "/user/birthday.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object result) {
				updateDialog.dismiss();
				if (result != null) {
					String json = (String) result;
					SymbolsError error = ConnectionManager.handleError(json);
					if (error.getStatus() == 200) {
						// Only now is the shown date refreshed from the shared fields, which the
						// picker has already changed.
						setBirthday();
						ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_done));
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							ToastManager.showConnectionErrorSuperToast(mActivity);
						} else {
							ToastManager.showErrorMessageServerSuperToast(mActivity, error);
						}
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				}
			}
		});
	}

	private void sendDeleteAccount() {
	}

	/*
	 * Send request to server so it sends recover password email with correct
	 * parameters.
	 */
	private void sendResetPassword() {
		// Uses the email stored for the signed-in user rather than any typed field, and shows no
		// loading toast.
		HashMap<String, String> params = UserManager.getRecoverPassParams(AppApplication.getApplication(mActivity).getMyUser().getEmail());
		// Server connection
		api.getRawDataByUrl(Constants.getBaseUrl() + "/reset_password_instructions.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object result) {
				if (result != null) {
					String json = (String) result;
					SymbolsError error = ConnectionManager.handleError(json);
					if (error.getStatus() == 200) {
						ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_password_sent));
					} else {
						if (StringUtils.isEmpty(error.getMessage())) {
							// Unlike the other requests, an error without a message shows the
							// password error toast.
							ToastManager.showPasswordErrorSuperToast(mActivity);
						} else {
							ToastManager.showErrorMessageServerSuperToast(mActivity, error);
						}
					}
				} else {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				}
			}
		});
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		this.yearBirthday = year;
		this.monthBirthday = monthOfYear;
		this.dayBirthday = dayOfMonth;
	}

	/**
	 * Must be forwarded by the host activity. avatarEdit is assigned only by setEditView, so a
	 * profile view must exist before a non-null picture arrives. A null result leaves the shown
	 * image but clears bitmapCamera, dropping any earlier picked picture.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		bitmapCamera = tpm.onTakePictureResult(requestCode, resultCode, data);
		if (bitmapCamera != null) {
			avatarEdit.setImageBitmap(bitmapCamera);
		}
	}
}
