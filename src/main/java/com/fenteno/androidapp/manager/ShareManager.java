/*
 * Builds a share panel for a book and sends the chosen share through Facebook's share dialog or an
 * ACTION_SEND intent. createShareView inflates the panel, builds one tracked book link from the
 * device language, and wires each button to dismiss the given dialog, add its own medium parameter
 * and call the matching shareOn method. The Twitter, Google, mail and other paths all end in
 * initShareIntent. It appends a handle picked from the current book's language, then either opens
 * the system chooser or targets the first installed app whose package or class name contains a
 * keyword.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.List;
import java.util.Locale;

public class ShareManager {

    public static final String HASHTAG = "#NowReading";
    public static final String TWITTER_24S = "@24symbols";
    /**
     * Used instead of the default handle when the current book's language is Spanish.
     */
    public static final String TWITTER_24S_ES = "@24symbols_es";

    //UTMs para conocer la webpage en la que se estï¿½ circulando la p&aacute;gina
    private static final String utm_source = "utm_source";
    /**
     * Source values are chosen in createShareView by the device's language; any language other
     * than es, de or it falls back to the English value.
     */
    private static final String utm_source_ES = "24sapp_es";
    private static final String utm_source_EN = "24sapp_en";
    private static final String utm_source_DE = "24sapp_de";
    private static final String utm_source_IT = "24sapp_it";
    private static final String utm_medium = "utm_medium";
    /**
     * Medium values are one per button, except that mail and other share both pick tablet or
     * mobile from the device type.
     */
    private static final String utm_medium_MOBILE = "mobile";
    private static final String utm_medium_TABLET = "tablet";
    private static final String utm_medium_FACEBOOK = "facebook";
    private static final String utm_medium_TWITTER = "twitter";
    private static final String utm_medium_GOOGLE = "google";
    private static final String utm_campaign = "utm_campaign";
    private static final String utm_campaign_BOOK = "book";


    public static void shareOnTwitter(Activity activity, String share, String link) {

        //twitter share
        int posDash = share.lastIndexOf(" - ");
        // Shortens the text only when its last " - " starts after index 238. With the dash at 250,
        // the first 238 characters are kept, "..." is added, and the tail from the dash to the end
        // is put back, so that tail always survives. With no dash, lastIndexOf gives -1 and
        // nothing is cut.
        if (posDash > 238) {
            String bookTitle = share.substring(posDash);
            share = share.substring(0, posDash);
            share = share.substring(0, 238);//max caracteres en twitter
            share += "..." + bookTitle;
        }

        // The trailing space separates the text from the handle that initShareIntent appends.
        share += " ";
        initShareIntent(activity, "twi", share, activity.getString(R.string.app_name));
    }

    /**
     * Shares only the link. The dialog opens only if the Facebook SDK reports it can show link
     * content; otherwise the call does nothing.
     */
    public static void shareOnFacebook(Activity activity, String link, String share, String image) {

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .build();

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog.show((Activity) activity, linkContent);
        }
    }

    /**
     * Targets an app whose package or class name contains "plus"; if none matches, the chooser
     * opens with no text attached.
     */
    public static void shareOnGoogle(Activity activity, String share, String link) {
        share += " ";
        initShareIntent(activity, "plus", share, activity.getString(R.string.app_name));
    }

    /**
     * Works like shareOnGoogle but matches "gmail".
     */
    public static void shareOnMail(Activity activity, String share, String link) {
        share += " ";
        initShareIntent(activity, "gmail", share, activity.getString(R.string.app_name));
    }

    /**
     * Passes a null type, so initShareIntent attaches subject and text and opens the plain
     * chooser.
     */
    public static void shareOnOther(Activity activity, String share, String link) {
        share += " ";
        initShareIntent(activity, null, share, activity.getString(R.string.app_name));
    }

    /**
     * The book is read from the application on each call, so the handle follows whatever book is
     * current when the button is pressed; with no book the default handle is used.
     */
    private static void initShareIntent(Activity activity, String type, String shareMessage, String title) {

        if (AppApplication.getApplication(activity).getBook() != null) {
            Log.w("SHARE", AppApplication.getApplication(activity).getBook().getTitle());
        }
        //la cuenta de twitter se añade segun el idioma del libro
        if (AppApplication.getApplication(activity).getBook() != null && AppApplication.getApplication(activity).getBook().getLanguage().equalsIgnoreCase("es")) {
            shareMessage += TWITTER_24S_ES;
        } else {
            shareMessage += TWITTER_24S;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        // The type is set before querying so that only activities accepting plain-text sends are
        // listed.
        share.setType("text/plain");

        if (type == null) {
            share.putExtra(Intent.EXTRA_SUBJECT, title);
            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
        } else {
            // gets the list of intents that can be loaded.
            List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
            // An empty list means no app can receive the share, and nothing is started.
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    // Only the first app whose lowercased package or class name contains the
                    // keyword is used. The keyword itself is not lowercased, so callers pass it in
                    // lower case.
                    if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type)) {

                        if (!type.toLowerCase().contains("fac")) {
                            share.putExtra(Intent.EXTRA_SUBJECT, title);
                            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }

                        // Fixing the package makes the chooser resolve straight to that app. If
                        // the loop ends without a match, the intent stays open to every app but
                        // carries no extras.
                        share.setPackage(info.activityInfo.packageName);
                        break;
                    }
                }

                activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
            }
        }
    }

    /**
     * Returns the panel to be placed in cd; every button dismisses cd before sharing. bookUrl is
     * extended with "&", so it is expected to already hold a query string.
     */
    public static View createShareView(final Activity context, final CustomDialog cd, final String text, final String bookUrl, final String bookTitle, final String imageLink) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_social_networks, null);

        //Textos con fuente
        Utils.overrideFonts(context, view.findViewById(R.id.parent));

        //formateo
        LinearLayout.LayoutParams lytpLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 10-pixel bottom margin spaces the panel from what follows it.
        lytpLayoutParams.setMargins(0, 0, 0, 10);
        view.setLayoutParams(lytpLayoutParams);

        //Creamos la url con la utm correspondiente
        final String localUrl = bookUrl + "&" + utm_campaign + "=" + utm_campaign_BOOK + "&" + (Locale.getDefault().getLanguage().equalsIgnoreCase("es") ?
                utm_source + "=" + utm_source_ES : Locale.getDefault().getLanguage().equalsIgnoreCase("de") ?
                utm_source + "=" + utm_source_DE : Locale.getDefault().getLanguage().equalsIgnoreCase("it") ?
                utm_source + "=" + utm_source_IT : utm_source + "=" + utm_source_EN);


        //botones de los medios de compartir
        view.findViewById(R.id.buttonFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a German device locale the link becomes bookUrl +
                // "&utm_campaign=book&utm_source=" + the German source value, and this button then
                // adds "&utm_medium=facebook".
                cd.dismiss();
                //Url que se pasara a los medios 'Libro + utm de campania + utm de medio (cambia para cada uno de acuerdo con el medio)'
                String url = localUrl + "&" + utm_medium + "=" + utm_medium_FACEBOOK;
                shareOnFacebook(context, url, text, imageLink);
            }
        });

        view.findViewById(R.id.buttonTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cd.dismiss();

                // The link is appended to text with no separator, and shareOnTwitter may then
                // shorten the whole string.
                String share = text + localUrl + "&" + utm_medium + "=" + utm_medium_TWITTER;
                shareOnTwitter(context, share, bookTitle);
            }
        });

        view.findViewById(R.id.buttonGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();

                String share = text + localUrl + "&" + utm_medium + "=" + utm_medium_GOOGLE;
                shareOnGoogle(context, share, bookTitle);
            }
        });


        view.findViewById(R.id.buttonMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();

                // Mail and other share record the device type as medium rather than the channel.
                String medio = Utils.isTableta(context) ? utm_medium + "=" + utm_medium_TABLET : utm_medium + "=" + utm_medium_MOBILE;

                String share = text + localUrl + "&" + medio;
                shareOnMail(context, share, bookTitle);
            }
        });

        view.findViewById(R.id.buttonOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cd.dismiss();

                String medio = Utils.isTableta(context) ? utm_medium + "=" + utm_medium_TABLET : utm_medium + "=" + utm_medium_MOBILE;

                String share = text + localUrl + "&" + medio;
                shareOnOther(context, share, bookTitle);
            }
        });

        return view;
    }
}
