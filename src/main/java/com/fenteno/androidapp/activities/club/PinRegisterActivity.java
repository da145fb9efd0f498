/*
 * Confirms a phone verification code and then hands off to login. onCreate reads the phone number
 * and an in-app flag from the intent extras, and wires the button so that a non-empty code shows a
 * blocking progress dialog and calls sendPin. The server reply either shows an error toast or
 * opens a welcome dialog. Dismissing that dialog runs startLogin, which opens LoginActivity with
 * the phone or just closes this screen when in-app. The lifecycle hooks forward stop and destroy
 * to the shared API client and record screen time with the analytics session manager.
 */
package com.fenteno.androidapp.activities.club;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.LoginActivity;
import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.stats.GoogleAnalyticsSessionManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PinRegisterActivity extends Activity {

	private static final String TAG = "PinRegisterActivity";
	/**
	 * Both fields point at this activity, so the anonymous listeners below can reach it without
	 * qualifying this.
	 */
	private Context context = this;
	private Activity activity = this;
	private ProgressDialog pDialog;
	private static final int TAKE_PICTURE = 1;
	
	private String phone;
	/**
	 * This stays false when the intent has no extras, which selects the SMS hint and the later
	 * jump to LoginActivity.
	 */
	private boolean registerInApp;

    private AppApplication aplication;
	ApiClient24Symbols api;

	private Uri outputFileUri;
	private Bitmap bitmapCamera;
	private Uri imageUri;
	EditText inputEmail;
	Button btnRegister;
    ImageView imageBG;
    TextView privacity;
    TextView conditions;
	
	private static final String SCREEN_STATS = "RegisterPIN";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pin_register);
		
		Utils.overrideFonts(context, findViewById(android.R.id.content));

		aplication = ((AppApplication) getApplication());
		
		// If the extra is missing, phone stays null and is still sent as the msisdn value in
		// sendPin.
		if(getIntent().getExtras() != null && getIntent().getExtras().getString("PHONE") != null){
			this.phone = getIntent().getExtras().getString("PHONE");
		}
		
		if(getIntent().getExtras() != null){
			// Bundle.getBoolean yields false when the key is absent, so a missing flag means the
			// standalone flow.
			this.registerInApp = getIntent().getExtras().getBoolean("INAPP");
		}

		if(registerInApp){
			findViewById(R.id.textSMS).setVisibility(View.GONE);
		}else{
			findViewById(R.id.textSMS).setVisibility(View.VISIBLE);
		}
		
		inputEmail = (EditText) findViewById(R.id.regEmail);
		btnRegister = (Button) findViewById(R.id.btnReg);
		imageBG = (ImageView) findViewById(R.id.imageBackground);
		imageBG.setBackgroundColor(getResources().getColor(R.color.bg_title_bar));
		api = new ApiClient24Symbols(getApplicationContext());

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The text typed here is what sendPin posts as the verification code.
				String email = inputEmail.getText().toString();

				if (bitmapCamera != null) {
					ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
					bitmapCamera.compress(Bitmap.CompressFormat.PNG, 100,
							byteArrayBitmapStream);
					byte[] b = byteArrayBitmapStream.toByteArray();
					String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
				}

				// The dialog is created before the request so onFinish can dismiss it. Because it
				// cannot be cancelled, the user cannot submit again while the request is pending.
				if (checkRegisterData(email)) {
		            pDialog = new ProgressDialog(PinRegisterActivity.this);
		            pDialog.setMessage(context.getString(R.string.info_registering));
		            pDialog.setIndeterminate(false);
		            pDialog.setCancelable(false);
		            pDialog.show();
		            sendPin();
				}
				Log.d("Button", "Registrar");
			}
		});
	}

    /**
     * Posts the phone and typed code to the confirm-PIN endpoint. The reply arrives asynchronously
     * in onFinish, which always tries to close pDialog first.
     */
    private void sendPin(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msisdn",phone));
		params.add(new BasicNameValuePair("verification_code",inputEmail.getText().toString()));

        // Locale and auth token are added only when the application already holds a logged-in
        // user.
        if(aplication.getMyUser() != null) {
            params.add(new BasicNameValuePair("locale",  Locale.getDefault().getLanguage()));
            params.add(new BasicNameValuePair("auth_token", aplication.getMyUser().getAuth_token()));
        }

		String requestUrl = "https://api.reading-service.example/api/v4/confirm_pin.json";
		api.getRawDataByUrl(requestUrl, params,
				new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
		            @Override
		            public void onFinish (Object response){
		            	if (pDialog.isShowing()) {
		            		pDialog.dismiss();
		            	}
						// A null response is treated as a connection failure.
						if (response == null) {
							ToastManager.showConnectionErrorSuperToast(context);
						} else {
							try {
								JSONObject jsonObject = new JSONObject((String) response);
								// This checks the status field inside the JSON body. Its data
								// string is either the welcome text or the error shown. A missing
								// key raises JSONException, which also shows the connection-error
								// toast.
								if (jsonObject.getInt("status") == 200) {
									String msg = jsonObject.getString("data");
									showLoginDialog(msg);
								} else {
									String msg = jsonObject.getString("data");
									ToastManager.showErrorMessageSuperToast(context, msg);
								}
							} catch (JSONException e) {
								ToastManager.showConnectionErrorSuperToast(context);
								Log.e(TAG, e.getMessage());
							}
						}
		            }
				});
    }
    
    /**
     * After a standalone registration this opens login with the same phone number. In-app, the
     * user simply returns to the calling screen.
     */
    private void startLogin(){
		if(!registerInApp){
		    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		    intent.putExtra("PHONE", phone);
		    startActivity(intent);
		    finish();
		}else{
			finish();
		}
    }

	/**
	 * The dialog's dismiss listener fires however it is closed, so every path out of the welcome
	 * dialog leads to startLogin.
	 */
	private void showLoginDialog(String msg){
		CustomDialog cd = new CustomDialog(activity, false);
		cd.setTextTitle(activity.getString(R.string.welcome).toUpperCase());
		cd.setContent(AppDialog.createOkView(activity, msg));
		cd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startLogin();
			}
		});
		cd.show();
	}
	
	/**
	 * Only an exactly empty string fails, so a code made of spaces passes and is sent.
	 */
	public boolean checkRegisterData(String email) {
		boolean result = true;

		if (email.equals("")) {
			Log.e("Login", "Error en los datos, datos vacios");
			result = false;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		//Librería para centralizar todos los Toast
		SuperActivityToast.cancelAllSuperActivityToasts();
		// Pending toasts are removed before the screen leaves the foreground.
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//Guardar tiempo cuando cambia de pantalla
		if(GoogleAnalyticsSessionManager.getInstance() != null){
			// Adds the time spent away to the stored paused total, but only once a pause has
			// begun. Example: total 2000 ms, pause began at 10000, now 13000, new total
			// 2000 + 3000 = 5000 ms.
			if(GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa() != 0L ){
				long tiempoActual = System.currentTimeMillis();
				long tiempoInicioPausa = GoogleAnalyticsSessionManager.getInstance().getInicioTiempoPausa();
				long tiempoPausado = GoogleAnalyticsSessionManager.getInstance().getTiempoPausado();
				long diferencia = tiempoActual - tiempoInicioPausa;
				GoogleAnalyticsSessionManager.getInstance().setTiempoPausado(tiempoPausado+diferencia);
			}
		}else{
			// With no session manager yet, one is created from the application and its activity
			// count is reset to 0, then raised to 1.
			GoogleAnalyticsSessionManager.getInstance(getApplication()).setActivityCount(0);
			GoogleAnalyticsSessionManager.getInstance().incrementActivityCount();
		}
	}
	
	@Override
	protected void onStart() {
		/** Start Google Analytics **/
		GoogleAnalyticsSessionManager.enterScreen((AppApplication)getApplication(), SCREEN_STATS);		
		// The screen is reported to analytics under SCREEN_STATS before the superclass start runs.
		super.onStart();
	}


	@Override
	protected void onStop() {
		// The API client is told when the activity stops and is destroyed, matching the activity
		// lifecycle.
		api.onStop();
		super.onStop();
	}
	
	
	@Override 
	protected void onDestroy(){
		api.onDestroy();
		super.onDestroy();
	}
}
