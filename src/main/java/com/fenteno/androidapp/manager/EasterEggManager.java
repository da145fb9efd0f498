/*
 * Counts taps to detect a five-tap gesture, and on the fifth tap offers a dialog that switches the
 * API host between two fixed environments. The count restarts whenever more than a second has
 * passed since the first tap of the current run, not since the previous tap.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.fenteno.androidapp.dialogs.AppDialog;
import com.fenteno.androidapp.utils.Constants;

public class EasterEggManager {

	private int easterEgg = 0;
	private long timer;
	private String environment = Constants.getUrlHost();
	private String message;

	public void clickEasterEgg(Context context, Callback callback) {
		// Clicks more than a second apart restart the count
		if (System.currentTimeMillis() - timer > 1000) {
			easterEgg = 0;
			timer = System.currentTimeMillis();
		}
		// From a fresh run the count goes 1, 2, 3, 4 on the first four taps; the fifth tap finds
		// 4, opens the dialog, resets to 0 and then increments to 1.
		if (easterEgg == 4) {

			changeEnvironment(context, callback);

			easterEgg = 0;
		}
		easterEgg++;

	}

	private void changeEnvironment(Context context, final Callback callback) {
		// The current host decides the target, so each confirmation toggles between the two hosts,
		// and the cast requires context to be an Activity.
		if (Constants.getUrlHost().contains("r24spre")) {
			message = "Do you want to change to PRO environment?";
			environment = "https://api.reader-service.example";
		} else {
			message = "Do you want to change to PRE environment?";
			environment = "https://r24spre.reader-service.example";
		}
		AppDialog.showOkDialog((Activity) context, message, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The host changes only when the user confirms; dismissing the dialog leaves it as
				// it was.
				Constants.setUrlHost(environment);

				if (callback != null) {
					callback.onEnvironmentChanged(environment);
				}
			}
		});

	}

	public interface Callback {
		void onEnvironmentChanged(String environment);
	}
}
