/*
 * Feeds a JazzyViewPager with one detail page per book, building each page the first time the
 * pager asks for it and keeping it for reuse. The views list holds one slot per book: a bare
 * placeholder until instantiateItem inflates the page, fills it from the Book and the current
 * user's favorites and readings, and swaps it into the same slot. getCount compares the list size
 * with the size recorded at the last initViews and resizes the slots when they differ. Each built
 * page is registered with the pager, and the listener hears when the page at the initial position
 * is swapped in.
 */
package com.fenteno.androidapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Book;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.jazzyviewpager.OutlineContainer;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class JazzyDetailBookAdapterPlayer extends PagerAdapter {

    private static final String TAG = "JazzyDetailBookAdapter";
    private Context mContext;

    /**
     * Held by reference, so books added to or removed from the caller's list are picked up by the
     * next getCount without a new adapter.
     */
    private List<Book> listBook;
    /**
     * Book count the slots were last sized for; getCount rebuilds the slots whenever
     * listBook.size() no longer matches it.
     */
    private int size = 0;
    /**
     * One entry per book index: a placeholder View with no tag until the page is built, then the
     * inflated page, whose tag is its ViewHolder.
     */
    private ArrayList<View> views;
    /**
     * Index whose page, when first built, is reported to the listener by addView.
     */
    private int initialPosition;
    private AppApplication application;

    /**
     * Listener que indica cuando se ha añadido una nueva vista.
     */
    public interface JazzyDetailBookAdapterPlayerListener {
        public void onViewAdded(View view);
    }

    /**
     * Must be set before the pager builds the initial page, because addView checks it only at that
     * moment and a later listener misses the event.
     */
    private JazzyDetailBookAdapterPlayerListener listener;

    JazzyViewPager vp;

    /**
     * The application context must be an AppApplication, or the cast throws ClassCastException;
     * its user decides cover blur and icons.
     */
    public JazzyDetailBookAdapterPlayer(Context context, JazzyViewPager vp, List<Book> list, int position) {
        this.mContext = context;
        this.vp = vp;
        this.listBook = list;
        this.views = new ArrayList<View>(list.size());
        this.initialPosition = position;
        this.application = (AppApplication) context.getApplicationContext();

        // Slots are sized to the list at once, so instantiateItem can index a slot for every book.
        initViews();
    }

    /**
     * Inicia las vistas.
     * Rellena un array en blanco, del mismo tamaño que la lista.
     */
    private void initViews() {
        // Adds only the difference between the list size and the current number of slots, so
        // existing pages are kept. For example, with 5 slots and a list now of 8, three
        // placeholders go at the end. If the list shrank, all slots are reset to placeholders,
        // since built pages may no longer match their book indices.
        if (listBook.size() < views.size()) {
            views.clear();
        }
        for (int i = views.size(); i < listBook.size(); i++) {
            views.add(new View(mContext));
        }
        size = listBook.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are located by equals in the slot list; an object no longer in it is reported as
        // POSITION_NONE so the pager drops it.
        final int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View o = null;

        // A null tag means the slot still holds its placeholder, so the page is built now;
        // otherwise the built page is reused unchanged.
        if (views.get(position).getTag() == null) {
            final Book book = listBook.get(position);

            o = LayoutInflater.from(mContext).inflate(R.layout.layout_detail_book_player, null);
            Utils.overrideFonts(mContext, o.findViewById(R.id.parent));
            final ViewHolder holder = new ViewHolder();

            holder.textLike = (TextView) o.findViewById(R.id.textDetailLike);
            holder.textReads = (TextView) o.findViewById(R.id.textDetailRead);
            holder.textComments = (TextView) o.findViewById(R.id.textDetailComments);
            holder.textLike.setText(Utils.getStringFormatValue(book.getLikes()));
            holder.textReads.setText(Utils.getStringFormatValue(book.getReads()));
            holder.textComments.setText(Utils.getStringFormatValue(book.getComments()));

            holder.imageCover = (ScaleImageView) o.findViewById(R.id.cover);
            holder.title = (TextView) o.findViewById(R.id.title);
            holder.title.setTypeface(Utils.FONT_BOLD);
            holder.author = (TextView) o.findViewById(R.id.author);
            holder.editorial = (TextView) o.findViewById(R.id.editorial);
            holder.description = (TextView) o.findViewById(R.id.textDescription);
            holder.license = (TextView) o.findViewById(R.id.textLicense);
            holder.title.setText(book.getTitle());
            holder.author.setText(mContext.getString(R.string.author) + ": " + book.getAuthors());
            if (book.getPublisher() != null) {
                holder.editorial.setText(mContext.getString(R.string.editorial) + ": " + book.getPublisher().getName());
            }
            holder.description.setText(book.getDescription());

            // Cover width as a share of screen width: a 1600-pixel xlarge screen gives (int)(1600
            // * 0.62) = 992, large screens use 47%, others the full width.
            int ancho;
            if (Utils.isXlarge(mContext)) {
                ancho = (int) (Utils.getAnchoPantalla(mContext) * 0.62);
            } else if (Utils.isLarge(mContext)) {
                ancho = (int) (Utils.getAnchoPantalla(mContext) * 0.47);
            } else {
                ancho = 1 * Utils.getAnchoPantalla(mContext);
            }

            // A color picked at random from bg_colors fills the cover area behind the image, so it
            // can differ on each build.
            String[] bgColors = mContext.getResources().getStringArray(R.array.bg_colors);
            Random r = new Random();
            String colorPendiente = bgColors[r.nextInt(bgColors.length)];
            holder.imageCover.setBackgroundColor(Color.parseColor(colorPendiente));

            // Portada: se difumina si el usuario no es adulto y el libro es para adultos
            if (book.getCover() != null) {
                // Keeps the cover's aspect ratio, multiplying before dividing to keep integer
                // precision: a 600x900 cover at width 1080 gets 900 * 1080 / 600 = 1620. Needs a
                // nonzero cover width.
                int alto = book.getCover().getHeight() * ancho / book.getCover().getWidth();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ancho, alto);
                params.gravity = Gravity.CENTER;
                if (Utils.isTableta(mContext)) {
                    params.setMargins(20, 0, 20, 0);
                }
                holder.imageCover.setLayoutParams(params);
                // Blurred only when the user is not adult and the book has adult content; every
                // other combination loads the plain detail image.
                if (!application.getMyUser().isUserAdult() && book.isAdult_content()) {
                    Picasso.with(mContext).load(book.getCover().getDetail()).transform(new BlurTransformPicasso(mContext)).into
                            (holder.imageCover);
                } else {
                    Picasso.with(mContext).load(book.getCover().getDetail()).into(holder.imageCover);
                }
            }
            holder.imageRead = (ImageView) o.findViewById(R.id.imageLicense);
            holder.license.setText(mContext.getString(R.string.read_book).toUpperCase());

            if (book.isFree()) {
                o.findViewById(R.id.layoutBook2).setBackgroundColor(mContext.getResources().getColor(R.color.free_color_alpha));
            } else {
                o.findViewById(R.id.layoutBook2).setBackgroundColor(mContext.getResources().getColor(R.color.preview_color_alpha));

            }
            // Icons reflect the user's lists at build time; a reused page is not refreshed when
            // those lists change later.
            checkLikesAndReads(o, book);
            // Set before the swap so every later call sees this slot as built.
            o.setTag(holder);
            // Removing and then inserting at the same index replaces the placeholder while keeping
            // one slot per book; going through addView lets the listener fire for the initial
            // position.
            removeView(vp, position);
            addView(o, position);

        } else {
            o = views.get(position);
        }

        // Attached at full size on every call, for new and reused pages alike.
        container.addView(o, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

        vp.setObjectForPosition(o, position);
        return o;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches from the container; the slot keeps the built page, so instantiateItem can
        // reattach it without rebuilding.
        container.removeView(vp.findViewFromObject(position));
    }

    @Override
    public int getCount() {
        // Example: after three books are appended to a five-book list, initViews adds three
        // placeholders and the count returned becomes 8.
        if (listBook.size() != size) {
            initViews();
            notifyDataSetChanged();
        }
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The wrapper's first child is what is compared with the object returned by
        // instantiateItem when a page sits inside an OutlineContainer.
        if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == obj;
        } else {
            return view == obj;
        }
    }

    /**
     * Añade una vista al final.
     */
    public int addView(View view) {
        return addView(view, views.size());
    }

    /**
     * Añade una vista en la posición indicada y avisa al listener si es la posición inicial.
     */
    public int addView(View view, int position) {
        // Inserts and shifts later slots up by one; a caller that means to replace a slot must
        // remove it first, as instantiateItem does.
        views.add(position, view);
        if (position == initialPosition && listener != null) {
            listener.onViewAdded(view);
        }
        return position;
    }

    public int removeView(ViewPager pager, View view) {
        // The view must be in the slot list; otherwise indexOf gives -1 and the removal throws
        // IndexOutOfBoundsException.
        return removeView(pager, views.indexOf(view));
    }


    public int removeView(ViewPager pager, int position) {
        // Changes only the slot list, shifting later slots down, not the pager's children.
        views.remove(position);

        return position;
    }

    public View getView(int position) {
        return (position >= 0 && position < views.size()) ? views.get(position) : null;
    }

    /**
     * Stored as the page's tag; its presence is what marks a slot as built.
     */
    static class ViewHolder {

        RelativeLayout parent;
        ScaleImageView imageCover;

        TextView title;
        TextView author;
        TextView editorial;
        TextView description;
        ImageView imgLikes;
        ImageView imgReads;
        ImageView imageRead;
        TextView textLike;
        TextView textReads;
        TextView textComments;
        TextView license;
    }

    /**
     * Returns the live slot list itself, so changes made through it change what the adapter
     * serves.
     */
    public ArrayList<View> getViews() {
        return views;
    }

    /**
     * size is not updated here, so the new list should already hold one entry per book for
     * instantiateItem to index it.
     */
    public void setViews(ArrayList<View> views) {
        this.views = views;
    }

    private void checkLikesAndReads(View v, Book book) {
        // Favorites decide both the tag and image of imageActionLike: "active" with the on or red
        // icon when the book id is listed, "inactive" otherwise.
        List<Integer> listFavorites = ((AppApplication) mContext.getApplicationContext()).getMyUser().getFavorites();
        if (Utils.checkLista(listFavorites) && listFavorites.contains(book.getId())) {
            // El libro esta en favoritos. Se pone el icono de corazon rojo, on.
            ((ImageView) v.findViewById(R.id.imageActionLike)).setTag("active");
            ((ImageView) v.findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_on);
            if (Utils.isTableta(mContext)) {
                ((ImageView) v.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
            } else {
                ((ImageView) v.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_red);
            }
        } else {
            // El libro no esta en favoritos.
            ((ImageView) v.findViewById(R.id.imageActionLike)).setTag("inactive");
            if (Utils.isTableta(mContext)) {
                ((ImageView) v.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_off);
            } else {
                ((ImageView) v.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
            }
        }
        List<Integer> listReadings = ((AppApplication) mContext.getApplicationContext()).getMyUser().getReadings();
        // No else branch: each page is freshly inflated, so imageRead keeps its layout image
        // unless the book is among the user's readings.
        if (Utils.checkLista(listReadings) && listReadings.contains(book.getId())) {
            // El libro esta en lecturas. Se pone el icono de leido.
            ((ImageView) v.findViewById(R.id.imageRead)).setImageResource(R.drawable.icon_read_on);
        }
    }

    public JazzyDetailBookAdapterPlayerListener getListener() {
        return listener;
    }

    public void setListener(JazzyDetailBookAdapterPlayerListener listener) {
        this.listener = listener;
    }
}
