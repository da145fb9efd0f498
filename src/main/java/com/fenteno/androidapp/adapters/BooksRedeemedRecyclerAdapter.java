/*
 * Binds book covers into a RecyclerView with the same layout, sizing, blur and tap rules as the
 * list-based redeemed adapter. It uses the holder type declared in BooksAdapter, whose cover view
 * is filled on every bind. onCreateViewHolder picks the popup or normal row layout and applies the
 * app fonts. onBindViewHolder casts the element at the position to Book, sizes and loads the
 * cover, and outside popup mode attaches a touch listener. That listener plays a press animation,
 * then stores the book in the application object and opens the detail screen.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Book;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is typed on BooksAdapter.ViewHolder, so onCreateViewHolder and onBindViewHolder must
 * create and take that holder type.
 */
public class BooksRedeemedRecyclerAdapter extends RecyclerView.Adapter<BooksAdapter.ViewHolder> {
    private static final String TAG = "BooksRedeemedAdapter";
    private Context context;
    /**
     * Elements are cast to Book at bind time; a non-Book element throws ClassCastException when
     * its position is bound.
     */
    private List<Object> listBooks;
    private boolean isPopup;
    private AppApplication application;
    private String[] allColors;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;

        public ViewHolder(View view) {
            super(view);
            cover = (ImageView) view.findViewById(R.id.image);
        }
    }

    public BooksRedeemedRecyclerAdapter(Context context, List<Object> listBook, boolean isPopup) {
        this.context = context;
        this.listBooks = listBook;
        this.isPopup = isPopup;
        // The application object must be an AppApplication, or construction throws
        // ClassCastException; it is later asked for the current user on every bind.
        application = (AppApplication) context.getApplicationContext();
        allColors = context.getResources().getStringArray(R.array.bg_colors);
    }

    @Override
    public int getItemCount() {
        return listBooks.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public BooksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is chosen per adapter, not per view type, so every holder this adapter
        // creates has the same layout.
        if(isPopup) {
            // Inflated with a null parent, so the layout's root layout parameters from XML are not
            // applied.
            view = inflater.inflate(R.layout.row_book_redeemed_popup, null);
        } else {
            view = inflater.inflate(R.layout.row_book_redeemed, null);
        }

        // Fonts are overridden once, at creation, so recycled holders keep them without redoing
        // the work.
        Utils.overrideFonts(context, view);

        BooksAdapter.ViewHolder viewHolder = new BooksAdapter.ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BooksAdapter.ViewHolder holder, int position) {
        new Book();
        // The cast depends on every element of the Object list being a Book.
        final Book lBook = (Book) listBooks.get(position);

        if(isPopup) {
            // Cover height is 1.5 times the configured width, truncated: a 120 px width yields 180
            // px. It is recomputed on every bind.
            holder.cover.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconBigWidth), (int)(1.5*context.getResources().getDimensionPixelSize(R.dimen.iconBigWidth))));
        } else {
            holder.cover.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), (int)(1.5*context.getResources().getDimensionPixelSize(R.dimen.iconXBig))));
        }

        holder.cover.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_dark_bg_gray));

        // With no cover, no request is made: any pending load is cancelled, the image is cleared
        // and the scale type changes.
        if(lBook.getCover() != null) {
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The blurring transform runs only for a non-adult user viewing a book flagged adult.
            if(!application.getMyUser().isUserAdult() && lBook.isAdult_content()) {
                Picasso.with(context).load(lBook.getCover().getList()).transform(new BlurTransformPicasso(context)).into(holder.cover);
            } else {
                Picasso.with(context).load(lBook.getCover().getList()).into(holder.cover);
            }

        } else {
            Picasso.with(context).cancelRequest(holder.cover);
            holder.cover.setImageDrawable(null);
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // Popup rows get no listener. Because isPopup never changes, a holder is never moved
        // between popup and normal use.
        if(!isPopup) {
            // Each bind replaces the listener, so the closure's book always matches the bound
            // position.
            holder.cover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View localImage, MotionEvent motionEvent) {
                    // Only finger release acts; returning true below still swallows down and move
                    // events on the cover.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Animation myFadeInAnimation = AnimationUtils
                                    .loadAnimation(context, R.anim.press);
                            localImage.startAnimation(myFadeInAnimation);
                            myFadeInAnimation
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            // An id of 0 still plays the press animation but
                                            // launches nothing.
                                            if(lBook.getId() != 0) {
                                                AppApplication entolApp = (AppApplication) context.getApplicationContext();
                                                entolApp.setBook(lBook);

                                                // The application's list is set to just this book
                                                // rather than the whole adapter list.
                                                List<Book> listBook = new ArrayList<Book>();
                                                listBook.add(lBook);

                                                entolApp.setListBook(listBook);
                                                // Requires the adapter's context to be an Activity;
                                                // the touched view is handed to launch.
                                                BookDetailActivity.launch((Activity) context, localImage);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation arg0) {
                                        }

                                        @Override
                                        public void onAnimationStart(Animation arg0) {
                                        }
                                    });
                            break;
                    }
                    return true;
                }
            });
        }
    }
}
