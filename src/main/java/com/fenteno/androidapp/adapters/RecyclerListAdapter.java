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

import java.util.List;

/**
 * Shows book covers sized to the screen width. A tap stores the book and the whole list on the
 * application object before opening the detail screen.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ViewHolder> {
	private static final String TAG = RecyclerListAdapter.class.getSimpleName();

	private List<Book> listBooks;

	private AppApplication application;

	// Provide a suitable constructor (depends on the kind of dataset)
    public RecyclerListAdapter(Context context, List<Book> listBooks) {
		this.mContext = context;
		this.listBooks = listBooks;
		application = (AppApplication) context.getApplicationContext();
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
		View v = LayoutInflater.from(mContext).inflate(R.layout.basic_image, parent, false);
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

		// The width is a fraction of the screen width: 17% on tablets and 24% on phones. For
		// example, a 1080 px phone gives (int)(1080*0.24) = 259.
		int width = 0;
		if(Utils.isTableta(mContext))
			width = (int)(Utils.getAnchoPantalla(mContext)*0.17);
		else
			width = (int)(Utils.getAnchoPantalla(mContext)*0.24);

		// Unlike ReadingAdapter, there is no null-cover branch here, so every book must have a
		// cover with a non-zero width. Example: 259 wide with a 400x600 cover gives 388.
		int height = width*lBook.getCover().getHeight()/lBook.getCover().getWidth();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		holder.image.setLayoutParams(params);
		// Clears the recycled holder's old cover before the new load.
		holder.image.setImageBitmap(null);

		if(!application.getMyUser().isUserAdult() && lBook.isAdult_content())//we have to blur the cover image maybe
			Picasso.with(mContext).load(lBook.getCover().getList()).transform(new BlurTransformPicasso(mContext)).into(holder.image);
		else
			//then show normal image
			Picasso.with(mContext).load(lBook.getCover().getList()).into(holder.image);

		// A final copy lets the click listener pass the same ImageView to the launch.
		final ImageView localImage = holder.image;
		// Lollipop and newer use a plain click that passes the image view to the launch. Older
		// versions run the press animation first and then launch.
		if (Utils.isLollipopUp())
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppApplication application = (AppApplication) mContext.getApplicationContext();
					// Book and list are set on the application before the launch, for the detail
					// screen to pick up.
					application.setBook(lBook);
					application.setListBook(listBooks);
					BookDetailActivity.launch((Activity)mContext, localImage);
				}
			});
		else
			holder.image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()&MotionEvent.ACTION_MASK) {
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
									AppApplication application = (AppApplication) mContext.getApplicationContext();
									application.setBook(lBook);
									application.setListBook(listBooks);
									BookDetailActivity.launch((Activity) mContext, v);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}
							});
							break;
					}
					// Consuming every event keeps ACTION_UP coming to this listener.
					return true;
				}
			});

        holder.image.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fadein));
	}

}
