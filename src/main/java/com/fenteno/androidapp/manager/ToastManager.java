/*
 * Static helpers that build and show SuperActivityToast banners for the app's events: favorites,
 * library changes, downloads, errors and info messages. Every method does nothing (or returns
 * null) when the context is null. Most of them follow one sequence: pick a duration and
 * background, set text size 18 on tablets or 14 otherwise via Utils.isTableta, set a left icon,
 * set the upper-cased text and its color, then show. The two create methods differ: they return an
 * indeterminate toast with an animated icon, and the caller decides when to show and dismiss it.
 * No state is kept between calls.
 */
package com.fenteno.androidapp.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.SuperToast.IconPosition;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

public class ToastManager{

		/**
		 * Generic form where the caller supplies every style value; text size is used as given,
		 * with no tablet check, and background and icon are resource ids.
		 */
		public static void showCustomSuperToast(final Context ctx,final String message,final int text_color,final int length,final int background_color,final int text_size, final int icon , final IconPosition icon_position){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(length);
				toast.setBackgroundResource(background_color);
				toast.setTextSize(text_size);
				toast.setIconResource(icon,icon_position);
				toast.setText(message);
				toast.setTextColor(text_color);
				toast.show();
			}
		}
	
		public static void showFavoriteSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				// Duration is in milliseconds, so 2750 keeps the banner for about 2.75 seconds;
				// most toasts here use the same value.
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				// Larger text on tablets: 18 there and 14 on phones; the same split is repeated in
				// almost every method below.
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				toast.setIconResource(R.drawable.book_like_icon_red,IconPosition.LEFT);
				// The no-argument toUpperCase uses the default locale, so casing follows the
				// device language.
				toast.setText(ctx.getResources().getString(R.string.info_like_create).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showDeleteFavoriteSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				toast.setIconResource(R.drawable.book_like_icon_off,IconPosition.LEFT);
				toast.setText(ctx.getResources().getString(R.string.info_like_delete).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showBookAddToLibrarySuperToast(final Context ctx,final Drawable drawable){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_white);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				// A caller-supplied drawable is used at its own size; only the fallback resource
				// is scaled.
				if(drawable != null){
					toast.setIconDrawable(drawable,IconPosition.LEFT);
				}else{
					Drawable d = ctx.getResources().getDrawable(R.drawable.profile_library);
					// The cast needs profile_library to be a plain bitmap resource; a vector or
					// other drawable type would throw ClassCastException here.
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					// Scaling is to exactly 60x60 with filtering, so aspect ratio is not kept: a
					// 120x90 source becomes 60x60.
					Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
					toast.setIconDrawable(d2,IconPosition.LEFT);
				}
				toast.setText(ctx.getResources().getString(R.string.info_book_add).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();	
			}
		}
		
		public static void showCreateLibrarySuperToast(final Context ctx,final Drawable drawable){
			if(ctx != null){
				// BUTTON type gives the toast an action button, which is styled and wired below.
				final SuperActivityToast toast = new SuperActivityToast(ctx, SuperToast.Type.BUTTON);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_white);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				if(drawable != null){
					toast.setIconDrawable(drawable,IconPosition.LEFT);
				}else{
					Drawable d = ctx.getResources().getDrawable(R.drawable.profile_library);
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
					toast.setIconDrawable(d2,IconPosition.LEFT);
				}
				toast.setText(ctx.getResources().getString(R.string.info_lib_create).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				// Sets the button's background from a color resource.
				toast.setButtonResource(R.color.main_confirm);
				
				// The toast is final, so the listener can capture this instance; a tap dismisses
				// it before the 2750 ms timeout.
				toast.setButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toast.dismiss();
					} 
				});
				
				toast.show();	
			}
		}
		
		public static void showDeleteLibrarySuperToast(final Context ctx,final Drawable drawable){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx, SuperToast.Type.BUTTON);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_white);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				// A fixed icon resource is used here, with no scaling.
				toast.setIconResource(R.drawable.icon_read_on,IconPosition.LEFT);
				toast.setText(ctx.getResources().getString(R.string.info_lib_delete).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.setButtonResource(R.color.premium_color);
				toast.setButtonOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toast.dismiss();
					} 
				});
				toast.show();	
			}
		}
		
		
		public static void showDownloadingSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				// The background is a plain color resource rather than the bordered drawable most
				// other toasts use.
				toast.setBackgroundResource(R.color.preview_color);	
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				// The download icon is always rescaled to 60x60 here, with no caller override.
				Drawable d = ctx.getResources().getDrawable(R.drawable.book_download_icon);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
				toast.setIconDrawable(d2,IconPosition.LEFT);
				toast.setText(ctx.getResources().getString(R.string.info_starting_download).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showDownloadedSuperToast(final Context ctx, final Drawable incoming_drawable){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				if(incoming_drawable != null){
					toast.setIconDrawable(incoming_drawable,IconPosition.LEFT);
				}else{
					Drawable d = ctx.getResources().getDrawable(R.drawable.title_bar_btn_downloaded);
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
					toast.setIconDrawable(d2,IconPosition.LEFT);
				}
				toast.setText(ctx.getResources().getString(R.string.info_book_downloaded).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showConnectionErrorSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.color.red_error);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				toast.setIconResource(R.drawable.alert_icon,IconPosition.LEFT);
				toast.setText(ctx.getResources().getString(R.string.connection_error).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.white));
				toast.show();
			}
		}
		
		/**
		 * The text comes from the server error's message, so error and its message must be
		 * non-null or toUpperCase throws.
		 */
		public static void showErrorMessageServerSuperToast(final Context ctx, SymbolsError error){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.color.red_error);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				Drawable d = ctx.getResources().getDrawable(R.drawable.alert_icon);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				// Error toasts scale the alert icon to 50x50, smaller than the 60x60 used for info
				// and library icons.
				Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
				toast.setIconDrawable(d2,IconPosition.LEFT);
				toast.setText(error.getMessage().toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.white));
				toast.show();
			}
		}
		
		public static void showErrorMessageSuperToast(final Context ctx, final String message){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.color.red_error);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				Drawable d = ctx.getResources().getDrawable(R.drawable.alert_icon);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
				toast.setIconDrawable(d2,IconPosition.LEFT);
				// message must be non-null, since it is upper-cased directly.
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.white));
				toast.show();
			}
		}
		
		
		/**
		 * Same as the two-argument version, but a non-null drawable replaces the default alert
		 * icon unscaled.
		 */
		public static void showErrorMessageSuperToast(final Context ctx, final String message, final Drawable drawable){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.color.red_error);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				if(drawable != null){
					toast.setIconDrawable(drawable,IconPosition.LEFT);
				}else{
					Drawable d = ctx.getResources().getDrawable(R.drawable.alert_icon);
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
					toast.setIconDrawable(d2,IconPosition.LEFT);
				}
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.white));
				toast.show();
			}
		}
	
	
		/**
		 * Without a caller drawable, this info toast falls back to the download icon at 60x60.
		 */
		public static void showInfoMessageSuperToast(final Context ctx, final String message, final Drawable drawable){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				if(drawable != null){
					toast.setIconDrawable(drawable,IconPosition.LEFT);
				}else{
					Drawable d = ctx.getResources().getDrawable(R.drawable.book_download_icon);
					Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
					Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 60, 60, true));
					toast.setIconDrawable(d2,IconPosition.LEFT);
				}
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		/**
		 * No icon is set, so only the text appears.
		 */
		public static void showInfoMessageSuperToast(final Context ctx, final String message){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showInfoMessageSuperToastShortScale(final Context ctx, final String message){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				// 2000 ms, so this variant disappears 750 ms sooner than the standard 2750.
				toast.setDuration(2000);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		public static void showPasswordErrorSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx);
				toast.setDuration(2750);
				// Uses a premium-colored background with black text, unlike the red and white
				// scheme of the other error toasts.
				toast.setBackgroundResource(R.color.premium_color);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				Drawable d = ctx.getResources().getDrawable(R.drawable.alert_icon);
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				Drawable d2 = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 50, 50, true));
				
				toast.setIconDrawable(d2,IconPosition.LEFT);
				toast.setText(ctx.getResources().getString(R.string.user_or_pass_incorrect).toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				toast.show();
			}
		}
		
		/**
		 * Builds but does not show the toast; the caller must call show() and later dismiss().
		 * Returns null when ctx is null, so callers should check the result.
		 */
		public static SuperActivityToast createLoadingSuperToast(final Context ctx,final String message){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx, SuperToast.Type.STANDARD);
				// An indeterminate toast has no timeout and stays until dismissed, which is why no
				// duration is set.
				toast.setIndeterminate(true);
				toast.setBackgroundResource(R.drawable.border_gray_bg_gray_button);
				if(Utils.isTableta(ctx)){
					toast.setTextSize(18);
				}else{
					toast.setTextSize(14);
				}
				
				// The same Drawable object is set as the icon and then started, so the running
				// frames are the ones displayed.
				Drawable d =ctx.getResources().getDrawable(R.drawable.load_book_anim);
				toast.setIconDrawable(d,IconPosition.LEFT);
				
				// The cast requires load_book_anim to be an animation-list resource. start() runs
				// the frames.
				Drawable d2 = (AnimationDrawable)d;
				((AnimationDrawable)d2).start();
				
				toast.setText(message.toUpperCase());
				toast.setTextColor(ctx.getResources().getColor(R.color.black));
				return toast;
			}
			return null;
		}
		
		/**
		 * Reader variant: an animation-only toast with the icon at the bottom, no text size, and
		 * empty text. It is returned unshown, or as null for a null context.
		 */
		public static SuperActivityToast createLoadingReaderSuperToast(final Context ctx){
			if(ctx != null){
				final SuperActivityToast toast = new SuperActivityToast(ctx, SuperToast.Type.STANDARD);
				toast.setIndeterminate(true);
				toast.setBackgroundResource(ctx.getResources().getColor(R.color.transparent));
				
				Drawable d =ctx.getResources().getDrawable(R.drawable.load_book_anim);
				toast.setIconDrawable(d,IconPosition.BOTTOM);
				
				Drawable d2 = (AnimationDrawable)d;
				((AnimationDrawable)d2).start();
				
				// Empty text leaves only the animated icon visible.
				toast.setText("");
				return toast;
			}
			return null;
		}
	
}
