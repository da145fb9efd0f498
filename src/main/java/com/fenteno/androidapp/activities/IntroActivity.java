/*
 * Runs a three-page onboarding pager whose texts and images can come from the server, ending on a
 * page that offers a premium subscription. onCreate calls loadOnboarding, which uses a cached
 * onboarding response if one exists and otherwise requests it. On every path onCreateView builds
 * the pager, and only when a response exists does setServerUI fill the pages from it. Page dots
 * track the current page and are hidden on the last one. Leaving by exit, later, back or a
 * successful subscription finishes this activity after starting the main or welcome screen.
 */
package com.fenteno.androidapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.connection.retrofit.SymbolsApiManager;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.onboarding.BeforeUIModel;
import com.jalrator.apiclient.model.onboarding.Onboarding;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;
import com.jalrator.apiclient.model.onboarding.PremiumUIModel;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.adapters.ReaderPagerJazzyAdapter;
import com.fenteno.androidapp.cache.CacheManager;
import com.fenteno.androidapp.cache.MemoryDataCache;
import com.fenteno.androidapp.dialogs.PaymentDialog;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.TabletBackgrounds;
import com.fenteno.androidapp.utils.Utils;

public class IntroActivity extends AppCompatActivity {

    private static final String TAG = "IntroActivity";
    private static final String SCREEN_STATS = "Intro";

    private Context context = this;
    private Activity mActivity = this;

    private View view1;
    private View view2;
    private View view3;

    private LinearLayout points;

    private final int TIPS = 3;
    /**
     * Index of the highlighted dot. It starts at 0 and is not updated on the last page, where the
     * dots are hidden.
     */
    private int tipSelected = 0;

    private ProgressDialog pDialog;


    private JazzyViewPager vp;
    private ReaderPagerJazzyAdapter rpa;


    ApiClient24Symbols api;
    private ImageView btnExit;

    private PaymentDialog paymentDialog;

    public static void launchIntroClearTop(Activity mActivity) {
        Intent intent = new Intent(mActivity, IntroActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing IntroActivity in the
        // task instead of stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_intro);
        // Applies the app fonts to the root layout. The pager pages are inflated later and get
        // their own calls in createViews.
        Utils.overrideFonts(context, findViewById(android.R.id.content));
        loadOnboarding();
    }


    /**
     * Checks the cache first so a stored response is shown without a request; a cache miss falls
     * back to the network callback.
     */
    private void loadOnboarding() {
        SymbolsApiManager api = new SymbolsApiManager(Constants.getBaseUrl());
        OnboardingResponse body = (OnboardingResponse) CacheManager.init().getCache().get(api.getOnboardingUrl(), OnboardingResponse.class);
        if(body != null){
            // Views are built before setServerUI because setStep1 to setStep3 write into view1 to
            // view3, which createViews inflates.
            onCreateView();
            setServerUI(body.getData());

        }else {
            api.getOnboarding(new SymbolsApiManager.Callback<OnboardingResponse>() {
                @Override
                public void onSuccess(OnboardingResponse body, String url) {
                    onCreateView();
                    // Stores the fresh response keyed by the url the callback reports, then fills
                    // the pages. As in the cached path, the views must already exist when
                    // setServerUI runs.
                    new MemoryDataCache().put(url, body);
                    setServerUI(body.getData());
                }

                @Override
                public void onError(SymbolsError error, String url) {
                    // On a server error or a failed request the pages still appear, showing only
                    // their layout defaults.
                    onCreateView();
                }

                @Override
                public void onRequestFailed(String url, Throwable t) {
                    onCreateView();
                }
            });
        }
    }

    /**
     * Wires the exit button, the payment dialog and the pager, and runs from whichever branch of
     * loadOnboarding finishes.
     */
    private void onCreateView(){
        btnExit = (ImageView) findViewById(R.id.exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.launchMain(mActivity);
                finish();
            }
        });

        // A completed subscription opens the welcome screen with clear-top and closes the intro.
        paymentDialog = new PaymentDialog(this, new PaymentDialog.PaymentListener() {
            @Override
            public void onSubscriptionSuccess() {
                WelcomeActivity.launchWelcomeClearTop(mActivity);
                finish();
            }
        });

        // onStop and onDestroy pass the lifecycle on to api once it exists.
        api = new ApiClient24Symbols(getApplicationContext());
        vp = (JazzyViewPager) findViewById(R.id.viewPager);
        rpa = new ReaderPagerJazzyAdapter(vp);
        // The adapter is attached before createViews adds pages; loadPager then reads its count to
        // draw one dot per page.
        vp.setAdapter(rpa);
        createViews();
        loadPager();
    }

    private void createViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view1 = inflater.inflate(R.layout.layout_intro1, null);
        Utils.overrideFonts(context, view1.findViewById(R.id.parent));
        view2 = inflater.inflate(R.layout.layout_intro2, null);
        Utils.overrideFonts(context, view2.findViewById(R.id.parent));
        view3 = inflater.inflate(R.layout.layout_intro3, null);
        Utils.overrideFonts(context, view3.findViewById(R.id.parent));

        view3.findViewById(R.id.buyPremium).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buying uses the payment dialog only when Google Play services are available.
                // Without them, the host's subscriptions page opens in a browser and this screen
                // stays open.
                if (Utils.checkGoogleServices(mActivity)) {
                    paymentDialog.show();
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(Constants.getUrlHost()+"/subscriptions"));
                    startActivity(browserIntent);
                }
            }
        });
        view3.findViewById(R.id.buyPremiumLater).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.launchMain(mActivity);
                finish();
            }
        });

        // This order fixes the page indexes 0 to 2. loadPager treats the last index as the premium
        // page and hides the dots there.
        rpa.addView(view1);
        rpa.addView(view2);
        rpa.addView(view3);
        rpa.notifyDataSetChanged();
    }

    private void setServerUI(Onboarding onboarding){
        // Requires getBefore() to hold at least two entries, mapped in order to the first two
        // pages; the premium section fills the third.
        setStep1(onboarding.getBefore().get(0));
        setStep2(onboarding.getBefore().get(1));
        setStep3(onboarding.getPremium());
    }

    private void setStep1(BeforeUIModel beforeUI){
        ((TextView) view1.findViewById(R.id.title)).setText(beforeUI.getTitle());
        Picasso.with(context).load(beforeUI.getCenter_image()).into((ImageView)view1.findViewById(R.id.imageCenter));
        Picasso.with(context).load(beforeUI.getBackground_image()).into((ImageView)view1.findViewById(R.id.imageBG));

        // From Android N the two-argument fromHtml with compact mode is used; older releases only
        // have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view1.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(beforeUI.getText(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView)view1.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(beforeUI.getText()));
        }
        // The subtitle is filled and shown only when subtext is non-empty. Otherwise the subtitle
        // view keeps the visibility from its layout.
        if(!StringUtils.isEmpty(beforeUI.getSubtext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) view1.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(beforeUI.getSubtext(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                ((TextView) view1.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(beforeUI.getSubtext()));
            }
            ((TextView)view1.findViewById(R.id.textSubtitleTip)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same mapping as setStep1, applied to the second page's views.
     */
    private void setStep2(BeforeUIModel beforeUI){
        ((TextView) view2.findViewById(R.id.title)).setText(beforeUI.getTitle());
        Picasso.with(context).load(beforeUI.getCenter_image()).into((ImageView)view2.findViewById(R.id.imageCenter));
        Picasso.with(context).load(beforeUI.getBackground_image()).into((ImageView)view2.findViewById(R.id.imageBG));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView)view2.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(beforeUI.getText(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            ((TextView)view2.findViewById(R.id.textTitleTip)).setText(Html.fromHtml(beforeUI.getText()));
        }
        if(!StringUtils.isEmpty(beforeUI.getSubtext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) view2.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(beforeUI.getSubtext(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                ((TextView) view2.findViewById(R.id.textSubtitleTip)).setText(Html.fromHtml(beforeUI.getSubtext()));
            }            ((TextView)view2.findViewById(R.id.textSubtitleTip)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the premium page: the disclaimer, logo and background, plus the labels of the buy and
     * later buttons, whose click handlers createViews already set.
     */
    private void setStep3(PremiumUIModel premiumUI){
        ((TextView) view3.findViewById(R.id.textTitle1)).setText(premiumUI.getDisclaimer());
        Picasso.with(context).load(premiumUI.getLogo()).into((ImageView)view3.findViewById(R.id.logo));
        Picasso.with(context).load(premiumUI.getBackground_image()).into((ImageView)view3.findViewById(R.id.imageBG));
        ((Button)view3.findViewById(R.id.buyPremium)).setText(premiumUI.getButton_text_premium());
        ((Button)view3.findViewById(R.id.buyPremiumLater)).setText(premiumUI.getButton_text_no_premium());
    }

    private void loadPager() {
        // An offscreen limit of 3 keeps all three pages attached, so the views filled by
        // setServerUI stay alive while swiping.
        vp.setOffscreenPageLimit(3);
        vp.setPageMargin(30);
        vp.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        drawPoints(rpa.getCount());
        // Custom ViewPager Status Changed Listener
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // Example: swiping from page 0 to 1 greys dot 0, highlights dot 1 and sets
                // tipSelected to 1. Reaching page 2, the last, hides the dots and leaves
                // tipSelected at 1. Coming back to page 1 then greys and re-highlights that same
                // dot.
                if (arg0 == (rpa.getCount() - 1)) {
                    points.setVisibility(View.GONE);
                } else {
                    points.setVisibility(View.VISIBLE);
                    points.getChildAt(tipSelected).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.gray_buttons, R.color.gray_buttons, GradientDrawable.Orientation.BOTTOM_TOP, 25f));
                    points.getChildAt(arg0).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.main_confirm, R.color.main_confirm, GradientDrawable.Orientation.RIGHT_LEFT, 25f));
                    tipSelected = arg0;
                }
            }
        });
    }


    /**
     * Deleting everything and re-creating the points
     */
    public void drawPoints(int size) {
        LinearLayout.LayoutParams paramsTextItem;

        points = (LinearLayout) findViewById(R.id.linearLayoutItems2);
        points.removeAllViews();
        for (int i = 0; i < size; i++) {
            LinearLayout point = new LinearLayout(this);
            // Each dot is a square sized by size_tips_icon, with 25 px side margins, drawn grey at
            // first.
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.size_tips_icon), (int) context.getResources().getDimension(R.dimen.size_tips_icon));
            itemParams.setMargins(25, 0, 25, 0);
            point.setLayoutParams(itemParams);
            point.setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.gray_buttons, R.color.gray_buttons, GradientDrawable.Orientation.BOTTOM_TOP, 25f));
            points.addView(point);
        }
        // Requires size to be greater than tipSelected. With three pages and tipSelected 0, child
        // 0 gets the highlight colour, but with size 0 getChildAt would return null.
        points.getChildAt(this.tipSelected).setBackgroundDrawable(TabletBackgrounds.fondoCustom(context, R.color.main_confirm, R.color.main_confirm, GradientDrawable.Orientation.RIGHT_LEFT, 25f));

        paramsTextItem = new LinearLayout.LayoutParams(7, 7);
        paramsTextItem.setMargins(10, 0, 0, 10);
        points.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        // Forwards every activity result, whatever its request code, to the payment dialog created
        // in onCreateView.
        paymentDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the main screen: the main activity is started and this one finished
        // before the default handling runs.
        MainActivity.launchMain(mActivity);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Cancels any SuperActivityToast still showing when the screen pauses.
        SuperActivityToast.cancelAllSuperActivityToasts();
        super.onPause();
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
    protected void onStop() {
        // api stays null until onCreateView runs. On the network path that waits for the response,
        // so a stop before then skips this call.
        if (api != null) {
            api.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (api != null) {
            api.onDestroy();
        }
        super.onDestroy();
    }

}
