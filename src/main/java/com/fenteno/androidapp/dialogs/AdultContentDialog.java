/*
 * Shows two adult-content notices using CustomDialog. Each notice inflates the shared error layout
 * and puts a string resource in its second text line. In the birthday notice, the OK button closes
 * it and opens the profile editor created in the constructor. The caller's listener runs once the
 * profile is reported as edited. The plain notice's OK button only closes it. Neither notice is
 * shown while the activity is finishing.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

public class AdultContentDialog
{
	Activity mActivity;
	AdultContentListener adultContentListener;
	/**
	 * Created once in the constructor and reused every time OK is pressed on the birthday notice.
	 */
	ProfileDialog editProfileDialog;

	public interface AdultContentListener
	{
		public void onFinish();
	}

	public AdultContentDialog(Activity activity)
	{
		mActivity = activity;
		editProfileDialog = new ProfileDialog(activity);
	}

	public void showAdultContentBirthdayDialog(final AdultContentListener listener)
	{
		adultContentListener = listener;

		final CustomDialog cd = new CustomDialog(mActivity, false);

		cd.setContent(createAdultContentBirthdayView());

		cd.setKOButtonVisibility(View.VISIBLE);
		cd.setColorKOButton(R.color.premium_color);

		cd.setTextTitle(mActivity.getString(R.string.adult_content).toUpperCase());
		cd.setTextOkButton(mActivity.getString(R.string.edit));
		cd.setTextKOButton(mActivity.getString(R.string.cancel));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The notice is dismissed before the profile editor opens, so the two dialogs are
				// not stacked.
				cd.dismiss();
				editProfileDialog.showEditProfile(new ProfileDialog.EditProfileListener()
				{
					@Override
					public void onProfileEditted()
					{
						// The listener is the method argument captured by the closure, not the
						// field. It is null-checked, so a null listener just skips the callback.
						if (listener != null)
						{
							listener.onFinish();
						}
					}
				});

			}
		});

		cd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{

			}
		});

		// A finishing activity gives the dialog no usable window to attach to, so showing it is
		// skipped.
		if (!Utils.isActivityFinishing(mActivity))
		{
			cd.show();
		}
	}

	private View createAdultContentBirthdayView()
	{
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.layout_error, null);

		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));

		TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
		tvText2.setText(mActivity.getString(R.string.error_no_birthday));

		return view;
	}

	/**
	 * Unlike the birthday variant, there is no cancel button and no follow-up.
	 */
	public void showAdultContentDialog()
	{
		final CustomDialog cd = new CustomDialog(mActivity, false);

		cd.setContent(createAdultContentView());
		cd.setColorOkButton(R.color.premium_color);

		cd.setTextTitle(mActivity.getString(R.string.adult_content).toUpperCase());
		cd.setTextOkButton(mActivity.getString(R.string.edit));

		cd.setOnClickListenerOkButton(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				cd.dismiss();
			}
		});

		cd.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{

			}
		});

		if (!Utils.isActivityFinishing(mActivity))
		{
			cd.show();
		}
	}

	/**
	 * Same layout as the birthday view; only the message resource differs.
	 */
	private View createAdultContentView()
	{
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.layout_error, null);

		Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));

		TextView tvText2 = (TextView) view.findViewById(R.id.emptyText2);
		tvText2.setText(mActivity.getString(R.string.error_no_adult));

		return view;
	}

}
