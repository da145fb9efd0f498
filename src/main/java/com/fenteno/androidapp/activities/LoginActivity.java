/*
 * Shows the login screen and signs the user in by email and password, Facebook or Google, each
 * ending in a request to a server endpoint. Start-up first resolves the onboarding texts, from the
 * cache or a network fetch. Only after that does onCreateView bind the views, build the API client
 * and Google client, and attach every click listener, so those fields stay null until then. A
 * successful login from any route goes through setDataLogin, which stores the user in the
 * application, opens the intro or main screen and finishes this activity. A separate
 * forgot-password panel slides in over the login panel and back out again.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.onboarding.LoginUIModel;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;
import com.jalrator.apiclient.parser.JSONParser;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.cache.MemoryDataCache;
import com.fenteno.androidapp.firebase.FirebaseEvents;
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

public class LoginActivity extends Activity{

    /**
     * Log tag passed to the API client's logger in the Facebook and Google callbacks.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Tag used only by checkLoginData when it reports empty credentials.
     */
    private static final String SCREEN_STATS = "Login";
    /**
     * API client created in onCreateView. It stays null until the onboarding lookup has resolved,
     * which is why onStop and onDestroy check it before use.
     */
    ApiClient24Symbols api;
    ImageView imageBG;
    EditText inputEmail, inputPassword, inputEmailRecover;
    Button btnForget;
    LinearLayout btnLogin;

    /**
     * The activity itself, held as a Context for toasts, string lookups, Picasso and animations
     * inside the anonymous listeners.
     */
    private Context context = this;
    private AppApplication application;

    // Google sign-in request code
    private static final int RC_SIGN_IN = 0;
    private static final String GOOGLE_PROFILE="https://www.googleapis.com/auth/userinfo.profile";
    private static final String GOOGLE_EMAIL="https://www.googleapis.com/auth/userinfo.email";
    private static final String FACEBOOK="FACEBOOK";

    private static final String GOOGLE="GOOGLE";
    /**
     * Static, so every instance shares it. It records the provider whose button was tapped last,
     * and onActivityResult uses it to send the result to the Google or the Facebook handling.
     * While it is still empty, activity results are ignored.
     */
    private static String CONNECTION_TYPE ="";

    /**
     * Spinner shown while the Google sign-in screen is open. It is dismissed on every exit from
     * that flow: cancel, failure, or the profile being read.
     */
    private ProgressDialog mConnectionProgressDialog;

    private GoogleSignInOptions gso;
    private GoogleSignInClient mPlusClient;
    /**
     * Facebook callback manager. It receives activity results forwarded from onActivityResult and
     * passes them to the callback registered in setClickListeners.
     */
    CallbackManager callbackManager;


    /**
     * Last Google account returned by a sign-in, set in getProfileInformation.
     */
    GoogleSignInAccount account;

    /**
     * Login progress dialog shared by the email, Facebook and Google flows. Each flow creates a
     * new one, and every callback dismisses it only if it is still showing.
     */
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, otherwise the framework
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        View windowbackground = findViewById(android.R.id.content);

        // Applies the app fonts to the whole content tree, including the server-filled views set
        // up later, since they live in the same layout.
        Utils.overrideFonts(context, windowbackground);

        // View binding and listeners are deferred into loadOnboarding, so nothing on the screen
        // responds until the cache lookup or the network call has finished.
        loadOnboarding();


    }

    /**
     * Fills the screen texts from onboarding data keyed by its URL. On a cache hit, the views are
     * bound and the server texts applied at once. Otherwise the data is fetched, and every outcome
     * (success, server error, request failure) still calls onCreateView, so the screen always
     * becomes usable. The server texts are applied only on success.
     */
    private void loadOnboarding(){
        final SymbolsApiManager symbolsApiManager = new SymbolsApiManager(Constants.getBaseUrl());
        // The cache returns an untyped object, hence the cast to OnboardingResponse below.
        Object data = CacheManager.init().getCache().get(symbolsApiManager.getOnboardingUrl(), OnboardingResponse.class);
        if(data!=null){
            // onCreateView must run before setServerUI. The button wiring and client setup happen
            // there, and the screen is unusable without them.
            onCreateView();
            setServerUI(((OnboardingResponse) data).getData().getLogin());
        }else {
            symbolsApiManager.getOnboarding(new SymbolsApiManager.Callback<OnboardingResponse>() {
                @Override
                public void onSuccess(OnboardingResponse result, String url) {
                    onCreateView();
                    // Stores the fetched response under its URL in a new MemoryDataCache instance.
                    MemoryDataCache memoryDataCache = new MemoryDataCache();
                    memoryDataCache.put(url, result);
                    setServerUI(result.getData().getLogin());
                }

                @Override
                public void onError(SymbolsError error, String url) {
                    onCreateView();
                }

                @Override
                public void onRequestFailed(String url, Throwable error) {
                    onCreateView();
                }
            });
        }
    }



    /**
     * Binds the input and button views, creates the API client and the Google sign-in client,
     * tints both social icons gray, builds the Google progress dialog, then attaches the
     * listeners. The listeners use the fields set here, so setClickListeners has to come last.
     */
    private void onCreateView(){

        application = (AppApplication) getApplicationContext();

        inputEmail = (EditText) findViewById(R.id.loginEmail);
        inputPassword = (EditText) findViewById(R.id.loginPassword);
        btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
        btnForget = (Button) findViewById(R.id.btnforgetPass);

        inputEmailRecover = (EditText)findViewById(R.id.loginEmailRecover);


        imageBG = (ImageView) findViewById(R.id.imageBackground);

        api = new ApiClient24Symbols(getApplicationContext());

        // Wrapping the drawable lets DrawableCompat tint it on every API level. SRC_IN keeps the
        // icon's shape and replaces its colour with gray.
        Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.login_gplus_icon));
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.gray));
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        ImageView mPlusSignInButton = (ImageView) findViewById(R.id.buttonGoogle);
        mPlusSignInButton.setImageDrawable(wrappedDrawable);

        wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.login_fb_icon));
        DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.gray));
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        ImageView facebookButton = (ImageView) findViewById(R.id.buttonFacebook);
        facebookButton.setImageDrawable(wrappedDrawable);

        // The Google row starts out hidden, so its click listener set below can only fire once
        // something makes the row visible.
        findViewById(R.id.layoutGoogle).setVisibility(View.GONE);

        // Asks for an ID token and a server auth code for the given client ID, plus the email.
        // getProfileInformation later requires a non-empty ID token before contacting the server.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mPlusClient =  GoogleSignIn.getClient(this, gso);

        mConnectionProgressDialog = new ProgressDialog(LoginActivity.this);
        mConnectionProgressDialog.setMessage("Signing in...");

        setClickListeners();
    }

    /**
     * Replaces the layout's default texts with server-provided ones: title, subtitle, field hints,
     * button labels and the logo, which Picasso loads asynchronously from the logo URL.
     */
    private void setServerUI(LoginUIModel loginUI){
        TextView title = (TextView)findViewById(R.id.textTitle1);
        title.setText(loginUI.getDisclaimer());
        TextView subtitle = (TextView)findViewById(R.id.textTitle2);
        subtitle.setText(loginUI.getText());
        ImageView logo = (ImageView)findViewById(R.id.logo);
        Picasso.with(context).load(loginUI.getLogo()).into(logo);

        TextView email = (TextView)findViewById(R.id.loginEmail);
        email.setHint(loginUI.getEmail());
        TextView password = (TextView)findViewById(R.id.loginPassword);
        password.setHint(loginUI.getPassword());

        TextView loginBtn = (TextView)findViewById(R.id.textEnter);
        loginBtn.setText(loginUI.getLogin_button());

        TextView or = (TextView)findViewById(R.id.textOr);
        or.setText(loginUI.getOr());

        TextView facebook = (TextView)findViewById(R.id.textFacebook);
        facebook.setText(loginUI.getFacebook_button());
        TextView google = (TextView)findViewById(R.id.textGoogle);
        google.setText(loginUI.getGoogle_button());
    }

    /**
     * Attaches every interaction. Email login posts credentials, forgot and recover drive the
     * panel slide and password reset, the Facebook callback plus button start the Facebook flow,
     * and the Google row starts the Google intent flow.
     */
    private void setClickListeners() {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String loginEmail = inputEmail.getText().toString();
                String loginPass = inputPassword.getText().toString();

                // Only empty fields are rejected here. Any other input goes to the server, which
                // decides if it is valid.
                if (checkLoginData(loginEmail, loginPass)) {

                    // Not cancelable, so the user cannot dismiss it and fire a second sign-in
                    // while this one is pending.
                    pDialog = new ProgressDialog(LoginActivity.this);
                    pDialog.setMessage(context.getString(R.string.info_login));
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();

                    HashMap<String, String > params = UserManager.getLoginUserParams(loginEmail, loginPass);

                    api.getRawDataByUrl(Constants.getBaseUrl() + "/sign_in_up.json", params,
                            new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
                        @Override
                        public void onFinish(Object response) {
                            if (pDialog != null && pDialog.isShowing())
                                pDialog.dismiss();

                            // A null response means the request itself failed, as opposed to the
                            // server answering with an error.
                            if(response == null) {
                                // Informamos de que ha ocurrido un error
                                ToastManager.showConnectionErrorSuperToast(context);
                                return;
                            }
                            String json = (String)response;
                            SymbolsError error = ConnectionManager.handleError(json);
                            // handleError reads the status out of the JSON body. Only 200 counts
                            // as success, and the user objects are parsed only then.
                            if (error.getStatus() == 200) {
                                List<?> users = JSONParser.getObjetosString(json, context, "User");
                                // An empty or missing user list after a 200 is shown as a data
                                // error rather than a login failure.
                                if (Utils.checkLista(users)) {
                                    setDataLogin(users);
                                } else {
                                    // Informamos de que ha ocurrido un error
                                    ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_receiving_data));
                                }
                            } else {
                                // A rejection without a server message falls back to the generic
                                // wrong-password toast.
                                if (StringUtils.isEmpty(error.getMessage())) {
                                    ToastManager.showPasswordErrorSuperToast(context);
                                } else {
                                    ToastManager.showErrorMessageServerSuperToast(context, error);
                                }
                            }
                        }
                    });

                } else {
                    ToastManager.showPasswordErrorSuperToast(context);
                }

                // Logged on every tap, whether or not the input passed the check.
                Log.d("Button", "Login");
            }
        });

        btnForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled while the forgot panel is shown, so the slide cannot start twice.
                // Only a successful recovery (status 200 below) re-enables it.
                btnForget.setClickable(false);
                moveViewToForget();
            }
        });




        View btnRecover = findViewById(R.id.btnRecover);
        btnRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = inputEmailRecover.getText().toString();
                // Exact comparison with the empty string, so an email made only of spaces is still
                // sent.
                if(email.equals(""))
                    ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.must_email));
                else{
                    HashMap<String, String> params = UserManager.getRecoverPassParams(email);
                    api.getRawDataByUrl(Constants.getBaseUrl() + "/reset_password_instructions.json", params,
                            new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
                        @Override
                        public void onFinish(Object response) {

                            if(response == null) {
                                // Informamos de que ha ocurrido un error
                                ToastManager.showConnectionErrorSuperToast(context);
                                return;
                            }
                            String json = (String)response;
                            SymbolsError error = ConnectionManager.handleError(json);
                            // On success the panel slides back to login before the info toast, and
                            // the forgot button becomes clickable again.
                            if(error.getStatus() == 200){
                                btnForget.setClickable(true);
                                moveViewToLogin();
                                ToastManager.showInfoMessageSuperToast(context, context.getString(R.string.info_password_sent));
                            }
                            else{
                                if (StringUtils.isEmpty(error.getMessage())) {
                                    ToastManager.showPasswordErrorSuperToast(context);
                                } else {
                                    ToastManager.showErrorMessageServerSuperToast(context, error);
                                }
                            }
                        }
                    });
                }
            }
        });


        // The callback manager must exist and be registered before the Facebook button can be
        // tapped, because onActivityResult forwards Facebook results to it.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {

                    // The access token string is captured now, so it can be sent to the server
                    // once the profile request returns.
                    final String token = loginResult.getAccessToken().getToken();



                    GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // email stays null if the Graph object is null or has no email
                                // field, because getString throws JSONException when the key is
                                // missing. The null email is still sent along with the token.
                                String email = null;
                                try {
                                    if (object != null)
                                        email = object.getString("email");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Skips the server call if the activity is closing by the time the
                                // Graph request returns.
                                if(!Utils.isActivityFinishing(LoginActivity.this))
                                    sendLoginFBToServer(email, token);
                            }
                        });
                    // Picks the profile fields the Graph "me" request should return. Only email is
                    // read back in onCompleted.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email,gender, birthday");
                    request.setParameters(parameters);
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                    com.jalrator.apiclient.utils.Log.v(TAG, "cancel");
                }

                @Override
                public void onError(FacebookException error) {
                    com.jalrator.apiclient.utils.Log.v(TAG, error.getMessage());
                    ToastManager.showConnectionErrorSuperToast(context);
                }
        });

        findViewById(R.id.layoutFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before logging in, so onActivityResult knows to forward the result to
                // callbackManager.
                CONNECTION_TYPE = FACEBOOK;
                LoginManager.getInstance().logInWithReadPermissions(
                        LoginActivity.this,
                        Arrays.asList("public_profile", "user_friends", "email", "business_management"));
            }
        });

        findViewById(R.id.layoutGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The true flag is passed to Utils.checkGoogleServices. The sign-in starts only
                // when that check passes.
                if (Utils.checkGoogleServices(LoginActivity.this, true)) {
                    CONNECTION_TYPE = GOOGLE;
                    mConnectionProgressDialog.show();

                    Intent signInIntent = mPlusClient.getSignInIntent();
                    // The result arrives in onActivityResult under RC_SIGN_IN, and there it is
                    // routed by CONNECTION_TYPE.
                    startActivityForResult(signInIntent,RC_SIGN_IN);
                }
            }
        });

    }

    private void checkGoogleServices() {
        if (!Utils.checkGoogleServices(LoginActivity.this)) {
            findViewById(R.id.layoutGoogle).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layoutGoogle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the Facebook email and token to the server's Facebook sign-in endpoint. The dialog
     * here is cancelable, unlike the one for email login. There are three callbacks: a list read
     * from the database, a list from the server, and a server error. Each one dismisses the dialog
     * first.
     */
    private void sendLoginFBToServer(String email, final String token) {
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage(context.getString(R.string.info_login));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();

        HashMap<String, String > params = UserManager.getLoginSocialNetworksUserParams(email, token);
        api.getListaLoginByUrl(Constants.getBaseUrl() + "/sign_in/facebook.json", params,
                new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                // A database result logs in directly. There is no activity-finishing check on this
                // path.
                if (Utils.checkLista(lista)) {
                    setDataLogin(lista);
                } else {
                    // Informamos de que ha ocurrido un error
                    ToastManager.showConnectionErrorSuperToast(context);
                }
            }

            @Override
            public void onServerFinish(List<?> lista) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if(!Utils.isActivityFinishing(LoginActivity.this)) {

                    if (Utils.checkLista(lista)) {
                        // A server list whose first element is a Boolean is not treated as a user,
                        // and no login or toast follows.
                        if (!(lista.get(0) instanceof Boolean)) {
                            setDataLogin(lista);
                        }
                    } else {
                        ToastManager.showConnectionErrorSuperToast(context);
                    }
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                // When the error has no message, a generic connection toast is shown instead of
                // the server's text.
                if (StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(context);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(context, error);
                }
            }
        });
    }

    /**
     * Same as the Facebook route but against the Google endpoint, sending the account email and
     * the Google ID token. The dialog is shown only while the activity is not finishing.
     */
    private void sendLoginGoogleToServer(String mailContacto, final String idToken) {
        pDialog = new ProgressDialog(LoginActivity.this);
        pDialog.setMessage(context.getString(R.string.info_login));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        if (!isFinishing()) {
            pDialog.show();
        }

        HashMap<String, String > params = UserManager.getLoginSocialNetworksUserParams(mailContacto, idToken);
        api.getListaLoginByUrl(Constants.getBaseUrl() + "/sign_in/google.json", params,
                new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> lista) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if (Utils.checkLista(lista)) {
                    setDataLogin(lista);
                } else {
                    // Informamos de que ha ocurrido un error
                    ToastManager.showConnectionErrorSuperToast(context);
                }

            }

            @Override
            public void onServerFinish(List<?> lista) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if(!Utils.isActivityFinishing(LoginActivity.this)) {

                    if (Utils.checkLista(lista)) {
                        // As with Facebook, a Boolean first element means no user was returned, so
                        // nothing happens.
                        if (!(lista.get(0) instanceof Boolean))
                            setDataLogin(lista);
                    } else {
                        ToastManager.showConnectionErrorSuperToast(context);
                    }
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if (StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(context);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(context, error);
                }
            }
        });
    }

    /**
     * Finishes any successful login. The first list element must be a User. The new-user flag is
     * copied before updateAppUser, then the updated application user decides where to go. For
     * example, a user who is not premium but can be goes to the intro, with a "signup" Firebase
     * event sent if new. A premium user goes to the main screen. This activity always finishes
     * afterwards.
     */
    private void setDataLogin(List<?> lista) {
        User user = (User)lista.get(0);

        final AppApplication application = ((AppApplication)getApplication());
        application.getMyUser().setNewUser(user.isNewUser());
        application.updateAppUser(user);

        // Reads the application user after updateAppUser, so the check sees the freshly stored
        // account.
        if(!((AppApplication)getApplicationContext()).getMyUser().isUserPremium() && ((AppApplication)getApplicationContext()).getMyUser().can_be_premium()) {
            if(user.isNewUser()) {
                FirebaseEvents firebaseEvents = new FirebaseEvents(context);
                Bundle bundle = new Bundle();
                // The event carries the stored user's id as a string.
                bundle.putString("user_id", String.valueOf(application.getMyUser().getId()));
                firebaseEvents.sendEvent("signup", bundle);
            }
            IntroActivity.launchIntroClearTop(LoginActivity.this);
        }
        else {
            MainActivity.launchMain(LoginActivity.this);
        }

        LoginActivity.this.finish();
    }






    /**
     * Chains two animations. The login panel slides out left, and when it ends it is hidden and
     * the forgot panel slides in from the right. As that slide starts, the button label changes,
     * and when it ends the forgot panel is made visible.
     */
    private void moveViewToForget(){
        Animation slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        final Animation slideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);

        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){}
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutLogin).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutForgot).startAnimation(slideInRight);

            }
        });

        slideInRight.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){

                btnForget.setText(context.getString(R.string.forget_pass).toUpperCase());
            }
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutForgot).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.layoutLogin).startAnimation(slideOutLeft);
    }

    /**
     * The reverse of moveViewToForget. The forgot panel slides out right, the label is restored as
     * it starts, and when it ends the panel is hidden and the login panel slides back in from the
     * left, becoming visible at the end.
     */
    private void moveViewToLogin(){
        final Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        final Animation slideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);

        slideInLeft.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){}
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);

            }
        });

        slideOutRight.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){

                btnForget.setText(context.getString(R.string.forget_pass_xml).toUpperCase());
            }
            public void onAnimationRepeat(Animation animation){}
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layoutForgot).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutLogin).startAnimation(slideInLeft);
            }
        });

        findViewById(R.id.layoutForgot).startAnimation(slideOutRight);

    }




    public boolean checkLoginData(String email, String pass) {
        // Check for a email
        // Check for a password
        boolean check = true;
        if (email.equals("") || pass.equals("")) {
            Log.e(SCREEN_STATS, "Error en los datos, datos vacios");
            check = false;
        }
        return check;
    }

    @Override
    public void onBackPressed() {
        // Opens the splash screen before the default back handling closes this activity.
        SplashActivity.launch(this);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Cancels pending toasts so they do not stay on screen after the activity leaves the
        // foreground.
        SuperActivityToast.cancelAllSuperActivityToasts();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {

        // api is still null if the onboarding lookup never finished, hence the check.
        if (api != null)
            api.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (api != null)
            api.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by the provider the user tapped last. If no provider button was
        // tapped, both branches are skipped.
        if (CONNECTION_TYPE.equalsIgnoreCase(GOOGLE)) {

            // Only an OK result for RC_SIGN_IN is read. A cancel or any other code dismisses the
            // spinner and signs the Google client out.
            if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
                getProfileInformation(GoogleSignIn.getSignedInAccountFromIntent(data));
            } else {
                mConnectionProgressDialog.dismiss();

                mPlusClient.signOut();
            }
        } else if(CONNECTION_TYPE.equalsIgnoreCase(FACEBOOK)) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. Otherwise the account's email and ID
     * token are read, and a non-empty token is sent to the server. The spinner is dismissed on
     * both the success path and the failure path.
     */
    private void getProfileInformation(Task<GoogleSignInAccount> completedTask) {

        try {
            account = completedTask.getResult(ApiException.class);
            String personName = account.getDisplayName();
            String plusProfile = "";
            String email = account.getEmail();
            // Accounts without a profile picture have no photo URL
            String imageUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
            String code = account.getServerAuthCode();
            String idToken = account.getIdToken();

            com.jalrator.apiclient.utils.Log.e(TAG, "Name: " + personName + ", plusProfile: "
                            + plusProfile + ", email: " + email
                            + ", Image: " + imageUrl
            );

            mConnectionProgressDialog.dismiss();

            // Without an ID token the server cannot verify the account, so a connection error is
            // shown instead of a request.
            if(idToken != null && !idToken.equalsIgnoreCase("")){

                sendLoginGoogleToServer(email, idToken);
            }
            else {
                ToastManager.showConnectionErrorSuperToast(context);
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            com.jalrator.apiclient.utils.Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            // Dismissing here keeps the spinner from staying on screen after a failed sign-in.
            mConnectionProgressDialog.dismiss();

            ToastManager.showConnectionErrorSuperToast(context);
        }

    }





}
