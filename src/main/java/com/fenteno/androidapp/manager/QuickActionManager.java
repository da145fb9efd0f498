/*
 * Connects the reader's popup controls to the web reader: a highlight menu, and a settings popup
 * with four font choices, a brightness slider, a font-size slider and day/night toggles. Each
 * handler updates the popup's views, stores the choice in the shared Edition where a setter
 * exists, and sends a call string through JavaScriptManager. quickActionSize and
 * setActionNightMode copy the popup's views into fields, so the public background helpers only
 * work after the matching setup method has run. Night and day clicks also report an event through
 * EventManager and notify an optional NightModeListener.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Edition;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.ReaderPagerActivity;
import com.fenteno.androidapp.quickaction.ActionItem;
import com.fenteno.androidapp.quickaction.QuickAction;
import com.fenteno.androidapp.quickaction.QuickActionSize;

public class QuickActionManager {

	private static final String TAG = "QuickActionManager";

	private JavaScriptManager jsManager;
	private Edition edition;

	// action text Layout
	LinearLayout lato, ptSerif, notoSerif, quattrocento;

	// Icons
	ImageView imgLato, imgPtSerif, imgNotoSerif, imgQuattrocento;

	// Night/Day Mode
	LinearLayout layoutNightMode, layoutDayMode;
	public ImageView nightMode, dayMode;
	public boolean isNightMode;

	// Font selected
	private String fontTypeSelected = "";

	private Context context;
	private EventManager eventManager;

	public QuickActionManager(Context context, JavaScriptManager jsManager,
			Edition edition) {

		this.context = context;
		this.jsManager = jsManager;
		this.edition = edition;

		// One EventManager per instance, built from the same context; only the night and day
		// handlers use it.
		eventManager = new EventManager(context);
	}

	/**
	 * Builds the highlight menu. Items are added in the order notes (only on newer API levels),
	 * share (only when the book allows social actions), then close, so the position of an item can
	 * change while its action id stays the same.
	 */
	public void quickActionCreateHighlight(final QuickAction mQuickAction,
			final Book book, final Activity activity) {

		ActionItem actionShare = new ActionItem();
		actionShare.setIcon(context.getResources().getDrawable(
				R.drawable.reader_android_share_icon));
		// The click listener branches on these ids: 0 share, 1 notes, 2 close.
		actionShare.setActionId(0);

		// Build.VERSION.SDK holds the API level as a string, so it is parsed first; a level of 16
		// or higher adds the notes item.
		if (Integer.parseInt(Build.VERSION.SDK) > 15) {
			ActionItem actionNotes = new ActionItem();
			actionNotes.setIcon(context.getResources().getDrawable(
					R.drawable.reader_android_notes_icon));
			actionNotes.setActionId(1);
			mQuickAction.addActionItem(actionNotes);
		}

		ActionItem actionClose = new ActionItem();
		actionClose.setIcon(context.getResources().getDrawable(
				R.drawable.reader_close_icon));
		actionClose.setActionId(2);

		mQuickAction.setArrowEnabled(false);
		mQuickAction.setAnimStyle(4);

		if (book.isSocial_action_enabled()) {
			mQuickAction.addActionItem(actionShare);
		}
		mQuickAction.addActionItem(actionClose);

		// setup the action item click listener
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						// Share and notes differ only in the flag written on a ReaderPagerActivity
						// before the text request. Both then request the selected text and reset
						// the selection. Close only resets the selection.
						if (actionId == 1) {
							if (activity instanceof ReaderPagerActivity) {
								((ReaderPagerActivity) activity).shareTextHighlighted = false;
							}
							jsManager.callJSFunction("highlightsAPI.getText",
									null);
							jsManager.callJSFunction("reader.resetSelection",
									null);
						} else if (actionId == 0) {
							if (activity instanceof ReaderPagerActivity) {
								((ReaderPagerActivity) activity).shareTextHighlighted = true;
							}
							jsManager.callJSFunction("highlightsAPI.getText",
									null);
							jsManager.callJSFunction("reader.resetSelection",
									null);
						} else if (actionId == 2) {
							jsManager.callJSFunction("reader.resetSelection",
									null);
						}
					}
				});
	}

	/**
	 * Stores the popup's four font rows and icons in fields, then attaches the font, brightness
	 * and font-size listeners. It must run before any setBackground helper is called, or those
	 * fields are null.
	 */
	public void quickActionSize(final QuickActionSize mQuickActionSize,
			final Activity activity) {

		this.lato = mQuickActionSize.getLayoutHel();
		this.imgLato = mQuickActionSize.getImgHel();

		this.ptSerif = mQuickActionSize.getLayoutGeor();
		this.imgPtSerif = mQuickActionSize.getImgGeor();

		this.notoSerif = mQuickActionSize.getLayoutPal();
		this.imgNotoSerif = mQuickActionSize.getImgPal();

		this.quattrocento = mQuickActionSize.getLayoutTimes();
		this.imgQuattrocento = mQuickActionSize.getImgTimes();

		// OnClickListeners
		// Text Font layout
		OnClickListener ClickLato = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All four rows are switched off first and then the chosen one is switched on, so
				// the earlier choice loses its highlight. Each of the four listeners follows this
				// pattern and differs only in the font string.
				setBackgroundOff();
				setBackgroundLatoOn();
				fontTypeSelected = "Lato";
				edition.setFont_family(fontTypeSelected);

				jsManager.callJSFunction(
						"reader.setFontFamily('Lato',true)", null);
			}
		};

		OnClickListener ClickPtSerif = new OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackgroundOff();
				setBackgroundPtSerifOn();
				fontTypeSelected = "PTSerif";
				edition.setFont_family(fontTypeSelected);

				jsManager.callJSFunction(
						"reader.setFontFamily('PTSerif',true)", null);
			}
		};

		OnClickListener ClickNotoSerif = new OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackgroundOff();
				setBackgroundNotoSerifOn();
				fontTypeSelected = "NotoSerif";
				edition.setFont_family(fontTypeSelected);

				jsManager.callJSFunction(
						"reader.setFontFamily('NotoSerif',true)", null);
			}
		};

		OnClickListener ClickQuattrocento = new OnClickListener() {

			@Override
			public void onClick(View v) {
				setBackgroundOff();
				setBackgroundQuattrocentoOn();
				fontTypeSelected = "Quattrocento";
				edition.setFont_family(fontTypeSelected);

				jsManager.callJSFunction(
						"reader.setFontFamily('Quattrocento',true)", null);
			}
		};

		// Set OnClickListeners
		imgLato.setOnClickListener(ClickLato);
		imgPtSerif.setOnClickListener(ClickPtSerif);
		imgNotoSerif.setOnClickListener(ClickNotoSerif);
		imgQuattrocento.setOnClickListener(ClickQuattrocento);

		// Row and icon share one listener, so a tap on either one applies the font.
		lato.setOnClickListener(ClickLato);
		ptSerif.setOnClickListener(ClickPtSerif);
		notoSerif.setOnClickListener(ClickNotoSerif);
		quattrocento.setOnClickListener(ClickQuattrocento);

		// Brightness
		int currentBrightness = 10;
		// Reads the system brightness setting to place the slider. If the setting is missing, the
		// slider starts at 10.
		try {
			currentBrightness = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (SettingNotFoundException e) {
			Log.w(TAG, "No Brightness found");
		}
		mQuickActionSize.getSeekBarBright().setProgress(currentBrightness);
		mQuickActionSize.getSeekBarBright().setOnSeekBarChangeListener(
				new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int value,
							boolean fromUser) {
						// Values below 10 are raised to 10, and the result is divided by 255 to
						// give the window's 0 to 1 brightness. For example, 128 gives about 0.502
						// and 5 gives 10/255, about 0.039. Only this window's attributes change;
						// the system setting is left as it is.
						if (value < 10) {
							value = 10;
						}
						float BACKLIGHT = value / 255.0f;
						Log.d(TAG, "Brightness: " + BACKLIGHT);
						LayoutParams lp = activity.getWindow()
								.getAttributes();
						lp.screenBrightness = BACKLIGHT;
						activity.getWindow().setAttributes(lp);
					}
				});

		// Font Size
		mQuickActionSize.getSeekBarSize().setProgress(
				(int) this.edition.getFont_size() - 10);
		// The slider's progress is the font size minus 10, so a stored size of 16 places the thumb
		// at 6, and progress 0 means size 10.
		mQuickActionSize.getSeekBarSize().setOnSeekBarChangeListener(
				new OnSeekBarChangeListener() {

					// Holds the last size reported by onProgressChanged; the drag's end reads the
					// slider again, as a touch without a move reports no change.
					int mProgress;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

						// On release the final size is sent with true and saved in the Edition,
						// and then the popup closes. During the drag, sizes are only sent with
						// false.
						mProgress = seekBar.getProgress() + 10;
						Log.d(TAG, "Final Font size: " + mProgress);

						jsManager.callJSFunction("reader.setFontSize('"
								+ mProgress + "',true)", null);
						edition.setFont_size(mProgress);
						mQuickActionSize.dismiss();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// When Progress value changed.
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progressValue, boolean fromUser) {

						// Progress 6 sends setFontSize('16',false) to preview the size while the
						// slider is still being dragged.
						mProgress = progressValue + 10;
						Log.d(TAG, "Font size: " + mProgress);
						jsManager.callJSFunction("reader.setFontSize('"
								+ mProgress + "',false)", null);
					}
				});
	}

	/**
	 * Stores the popup's day and night views in fields and attaches their click handlers. The
	 * day/night helper methods need this to have run first.
	 */
	public void setActionNightMode(final QuickActionSize mQuickActionSize,
			final NightModeListener callback) {
		this.nightMode = mQuickActionSize.getNightMode();
		this.dayMode = mQuickActionSize.getDayMode();
		this.layoutNightMode = mQuickActionSize.getLayoutNight();
		this.layoutDayMode = mQuickActionSize.getLayoutDay();

		// OnClickListeners
		this.layoutNightMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isNightMode = true;
				setNightModeOn();
				setDayModeOff();

				// Sent through callJSFunctionInAll, unlike the font and size calls. The boolean is
				// written into the string, so it reads reader.setNightMode(true) or
				// reader.setNightMode(false).
				jsManager.callJSFunctionInAll("reader.setNightMode("
						+ isNightMode + ")", null);
				eventManager.sendNightEvent(String.valueOf(edition.getBook()
						.getId()), "on");
				
				// A null callback is allowed; the view, script and event updates still happen.
				if (callback != null)
					callback.onSetNightMode(true);
			}
		});

		this.layoutDayMode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isNightMode = false;
				setNightModeOff();
				setDayModeOn();

				jsManager.callJSFunctionInAll("reader.setNightMode("
						+ isNightMode + ")", null);
				eventManager.sendNightEvent(String.valueOf(edition.getBook()
						.getId()), "off");

				if (callback != null)
					callback.onSetNightMode(false);
			}
		});

	}

	public interface NightModeListener {
		public void onSetNightMode(boolean on);
	}

	/**
	 * Resets all four font rows to the gray background and their icons to the off image. The
	 * select handlers call it before highlighting one row.
	 */
	public void setBackgroundOff() {
		lato.setBackgroundResource(R.drawable.bg_gray);
		ptSerif.setBackgroundResource(R.drawable.bg_gray);
		notoSerif.setBackgroundResource(R.drawable.bg_gray);
		quattrocento.setBackgroundResource(R.drawable.bg_gray);
		imgLato.setImageResource(R.drawable.reader_text_font_helve_off);
		imgPtSerif.setImageResource(R.drawable.reader_text_font_georgia_off);
		imgNotoSerif.setImageResource(R.drawable.reader_text_font_pal_off);
		imgQuattrocento.setImageResource(R.drawable.reader_text_font_times_off);
	}

	/**
	 * Turns on only the given row and its icon. It does not switch the others off, so call
	 * setBackgroundOff first.
	 */
	public void setBackgroundLatoOn() {
		lato.setBackgroundColor(context.getResources().getColor(R.color.white));
		imgLato.setImageResource(R.drawable.reader_text_font_helve_on);
	}

	public void setBackgroundPtSerifOn() {
		ptSerif.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		imgPtSerif.setImageResource(R.drawable.reader_text_font_georgia_on);
	}

	public void setBackgroundNotoSerifOn() {
		notoSerif.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		imgNotoSerif.setImageResource(R.drawable.reader_text_font_pal_on);
	}

	public void setBackgroundQuattrocentoOn() {
		quattrocento.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		imgQuattrocento.setImageResource(R.drawable.reader_text_font_times_on);
	}

	/**
	 * The four day/night helpers each change one row and one icon; the click handlers pair an On
	 * with the opposite Off.
	 */
	public void setNightModeOff() {
		layoutNightMode.setBackgroundResource(R.drawable.bg_gray);
		nightMode.setImageResource(R.drawable.moon_icon_disabled);
	}

	public void setDayModeOff() {
		layoutDayMode.setBackgroundResource(R.drawable.bg_gray);
		dayMode.setImageResource(R.drawable.sun_icon_disabled);
	}

	public void setNightModeOn() {
		layoutNightMode.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		nightMode.setImageResource(R.drawable.moon_icon_enabled);
	}

	public void setDayModeOn() {
		layoutDayMode.setBackgroundColor(context.getResources().getColor(
				R.color.white));
		dayMode.setImageResource(R.drawable.sun_icon_enabled);
	}

	/**
	 * Returns an empty string until a font row or icon has been tapped; it does not read the
	 * Edition's stored font.
	 */
	public String getFontTypeSelected() {
		return fontTypeSelected;
	}
}
