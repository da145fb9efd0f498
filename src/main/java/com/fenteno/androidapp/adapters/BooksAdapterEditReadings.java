/*
 * Backs a list or grid of books with one card per book. Each card shows a cover sized to the
 * screen width, the author and the title, plus either social counters, reading progress, or
 * neither. getView builds or reuses a card through a ViewHolder kept in the view tag, loads the
 * cover with Picasso and wires a click that calls endBook. endBook sends an end-reading request;
 * on status 200 it stores the returned readings on the current user, removes the book from the
 * shared list, refreshes the adapter and calls the registered OnItemClickListener. The list given
 * to a constructor is used directly, so removals here also change the caller's list.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksAdapterEditReadings extends BaseAdapter {

	/**
	 * Caches a card's child views so a recycled card skips the findViewById lookups; fields are
	 * grouped by the panel they belong to.
	 */
	static class ViewHolder {
		// Common
		RelativeLayout parent;
		ScaleImageView cover;
		ImageView delete;
		TextView author;
		TextView title;
		// Social
		LinearLayout layoutSocial;
		TextView likes;
		TextView comments;
		TextView reads;
		ImageView imgLikes;
		ImageView imgReads;
		// Credits
		LinearLayout layoutCredits;
		TextView numCR;
		// Progress
		LinearLayout horizontalDivider;
		LinearLayout layoutProgress;
		ProgressBar progress;
		TextView percent;
		TextView percentEnd;
	}
	

	private static final String TAG = "BooksAdapterEdit";
	private Context context;
	private List<Book> listBooks;
	/**
	 * Each getView call appends the view it returns, so clearAnimations can reach them; nothing in
	 * this class removes entries.
	 */
	private List<View> listConvertView;
	/**
	 * In getView showSocial wins over showProgress; with both false, neither panel is shown.
	 */
	private boolean showProgress = false;
	private boolean showSocial = true;
	
	private ApiClient24Symbols api;
	/**
	 * Used by the network calls and setEndBook, while application below serves getView's
	 * adult-content check; in the first constructor this is whatever the caller passes.
	 */
	private AppApplication aplication;
	private AppApplication application;
	/**
	 * Colour strings for the cover placeholder, picked at random per bind; each must be accepted
	 * by Color.parseColor.
	 */
	private String[] allColors; 
	
	/**
	 * Leaves the default flags: social panel shown, progress hidden.
	 */
	public BooksAdapterEditReadings(Context context, List<Book> listBooks,
			ApiClient24Symbols api,AppApplication aplication) {
		this.context = context;
		this.listBooks = listBooks;
		this.api = api;
		this.aplication = aplication;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		listConvertView = new ArrayList<View>();
		application = (AppApplication) context.getApplicationContext();
	}
	
	/**
	 * Constructor sin cliente de API, indicando si se muestra el progreso o la parte social.
	 * @param context
	 * @param listBooks
	 * @param showProgress
	 * @param showSocial
	 */
	public BooksAdapterEditReadings(Context context, List<Book> listBooks,
			boolean showProgress,boolean showSocial) {
		this.context = context;
		this.listBooks = listBooks;
		this.showProgress = showProgress;
		this.showSocial = showSocial;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		listConvertView = new ArrayList<View>();
		application = (AppApplication) context.getApplicationContext();
		// Builds its own API client, and aplication becomes the same object as application.
		this.api = new ApiClient24Symbols(context);
		this.aplication = application;
	}
	
	/**
	 * Stops the running fade-in on every view getView has handed out.
	 */
	public void clearAnimations() {
		for(int i=0;i<listConvertView.size();i++) {
			listConvertView.get(i).clearAnimation();
		}
	}

	@Override
	public int getCount() {
		return listBooks.size();
	}

	@Override
	public Object getItem(int position) {
		// No book or id is exposed through the adapter, so callers must read books from the list
		// they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The instanceof check also rejects a recycled view whose tag is not a ViewHolder, and a
		// fresh card is inflated instead.
		if(convertView != null && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_book_principal_edit, null);
			Utils.overrideFonts(context, convertView.findViewById(R.id.parent));
			
			holder = new ViewHolder();
			// Common
			holder.parent = (RelativeLayout)convertView.findViewById(R.id.layoutCover);
			holder.cover = (ScaleImageView)convertView.findViewById(R.id.cover);
			holder.delete = (ImageView)convertView.findViewById(R.id.delete);
			holder.author = (TextView)convertView.findViewById(R.id.author);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			// Social
			holder.layoutSocial 	= (LinearLayout)convertView.findViewById(R.id.layoutSocial);
			holder.likes = (TextView)convertView.findViewById(R.id.textLike);
			holder.comments = (TextView)convertView.findViewById(R.id.textComments);
			holder.reads = (TextView)convertView.findViewById(R.id.textRead);
			holder.imgLikes	= (ImageView)convertView.findViewById(R.id.imageLike);
			holder.imgReads	= (ImageView)convertView.findViewById(R.id.imageRead);
			// Credits
			holder.layoutCredits = (LinearLayout)convertView.findViewById(R.id.layoutCredits);
			holder.numCR = (TextView)convertView.findViewById(R.id.numCR);
			
			// Progress
			holder.horizontalDivider = (LinearLayout)convertView.findViewById(R.id.horizontalDivider);
			holder.layoutProgress = (LinearLayout)convertView.findViewById(R.id.layoutProgress);
			holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
			holder.percent = (TextView)convertView.findViewById(R.id.percent);
			holder.percentEnd = (TextView)convertView.findViewById(R.id.percentEnd);
			
			// Storing the holder in the tag is what lets the branch above reuse this card later.
			convertView.setTag(holder);
		}

		
		// The click listener looks the book up at click time, so it gets whatever book then sits
		// at this index.
		final int mPosition = position;
		int width = 0;
		// Three columns on extra-large screens, two otherwise; e.g. a 1080-pixel-wide phone gives
		// width 540.
		if(Utils.isXlarge(context)) {
			width =Utils.getAnchoPantalla(context)/3;
		} else {
			width =Utils.getAnchoPantalla(context)/2;
		}
		
		Book libro = new Book();
		libro = listBooks.get(position);
		
		// Keeps the cover's aspect ratio: a 600x900 cover at width 540 gives 900*540/600 = 810. A
		// cover width of zero throws ArithmeticException here.
		int height = (libro.getCover().getHeight() * width) / libro.getCover().getWidth();
		holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		final Random rnd = new Random();
		// The placeholder colour is drawn anew on each bind, so a rebound card may change colour.
		holder.cover.setBackgroundColor(Color.parseColor(allColors[rnd.nextInt(allColors.length)]));
		// The cover is blurred only when the current user is not an adult and the book is flagged
		// as adult content.
		if (!application.getMyUser().isUserAdult() && libro.isAdult_content())
			Picasso
			.with(context)
			.load(libro.getCover().getList())
			.resize(width, height)
			.transform(new BlurTransformPicasso(context))
			.into(holder.cover);
		else 
			Picasso
			.with(context)
			.load(libro.getCover().getList())
			.resize(width, height)
			.into(holder.cover);
		
		holder.author.setText(libro.getAuthors());
		holder.title.setText(libro.getTitle());
		holder.title.setTypeface(Utils.FONT_BOLD);
		
		if(showSocial) {
			holder.layoutProgress.setVisibility(View.GONE);
			holder.layoutSocial.setVisibility(View.VISIBLE);
			holder.likes.setText(Utils.getStringFormatValue(libro.getLikes()));
			holder.comments.setText(Utils.getStringFormatValue(libro.getComments()));
			holder.reads.setText(Utils.getStringFormatValue(libro.getReads()));
			
			// Update social
			checkLikesAndReads(holder,libro);
		} else if(showProgress) {
			holder.layoutSocial.setVisibility(View.GONE);
			holder.layoutProgress.setVisibility(View.VISIBLE);
			// Percentages are truncated, not rounded: 0.456 gives (int)45.6 = 45, shown as "45%".
			holder.percent.setText(String.valueOf((int)(libro.getPercent_read()*100.0))+"%");
			// The bar's maximum is the available share, so it fills when everything available has
			// been read; e.g. available 0.8 and read 0.4 give max 80 and progress 40, a half bar.
			holder.progress.setMax((int)(libro.getPercent_available()*100.0));
			holder.progress.setProgress((int)(libro.getPercent_read()*100.0));
			// Exact comparison with 1.0: green only when the whole book is available, blue
			// otherwise.
			if(libro.getPercent_available() == 1.0) {
				holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_green));
				holder.percent.setTextColor(context.getResources().getColor(R.color.main_confirm));
			} else {
				holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_blue));
				holder.percent.setTextColor(context.getResources().getColor(R.color.preview_color));
			}
			holder.percentEnd.setText(String.valueOf((int)(libro.getPercent_available()*100.0))+"%");
			if(libro.getPercent_read() == 1.0) {
				holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_confirm));
			} else {
				holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_text));
			}
		} else {
			// Neither flag set, so both panels are hidden on this possibly recycled card.
			holder.layoutSocial.setVisibility(View.GONE);
			holder.layoutProgress.setVisibility(View.GONE);
		}
		
		// Al pulsar en el libro se marca como terminado
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				endBook(listBooks.get(mPosition),mPosition);

			}
		});
		
		// The cover starts at half opacity before the fade-in animation is started on it.
		Utils.setAlpha(holder.cover, 0.5f);
		holder.cover.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
		
		// Recorded for clearAnimations; a recycled view is added again on each bind.
		listConvertView.add(convertView);

		return convertView;
	}
	
	/**
	 * Both icons are reset to off first, so a recycled card never keeps another book's on state;
	 * they switch on only when the user's list passes Utils.checkLista and contains the book id.
	 */
	private void checkLikesAndReads(ViewHolder holder,Book book) {
		AppApplication aplication = (AppApplication)context.getApplicationContext();
		
		// Likes
		List<Integer> favorites = aplication.getMyUser().getFavorites();
		holder.imgLikes.setImageResource(R.drawable.icon_like_off);
		if(Utils.checkLista(favorites)) {
			if(favorites.contains(book.getId())) {
				holder.imgLikes.setImageResource(R.drawable.icon_like_on);
			}
		}
		
		// Leídos
		List<Integer> reads = aplication.getMyUser().getReadings();
		holder.imgReads.setImageResource(R.drawable.icon_read_off);
		if(Utils.checkLista(reads)) {
			if(reads.contains(book.getId())) {
				holder.imgReads.setImageResource(R.drawable.icon_read_on);
			}
		}
		
	}
	
	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	/**
	 * Replaces the user's readings with the ids in jArray, each parsed from its string form; a
	 * non-numeric element throws NumberFormatException, which endBook's general catch turns into
	 * an error toast. A null array leaves the user untouched. The updated user then goes to the
	 * side panel if the context is MainActivity, otherwise to the application.
	 */
	private void setEndBook(JSONArray jArray) throws NumberFormatException, JSONException {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if(jArray!=null){		    
		    for (int i=0;i<jArray.length();i++){ 
		        list.add(Integer.parseInt(jArray.get(i).toString()));
		    } 
		    aplication.getMyUser().setReadings(list);
		    if(context instanceof MainActivity) {
				((MainActivity)context).updateLateralUser(aplication.getMyUser());			
			} else {
				aplication.updateAppUser(aplication.getMyUser());
			}
		}
		
	}
	
	/**
	 * Asynchronous: the card stays in the list until the callback sees status 200; the position
	 * argument is not used in this method.
	 */
	private void endBook(final Book book,final int position) {		
		final String bookName = book.getTitle();
		api.getRawDataByUrl("https://api.books-service.example/api/v4/edition/"+ book.getId() +"/end_reading.json?auth_token="+aplication.getMyUser().getAuth_token(), null, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
			
			@Override
			public void onFinish(Object response) {
				// A null response is taken as a connection failure and nothing changes.
				if(response == null) {
					ToastManager.showConnectionErrorSuperToast(context);
				} else {
					try {
						JSONObject jsonObject = new JSONObject((String)response);
						int code = jsonObject.getInt("status");
						
						// The status is read from the JSON body, and only 200 leads to any change.
						if(code == 200) {
							JSONArray jArray = jsonObject.getJSONArray("data");
							setEndBook(jArray);
							
							// Removes the book the request was made for, after
							// the readings have already been stored.
							listBooks.remove(book);
							// Must follow the removal so the list or grid redraws without the
							// finished book.
							notifyDataSetChanged();
							
							// informar de que hemos borrado algo
							if(clickListener!=null) clickListener.onClickListener();
							// The title was captured before the request, and is shown upper-cased
							// after the info message.
							ToastManager.showInfoMessageSuperToast(context, context.getString(R.string.info_book_delete)+": "+bookName.toUpperCase());
							
						} else { // Error al terminar el libro
							ToastManager.showConnectionErrorSuperToast(context);
						}
					} catch (JSONException e) {
						ToastManager.showConnectionErrorSuperToast(context);
						Log.e(TAG, e.getMessage());
					} catch (Exception e) {
						// Covers anything other than JSON errors, including the
						// NumberFormatException from setEndBook and a response that is not a
						// String.
						ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_deleting_book));
						Log.e(TAG, e.getMessage());
					}
				}
			}
		});
		
		
	}
	
	/**
	 * Posts the auth token and edition id to remove the book from aplication's current library; on
	 * status 200 it removes the entry by the index captured at call time.
	 */
	private void deleteBook(Book book,final int position) {
		// Parametros a enviar
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("auth_token", aplication.getMyUser().getAuth_token()));
		params.add(new BasicNameValuePair("edition_id", String.valueOf(book.getId())));
		final String bookName = book.getTitle();
				
		api.getRawDataByUrl("https://api.books-service.example/api/v4/library/"+aplication.getLibrary().getId()+"/remove.json", params, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
			
			@Override
			public void onFinish(Object response) {
				if(response == null) {
					ToastManager.showConnectionErrorSuperToast(context);
				} else {
					try {
						JSONObject jsonObject = new JSONObject((String)response);
						int code = jsonObject.getInt("status");
						
						if(code == 200) {
							// Borrar el libro de la lista y refrescar la vista
							listBooks.remove(position);
							// Redraws the list after the removal above, as endBook does.
							notifyDataSetChanged();
							
							// informar de que hemos borrado algo
							if(clickListener!=null) clickListener.onClickListener();
							ToastManager.showInfoMessageSuperToast(context, context.getString(R.string.info_book_delete)+": "+bookName.toUpperCase());
							
							
							
						} else { // Error al borrar el libro
							// Here a non-200 status shows the deleting error, not the connection
							// error.
							ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_deleting_book));
						}
					} catch (JSONException e) {
						ToastManager.showConnectionErrorSuperToast(context);
						Log.e(TAG, e.getMessage());
					}
				}
			}
		});
	}
	
	/************************************** LISTENER PARA NOTIFICAR A LA VISTA QUE CAMBIEN LOS DATOS ********************************************/
	private OnItemClickListener clickListener;  
	
    /**
     * Argument-free callback fired after endBook or deleteBook removes a book, so the screen can
     * react to the changed data.
     */
    public interface OnItemClickListener {  
        public void onClickListener();  
    }  
    
    /**
     * Only one listener is held; a later call replaces it, and null stops the callbacks.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
    	clickListener = listener;
    }
	
	
}
