/*
 * Supplies a list widget with one cover image per Book, each sized to a fraction of the screen
 * width with the cover's aspect ratio kept. getView reuses rows through a ViewHolder, loads the
 * cover with Picasso and blurs it when the book is adult content and the current user is not
 * adult. Releasing a touch on a cover stores that Book and the whole list in the AppApplication
 * and then opens BookDetailActivity, which has to read them from there. The list passed in is held
 * as given, so its order and size decide every position.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class TwoWayListAdapter extends BaseAdapter {
    private static final String TAG = "TwoWayListAdapter";
    private final Context mContext;
    private List<Book> listBooks;
    private AppApplication application;

    public TwoWayListAdapter(Context context, List<Book> books) {
        mContext = context;
        this.listBooks = books;
        // The application context is cast to AppApplication, so the adapter only works inside that
        // application class; it supplies the current user for the adult check.
        application = (AppApplication) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return listBooks.size();
    }

    @Override
    public Integer getItem(int i) {
        // Returns the position itself rather than the Book; the Book for a position is read from
        // listBooks.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.basic_image, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Book book = listBooks.get(position);


        // Image width is 17% of the screen width on tablets and 24% otherwise, truncated to int;
        // for a 1000-pixel phone screen this is 240.
        int value = 0;
        if (Utils.isTableta(mContext))
            value = (int) (Utils.getAnchoPantalla(mContext) * 0.17);
        else
            value = (int) (Utils.getAnchoPantalla(mContext) * 0.24);

        int ancho = value;
        // Height keeps the cover's aspect ratio with integer division: a 600-high, 400-wide cover
        // at width 240 gives 600*240/400 = 360. A cover width of 0 throws ArithmeticException.
        int Alto = (book.getCover().getHeight() * value) / book.getCover().getWidth();

        holder.image.setLayoutParams(new LinearLayout.LayoutParams(ancho, Alto));

        // Clears the image left by a recycled row so it does not show while Picasso loads the new
        // cover asynchronously.
        holder.image.setImageBitmap(null);
        // The plain cover is loaded when the user is adult or the book is not adult content; a
        // non-adult user viewing adult content gets the blurred version.
        if (application.getMyUser().isUserAdult() || !book.isAdult_content())
            Picasso.with(mContext).load(book.getCover().getList()).into(holder.image);
        else
            Picasso.with(mContext).load(book.getCover().getList()).transform(new BlurTransformPicasso(mContext)).into(holder.image);

        holder.image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release triggers navigation, while returning true below consumes every
                // touch event on the image.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        // On Honeycomb and later the press animation runs first and navigation
                        // waits for it to end; older versions navigate at once.
                        Animation anim = AnimationUtils.loadAnimation(mContext,
                                R.anim.press);
                        v.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AppApplication app = (AppApplication) mContext.getApplicationContext();
                                app.setBook(book);
                                app.setListBook(listBooks);

                                Intent i = new Intent(mContext, BookDetailActivity.class);
                                mContext.startActivity(i);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }else {
                        AppApplication app = (AppApplication) mContext.getApplicationContext();
                        app.setBook(book);
                        app.setListBook(listBooks);

                        Intent i = new Intent(mContext, BookDetailActivity.class);
                        mContext.startActivity(i);
                    }
                }

                return true;
            }
        });

        // The fade-in plays on every getView call, including for recycled rows while scrolling.
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
        holder.image.startAnimation(anim);



        return convertView;
    }
    class ViewHolder {

        public ImageView image;

    }
}
