/*
 * Decides on each init call whether to show a rate-the-app dialog, keeping its counters in the
 * apprater shared preferences. init counts the launch, records the first-launch time once, and
 * shows the dialog once both the launch and day thresholds are met. The dialog's buttons write to
 * the same preferences editor later: Later resets the count, and the other two buttons stop all
 * future prompts. The setters return this so they can be chained, but they only take effect if
 * they are called before init.
 */
package com.fenteno.androidapp.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

public class RateManager {

	
	private static final String APP_RATER = "apprater";
	private static final String DONT_SHOW = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";
	/**
	 * The two strings are static, so every instance shares them. The constructor replaces the package
	 * name. The title keeps its initial value until setAppTitle is called.
	 */
	private static String mAppPackageName = "YOUR-PACKAGE-NAME";
	private static String mAppTitle = "YOUR-APPLICATION-TITLE";
	private Context mContext;
	/**
	 * Thresholds default to 3 days and 7 launches; setMinDays and setMinLaunches override them.
	 */
	private int daysUntilPrompt = 3;
	private int launchesUntilPrompt = 7;
	private boolean isPremium = true;
	
	public RateManager(Context context)
	{
		mContext = context;
		mAppPackageName = context.getPackageName();
	}

	/**
	 * Returns null instead of this once the user has opted out, so a chained call after init must
	 * check for null.
	 */
	public RateManager init()
	{
		SharedPreferences prefs = mContext.getSharedPreferences(APP_RATER, 0);
		if (prefs.getBoolean(DONT_SHOW, false)) 
		{
			return null;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		// Every call counts as one launch, even when no dialog is shown.
		long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launch_count);
		Long date_firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		// Zero means no first launch has been recorded yet, so the current time becomes the start
		// of the waiting period.
		if (date_firstLaunch == 0) {
		    date_firstLaunch = System.currentTimeMillis();
		    editor.putLong(FIRST_LAUNCH, date_firstLaunch);
		}
		
		
		if (launch_count >= launchesUntilPrompt) {
			// 24L makes the product a long; with int math, 25 days would be 2,160,000,000 ms,
			// which overflows. Three days is 259,200,000 ms.
			if (System.currentTimeMillis() >= date_firstLaunch + (daysUntilPrompt * 24L * 60 * 60 * 1000))
			{
				if(isPremium)
				{
					// Devices from the two manufacturers named here never get the dialog.
					if(!(Build.MANUFACTURER.equalsIgnoreCase("Amazon") || Build.MANUFACTURER.equalsIgnoreCase("RIM"))) 
					{
						showRateAppDialog(mContext, editor);
					}
				}
			}
		}
		// The commit saves the new count and start time. The dialog is still open at this point;
		// its buttons write to this same editor and commit again.
		editor.commit();
		return this;
	}

	/**
	 * Builds the dialog with three buttons: OK opens the store page, KO is Later, and the neutral
	 * button is Don't ask.
	 */
	public RateManager showRateAppDialog(final Context context, final SharedPreferences.Editor editor) 
	{
		final CustomDialog dialog = new CustomDialog(context, false);
		dialog.setTextTitle(context.getString(R.string.rate).toUpperCase()+" "+mAppTitle.toUpperCase());
		View view = createRateAppView(context);
		dialog.setContent(view);
		dialog.setTextOkButton(context.getString(R.string.rate));
		dialog.setKOButtonVisibility(View.VISIBLE);
		dialog.setTextKOButton(context.getString(R.string.later));
		dialog.setNeutralButtonVisibility(View.VISIBLE);
		dialog.setTextNeutralButton(context.getString(R.string.noDontAsk));
		dialog.setOnClickListenerKOButton(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (editor != null) 
				{
					// Later sets the count back to 0, so the required number of launches must pass
					// again; the first-launch time is kept.
					editor.putLong(LAUNCH_COUNT, 0);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.setOnClickListenerNeutralButton(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				if (editor != null) 
				{
					editor.putBoolean(DONT_SHOW, true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.setOnClickListenerOkButton(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Opens the market URI for the stored package name. Prompts are turned off
					// only if the activity starts; if it throws ActivityNotFoundException, the
					// dialog simply closes.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppPackageName)));
					if (editor != null) 
					{
						editor.putBoolean(DONT_SHOW, true);
						editor.commit();
					}
				}
				catch (ActivityNotFoundException e)
				{
				}
				dialog.dismiss();
			}
		});
		if(!dialog.isShowing())
			dialog.show();
		
		return this;
	}

	/**
	 * Reuses the welcome layout, applies the app fonts to its parent view, and replaces its two
	 * text lines with the rate messages.
	 */
	private View createRateAppView(Context context) 
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.layout_welcome, null);
		Utils.overrideFonts(context, v.findViewById(R.id.parent));
		TextView tv = (TextView) v.findViewById(R.id.emptyText1);
		tv.setText(context.getString(R.string.info_rate1));
		TextView tv2 = (TextView) v.findViewById(R.id.emptyText2);
		tv2.setText(context.getString(R.string.info_rate2));
		return v;
	}

	
	public RateManager setMinDays(int minDays)
	{
		daysUntilPrompt = minDays;
		return this;
	}
	
	public RateManager setMinLaunches(int minLaunches)
	{
		launchesUntilPrompt = minLaunches;
		return this;
	}
	
	public RateManager setAppTitle(String appTitle)
	{
		mAppTitle = appTitle;
		return this;
	}
	
	public RateManager setPremium(Boolean premium)
	{
		isPremium = premium;
		return this;
	}
}
