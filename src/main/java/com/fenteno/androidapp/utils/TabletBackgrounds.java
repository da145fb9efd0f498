/*
 * Builds two-colour gradient backgrounds with rounded corners by creating a
 * CustomGradientDrawableView and returning its drawable. The colour arguments are resource IDs,
 * which are resolved to colour values through the context's resources before use.
 */
package com.fenteno.androidapp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.fenteno.androidapp.views.CustomGradientDrawableView;

public class TabletBackgrounds {

	/**
	 * Uses a corner radius of 5.0f.
	 */
	public static Drawable fondoCustom(Context pContext, int pColor1, int pColor2, GradientDrawable.Orientation pOrientation) {
		return fondoCustom(pContext, pColor1, pColor2, pOrientation, 5.0f);
	}

	public static Drawable fondoCustom(Context pContext, int pColor1, int pColor2, GradientDrawable.Orientation pOrientation, float pfloat) {
		// pColor1 and pColor2 must be colour resource IDs, not colour values, since they go
		// through getResources().getColor.
		CustomGradientDrawableView fondo = new CustomGradientDrawableView(pContext, 0, pOrientation, new int[] { pContext.getResources().getColor(pColor1),
				pContext.getResources().getColor(pColor2) });

		// Passes the same radius for all four arguments.
		fondo.setCornerRadii(pfloat, pfloat, pfloat, pfloat);
		return fondo.getDrawable();
	}

	/**
	 * Same as fondoCustom but passes pAlpha to the view and uses a fixed corner radius of 3.0f.
	 */
	public static Drawable fondoCustomAlpha(Context pContext, int pColor1, int pColor2, GradientDrawable.Orientation pOrientation, int pAlpha) {
		CustomGradientDrawableView fondo = new CustomGradientDrawableView(pContext, 0, pOrientation, new int[] { pContext.getResources().getColor(pColor1),
				pContext.getResources().getColor(pColor2) }, pAlpha);

		fondo.setCornerRadii(3.0f, 3.0f, 3.0f, 3.0f);
		return fondo.getDrawable();
	}

	public static Drawable fondoPrincipal(Context pContext) {
		return null;
	}

}
