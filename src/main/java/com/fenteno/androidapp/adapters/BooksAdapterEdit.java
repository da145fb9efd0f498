/*
 * Backs a grid of the current library's books in an editing mode. Each cell shows a cover scaled
 * to the column width, the author and title, and then social counts, reading progress or neither.
 * Tapping any cell sends a remove request for that book to the server. On success the book is
 * dropped from the shared list, the grid is refreshed and the registered listener is told. Every
 * view handed out by getView is also kept in listConvertView so clearAnimations can stop the
 * covers' fade-in animations.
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
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksAdapterEdit extends BaseAdapter {

	private Context context;
	private List<Book> listBooks;
	/**
	 * When showSocial is true it takes precedence in getView, so progress appears only when
	 * showSocial is false and this flag is true.
	 */
	private boolean showProgress = false;
	private boolean showSocial = true;

	/**
	 * This list grows on every getView call and can hold the same recycled view more than once.
	 */
	private List<View> listConvertView;

	/**
	 * Stored in each cell's tag so a recycled cell skips the findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout parent;
		ScaleImageView cover;
		ImageView delete;
		TextView author;
		TextView title;
		LinearLayout layoutSocial;
		TextView likes;
		TextView comments;
		TextView reads;
		ImageView imgLikes;
		ImageView imgReads;
		LinearLayout layoutCredits;
		TextView numCR;
		LinearLayout horizontalDivider;
		LinearLayout layoutProgress;
		ProgressBar progress;
		TextView percent;
		TextView percentEnd;
	}

    private static final String TAG = "BooksAdapterEdit";

    private ApiClient24Symbols api;
    /**
     * aplication supplies the auth token and library id for deleteBook. application supplies the
     * user checked for adult content. They hold the same object only when built by the second
     * constructor.
     */
    private AppApplication aplication;
	private AppApplication application;
	/**
	 * The entries are parsed with Color.parseColor as cover placeholder backgrounds.
	 */
	private String [] allColors;

	/**
	 * The callback runs only after a successful delete, not on an ordinary click.
	 */
	public interface OnItemClickListener {
		void onClickListener();
	}
	private OnItemClickListener clickListener;
	
	
	/**
	 * Sets the api and aplication that deleteBook uses; the other constructor builds them.
	 */
	public BooksAdapterEdit(Context context, List<Book> listBooks,  ApiClient24Symbols api, AppApplication aplication) {
		this.context = context;
		this.listBooks = listBooks;
		this.api = api;
		this.aplication = aplication;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		listConvertView = new ArrayList<View>();
		application = (AppApplication) this.context.getApplicationContext();
	}

	/**
	 * Builds its own API client from the context and uses the application context for both
	 * application fields.
	 */
	public BooksAdapterEdit(Context context, List<Book> listBooks, boolean showProgress, boolean showSocial) {
		this.context = context;
		this.listBooks = listBooks;
		this.showProgress = showProgress;
		this.showSocial = showSocial;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		listConvertView = new ArrayList<View>();
		application = (AppApplication) this.context.getApplicationContext();
		this.api = new ApiClient24Symbols(context);
		this.aplication = application;
	}
	
	public void clearAnimations(){
		for(int i = 0; i < listConvertView.size(); i++){
			listConvertView.get(i).clearAnimation();
		}
	}

	@Override
	public int getCount() {
		return listBooks.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(final int mPosition, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
		// A recycled view without a ViewHolder tag is discarded and a fresh cell is inflated.
		if(convertView != null && !(convertView.getTag() instanceof ViewHolder))
			convertView = null;

		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_book_principal_edit, null); 
			
			Utils.overrideFonts(context, convertView.findViewById(R.id.parent));
			
			holder = new ViewHolder();
			holder.parent = (RelativeLayout) convertView.findViewById(R.id.layoutCover);	// Layout del parent con la información del libro
			holder.cover = (ScaleImageView) convertView.findViewById(R.id.cover); 			// CoverScaleImageView

			holder.delete = (ImageView) convertView.findViewById(R.id.delete);				// Iconos delete
			
			holder.author = (TextView) convertView.findViewById(R.id.author); 				// Autor
			holder.title = (TextView) convertView.findViewById(R.id.title);					// Título

			// Social interactions
			holder.layoutSocial = (LinearLayout) convertView.findViewById(R.id.layoutSocial); // Layout social
			holder.likes = (TextView) convertView.findViewById(R.id.textLike);				// Likes
			holder.comments = (TextView) convertView.findViewById(R.id.textComments);		// Comentarios
			holder.reads = (TextView) convertView.findViewById(R.id.textRead);				// Leidos
			holder.imgLikes = (ImageView) convertView.findViewById(R.id.imageLike);			// Icono like
			holder.imgReads = (ImageView) convertView.findViewById(R.id.imageRead);			// Icono read
			
			holder.layoutCredits = (LinearLayout) convertView.findViewById(R.id.layoutCredits); 	// Layout que muestra los créditos
			holder.numCR = (TextView) convertView.findViewById(R.id.numCR);											// Númerico de las CR
			holder.horizontalDivider = (LinearLayout) convertView.findViewById(R.id.horizontalDivider);				// Linea divisora
			
			// Progress
			holder.layoutProgress = (LinearLayout) convertView.findViewById(R.id.layoutProgress);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.percent = (TextView) convertView.findViewById(R.id.percent);
			holder.percentEnd = (TextView) convertView.findViewById(R.id.percentEnd);
			
			convertView.setTag(holder); 
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// PARTE DE LOS ELEMENTOS COMUNES -------------------------------------------------------
		int width = 0;
		
		// Cells are a third of the screen width on xlarge screens and half otherwise, e.g. a 1080
		// px screen gives a 540 px cell.
		if (Utils.isXlarge(context)) {
			width = Utils.getAnchoPantalla(context) / 3;
		} else {
			width = Utils.getAnchoPantalla(context) / 2;
		}
			
		Book book = new Book();
		book = listBooks.get(mPosition);
		// The cover keeps its aspect ratio: a 600x900 cover at width 540 gives 900*540/600 = 810.
		// Multiplying before dividing keeps integer precision, and a cover width of 0 throws
		// ArithmeticException.
		int height = (book.getCover().getHeight()  * width) / book.getCover().getWidth() ;
		
		holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		// A random palette color fills the cover until Picasso loads the image, and it is picked
		// again each time the cell is bound.
		Random rnd = new Random();
		holder.cover.setBackgroundColor(Color.parseColor(allColors[rnd.nextInt(
				allColors.length)]));

		Book bookItem = book;

		// The cover is blurred only when the logged-in user is not an adult and the book is
		// flagged as adult content.
		if (!application.getMyUser().isUserAdult() && bookItem.isAdult_content()) {
			Picasso.with(context)
			.load(book.getCover().getList())
			.resize(width, height).transform(new BlurTransformPicasso(context))
			.into(holder.cover);
		} else {
			Picasso.with(context)
			.load(book.getCover().getList())
			.resize(width, height).into(holder.cover);
		}
		
		// Autor
		holder.author.setText(book.getAuthors());
		// Título
		holder.title.setText(book.getTitle());
		holder.title.setTypeface(Utils.FONT_BOLD);
		
		// Progress
		// UserInteractions
		if(showSocial){
			holder.layoutProgress.setVisibility(View.GONE);
			holder.layoutSocial.setVisibility(View.VISIBLE);
			
			holder.likes.setText(Utils.getStringFormatValue(book.getLikes()));
			holder.comments.setText(Utils.getStringFormatValue(book.getComments()));
			holder.reads.setText(Utils.getStringFormatValue(book.getReads()));
			
			checkLikesAndReads(holder, book);
        } else if (showProgress) {
			holder.layoutSocial.setVisibility(View.GONE);
			holder.layoutProgress.setVisibility(View.VISIBLE);

			// The cast truncates, so 0.456 read shows as 45%.
			holder.percent.setText(String.valueOf((int)(book.getPercent_read() * 100)) + "%");
			// The max is set before the progress, so the progress is measured against this book's
			// available part and not a previous book's.
			holder.progress.setMax((int) (book.getPercent_available() * 100));
			holder.progress.setProgress((int) (book.getPercent_read() * 100));
			// Green styling needs the available part to equal 1.0 exactly. Any smaller value gets
			// the blue bar.
			if (book.getPercent_available() == 1.0) {
				holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_green));
				holder.percent.setTextColor(context.getResources().getColor(R.color.main_confirm));
			} else {
				holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_blue));
				holder.percent.setTextColor(context.getResources().getColor(R.color.preview_color));
			}
			
			holder.percentEnd.setText(String.valueOf((int)(book.getPercent_available() * 100)) + "%");
			// The end label turns green only once the whole book has been read.
			if (book.getPercent_read() == 1.0) {
				holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_confirm));
			} else {
				holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_text));
			}
        } else {
			holder.layoutSocial.setVisibility(View.GONE);
			holder.layoutProgress.setVisibility(View.GONE);
        }


		// A tap anywhere on the cell starts the server delete at once for the book at this
		// position.
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteBook(listBooks.get(mPosition), mPosition);
			}
		});
		
		// The cover starts half transparent and then runs the fade-in animation.
		Utils.setAlpha(holder.cover, (float) 0.5);
		holder.cover.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
		
		listConvertView.add(convertView);
		return convertView;
	}

	/**
	 * Both icons are reset to off first, so a recycled cell never keeps the previous book's on
	 * state. Each icon turns on only when its list passes Utils.checkLista and contains the book
	 * id.
	 */
	private void checkLikesAndReads(ViewHolder holder, Book book) {
		AppApplication aplication = (AppApplication) context.getApplicationContext();

		List<Integer> favorites = aplication.getMyUser().getFavorites();
		holder.imgLikes.setImageResource(R.drawable.icon_like_off);
		if (Utils.checkLista(favorites) && favorites.contains(book.getId())) {
			holder.imgLikes.setImageResource(R.drawable.icon_like_on);
		}

		List<Integer> reads = aplication.getMyUser().getReadings();
		holder.imgReads.setImageResource(R.drawable.icon_read_off);
		if (Utils.checkLista(reads) && reads.contains(book.getId())) {
			holder.imgReads.setImageResource(R.drawable.icon_read_on);
		}
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	/**
	 * The new value shows only when cells are next bound, because nothing here refreshes the grid.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Removes one edition from the application's current library. On status 200 the book is
	 * dropped from the local list, the grid refreshes, the listener is notified and the
	 * upper-cased title is shown. Any other status leaves the list unchanged.
	 */
	private void deleteBook(final Book book, final int pos){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("auth_token", aplication.getMyUser().getAuth_token()));
        params.add(new BasicNameValuePair("edition_id", String.valueOf(book.getId())));
		// The title is captured before the request so the success message can still name the book
		// after it leaves the list.
		final String bookName = book.getTitle();
			
		// The library id is read when the request is built, so the book is removed from whichever
		// library the application holds at that moment.
		String requestUrl = "https://api.reading-service.example/api/v4/library/" + aplication.getLibrary().getId() + "/remove.json";
		api.getRawDataByUrl(requestUrl,params,
				new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
					@Override
					public void onFinish(Object response) {
						// A null response shows the connection-error toast and leaves the list
						// unchanged.
						if (response == null) {
							ToastManager.showConnectionErrorSuperToast(context);
						} else {
							try{ 
								JSONObject jsonObject = new JSONObject((String)response);
								if(jsonObject.getInt("status") == 200){
									// Removes this book itself, wherever it now sits in the list.
									listBooks.remove(book);
									notifyDataSetChanged();
									if(clickListener != null){
										clickListener.onClickListener();
									}
									String msg = context.getString(R.string.info_book_delete) + ": " + bookName.toUpperCase();
									ToastManager.showInfoMessageSuperToast(context, msg);
								}else{
									ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_deleting_book));
								}
							}catch (JSONException e){
								ToastManager.showConnectionErrorSuperToast(context);
								Log.e(TAG, e.getMessage());	
							}
						}
					}
				});
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		clickListener = listener;
	}
}
