/*
 * Static builders for the app's modal CustomDialog messages: a forced and an optional update
 * prompt, exit confirmation, error, confirmation, push-notification, server-change and purchase
 * notices. Each show method creates a new CustomDialog and sets its title. It fills the content
 * from a create…View helper that inflates either the error layout or the welcome layout, then
 * wires the OK button and shows the dialog. No state is kept between calls. The createErrorView
 * and createOkView helpers are public so other code can reuse the content views. Several dialogs
 * finish the activity or launch another screen when their button is pressed.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.WebViewActivity;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

public class AppDialog
{
	/**
	 * Forced update: OK and cancel both finish the activity, so the user cannot get back to it
	 * from this prompt.
	 */
	public static void showUpdateApp(final Activity activity)
	{
		final CustomDialog cdMustUpdate = new CustomDialog(activity, false);

		cdMustUpdate.setTextTitle(activity.getString(R.string.update).toUpperCase());
		cdMustUpdate.setContent(createUpdateAppView(activity));

		cdMustUpdate.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.finish();
			}
		});

		cdMustUpdate.setOnClickListenerOkButton(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// On the two listed manufacturers the store intent is skipped, but the dialog is
				// still dismissed and the activity still finishes.
				if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon") && !Build.MANUFACTURER.equalsIgnoreCase("RIM"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fenteno.androidapp"));
					activity.startActivity(i);
				}

				// Dismissed before finish so the dialog's window is removed before its activity is
				// torn down.
				cdMustUpdate.dismiss();
				activity.finish();
			}
		});
		if (!cdMustUpdate.isShowing())
		{
			cdMustUpdate.show();
		}
	}

	private static View createUpdateAppView(Activity activity)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_error, null);

		Utils.overrideFonts(activity, view.findViewById(R.id.parent));

		TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
		tvText2.setText(activity.getString(R.string.info_new_app_version));

		return view;
	}

	/**
	 * Optional update: same store redirect as showUpdateApp, but OK only dismisses and no cancel
	 * handler finishes anything, so the activity keeps running.
	 */
	public static void showShouldUpdateApp(final Activity activity)
	{
		final CustomDialog cdShouldUpdate = new CustomDialog(activity, false);

		cdShouldUpdate.setTextTitle(activity.getString(R.string.update).toUpperCase());
		cdShouldUpdate.setContent(createShouldUpdateAppView(activity));

		cdShouldUpdate.setOnClickListenerOkButton(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (!android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon") && !Build.MANUFACTURER.equalsIgnoreCase("RIM"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.fenteno.androidapp"));
					activity.startActivity(i);
				}

				cdShouldUpdate.dismiss();
			}
		});
		if (!cdShouldUpdate.isShowing())
		{
			cdShouldUpdate.show();
		}
	}

	private static View createShouldUpdateAppView(Activity activity)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_error, null);

		Utils.overrideFonts(activity, view.findViewById(R.id.parent));

		TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
		tvText2.setText(activity.getString(R.string.info_should_update_app));

		return view;
	}

	public static void showExitDialog(final Activity activity)
	{
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setTextTitle(activity.getString(R.string.exit).toUpperCase());
		cd.setContent(createExitView(activity));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				cd.dismiss();
				// The trace is sent and the session flag is set before finish, while the activity
				// is still alive to reach the application.
				AppApplication.getApplication(activity).sendTraceServer(activity);
				AppApplication.getApplication(activity).needsToCheckGDPRForSession = true;
				activity.finish();

			}
		});

		cd.show();
	}

	private static View createExitView(Activity activity)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_welcome, null);

		Utils.overrideFonts(activity, view.findViewById(R.id.parent));

		ImageView ivImage = (ImageView) view.findViewById(R.id.emptyImage);
		// getDimension gives the size in pixels, which is what the decoder expects, for both
		// width and height.
		ivImage.setImageBitmap(Utils.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.welcome_icon, (int) activity.getResources().getDimension(R.dimen.iconEmpty), (int) activity.getResources().getDimension(R.dimen.iconEmpty)));

		TextView tvText1 = (TextView) view.findViewById(R.id.emptyText1);

		// The welcome layout's first text line is blanked so only the exit message in the second
		// line is visible.
		tvText1.setText("");

		TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
		tvText2.setText(activity.getString(R.string.info_exit_app));

		return view;
	}

	public static void showErrorDialog(Activity activity)
	{
		showErrorDialog(activity, null);
	}

	public static void showErrorDialog(Activity activity, String text)
	{
		showErrorDialog(activity, text, null);
	}

	/**
	 * A title that StringUtils.isEmpty accepts falls back to the uppercased ups string. A null
	 * text becomes the common error message inside createErrorView.
	 */
	public static void showErrorDialog(Activity activity, String text, String title)
	{
		CustomDialog cd = new CustomDialog(activity, false);

		if (StringUtils.isEmpty(title))
		{
			cd.setTextTitle(activity.getString(R.string.ups).toUpperCase());
		}
		else
		{
			cd.setTextTitle(title);
		}

		cd.setContent(createErrorView(activity, text));

		if (!cd.isShowing())
		{
			cd.show();
		}
	}

	/**
	 * Title, message and button label all come from the server error. An empty title gets the same
	 * fallback as showErrorDialog, and a null message gets the common error text.
	 */
	public static void showCustomErrorDialog(Activity activity, SymbolsError error)
	{
		CustomDialog cd = new CustomDialog(activity, false);

		if (StringUtils.isEmpty(error.getTitle()))
		{
			cd.setTextTitle(activity.getString(R.string.ups).toUpperCase());
		}
		else
		{
			cd.setTextTitle(error.getTitle());
		}

		cd.setContent(createErrorView(activity, error.getMessage()));

		// Unlike the title, the button label is passed through with no fallback.
		cd.setTextOkButton(error.getButton());

		if (!cd.isShowing())
		{
			cd.show();
		}
	}

	/**
	 * Both the image and the first text line default to visible.
	 */
	public static View createErrorView(final Activity activity, final String text)
	{
		return createErrorView(activity, text, true, true);
	}

	public static View createErrorView(final Activity activity, final String text, final boolean showImage, final boolean showTitle)
	{
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.layout_error, null);

		Utils.overrideFonts(activity, view.findViewById(R.id.parent));

		ImageView ivImage = (ImageView) view.findViewById(R.id.emptyImage);
		ivImage.setImageBitmap(Utils.decodeSampledBitmapFromResource(activity.getResources(), R.drawable.error_book_icon, (int) activity.getResources().getDimension(R.dimen.iconEmpty), (int) activity.getResources().getDimension(R.dimen.iconEmpty)));

		// The bitmap is decoded even when showImage is false; the flag only sets visibility. GONE
		// removes the image from layout instead of leaving blank space.
		if (showImage)
		{
			view.findViewById(R.id.emptyImage).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.emptyImage).setVisibility(View.GONE);
		}

		if (showTitle)
		{
			view.findViewById(R.id.emptyText1).setVisibility(View.VISIBLE);
		}
		else
		{
			view.findViewById(R.id.emptyText1).setVisibility(View.GONE);
		}

		// Only null selects the common error text; an empty string is shown as it is.
		if (text != null)
		{
			TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
			tvText2.setText(text);
		}
		else
		{
			TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
			tvText2.setText(activity.getString(R.string.error_common));
		}

		return view;
	}

	/**
	 * Passes null text, which createOkView replaces with the info_done message.
	 */
	public static void showOkDialog(Activity activity)
	{
		showOkDialog(activity, null);
	}

	/**
	 * The caller's click runs before dismiss. A null click just closes the dialog.
	 */
	public static void showOkDialog(final Activity activity, String text, final View.OnClickListener click)
	{
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setTextTitle(activity.getString(R.string.app_name).toUpperCase());
		cd.setContent(createOkView(activity, text));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (click != null)
				{
					click.onClick(v);
				}
				cd.dismiss();
			}
		});
		cd.show();
	}

	public static void showOkDialog(Activity activity, String text)
	{
		final CustomDialog cd = new CustomDialog(activity, false);

		cd.setTextTitle(activity.getString(R.string.app_name).toUpperCase());
		cd.setContent(createOkView(activity, text));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();
			}
		});
		cd.show();
	}

	/**
	 * Takes a Context instead of an Activity so the push, server-change and purchase dialogs,
	 * which only receive a Context, can reuse it.
	 */
	public static View createOkView(final Context context, final String text)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.layout_welcome, null);

		Utils.overrideFonts(context, view.findViewById(R.id.parent));

		ImageView ivImage = (ImageView) view.findViewById(R.id.emptyImage);
		ivImage.setImageBitmap(Utils.decodeSampledBitmapFromResource(context.getResources(), R.drawable.welcome_icon, (int) context.getResources().getDimension(R.dimen.iconEmpty), (int) context.getResources().getDimension(R.dimen.iconEmpty)));

		TextView tvText1 = (TextView) view.findViewById(R.id.emptyText1);
		tvText1.setText("");

		// Same null-only rule as createErrorView, but the fallback here is info_done.
		if (text != null)
		{
			TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
			tvText2.setText(text);
		}
		else
		{
			TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
			tvText2.setText(context.getString(R.string.info_done));
		}

		return view;
	}

	/**
	 * Delegates with a null button label, which selects the default go label.
	 */
	public static void showPushDialog(final Context context, final String title, final String text, final String link, final boolean deepLinking)
	{
		showPushDialog(context, title, text, null, link, deepLinking);
	}

	public static void showPushDialog(final Context context, final String title, final String text, final String button, final String link, final boolean deepLinking)
	{
		final String appTitle = context.getString(R.string.app_name).toUpperCase();
		// A title such as "Sale" is used as given when Utils.checkString accepts it; otherwise the
		// uppercased app name is shown.
		final String usedTitle = Utils.checkString(title) ? title : appTitle;

		final CustomDialog cd = new CustomDialog(context, false);

		cd.setTextTitle(usedTitle);

		// Null and empty both fall back to the go label, unlike the null-only text checks in the
		// view helpers.
		if (button != null && !button.isEmpty())
		{
			cd.setTextOkButton(button);
		}
		else
		{
			cd.setTextOkButton(context.getString(R.string.go));
		}

		cd.setContent(createOkView(context, text));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();

				// With no usable link, pressing OK only closes the dialog. With deepLinking,
				// MainActivity handles the URI itself through checkUri, and any other context
				// opens the link in WebViewActivity. Without deepLinking, the link goes to an
				// external ACTION_VIEW intent.
				if (Utils.checkString(link))
				{
					if (deepLinking)
					{
						if (context instanceof MainActivity)
						{
							((MainActivity) context).checkUri(Uri.parse(link), false);
						}
						else
						{
							WebViewActivity.launchDeepLinkingWebView(context, link);
						}
					}
					else
					{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(link));
						context.startActivity(i);
					}
				}
			}
		});

		// The KO button only closes the dialog and never follows the link.
		cd.setOnClickListenerKOButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();
			}
		});
		cd.show();
	}

	/**
	 * serverKey is formatted into the info_server_change message. The cancel button is hidden so
	 * continue is the only choice. The shown dialog is returned so the caller can keep it and
	 * dismiss it later.
	 */
	public static CustomDialog showServerChangeDialog(final Context context, final String serverKey)
	{
		final String appTitle = context.getString(R.string.app_name).toUpperCase();

		final CustomDialog cd = new CustomDialog(context, false);

		cd.setTextTitle(appTitle);

		cd.setCancelButtonVisibility(View.GONE);

		cd.setContent(createOkView(context, context.getResources().getString(R.string.info_server_change, serverKey)));

		cd.setTextOkButton(context.getResources().getString(R.string.continuee));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();
			}
		});
		cd.show();

		return cd;
	}

	/**
	 * Returns the shown dialog; its button sends the user to a web page for changing the card.
	 */
	public static CustomDialog showPurchasePopupDialog(final Context context)
	{
		final String appTitle = context.getString(R.string.app_name).toUpperCase();

		final CustomDialog cd = new CustomDialog(context, false);

		cd.setTextTitle(appTitle);

		cd.setContent(createOkView(context, context.getResources().getString(R.string.error_purchase)));

		cd.setTextOkButton(context.getResources().getString(R.string.change_credit_card));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();

				// The URL is built from Constants.getUrlHost plus the change_credit_card path,
				// with the current user's auth token as a query parameter. The token is read when
				// the button is pressed, not when the dialog is built.
				WebViewActivity.launchDeepLinkingWebView(context, Constants.getUrlHost() + "/subscriptions/change_credit_card?auth_token=" + AppApplication.getApplication(context).getMyUser().getAuth_token());
			}
		});
		cd.show();

		return cd;
	}

	/**
	 * Same shape as showPurchasePopupDialog but only informs; OK just dismisses and opens nothing.
	 */
	public static CustomDialog showPurchaseDelayPopupDialog(final Context context)
	{
		final String appTitle = context.getString(R.string.app_name).toUpperCase();

		final CustomDialog cd = new CustomDialog(context, false);

		cd.setTextTitle(appTitle);

		cd.setContent(createOkView(context, context.getResources().getString(R.string.error_purchase_delay)));

		cd.setTextOkButton(context.getResources().getString(R.string.continue_));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cd.dismiss();
			}
		});
		cd.show();

		return cd;
	}
}
