/*
 * Entry screen for signing in. It hides its content, requests the onboarding data, caches it under
 * the request URL for RegisterActivity, and applies the splash texts and images. Whatever the
 * outcome, it then reveals and wires the screen. The enter row opens LoginActivity. The Facebook
 * row runs the SDK login, reads the email with a Graph request, and posts email and token to the
 * sign-in endpoint. The returned User is stored in AppApplication and leads to IntroActivity or
 * MainActivity. Login results reach the SDK only through onActivityResult forwarding to
 * callbackManager.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;
import com.jalrator.apiclient.model.onboarding.SplashUIModel;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.manager.EasterEggManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.manager.UserManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private static final String SCREEN_STATS = "Splash";
    private static final String GOOGLE = "GOOGLE";
    private static final String FACEBOOK = "FACEBOOK";
    private static final int RC_SIGN_IN = 0;
    /**
     * Records which social button was pressed last, and onActivityResult forwards results only
     * while it equals FACEBOOK. Because it is static, it keeps its value across instances for the
     * life of the process.
     */
    private static String CONNECTION_TYPE = "";

    CallbackManager callbackManager;
    private Context context;
    private Activity activity;
    private ProgressDialog pDialog;
    ApiClient24Symbols api;

    ImageView imageBG;

    public static void launch(Context context) {
    	Intent i = new Intent(context, SplashActivity.class);
    	context.startActivity(i);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        context = this;
        activity = this;

        // The SDK is initialised before loadView uses LoginManager and CallbackManager.
        FacebookSdk.sdkInitialize(getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        Utils.overrideFonts(context, findViewById(android.R.id.content));

        // Content stays hidden until the onboarding request ends, and onCreateView makes it
        // visible again.
        findViewById(R.id.parent).setVisibility(View.GONE);

        loadOnboarding();
    }

    /**
     * This screen always makes the request and never reads the cache. On success it stores the
     * response in the CacheManager cache under its URL, which RegisterActivity later looks up, and
     * applies the splash UI before building the view.
     */
    private void loadOnboarding() {
        SymbolsApiManager api = new SymbolsApiManager(Constants.getBaseUrl());

        api.getOnboarding(new SymbolsApiManager.Callback<OnboardingResponse>() {
            @Override
            public void onSuccess(OnboardingResponse response, String url) {
                CacheManager.init().getCache().put(url, response);
                setServerUI(response.getData().getSplash());
                onCreateView();
            }

            @Override
            public void onError(SymbolsError error, String url) {
                // Error and failure still build the screen, so the user can log in with the
                // layout's default texts and images.
                onCreateView();
            }

            @Override
            public void onRequestFailed(String url, Throwable t) {
                onCreateView();
            }
        });
    }

    private void onCreateView(){
        findViewById(R.id.parent).setVisibility(View.VISIBLE);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // The logo click is passed to the easter egg manager with this activity and a null second
        // argument.
        EasterEggManager easterEggManager = new EasterEggManager();

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                easterEggManager.clickEasterEgg(SplashActivity.this, null);
            }
        });

        imageBG = (ImageView) findViewById(R.id.imageBackground);

        // Each icon is wrapped so DrawableCompat can tint it. With SRC_IN the icon's shape is kept
        // and its colours are replaced by gray.
        Drawable googleDrawable = getResources().getDrawable(R.drawable.login_gplus_icon);
        googleDrawable = DrawableCompat.wrap(googleDrawable);
        DrawableCompat.setTint(googleDrawable, getResources().getColor(R.color.gray));
        DrawableCompat.setTintMode(googleDrawable, PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.buttonGoogle)).setImageDrawable(googleDrawable);

        Drawable facebookDrawable = getResources().getDrawable(R.drawable.login_fb_icon);
        facebookDrawable = DrawableCompat.wrap(facebookDrawable);
        DrawableCompat.setTint(facebookDrawable, getResources().getColor(R.color.gray));
        DrawableCompat.setTintMode(facebookDrawable, PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.buttonFacebook)).setImageDrawable(facebookDrawable);

        api = new ApiClient24Symbols(getApplicationContext());

        // Google login is hidden
        findViewById(R.id.layoutGoogle).setVisibility(View.GONE);

        // loadView runs last, after api exists, because the login callbacks call
        // sendLoginFBToServer, which uses api.
        loadView();
    }

    private void setServerUI(SplashUIModel splashModel) {
        TextView alertMessage1 = (TextView) findViewById(R.id.textTitle1);
        alertMessage1.setText(splashModel.getDisclaimer());

        // Each placeholder drawable is shown until Picasso finishes loading the server image.
        Picasso.with(context).load(splashModel.getLogo()).placeholder(R.drawable.ic_logo_24s).into(((ImageView) findViewById(R.id.logo)));
        Picasso.with(context).load(splashModel.getBackground_image()).placeholder(R.drawable.people_bg).into(((ImageView) findViewById(R.id.imageBackground)));

        ((TextView) findViewById(R.id.textEnter)).setText(splashModel.getLogin_button());
        ((TextView) findViewById(R.id.textOr)).setText(splashModel.getOr());
        ((TextView) findViewById(R.id.textFacebook)).setText(splashModel.getFacebook_button());
        ((TextView) findViewById(R.id.textGoogle)).setText(splashModel.getGoogle_button());
    }

    private void loadView() {
        // Opens LoginActivity from the application context and finishes the splash so Back does
        // not return to it.
        View.OnClickListener clickLogin = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                finish();
            }
        };

        View.OnClickListener clickRegister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i);
                finish();
            }
        };

        // The callback manager must exist before any login starts, because onActivityResult hands
        // the SDK result to it and the SDK then calls the callback registered here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The access token string is kept so it can be sent with the email once
                        // the Graph request finishes.
                        final String token = loginResult.getAccessToken().getToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted( JSONObject object, GraphResponse response) {
                                        // If the profile JSON has no email field, getString
                                        // throws, the email stays null, and the sign-in is still
                                        // sent with a null email.
                                        String email = null;
                                        try {
                                            email = object.getString("email");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The Graph callback is asynchronous, so the server login
                                        // is skipped if the activity is already finishing.
                                        if(!Utils.isActivityFinishing(activity)) {
                                            sendLoginFBToServer(email, token);
                                        }

                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Asks the Graph API for these profile fields, of which only email is
                        // read.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();


                    }

                    @Override
                    public void onCancel() {
                        Log.v(TAG, "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v(TAG, exception.getMessage());
                        ToastManager.showConnectionErrorSuperToast(context);
                    }
                });

        findViewById(R.id.layoutFacebook).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set before the login starts so that onActivityResult forwards the result to
                // callbackManager.
                CONNECTION_TYPE = FACEBOOK;

                LoginManager.
                        getInstance().
                        logInWithReadPermissions(
                                activity,
                                Arrays.asList("public_profile", "user_friends", "email", "business_management")
                        );
            }
        });

        findViewById(R.id.layoutGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.checkGoogleServices(SplashActivity.this, true)) {
                    CONNECTION_TYPE = GOOGLE;
                }
            }
        });

        findViewById(R.id.layoutEnter).setOnClickListener(clickLogin);
    }

    private void checkGoogleServices(){
        if(!Utils.checkGoogleServices(this))
            findViewById(R.id.layoutGoogle).setVisibility(View.GONE);
        else
            findViewById(R.id.layoutGoogle).setVisibility(View.VISIBLE);
    }

    /**
     * Shows a cancellable progress dialog and builds the request parameters from the email and
     * token. It then posts them to the Facebook sign-in endpoint. Each outcome dismisses the
     * dialog first. A list that passes Utils.checkLista goes to setDataLogin, and any other list
     * shows a connection error toast.
     */
    private void sendLoginFBToServer(String email, String token) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(context.getString(R.string.info_login));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();

        HashMap<String, String> urlParams = UserManager.getLoginSocialNetworksUserParams(email, token);
        api.getListaLoginByUrl(Constants.getBaseUrl() + "/sign_in/facebook.json", urlParams, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			@Override
			public void onDatabaseFinish(List<?> lista) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();

				if(Utils.checkLista(lista)){
					setDataLogin(lista);
				}else{
					ToastManager.showConnectionErrorSuperToast(context);
				}
			}

			@Override
			public void onServerFinish(List<?> lista) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();

				// Server results are ignored once the activity is finishing, so no new screen is
				// launched from a closed one.
				if (!Utils.isActivityFinishing(activity)) {
					if (Utils.checkLista(lista)){

						if (lista.get(0) instanceof Boolean) {

						} else{

							setDataLogin(lista);
						}
					}else {
						ToastManager.showConnectionErrorSuperToast(context);
					}
				}
			}

			@Override
			public void onServerError(SymbolsError symbolsError) {
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();

				// A server error with an empty message gets the generic connection toast, and
				// otherwise the server's own message is shown.
				if(StringUtils.isEmpty(symbolsError.getMessage())){
					ToastManager.showConnectionErrorSuperToast(context);
				}else{
					ToastManager.showErrorMessageServerSuperToast(context, symbolsError);
				}
			}
		});
    }

    /**
     * Same flow as the Facebook sign-in but posted to the Google endpoint. The progress dialog is
     * shown only while the activity is not finishing.
     */
    private void sendLoginGoogleToServer(String email, String token) {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(context.getString(R.string.info_login));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        if(!activity.isFinishing()) {
            pDialog.show();
        }
        HashMap<String,String> urlParams = UserManager.getLoginSocialNetworksUserParams(email, token);
        api.getListaLoginByUrl(Constants.getBaseUrl() + "/sign_in/google.json", urlParams, new ApiClient24Symbols.ApiClient24SymbolsListener() {
			@Override
			public void onDatabaseFinish(List<?> lista) {
				if(pDialog!=null && pDialog.isShowing())
					pDialog.dismiss();

				if(Utils.checkLista(lista)){

					setDataLogin(lista);
				}else{
					ToastManager.showConnectionErrorSuperToast(context);
				}
			}

			@Override
			public void onServerFinish(List<?> lista) {
				if(pDialog!=null && pDialog.isShowing())
					pDialog.dismiss();

				if(!Utils.isActivityFinishing(activity)) {
					if (Utils.checkLista(lista)){

						if (lista.get(0) instanceof Boolean) {

						} else{

							setDataLogin(lista);
						}
					}else {
						ToastManager.showConnectionErrorSuperToast(context);
					}
				}
			}

			@Override
			public void onServerError(SymbolsError symbolsError) {
				if(pDialog!=null && pDialog.isShowing())
					pDialog.dismiss();

				if(StringUtils.isEmpty(symbolsError.getMessage())){
					ToastManager.showConnectionErrorSuperToast(context);
				}else{
					ToastManager.showErrorMessageServerSuperToast(context, symbolsError);
				}
			}
		});

    }

    /**
     * The first list element is taken as the signed-in User. Its new-user flag is copied to the
     * app user, and then the app user is updated from it. Example: a user who is not premium but
     * can_be_premium goes to IntroActivity, and any other user goes to MainActivity. The splash is
     * finished either way.
     */
    private void setDataLogin(List<?> lista) {
        User user = (User) lista.get(0);

        AppApplication application = (AppApplication) getApplication();
        application.getMyUser().setNewUser(user.isNewUser());

        application.updateAppUser(user);

        if(!((AppApplication) getApplicationContext()).getMyUser().isUserPremium() &&
                ((AppApplication) getApplicationContext()).getMyUser().can_be_premium())
            IntroActivity.launchIntroClearTop(this);
        else
            MainActivity.launchMain(this);

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
		// Only a Facebook connection forwards the result to the SDK callback manager.
		if(!CONNECTION_TYPE.equalsIgnoreCase(GOOGLE) && CONNECTION_TYPE.equalsIgnoreCase(FACEBOOK)){
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
		// Cancels pending toasts so they do not carry over to the next screen.
		SuperActivityToast.cancelAllSuperActivityToasts();
	    super.onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();

    }
	@Override
	public void onBackPressed() {
		// Finishes the splash explicitly before the default back handling, so leaving here closes
		// this screen.
		finish();
		super.onBackPressed();
	}
}
