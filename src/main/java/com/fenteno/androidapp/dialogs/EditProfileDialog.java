/*
 * Shows a dialog for editing the signed-in user's profile, filled in from the user the application
 * holds, and posts the edits to the server. showEditProfile builds the view through createEditView
 * and setEditView, which keep the inputs in fields. The OK button then has sendEditProfile read
 * those fields, along with the birthday kept current by onDateChanged and any picture stored by
 * onActivityResult. On a 200 status, parseJson turns the reply into a User off the UI thread, and
 * updateDBUser stores it and notifies the listener. A second dialog takes a new password, checks
 * it in checkPass and sends it through sendNewPass.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.TakePictureManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the birthday picker's change listener, so the picker writes straight into the birthday
 * fields that sendEditProfile later sends.
 */
public class EditProfileDialog implements DatePicker.OnDateChangedListener {

	/**
	 * Callback run by updateDBUser once the server has accepted the edit and the returned user has
	 * been handed on.
	 */
	public interface EditProfileListener {
		public void onProfileEditted();
	}

	private Activity mActivity;
	/**
	 * Stays null until showEditProfile runs, which replaces it with a new dialog on every call.
	 */
	private CustomDialog cdEditProfile = null;
	/**
	 * avatarEdit is assigned in setEditView, and onActivityResult draws a chosen picture into it,
	 * so the picture flow relies on showEditProfile having run first.
	 */
	private ImageView avatarEdit, avatar;
	/**
	 * Picture returned by the picture manager. When it is non-null, sendEditProfile uploads it as
	 * the avatar, and it stays set for later sends.
	 */
	private Bitmap bitmapCamera;
	/**
	 * The two password fields are assigned only when the password dialog is built, so they are
	 * null before then, which is why checkPass tests them for null.
	 */
	private EditText editName, editSurname, editUserName, editEmail, editWeb, editDesc, editNewPass, editConfirmPass;
	/**
	 * Selected gender, started from the stored user in setEditView, toggled by the two buttons and
	 * sent as "female" or "male".
	 */
	private boolean isWoman = false;

	private ApiClient24Symbols api;
	private EditProfileListener editProfileListener;
	private TakePictureManager tpm;
	
	/**
	 * Birthday being edited, with the month held as 1 to 12, unlike the picker's 0-based month.
	 */
	private int yearBirthday, monthBirthday, dayBirthday;

	/**
	 * Creates only the API client and picture manager for the activity; no views exist until
	 * showEditProfile is called.
	 */
	public EditProfileDialog(Activity activity) {
		this.mActivity = activity;
		api = new ApiClient24Symbols(activity);
		tpm = new TakePictureManager(mActivity);
	}

	public void showEditProfile(EditProfileListener listener) {
		this.editProfileListener = listener;
		// The boolean passed to CustomDialog differs only between extra-large screens and all
		// others.
		if (Utils.isXlarge(mActivity))
			cdEditProfile = new CustomDialog(mActivity, false);
		else
			cdEditProfile = new CustomDialog(mActivity, true);
		cdEditProfile.setTextTitle(mActivity.getString(R.string.edit_profile));
		cdEditProfile.setContent(createEditView());
		cdEditProfile.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the asynchronous request and closes the dialog at once; the outcome is
				// reported by toasts, not by this dialog.
				sendEditProfile();
				cdEditProfile.dismiss();
			}
		});
		cdEditProfile.show();
	}

	private View createEditView() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View convertView = inflater.inflate(R.layout.layout_edit_profile, null);
		// setEditView runs after this call, so the bold typefaces it sets on the text fields are
		// applied last.
		Utils.overrideFonts(mActivity, convertView.findViewById(R.id.parent));
		setEditView(convertView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin is 10 in pixels, as setMargins takes pixel values.
		params.setMargins(0, 0, 0, 10);
		convertView.setLayoutParams(params);
		return convertView;
	}

	private void setEditView(View view) {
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
		DatePicker editBirthday = (DatePicker) view.findViewById(R.id.editBirthday);
		Button btnEditPass = (Button) view.findViewById(R.id.btnEditPass);
		btnEditPass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditPass();		}
		});
		Button btnDeleteAccount = (Button) view.findViewById(R.id.btnDeleteAccount);
		// Loads the stored avatar URL asynchronously. A picture picked later replaces it in
		// onActivityResult.
		Picasso.with(mActivity).load(AppApplication.getApplication(mActivity).getMyUser().getAvatar()).into(avatarEdit);
		avatarEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser's result returns through the host activity, which must pass it to
				// onActivityResult here.
				tpm.openImageIntent(-1);

			}
		});
		editName.setText(AppApplication.getApplication(mActivity).getMyUser().getName());
		editSurname.setText(AppApplication.getApplication(mActivity).getMyUser().getSurname());
		editUserName.setText(AppApplication.getApplication(mActivity).getMyUser().getUsername());
		editEmail.setText(AppApplication.getApplication(mActivity).getMyUser().getEmail());
		editWeb.setText(AppApplication.getApplication(mActivity).getMyUser().getWeb());
		editDesc.setText(AppApplication.getApplication(mActivity).getMyUser().getDescription());
		// A null gender, or any value other than "female" ignoring case, shows the male button as
		// selected.
		if (AppApplication.getApplication(mActivity).getMyUser().getGender() != null && AppApplication.getApplication(mActivity).getMyUser().getGender().equalsIgnoreCase("female")) {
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
		// The two buttons form a toggle: the selected one gets main_confirm with white text, and
		// the other gets bg_screen with main_text.
		btnMan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isWoman = false;
				btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
				btnMan.setTextColor(mActivity.getResources().getColor(R.color.white));
				btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
				btnWoman.setTextColor(mActivity.getResources().getColor(R.color.main_text));
			}
		});
		btnWoman.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isWoman = true;
				btnMan.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_screen));
				btnMan.setTextColor(mActivity.getResources().getColor(R.color.main_text));
				btnWoman.setBackgroundColor(mActivity.getResources().getColor(R.color.main_confirm));
				btnWoman.setTextColor(mActivity.getResources().getColor(R.color.white));
			}
		});
		// On Honeycomb and later, the picker's calendar view is hidden so only the date fields
		// show.
		if (Utils.isHoneycombUp()) {
			editBirthday.setCalendarViewShown(false);
		}
		Calendar c = Calendar.getInstance();
		c.get(Calendar.YEAR);
		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);
		yearBirthday = AppApplication.getApplication(mActivity).getMyUser().getYear_birthday();
		// The stored month counts from 0; this dialog holds it as 1 to 12, as it is sent.
		monthBirthday = AppApplication.getApplication(mActivity).getMyUser().getMonth_birthday() + 1;
		dayBirthday = AppApplication.getApplication(mActivity).getMyUser().getDay_birthday();
		// The picker takes a 0-based month, so one is subtracted again: a stored month of 2 gives
		// monthBirthday 3, and the picker is given 2, which is March. Passing this registers
		// onDateChanged.
		editBirthday.init(yearBirthday, monthBirthday - 1, dayBirthday, this);
		btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendDeleteAccount();
			}
		});
	}

	/**
	 * Builds a new password dialog on each call. OK closes it only when checkPass succeeds, so a
	 * failed check leaves it open with an error toast.
	 */
	private void showEditPass() {
		final CustomDialog cdd = new CustomDialog(mActivity, false);
		cdd.setTextTitle(mActivity.getString(R.string.newPass));
		cdd.setContent(createEditPassView());
		cdd.setOnClickListenerOkButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			if (checkPass()){
				sendNewPass();
				cdd.dismiss();
			}	
			}
		});
		cdd.show();
	}

	private View createEditPassView() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View convertView = inflater.inflate(R.layout.layout_edit_pass, null);
		Utils.overrideFonts(mActivity, convertView.findViewById(R.id.parent));
		// Overwritten each time the password dialog is built, so sendNewPass reads the latest
		// dialog's inputs.
		editNewPass = (EditText) convertView.findViewById(R.id.editNewPassword);
		editConfirmPass = (EditText) convertView.findViewById(R.id.editConfirmNewPassword);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, 10);
		convertView.setLayoutParams(params);
		return convertView;
	}

	/**
	 * Returns true only when both entries are non-empty and match exactly, case included. "abc"
	 * and "abd" give the mismatch toast. A filled new password with an empty confirmation gives
	 * the must-confirm toast, and every other case asks for a password. Comparing to "" with
	 * equalsIgnoreCase is the same as an emptiness test.
	 */
	private boolean checkPass() {
		boolean checkpass = false;
		if (editNewPass != null && !editNewPass.getText().toString().equalsIgnoreCase("") && editConfirmPass != null && !editConfirmPass.getText().toString().equalsIgnoreCase("")) {
			if (editNewPass.getText().toString().equals(editConfirmPass.getText().toString())) {
				checkpass = true;
			} else {
				ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_passMustBeSame));
				checkpass = false;
			}
		} 
		else if (editNewPass != null && !editNewPass.getText().toString().equalsIgnoreCase("") && 
				(editConfirmPass == null || editConfirmPass.getText().toString().equalsIgnoreCase(""))){
			ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustConfirmPass));
			checkpass = false;
		} 
		else if ((editNewPass == null || editNewPass.getText().toString().equalsIgnoreCase(""))
				||(editConfirmPass == null || editConfirmPass.getText().toString().equalsIgnoreCase(""))){
			ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustInsertPass));
			checkpass = false;
		} 
		else{
			ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_mustInsertPass));
			checkpass = false;
		} 
		return checkpass;
	}

	/**
	 * Builds form parameters from the current inputs plus the stored user's auth token. The email
	 * and every other text field are sent as typed, with no checks here.
	 */
	private void sendEditProfile() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token()));
		params.add(new BasicNameValuePair("user[name]", editName.getText().toString()));
		params.add(new BasicNameValuePair("user[surname]", editSurname.getText().toString()));
		params.add(new BasicNameValuePair("user[email]", editEmail.getText().toString()));
		params.add(new BasicNameValuePair("user[sex]", (isWoman) ? "female" : "male"));
		// Sent as year-month-day with no zero padding, for example 1990-3-7 for 7 March 1990.
		params.add(new BasicNameValuePair("user[birthday]", yearBirthday + "-" + monthBirthday + "-" + dayBirthday));
		params.add(new BasicNameValuePair("user[description]", editDesc.getText().toString()));
		params.add(new BasicNameValuePair("user[web]", editWeb.getText().toString()));
		params.add(new BasicNameValuePair("user[username]", editUserName.getText().toString()));
		if (bitmapCamera != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT wraps the
			// encoded text with line breaks.
			bitmapCamera.compress(Bitmap.CompressFormat.PNG, 100, stream);
			String image_str = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			params.add(new BasicNameValuePair("user[avatar]", image_str));
		}
		// The loading toast is dismissed first in the callback, so it closes on every outcome.
		final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_updating_profile));
		updateDialog.show();
		api.getRawDataByUrl("https://api.library.example/api/v4/user/update.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object response) {
				updateDialog.dismiss();
				// A null response and unparseable JSON both show the connection error. A parsed
				// reply whose status is not 200 shows the server's "data" text instead.
				if (response == null) {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				} else {
					try {
						JSONObject jsonObject = new JSONObject((String) response);
						if (jsonObject.getInt("status") == 200) {
							// The whole response string is parsed again into a User, off the UI
							// thread.
							parseJson((String) response);
						} else {
							ToastManager.showErrorMessageSuperToast(mActivity, jsonObject.getString("data"));
						}
					} catch (JSONException e) {
						ToastManager.showConnectionErrorSuperToast(mActivity);
					}
				}
			}
		});

	}

	/**
	 * Parsing runs in doInBackground, and onPostExecute delivers the result on the UI thread. The
	 * captured json is used, not the "" passed to execute. The first parsed object is taken as the
	 * updated user.
	 */
	private void parseJson(final String json) {
		AsyncTask<String, Void, User> parseJsonTask = new AsyncTask<String, Void, User>() {

			@Override
			protected User doInBackground(String... params) {
				User user = ((User) JSONParser.getObjetosString(json, mActivity, "User").get(0));
				return user;
			}

			@Override
			protected void onPostExecute(User user) {
				updateDBUser(user);
			}
		};
		parseJsonTask.execute("");
	}

	/**
	 * Inside MainActivity, the user goes to updateLateralUser; in any other activity it is stored
	 * through the application directly. The listener runs after either path.
	 */
	private void updateDBUser(User user) {
		if (mActivity instanceof MainActivity) {
			MainActivity main = ((MainActivity) mActivity);
			main.updateLateralUser(user);
		} else
			AppApplication.getApplication(mActivity).updateAppUser(user);
		if (this.editProfileListener != null)
			editProfileListener.onProfileEditted();
	}

	/**
	 * Called only after checkPass succeeds, so both fields exist and match. Success shows an info
	 * toast and leaves the stored user unchanged.
	 */
	private void sendNewPass() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token()));
		params.add(new BasicNameValuePair("user[password]",editNewPass.getText().toString()));
		params.add(new BasicNameValuePair("user[password_confirmation]", editConfirmPass.getText().toString()));
		final SuperActivityToast updateDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_updating_pass));
		updateDialog.show();
		api.getRawDataByUrl("https://api.library.example/api/v4/user/password.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {			
			@Override
			public void onFinish(Object response) {
				updateDialog.dismiss();
				if (response == null) {
					ToastManager.showConnectionErrorSuperToast(mActivity);
				} else {
						try {
							JSONObject jsonObject = new JSONObject((String) response);
							if (jsonObject.getInt("status") == 200) {
								ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_pass_changed));
							} 
							else {
								ToastManager.showErrorMessageSuperToast(mActivity, jsonObject.getString("data"));
							}
						} catch (JSONException e) {
							ToastManager.showConnectionErrorSuperToast(mActivity);
						}
					}
			}
		});
	}

	private void sendDeleteAccount () {
		
	}

	/**
	 * Converts the picker's 0-based month: a monthOfYear of 11 is stored as 12, so December is
	 * sent as 12.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		yearBirthday = year;
		monthBirthday = monthOfYear+1;
		dayBirthday = dayOfMonth;
	}
	
	/**
	 * Every forwarded result overwrites bitmapCamera. When the manager returns null, a picture
	 * chosen earlier is dropped and the avatar view keeps its current image.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		bitmapCamera = tpm.onTakePictureResult(requestCode, resultCode, data);
		if (bitmapCamera != null)
			avatarEdit.setImageBitmap(bitmapCamera);
	}
}
