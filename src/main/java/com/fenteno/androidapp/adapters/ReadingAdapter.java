/*
 * Shows a row of book covers at a fixed width, with each height scaled from the cover's
 * proportions, and turns a tap into a press animation followed by navigation. A Book without a
 * cover is drawn as an add icon; after the animation it returns to the main screen with the extra
 * "ReadingFragment". A book with a cover opens the reader through GoToReaderManager instead.
 * Covers of adult-marked books are blurred when the current user is not an adult. The context
 * given must be an Activity whose application is an AppApplication, because the constructor and
 * the tap handlers cast to both.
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
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.manager.GoToReaderManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;

import java.util.List;
import java.util.Random;

public class ReadingAdapter extends RecyclerView.Adapter<ReadingAdapter.ViewHolder> {
	private static final String TAG = ReadingAdapter.class.getSimpleName();

	private List<Book> listBooks;
	/**
	 * Colour strings from R.array.bg_colors; one is picked at random as the background behind each
	 * cover.
	 */
	private String[]allColors;
	private AppApplication application;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ReadingAdapter(Context context, List<Book> listBooks) {
        this.mContext = context;
        this.listBooks = listBooks;
		application = (AppApplication) context.getApplicationContext();
		allColors = context.getResources().getStringArray(R.array.bg_colors);
    }

    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.mRecyclerView = recyclerView;
    }
	
	private final Context mContext;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ViewHolder(View v) {
            super(v);
            image = (ImageView)v.findViewById(R.id.image);
		}
	}

	// Create new views (invoked by the layout manager)
    @Override
    public ReadingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_image_reading, parent, false);
		ViewHolder vh = new ViewHolder(v);
        return vh;
    }

	@Override
	public int getItemCount() {
		return listBooks.size();
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		Book lBook = listBooks.get(position);

		// Item width is half the reading_layout_height dimension: 300 px gives 150 px.
		int width = mContext.getResources().getDimensionPixelSize(R.dimen.reading_layout_height)/2;
		int height;

		if(lBook.getCover() == null){
			// Fixed width, while the height wraps the add icon.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.image.setBackgroundColor(Color.TRANSPARENT);
			holder.image.setLayoutParams(params);

			Picasso.with(mContext).load(R.drawable.book_add_icon_on).into(holder.image);
			// Returning true consumes every event, so this listener alone handles the tap; the
			// loading toast appears on ACTION_DOWN, before the finger is lifted.
			holder.image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_loading_data));
							break;
						case MotionEvent.ACTION_UP:
							Animation press = AnimationUtils.loadAnimation(mContext, R.anim.press);
							v.startAnimation(press);
							press.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// Navigation waits for onAnimationEnd, so the press animation
									// always plays to its end first.
									MainActivity.launchMainClearTopWithExtra((Activity) mContext, "ReadingFragment");
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							break;
					}
					return true;
				}
			});

		}else {
			// Keeps the cover's aspect ratio: width 150 and a 600x900 cover give 150*900/600 =
			// 225. Multiplying before dividing limits integer truncation, and the cover width must
			// be nonzero.
			height = width*lBook.getCover().getHeight()/lBook.getCover().getWidth();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			holder.image.setLayoutParams(params);
			// Clears the bitmap a recycled view may still hold, so the old cover does not show
			// while the new one loads.
			holder.image.setImageBitmap(null);

			// A new colour is drawn on every bind, so the same book can get a different background
			// after it scrolls back into view.
			Random rand = new Random();
			holder.image.setBackgroundColor(Color.parseColor(allColors[rand.nextInt(allColors.length)]));

			// Blurs only when the user is not an adult and the book is marked as adult content; in
			// every other case the cover loads unchanged.
			if(!application.getMyUser().isUserAdult() && lBook.isAdult_content())//we have to blur the cover image maybe
				Picasso.with(mContext).load(lBook.getCover().getList()).transform(new BlurTransformPicasso(mContext)).into(holder.image);
			else
				//then show normal image
				Picasso.with(mContext).load(lBook.getCover().getList()).into(holder.image);

			holder.image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						// ACTION_DOWN has to be consumed too, otherwise the view would not receive
						// the later ACTION_UP.
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP:
							Animation press = AnimationUtils.loadAnimation(mContext, R.anim.press);
							v.startAnimation(press);
							press.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									GoToReaderManager gtr = new GoToReaderManager((Activity) mContext, lBook);
									gtr.initReaderIfPossible();
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							break;
					}
					return true;
				}
			});
			// Only cover items fade in; the add item appears without animation.
			holder.image.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein));

		}
	}

}
