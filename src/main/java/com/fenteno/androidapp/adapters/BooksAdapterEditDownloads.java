/*
 * Shows books the user is downloading or has downloaded, and lets a tap cancel or delete each one.
 * getView inflates a row, caches its child views in a ViewHolder stored as the view's tag, sizes
 * the cover from the screen width, and shows social counts, reading progress or neither, depending
 * on two flags. A tap goes through DownloadsManager, then removes the book from the shared list,
 * refreshes the adapter and tells the optional listener. updateDownloadPercent marks a book as
 * downloaded once its percent reaches the total, and that hides its download overlay on the next
 * bind.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Book;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Backed directly by the caller's list, so removals made here change that list too.
 */
public class BooksAdapterEditDownloads extends BaseAdapter {

	/****** ViewHolder ***********/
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
		RelativeLayout downloadCover;
		TextView percentDownload;
		




	}
	
	/******		CONSTANTS		*******/
	private static final String TAG = "BooksAdapterEditDownloads";
	public static final String DOWNLOAD_PERCENT = "com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT";
	public static final String PERCENT = "PERCENT";
	public static final String BOOK_ID = "BOOK_ID";
	
	/******		VARIABLES		*******/
	private Context context;
	private List<Book> listBooks;
	private String[] allColors;
	/**
	 * Gets every view returned by getView, once per call, so that clearAnimations can reach them
	 * later.
	 */
	private List<View> listConvertView;
	/**
	 * Used only when showSocial is false, because getView checks showSocial first.
	 */
	private boolean showProgress = false;
	private boolean showSocial = true;
	private Activity activity;

	/**** Constructor ****/
	public BooksAdapterEditDownloads(Context context, Activity activity, List<Book> listBooks) {
		this.context = context;
		this.activity = activity;
		this.listBooks = listBooks;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		this.listConvertView = new ArrayList<View>();
	}
	
	/**
	 * Sets both display modes. Passing true for both still shows only the social layout.
	 */
	public BooksAdapterEditDownloads(Context context, Activity activity, List<Book> listBooks, boolean showProgress, boolean showSocial) {
		this.context = context;
		this.activity = activity;
		this.listBooks = listBooks;
		this.showProgress = showProgress;
		this.showSocial = showSocial;
		this.allColors = context.getResources().getStringArray(R.array.bg_colors);
		this.listConvertView = new ArrayList<View>();
	}
	
	/**
	 * Stops any running animation on each view that getView has handed out so far.
	 */
	public void clearAnimations() {
		for (int i = 0; i < listConvertView.size(); i++) {
			listConvertView.get(i).clearAnimation();
		}
	}
	

	@Override
	public int getCount() {
		return listBooks.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		/**** Elevate recycling ****/
		if (convertView != null) {
	        // A recycled view whose tag is not a ViewHolder cannot be reused, so it is dropped and
	        // a fresh row is inflated.
	        if (!(convertView.getTag() instanceof ViewHolder))
	            convertView = null;
	    }
		/**** Create new convertView ****/
		if (convertView == null) {
			/**** Create layout of this adapter ****/
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated with no parent, so the adapter view attaches it later.
			convertView = inflater.inflate(R.layout.layout_book_principal_edit, null);
			Utils.overrideFonts(context, convertView.findViewById(R.id.parent));

			/**** Create ViewHolder ****/
	        ViewHolder holder = new ViewHolder();
    		// The holder's parent field points at the cover container, not the row's root.
    		holder.parent = (RelativeLayout)convertView.findViewById(R.id.layoutCover);
	        holder.cover = (ScaleImageView)convertView.findViewById(R.id.cover);
	        holder.delete = (ImageView)convertView.findViewById(R.id.delete);
	        holder.author = (TextView)convertView.findViewById(R.id.author);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.layoutSocial = (LinearLayout)convertView.findViewById(R.id.layoutSocial);
			holder.likes = (TextView)convertView.findViewById(R.id.textLike);
			holder.comments = (TextView)convertView.findViewById(R.id.textComments);
			holder.reads = (TextView)convertView.findViewById(R.id.textRead);
			holder.imgLikes = (ImageView)convertView.findViewById(R.id.imageLike);
			holder.imgReads = (ImageView)convertView.findViewById(R.id.imageRead);
			
			holder.layoutCredits = (LinearLayout)convertView.findViewById(R.id.layoutCredits);
			holder.numCR = (TextView)convertView.findViewById(R.id.numCR);
			holder.horizontalDivider = (LinearLayout)convertView.findViewById(R.id.horizontalDivider);
			
			holder.layoutProgress = (LinearLayout)convertView.findViewById(R.id.layoutProgress);
			holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);
			holder.percent = (TextView)convertView.findViewById(R.id.percent);
			holder.percentEnd = (TextView)convertView.findViewById(R.id.percentEnd);
			
			holder.downloadCover = (RelativeLayout)convertView.findViewById(R.id.downloadCover);
			holder.percentDownload = (TextView)convertView.findViewById(R.id.downloadCoverPercent);
	        
	        
			/**** Store the holder with the view ****/
	        convertView.setTag(holder);
		}
        /**** Get convertView information from Viewholder****/
        ViewHolder holder = (ViewHolder)convertView.getTag();
        
        /**** Layour parameters ****/
		int width;
		// Column width is a third of the screen on extra-large screens and half elsewhere. For
		// example, a 1080 px wide screen gives 540.
		if (Utils.isXlarge(context)) {
			width = Utils.getAnchoPantalla(context)/3;
		} else {
			width = Utils.getAnchoPantalla(context)/2;
		}
		Book book = new Book();
		book = listBooks.get(position);
		// Keeps the cover's aspect ratio. Multiplying before dividing keeps integer precision: a
		// 600x900 cover at width 540 gives 540*900/600 = 810. A cover width of 0 would throw
		// ArithmeticException.
		int height = width * book.getCover().getHeight() / book.getCover().getWidth(); 
        holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        holder.downloadCover.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        
        /**** Random color for the background cover****/
        Random rnd = new Random();
        // A new random background colour is picked on every bind and shows behind the cover until
        // Picasso's image covers it.
        String item = allColors[rnd.nextInt(allColors.length)];
        holder.cover.setBackgroundColor(Color.parseColor(item));
        
        
        /******** COMÚN ********/
        /**** Set book info*****/
        Picasso.with(context).load(book.getCover().getList()).resize(width, height).into(holder.cover);
        holder.author.setText(book.getAuthors());
        holder.title.setText(book.getTitle());
        holder.title.setTypeface(Utils.FONT_BOLD);
        
        /**** Set the visibility of the variable progress indicator layout ****/
        if (showSocial) {
        	holder.layoutProgress.setVisibility(View.GONE);
        	holder.layoutSocial.setVisibility(View.VISIBLE);
        	holder.likes.setText(Utils.getStringFormatValue(book.getLikes()));
        	holder.comments.setText(Utils.getStringFormatValue(book.getComments()));
        	holder.reads.setText(Utils.getStringFormatValue(book.getReads()));
        	checkLikesAndReads(holder, book);
        } else if (showProgress) {
        	holder.layoutSocial.setVisibility(View.GONE);
        	holder.layoutProgress.setVisibility(View.VISIBLE);
        	// The read fraction is scaled to a whole percent and truncated: 0.456 becomes 45%.
        	holder.percent.setText(String.valueOf((int)(book.getPercent_read()*100))+"%");
        	holder.progress.setProgress((int)(book.getPercent_read()*100));
        	// The bar's maximum is the available share, so reading 0.3 of a book with 0.6
        	// available shows 30 out of 60.
        	holder.progress.setMax((int)(book.getPercent_available()*100));
        	// Exact comparison with 1: a fully available book turns green, anything less stays
        	// blue.
        	if (book.getPercent_available() == 1) {
        		holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_green));
        		holder.percent.setTextColor(context.getResources().getColor(R.color.main_confirm));
        	} else {
        		holder.progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress_bar_reader_blue));
        		holder.percent.setTextColor(context.getResources().getColor(R.color.preview_color));
        	}
        	holder.percentEnd.setText(String.valueOf((int)(book.getPercent_available()*100))+"%");
        	if (book.getPercent_read() == 1) {
        		holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_confirm));
        	} else {
        		holder.percentEnd.setTextColor(context.getResources().getColor(R.color.main_text));
        	}
        } else {
        	holder.layoutSocial.setVisibility(View.GONE);
        	holder.layoutProgress.setVisibility(View.GONE);
        }
        
        // Final copies are captured by the click listener. The listener is replaced on each bind,
        // so it always matches the book currently shown.
        final int mPosition = position;
        final View mConvertView = convertView;
        convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownloadsManager dm = DownloadsManager.getSharedInstance(activity);
				
				// A book that has not finished downloading is cancelled and removed straight away.
				// The refresh rebinds the rows, so the remaining positions stay correct.
				if (!listBooks.get(mPosition).isDownloaded()) {
					dm.cancelDownload(listBooks.get(mPosition).getId());
					listBooks.remove(mPosition);
					mConvertView.clearAnimation();
					notifyDataSetChanged();
					if (clickListener != null) clickListener.onClickListener();
				} else {
					// A finished book is removed from the list only if deleteDownload reports
					// success. Otherwise the list is left as it was and an error toast is shown.
					if (dm.deleteDownload(listBooks.get(mPosition).getId())) {
						listBooks.remove(mPosition);
						mConvertView.clearAnimation();
						notifyDataSetChanged();
						if (clickListener != null) clickListener.onClickListener();
					} else {
						ToastManager.showErrorMessageSuperToast(context, context.getString(R.string.error_deleting_book));	
					}
				}
			}
		});
        
        
        // Every cover is drawn at half opacity, whatever its download state.
        Utils.setAlpha(holder.cover, 0.5f);
        
        // Books still downloading get an overlay that always shows the starting-download text, not
        // a live percentage.
        if (!book.isDownloaded()) {
        	holder.downloadCover.setVisibility(View.VISIBLE);
            holder.percentDownload.setText(context.getString(R.string.info_starting_download));
        } else {
        	holder.downloadCover.setVisibility(View.GONE);
        }

        // Views are appended even when a recycled view is rebound, so the list can hold the same
        // view more than once.
        listConvertView.add(convertView);
		
		return convertView;
	}

	/**
	 * Stops at the first book whose id matches. When percent equals totalPercent, the book is
	 * marked downloaded and the adapter refreshes so its overlay goes away. Otherwise only the
	 * book's stored text is updated, with no refresh. An unknown id changes nothing.
	 */
	public void updateDownloadPercent(int id, int percent, int totalPercent) {
		for (Book book : listBooks) {
			if (book.getId() != id) continue;
			if (percent == totalPercent) {
				book.setDownloaded(true);
				notifyDataSetChanged();
			} else {
				book.setPercentDownloaded(context.getString(R.string.info_starting_download));
			}
			break;
		}
		
	}
	
	/******     CHECK IF THE BOOK HAS BEEN LIKED OR READED OR NOT     ******/
	private void checkLikesAndReads(ViewHolder holder, Book book) {
		
		// Assumes the application context is an AppApplication; any other type would throw
		// ClassCastException.
		AppApplication aplication = (AppApplication)context.getApplicationContext();
		
		/******      CHECK LIKES     ******/
		List<Integer> favorites = aplication.getMyUser().getFavorites();
		// The icon is reset to off first because holders are reused, and a previous book's liked
		// state would otherwise remain.
		holder.imgLikes.setImageResource(R.drawable.icon_like_off);
		// The id is looked up only when Utils.checkLista accepts the list; otherwise the icon
		// stays off.
		if (Utils.checkLista(favorites)) {
			if (favorites.contains(book.getId())) holder.imgLikes.setImageResource(R.drawable.icon_like_on);	
		}
		
		/******      CHECK READINGS     ******/
		List<Integer> reads = aplication.getMyUser().getReadings();
		// Same reset-then-check pattern as for likes, using the user's reading list.
		holder.imgReads.setImageResource(R.drawable.icon_read_off);
		if (Utils.checkLista(reads)) {
			if (reads.contains(book.getId())) holder.imgReads.setImageResource(R.drawable.icon_read_on);	
		}
		
	}



	/**     ACCESOR METHODS     **/
	public boolean isShowProgress() {
		return showProgress;
	}

	/**
	 * Does not refresh the adapter, so the new mode shows only on rows bound afterwards.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	
	/**
	 * Called with no arguments after a book has been removed from the list, whether it was
	 * cancelled or deleted.
	 */
	public interface OnItemClickListener {
		void onClickListener();
	}
	
	/**
	 * Null until set. Every call site checks for null before using it.
	 */
	private OnItemClickListener clickListener;
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.clickListener = listener;
	}
	
}
