/*
 * Builds the app's side navigation menu. It has a list of sections read from string and image
 * resource arrays, a profile header showing the stored user's name, avatar and counts, and a
 * search box. Each click path runs the same steps: clear the highlights, hide the keyboard, set
 * the shared screen label, then hand a new content fragment to the hosting MainActivity, which
 * gets the label reported to analytics first. The API client is either passed to the constructor
 * or created in onCreateView, and it is handed to every fragment built here. updateUser works on
 * contentView, so it can only run after onCreateView.
 */
package com.fenteno.androidapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.adapters.ListMenuAdapter;
import com.fenteno.androidapp.database.DatabaseHandler;
import com.fenteno.androidapp.manager.CategoriesManager;
import com.fenteno.androidapp.stats.GoogleAnalyticsSessionManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

/**
 * The non-default constructor needs this suppression. When the system recreates the fragment it
 * uses the empty constructor, so api is rebuilt in onCreateView and initialPosition falls back to
 * "".
 */
@SuppressLint("ValidFragment")
public class SymbolsMenuFragment extends ListFragment {
	
	private static String TAG = "SymbolsMenuFragment";
	/**
	 * Static, so one value is shared by every instance. Each navigation path sets it just before
	 * calling switchFragment, which reads it as the analytics screen name.
	 */
	private static String SCREEN_STATS = "Releases";

	private EditText search;
	private ApiClient24Symbols api;
	String[] menu_text;
	TypedArray menu_img_on,menu_img_off;
	private ListMenuAdapter adapter;
	private int actionBarHeight;
	/**
	 * Given to adapter.setItemSelected, the same call that onListItemClick feeds with a row's
	 * label text.
	 */
	private String initialPosition = "";
	private View contentView;
	private User user;
	
	/**
	 * Empty constructor used when the system recreates the fragment; api and initialPosition are
	 * then set later or left at their defaults.
	 */
	public SymbolsMenuFragment() {}
	
	public SymbolsMenuFragment(ApiClient24Symbols api,String initialPosition) {
		this.api = api;
		this.initialPosition = initialPosition;
	}
	
	//============= EVENTS ================	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// api is null when the empty constructor was used, so a client bound to the current
		// activity is created here.
		if (api == null) {
			api = new ApiClient24Symbols(getActivity());
		}
		
		contentView = inflater.inflate(R.layout.fragment_lateral, null);
		
		//Fuentes personalizadas
		Utils.overrideFonts(getActivity(), contentView.findViewById(R.id.parent));
		
		return contentView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Menu lateral
		menu_text = getResources().getStringArray(R.array.menu_names);
		// Both arrays run parallel to menu_text and are indexed by adapter position: the off image
		// for idle rows, the on image for the highlighted row.
		menu_img_on = getResources().obtainTypedArray(R.array.menu_img_on);
		menu_img_off = getResources().obtainTypedArray(R.array.menu_img_off);
		
		adapter=new ListMenuAdapter(getActivity(), menu_text, menu_img_off, menu_img_on);
		setListAdapter(adapter);
		
		// Marks the starting row before any click has happened.
		adapter.setItemSelected(initialPosition);
		
		//Altura de la barra
		TypedValue tv = new TypedValue();
		// resolveAttribute returns false if the theme lacks actionBarSize; actionBarHeight then
		// stays 0 and the profile header keeps its layout size.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			// Converts the theme dimension to pixels; for example, 56dp on a screen with density
			// 2.0 gives 112 px.
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			// Looked up through the activity rather than contentView, which works because the
			// fragment's view is attached by the time onActivityCreated runs. The header is made
			// exactly as tall as the action bar.
			getActivity().findViewById(R.id.layoutProfile).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, actionBarHeight));
		}
		
		//Revisamos si hay usuario guardado
		DatabaseHandler db = new DatabaseHandler(getActivity());
		// This local variable shadows the field; updateUser stores it. updateUser calls methods on
		// the user at once, so this must return a non-null user.
		User user = db.getUserDetails();
		db.close();
		updateUser(user);
	}
	
	/**
	 * Public so the header can be refreshed later. Every call sets all the listeners again,
	 * replacing the earlier ones, so the click handlers always capture the latest user.
	 */
	public void updateUser(final User user){	
		
		this.user = user;
		
		//Nombre del usuario en el menu lateral
		((TextView)contentView.findViewById(R.id.name)).setText(user.getName());
		((TextView)contentView.findViewById(R.id.name)).setTypeface(Utils.FONT_BOLD);
		
		//Foto de perfil
		ImageView icon = (ImageView)contentView.findViewById(R.id.imagenPerfil);
		if(user.getAvatar()!=null){
				
			// Picasso loads the image asynchronously, resized to a square of actionBarHeight
			// pixels. Centre cropping and fixed square layout params keep the avatar square and
			// vertically centred in the header.
			Picasso.with(getActivity()).load(user.getAvatar()).resize(actionBarHeight, actionBarHeight).into(icon);
			icon.setScaleType(ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(actionBarHeight,actionBarHeight);
			params.gravity = Gravity.CENTER_VERTICAL;
			icon.setLayoutParams(params);				
		}else{
			// With no avatar, the app icon is shown instead.
			icon.setImageResource(R.drawable.icon);				
		}
		
		//Estadisticas		
		((TextView)contentView.findViewById(R.id.textNumBiblio)).setText(String.valueOf(Utils.getStringFormatValue(user.getLibraries())));
		((TextView)contentView.findViewById(R.id.textNumReading)).setText(String.valueOf(Utils.getStringFormatValue(user.getReadingsCount())));
		((TextView)contentView.findViewById(R.id.textNumLikes)).setText(String.valueOf(Utils.getStringFormatValue(user.getFavoritesCount())));
		
		//Listeners
		contentView.findViewById(R.id.layoutProfile).setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				SCREEN_STATS = "Profile";
				switchFragment(new ProfileFragment(api));
				hideKeyboard();
				
				// Uses the user captured from the updateUser call that registered this listener.
				switchActionBarName(user.getUsername());
				switchActionBarIcon(true);
						
				setBackgroundOff(getListView());
			}
		});
				
		contentView.findViewById(R.id.layoutBiblio).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
									
				// The reset must come before the highlight below, because setBackgroundOff returns
				// all three stat labels to the menu colour and would undo it.
				setBackgroundOff(getListView());
				hideKeyboard();
						
				((TextView)contentView.findViewById(R.id.textBiblio)).setTextColor(getResources().getColor(R.color.white));
				
				SCREEN_STATS = "Libraries";
				switchFragment(new LibrariesFragment(api));
				
				switchActionBarName(getActivity().getString(R.string.library));
				switchActionBarIcon(false);
			}
		});
		
		contentView.findViewById(R.id.layoutReading).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBackgroundOff(getListView());
				hideKeyboard();
				
				((TextView)contentView.findViewById(R.id.textReading)).setTextColor(getResources().getColor(R.color.white));
				
				SCREEN_STATS = "Readings";
				switchFragment(new ReadingFragment(api));
				
				switchActionBarName(getActivity().getString(R.string.readings));
				switchActionBarIcon(true);
			}
		});

				
		contentView.findViewById(R.id.layoutLikes).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {									
				setBackgroundOff(getListView());
				hideKeyboard();
				
				((TextView)contentView.findViewById(R.id.textLikes)).setTextColor(getResources().getColor(R.color.white));
				
				SCREEN_STATS = "Favorites";
				switchFragment(new FavoritesFragment(api, true, true));
				
				switchActionBarName(getActivity().getString(R.string.favorites));
				switchActionBarIcon(false);
			}
		});
		
		//Fragment de busqueda		
		search = (EditText)contentView.findViewById(R.id.row_search);
		search.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setBackgroundOff(getListView());

				// Returning false leaves the touch unconsumed, so the EditText still takes focus
				// and places the cursor as usual.
				return false;
			}
		});
		search.setOnEditorActionListener(new OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean handled = false;
		        // Only the keyboard's search action is handled; any other action returns false so
		        // the default behaviour goes ahead.
		        if(actionId == EditorInfo.IME_ACTION_SEARCH){	
		            
		        	setBackgroundOff(getListView());
		            switchActionBarName(getActivity().getString(R.string.search));
		        	switchActionBarIcon(false);
		        	
		        	// Only spaces are percent-encoded, so "red fox" becomes "red%20fox" and every
		        	// other character passes through unchanged. An empty box sends "".
		        	String searcheEncoded = search.getText().toString().replace(" ", "%20");
					SCREEN_STATS = "Search";
					switchFragment(new SearchFragment(searcheEncoded,api));
					
					hideKeyboard();
					
					// The box is cleared only after the query has been copied out.
					search.setText("");

		            handled = true;
		        }
		        return handled;
			}
		});
		
		ImageView iconSearch = (ImageView)contentView.findViewById(R.id.iconSearch);
		// Runs the same steps as the keyboard search action, so tapping the icon or pressing
		// search gives the same result.
		iconSearch.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) {
				setBackgroundOff(getListView());
				
				switchActionBarName(getActivity().getString(R.string.search));
				switchActionBarIcon(false);
				
				String searcheEncoded = search.getText().toString().replace(" ", "%20");
				SCREEN_STATS = "Search";
				switchFragment(new SearchFragment(searcheEncoded,api));
				
				hideKeyboard();

				search.setText("");
			}
		});		
	}
	
	private void hideKeyboard() {   
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the search box's window token, so search must already have been assigned by
	    // updateUser.
	    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
						
		Fragment newContent=null;	
		hideKeyboard();
		
		// Assumes each row is a LinearLayout whose first child LinearLayout holds the icon at
		// index 0 and the label at index 1, the same structure setBackgroundOff relies on. The
		// branch is chosen by comparing this label, ignoring case, with localized strings, not by
		// position.
		TextView text = (TextView)((LinearLayout)((LinearLayout)v).getChildAt(0)).getChildAt(1);
		
		if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.premium_))){
			
			newContent = new PremiumFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.premium_);
			switchActionBarName(getActivity().getString(R.string.premium_));
			switchActionBarIcon(false);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.releases))){			
			newContent = new ReleasesFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.releases);
			switchActionBarName(getActivity().getString(R.string.releases));
			switchActionBarIcon(false);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.free_books))){			
			newContent = new FreeBooksFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.free_books);
			switchActionBarName(getActivity().getString(R.string.free_books));
			switchActionBarIcon(false);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.categories))){
			
			//La categoria se muestra en un popup si estamos en tablet
			if(!Utils.isTableta(getActivity())){
				newContent = new CategoriesFragment(api);
				switchActionBarName(getActivity().getString(R.string.categories));
			}else{
				
				// On tablets they open in a dialog sized at 70% of the screen width and 95% of its
				// height; for example, 1280×800 gives 896×760. newContent stays null, so no
				// fragment switch happens and no analytics screen is sent on this path.
				CustomDialog cd = new CustomDialog(getActivity(),(int)(Utils.getAnchoPantalla(getActivity())*0.7),(int)(Utils.getAltoPantalla(getActivity())*0.95));
				cd.setTextTitle(getActivity().getString(R.string.select_category).toUpperCase());
				
				//Create categories layout
				View view = new CategoriesManager(getActivity(), api, cd).createCategoriesView(null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(params);
				
				cd.setContent(view);
				cd.show();
			}
			
			SCREEN_STATS = getActivity().getString(R.string.categories);
			switchActionBarIcon(false);			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.my_downloads))){
			
			newContent = new DownloadsFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.my_downloads);
			switchActionBarName(getActivity().getString(R.string.my_downloads));
			switchActionBarIcon(true);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.help))){
			
			newContent = new HelpFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.help);
			switchActionBarName(getActivity().getString(R.string.help));
			switchActionBarIcon(false);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.rents))){
			
			newContent = new RentsFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.rents);
			switchActionBarName(getActivity().getString(R.string.rents));
			switchActionBarIcon(false);
			
		}else if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.configuration))){
			
			newContent = new ConfigurationFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.configuration);
			switchActionBarName(getActivity().getString(R.string.configuration));
			switchActionBarIcon(false);			
		}else{
			newContent = new ReleasesFragment(api);
			
			SCREEN_STATS = getActivity().getString(R.string.releases);								
			switchActionBarName(getActivity().getString(R.string.releases));			
			switchActionBarIcon(false);
		}
		
		// The adapter records the selection by label text, so the highlight can be restored when
		// rows are recreated.
		adapter.setItemSelected(text.getText().toString());
		
		// Clears every visible row first, then highlights only the clicked one.
		setBackgroundOff(lv);
		setBackgroundOn(lv, position);
		
		// Switch the fragment
		if (newContent != null) {
			switchFragment(newContent);
		}
	}
	
	/**
	 * Resets the three header stat labels and every row that currently exists as a list child.
	 * Only rows on screen are children, so rows off screen are not touched here.
	 */
	private void setBackgroundOff(ListView lv){			
		
		((TextView)contentView.findViewById(R.id.textLikes)).setTextColor(getResources().getColor(R.color.menu_text));
		((TextView)contentView.findViewById(R.id.textReading)).setTextColor(getResources().getColor(R.color.menu_text));
		((TextView)contentView.findViewById(R.id.textBiblio)).setTextColor(getResources().getColor(R.color.menu_text));
		
		//Removemos las opciones seleccionadas de todo el menu		
		for(int i=0;i<lv.getChildCount();i++){
			LinearLayout layout = (LinearLayout)lv.getChildAt(i);
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(0);
			layout.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			ImageView icon = (ImageView)layout2.getChildAt(0);							
			TextView text = (TextView)layout2.getChildAt(1);
			
			// The premium row keeps its own colour and bold type even when it is not selected.
			if(text.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.premium_))){
				text.setTextColor(getResources().getColor(R.color.free_color));
				text.setTypeface(Utils.FONT_BOLD);
			}else{
				text.setTextColor(getResources().getColor(R.color.menu_text));
				text.setTypeface(Typeface.DEFAULT);
			}
			// The child index plus the first visible position gives the adapter position; for
			// example, with the first visible position 3, child 0 gets off image 3. getResourceId
			// returns -1 when the entry has no resource.
			icon.setImageResource(menu_img_off.getResourceId(lv.getFirstVisiblePosition() + i, -1));	
		}
	}
	
	private void setBackgroundOn(ListView lv,int position){
		// Converts the adapter position to a child index; for example, position 5 with first
		// visible position 2 gives child 3. The result is null when the row is off screen, and
		// then nothing changes.
		LinearLayout layout = (LinearLayout)lv.getChildAt(position - lv.getFirstVisiblePosition());
		
		if (layout != null){
		
			LinearLayout layout2 = (LinearLayout)layout.getChildAt(0);							
			layout.setBackgroundColor(getResources().getColor(R.color.bg_menu_item_highlighted));
			
			ImageView icon = (ImageView)layout2.getChildAt(0);							
			TextView text = (TextView)layout2.getChildAt(1);
			text.setTypeface(Utils.FONT_BOLD);
			text.setTextColor(getResources().getColor(R.color.white));
			// The on image is looked up by adapter position, which matches the index used for the
			// off images.
			icon.setImageResource(menu_img_on.getResourceId(position, -1));
		}
	}
	
	/**
	 * Toasts are cancelled first so that messages from the previous screen do not carry over. The
	 * switch and the analytics hit happen only when the host is MainActivity; with any other host
	 * the fragment is never shown. The screen name is whatever the caller last stored in
	 * SCREEN_STATS.
	 */
	private void switchFragment(Fragment fragment) {

		//SuperactivityToasts de la libreria para mostrar mensajes y notificaciones
		SuperActivityToast.cancelAllSuperActivityToasts();
		
		//Google analytics
		if(getActivity()!=null && getActivity() instanceof MainActivity){
			
			//Stats
			GoogleAnalyticsSessionManager.enterScreen((AppApplication)getActivity().getApplication(), SCREEN_STATS);
			
			MainActivity home = (MainActivity) getActivity();
			home.switchContent(fragment);
		}
	}
	
	private void switchActionBarName(String name){		
	}
	
	/**
	 * Shows or removes the option icon in the action bar's custom view; GONE also frees its space.
	 * Nothing happens when the host is not MainActivity, when there is no custom view, or when the
	 * view has no iconOption.
	 */
	private void switchActionBarIcon(boolean show){
		if(getActivity()!=null && getActivity() instanceof MainActivity){
			MainActivity home = (MainActivity) getActivity();
			View view = home.getSupportActionBar().getCustomView();
			if(view != null){
				
				if(show){
					if(view.findViewById(R.id.iconOption) != null)view.findViewById(R.id.iconOption).setVisibility(View.VISIBLE);	
				}else{
					if(view.findViewById(R.id.iconOption) != null)view.findViewById(R.id.iconOption).setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		// Reports this menu as a screen every time the fragment starts, before the superclass
		// start runs.
		GoogleAnalyticsSessionManager.enterScreen((AppApplication)getActivity().getApplication(), TAG);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
