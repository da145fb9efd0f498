/*
 * Builds the form-parameter maps sent for email login, social-network login, password recovery and
 * registration. It also reads and clears the locally stored login state through DatabaseHandler.
 */
package com.fenteno.androidapp.manager;

import android.content.Context;
import android.util.Log;

import com.fenteno.androidapp.database.DatabaseHandler;

import java.util.HashMap;
import java.util.Locale;

public class UserManager {

	/**
	 * Keys use the bracketed user[...] form; values are stored as given, including null.
	 */
	public static HashMap<String, String> getLoginUserParams(String login, String password){
		HashMap<String, String> user_params = new HashMap<String, String>();
		user_params.put("user[email]", login);
		user_params.put("user[password]", password);
		return user_params;
	}
	
	public static HashMap<String, String> getLoginSocialNetworksUserParams(String login, String token){
		HashMap<String, String> user_params = new HashMap<String, String>();
		user_params.put("user[login]", login);
		user_params.put("user[token]", token);
		// getLanguage returns the ISO language code of the device locale, for example "en" for
		// English.
		user_params.put("user[locale]", Locale.getDefault().getLanguage());
		return user_params;
	}
	
	
	public static HashMap<String, String> getRecoverPassParams(String email){
		HashMap<String, String> user_params = new HashMap<String, String>();
		user_params.put("user[recover_pass]", email);
		return user_params;
	}
	
	/**
	 * The email is sent under user[login]. The language is sent twice, as user[locale] and as a
	 * top-level locale key.
	 */
	public static HashMap<String, String> getRegisterUserParams(String name, String email, String password, String avatar){
		HashMap<String, String> user_params = new HashMap<String, String>();
		user_params.put("name", name);
		user_params.put("user[login]", email);
		user_params.put("user[password]", password);
		user_params.put("user[locale]", Locale.getDefault().getLanguage());
		user_params.put("locale", Locale.getDefault().getLanguage());
		// The avatar key is added only when an avatar is given, so a null avatar leaves it out of
		// the request.
		if(avatar != null){
			user_params.put("user[avatar]", avatar);
		}
		return user_params;
	}
	
	
	//DATABASE RELATED FUNCTIONS AND OPERATIONS
	/**
	  * Function to check login status in database
	  * */
    public static boolean isUserLoggedIn(Context context) {
		// A new DatabaseHandler is created on each call.
		DatabaseHandler db = new DatabaseHandler(context);
		int count = db.isUserLogged();
		Log.w("DATABASE", "isUserLoggedIn : Count "+count);
		// Any positive count counts as logged in; zero or a negative count returns false.
		if(count > 0){
			//user logged in
			return true;
		}
		return false;
    }

	/**
	  * Function to logout user
	  * Resets the user table
	  * */
    public static boolean logoutUser(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);
		// Success is reported only when resetUserTable returns exactly 1; any other return value
		// gives false.
		if(db.resetUserTable() == 1){
			return true;
		}
		return false;
    }
}
