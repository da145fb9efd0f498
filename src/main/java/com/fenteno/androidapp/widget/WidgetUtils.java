/*
 * Holds the broadcast action sent by sync taps and handled by WidgetIntentReceiver.
 */
package com.fenteno.androidapp.widget;

public class WidgetUtils {

	static final String   WIDGET_UPDATE_ACTION = "com.fenteno.androidapp.intent.action.UPDATE_WIDGET";
}
