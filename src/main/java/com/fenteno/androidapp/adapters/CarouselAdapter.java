/*
 * Fills a horizontal RecyclerView with book covers sized from the screen width, plus a trailing
 * tile for any book that has no cover. Cover items are 27% of the screen width on tablets and 34%
 * otherwise, with a height kept to the cover's aspect ratio. A random colour from bg_colors shows
 * behind the cover while Picasso loads it, blurred for non-adult users on adult-flagged books.
 * Releasing a cover stores that book and the whole carousel list in the application object, then
 * opens the detail screen. A coverless book instead shows the more drawable and, after the press
 * animation, opens the grid screen with this adapter's title and URL.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import com.fenteno.androidapp.activities.GridBookActivity;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;
import java.util.Random;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ViewHolder> {

    private static final String TAG = "CarouselAdapter";

    private final Context mContext;
    private List<Book> listBooks;
    private String[] allColors;
    /**
     * Used only when the coverless tile is tapped, as the title passed to the grid screen.
     */
    private String title;
    /**
     * Passed with the title to the grid screen from the coverless tile.
     */
    private String allUrl;
    private AppApplication application;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.image);
        }
    }

    public CarouselAdapter(Context context, List<Book> carouselItems, String title, String all_url) {
        mContext = context;
        listBooks = carouselItems;
        this.title = title;
        this.allUrl = all_url;

        application = (AppApplication) mContext.getApplicationContext();
        allColors = context.getResources().getStringArray(R.array.bg_colors);
    }

    @Override
    public CarouselAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching lets the RecyclerView apply the layout's
        // own layout parameters.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return listBooks.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        new Book();
        final Book lBook = listBooks.get(position);
        int screenWidth = 0;

        // The width fraction depends on the device: a 1080 px phone gives (int)(1080*0.34) = 367
        // px, and a 1600 px tablet gives (int)(1600*0.27) = 432 px.
        if(Utils.isTableta(mContext)) {
            screenWidth = (int) (Utils.getAnchoPantalla(mContext) * 0.27);
        } else {
            screenWidth = (int)(Utils.getAnchoPantalla(mContext)*0.34);
        }

        // A book with no cover is drawn as the see-all tile rather than as a cover.
        if(lBook.getCover() == null) {
            // Only the width is fixed here; the height wraps the more drawable instead of
            // following an aspect ratio.
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            holder.image.setBackgroundColor(Color.TRANSPARENT);
            Picasso.with(mContext).load(R.drawable.more).into(holder.image);

            holder.image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View localImage, MotionEvent motionEvent) {
                    switch(motionEvent.getAction()) {
                        // The loading toast shows as soon as the finger goes down, before the
                        // release that launches the grid, so it appears even when the press is
                        // cancelled.
                        case MotionEvent.ACTION_DOWN:
                            ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_loading_data));
                            break;
                        case MotionEvent.ACTION_UP:
                            Animation myFadeInAnimation = AnimationUtils
                                    .loadAnimation(mContext, R.anim.press);
                            localImage.startAnimation(myFadeInAnimation);
                            myFadeInAnimation
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            GridBookActivity.launch((Activity) mContext, title, allUrl);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation arg0) {}
                                        @Override
                                        public void onAnimationStart(Animation arg0) {}
                                    });
                            break;
                    }
                    return true;
                }
            });

        } else {
            // Height keeps the cover's aspect ratio using integer math, multiplying before
            // dividing: 367 * 600 / 400 = 550. A cover width of 0 throws ArithmeticException here.
            int height = (screenWidth*lBook.getCover().getHeight())/lBook.getCover().getWidth();
            holder.image.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, height));
            // Clearing the previous bitmap stops a recycled holder from showing another book's
            // cover before the placeholder goes in.
            holder.image.setImageBitmap(null);
            Random rand = new Random();
            // A new random colour is picked on each bind, so the same item can change colour when
            // it scrolls back into view; an entry that is not a valid colour string makes
            // parseColor throw.
            holder.image.setBackgroundColor(Color.parseColor(allColors[rand.nextInt(allColors.length)]));


            // Blur is applied only when the user is not adult and the book is flagged adult.
            if(!application.getMyUser().isUserAdult() && lBook.isAdult_content()) {
                Picasso.with(mContext).load(lBook.getCover().getList()).placeholder(R.drawable.empty_library_bg).transform(new BlurTransformPicasso(mContext)).into(holder.image);
            } else {
                Picasso.with(mContext).load(lBook.getCover().getList()).placeholder(R.drawable.empty_library_bg).into(holder.image);
            }

            holder.image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View localImage, MotionEvent motionEvent) {
                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            Animation myFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.press);
                            localImage.startAnimation(myFadeInAnimation);
                            myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            AppApplication entolApp = (AppApplication) mContext.getApplicationContext();
                                            entolApp.setBook(lBook);
                                            // Unlike the redeemed adapters, the application gets
                                            // the entire carousel list, not just the tapped book.
                                            entolApp.setListBook(listBooks);
                                            // Launched without a shared view, unlike the redeemed
                                            // adapters, which pass the touched image.
                                            BookDetailActivity.launch((Activity) mContext);
                                        }
                                        @Override
                                        public void onAnimationRepeat(Animation arg0) {}
                                        @Override
                                        public void onAnimationStart(Animation arg0) {}
                                    });
                            break;
                    }
                    return true;
                }
            });
            // The fade-in runs on every bind of a cover item; the coverless tile never fades in.
            holder.image.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein));
        }
    }
}
