/*
 * Shows one cover image per book in a list-style widget, with a popup flag that picks the row
 * layout and cover size and turns tap navigation off. getView inflates a row or reuses a recycled
 * one through the ViewHolder kept in its tag. It then casts the element at the position to Book,
 * sizes the cover to 1.5 times its width, and loads the cover through Picasso, blurred when the
 * current user is not adult and the book is flagged adult. Outside popup mode, lifting a finger on
 * a cover plays a press animation. When the animation ends, the book is stored in the application
 * object and the detail screen opens.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Book;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.utils.BlurTransformPicasso;

import java.util.ArrayList;
import java.util.List;

public class BooksRedeemedAdapter extends BaseAdapter {
    private static final String TAG = "BooksRedeemedAdapter";
    private Context context;
    /**
     * Elements are cast to Book in getView, so any non-Book element throws ClassCastException only
     * when its row is drawn; the list size alone drives getCount.
     */
    private List<Object> listBooks;
    /**
     * Fixed for the adapter's life, so every row shares one layout, one cover size and one touch
     * behaviour.
     */
    private boolean isPopup;
    /**
     * Read on every bind to get the current user's adult flag, so a change to that user shows on
     * rows as they are redrawn.
     */
    private AppApplication application;
    private String[] allColors;

    /**
     * Caches the cover view in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView cover;
    }

    public BooksRedeemedAdapter(Context context, List<Object> listBook, boolean isPopup) {
        this.context = context;
        this.listBooks = listBook;
        this.isPopup = isPopup;
        // The application object must be an AppApplication, or the constructor throws
        // ClassCastException.
        application = (AppApplication) context.getApplicationContext();
        allColors = context.getResources().getStringArray(R.array.bg_colors);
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
    public View getView(int position, View row, ViewGroup parent) {
        View view = row;
        ViewHolder holder;

        // A null row means no recycled view is available, so a new one is inflated; inflating with
        // a null parent leaves the layout's root layout parameters unapplied.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            if(isPopup) {
                view = inflater.inflate(R.layout.row_book_redeemed_popup, null);
            } else {
                view = inflater.inflate(R.layout.row_book_redeemed, null);
            }
            holder = new ViewHolder();

            holder.cover = (ImageView) view.findViewById(R.id.image);

            // Storing the holder in the tag lets the else branch below recover it from a recycled
            // row.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        new Book();
        final Book lBook = (Book) listBooks.get(position);

        if(isPopup) {
            // Height is 1.5 times the dimension width, truncated to int: a 100 px width gives a
            // 100 x 150 cover. The params are set on every bind, not only at inflation.
            holder.cover.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconBigWidth), (int)(1.5*context.getResources().getDimensionPixelSize(R.dimen.iconBigWidth))));
        } else {
            holder.cover.setLayoutParams(new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.iconXBig), (int)(1.5*context.getResources().getDimensionPixelSize(R.dimen.iconXBig))));
        }

        holder.cover.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_dark_bg_gray));

        // Without a cover nothing is loaded: any pending load is cancelled, the image is cleared and
        // the background and scale type change.
        if(lBook.getCover() != null) {
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Blur is applied only when both conditions hold; an adult user, or a book not flagged
            // adult, gets the plain image.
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

        if(!isPopup) {
            // A new listener replaces the old one on each bind, so a recycled row always navigates
            // to the book it currently shows.
            holder.cover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View localImage, MotionEvent motionEvent) {
                    // Only ACTION_UP acts, but returning true consumes every event, including down
                    // and move, so no click listener on the cover would fire.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Animation myFadeInAnimation = AnimationUtils
                                    .loadAnimation(context, R.anim.press);
                            localImage.startAnimation(myFadeInAnimation);
                            // The listener is attached right after startAnimation; the end
                            // callback still arrives because the animation runs on later frames.
                            myFadeInAnimation
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            // A book id of 0 plays the press animation but opens
                                            // nothing.
                                            if(lBook.getId() != 0) {
                                                AppApplication entolApp = (AppApplication) context.getApplicationContext();
                                                entolApp.setBook(lBook);

                                                // The application's book list is replaced by a
                                                // one-element list holding only the tapped book.
                                                List<Book> listBook = new ArrayList<Book>();
                                                listBook.add(lBook);

                                                entolApp.setListBook(listBook);
                                                // The adapter's context must be an Activity or this
                                                // cast fails on tap; the pressed image view is
                                                // passed along to launch.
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

        return view;
    }
}
