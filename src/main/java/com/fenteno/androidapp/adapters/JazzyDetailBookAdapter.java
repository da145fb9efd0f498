/*
 * Supplies the pages of a book detail pager, one page per book in the list; each page is inflated
 * the first time it is requested and then kept in a parallel list of views so later requests reuse
 * it. That list starts out filled with empty placeholder views. instantiateItem replaces a
 * placeholder, recognised by its missing tag, with a fully bound layout whose tag is a ViewHolder.
 * getCount grows the placeholder list when the book list grows, and getItemPosition maps a page
 * object back to its index in that list. A single comments dialog fills each page's comments area
 * and can later rewrite a page's comment count text, while setCategories adds category tags to the
 * page currently shown.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.AuthorsInfo;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Categories;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.CategoryActivity;
import com.fenteno.androidapp.activities.ContributorDetailActivity;
import com.fenteno.androidapp.activities.PublisherDetailActivity;
import com.fenteno.androidapp.dialogs.CommentsDialog;
import com.fenteno.androidapp.jazzyviewpager.JazzyViewPager;
import com.fenteno.androidapp.jazzyviewpager.OutlineContainer;
import com.fenteno.androidapp.manager.EventManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class JazzyDetailBookAdapter extends PagerAdapter {

    private static final String TAG = JazzyDetailBookAdapter.class.getSimpleName();
    private Context mContext;
    private List<Book> listBook;
    private List<Categories> listCategories;
    /**
     * Number of books the placeholder list has been sized for; getCount compares it with the book
     * list size to detect a change.
     */
    private int size = 0;
    JazzyViewPager vp;
    /**
     * One entry per page index: an untagged placeholder View until instantiateItem inflates the
     * real layout, which then carries a ViewHolder as its tag.
     */
    private ArrayList<View> views;
    private JazzyDetailBookAdapterListener listener;
    /**
     * Page index whose view, when inserted into views, is reported to the listener.
     */
    private int initialPosition;
    /**
     * One dialog for all pages; each page's comments container is passed to it when the page is
     * built.
     */
    private CommentsDialog commentsDialog;
    private AppApplication application;

    /**
     * The context must be an Activity, because the comments dialog and the author and publisher
     * links cast it. Placeholders are created here, so views holds one entry per book before any
     * page is requested.
     */
    public JazzyDetailBookAdapter(Context context, JazzyViewPager jazzy, List<Book> listaBook, int initialPosition) {
        mContext = context;
        vp = jazzy;
        this.listBook = listaBook;
        views = new ArrayList<View>(listaBook.size());
        this.initialPosition = initialPosition;
        application = (AppApplication) context.getApplicationContext();
        commentsDialog = new CommentsDialog((Activity) mContext, new CommentsDialog.CommentsListener() {
            @Override
            public void onCommentSended() {
                ToastManager.showInfoMessageSuperToast(mContext, mContext.getString(R.string.info_comment_sent));
            }

            @Override
            public void onCheckComments(Book book, String status) {
                // Finds the page by the book's index in the list, so it relies on Book equality
                // and on that page already being inflated, since a placeholder has no comments
                // text view.
                TextView sampleText = (TextView) getView(listaBook.indexOf(book)).findViewById(R.id.textDetailComments);
                sampleText.setText(status);
            }
        });
        initViews();

    }

    /**
     * Stores the full category list, builds the tag row only for the page currently shown, then
     * notifies the pager.
     */
    public void setCategories(List<Categories> lista) {
        this.listCategories = lista;
        createCategoriesBlocks();
        notifyDataSetChanged();
    }

    /**
     * Works on the book at the pager's current item and looks up the tag container inside that
     * page's view, so the current page must already have been instantiated.
     */
    private void createCategoriesBlocks() {
        Book book = listBook.get(vp.getCurrentItem());
        if (Utils.checkLista(listCategories) && !book.getCategories().isEmpty()) {

            final LinearLayout tagContainer = (LinearLayout) getView(vp.getCurrentItem()).findViewById(R.id.tagContainer);
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) getView(vp.getCurrentItem()).findViewById(R.id.horizontalTagView);
            horizontalScrollView.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Clearing first means calling setCategories again replaces the tags instead of adding
            // duplicates.
            tagContainer.removeAllViews();

            View view;
            for (int i = 0; i < book.getCategories().size(); i++) {
                // Each category id of the book is matched by equals against the ids in the full
                // list; ids with no match are skipped, and the tag set below keeps the book's own
                // index i even when earlier ids were skipped.
                Categories category = null;
                for (Categories cat : listCategories) {
                    if (book.getCategories().get(i).equals(cat.getId())) {
                        category = cat;
                        break;
                    }
                }
                if (category != null) {
                    view = inflater.inflate(R.layout.row_categories_detail_book, null);
                    view.setTag(Integer.valueOf(i));

                    TextView text = (TextView) view.findViewById(R.id.text);
                    ImageView img = (ImageView) view.findViewById(R.id.cover);

                    text.setText(category.getName());
                    tagContainer.addView(view);
                    final Categories finalCategory = category;

                    view.setOnClickListener(v -> CategoryActivity.launch(mContext, finalCategory.getName(), finalCategory.getCategory_path(), finalCategory.getName(), finalCategory.getImage()));
                }
            }
        }
    }

    /**
     * Appends only the difference between the book count and size: going from 5 to 8 books adds 3
     * placeholders. If the list has shrunk, the loop runs zero times and size simply drops to the
     * new count.
     */
    private void initViews() {
        for (int i = 0; i < listBook.size() - size; i++)
            views.add(new View(mContext));
        size = listBook.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages still in views keep their index; any object not found returns POSITION_NONE, so
        // the pager discards it on the next notifyDataSetChanged.
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view;
        // A null tag marks a placeholder. A built page carries its ViewHolder, so each page is
        // inflated and bound once and reused afterwards.
        if (views.get(position).getTag() == null) {

            final Book book = listBook.get(position);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.layout_detail_book, null);
            Utils.overrideFonts(mContext, view.findViewById(R.id.parent));
            final ViewHolder holder = new ViewHolder();


            // INVISIBLE rather than GONE keeps the space of the add and share areas in the layout
            // when social actions are off.
            if (book.isSocial_action_enabled()) {
                view.findViewById(R.id.layoutActionAdd).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layoutActionShare).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.layoutActionAdd).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.layoutActionShare).setVisibility(View.INVISIBLE);
            }

            holder.textLike = (TextView) view.findViewById(R.id.textDetailLike);
            holder.textReads = (TextView) view.findViewById(R.id.textDetailRead);
            holder.textComments = (TextView) view.findViewById(R.id.textDetailComments);
            holder.textLike.setText(Utils.getStringFormatValue(book.getLikes()));
            holder.textReads.setText(Utils.getStringFormatValue(book.getReads()));
            holder.textComments.setText(Utils.getStringFormatValue(book.getComments()));
            holder.imageCover = (ScaleImageView) view.findViewById(R.id.cover);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.title.setTypeface(Utils.FONT_BOLD);
            holder.author = (TextView) view.findViewById(R.id.author);
            holder.authorsLayout = (LinearLayout) view.findViewById(R.id.authorsLayout);
            holder.editorial = (TextView) view.findViewById(R.id.editorial);
            holder.editorialName = (TextView) view.findViewById(R.id.editorialName);

            holder.description = (TextView) view.findViewById(R.id.textDescription);
            holder.readMore = (TextView) view.findViewById(R.id.textReadMore);
            holder.commentsContainer = (RelativeLayout) view.findViewById(R.id.commentsContainer);
            holder.license = (TextView) view.findViewById(R.id.textLicense);
            holder.lenght = (TextView) view.findViewById(R.id.textLenght);
            holder.availability = (TextView) view.findViewById(R.id.textAvailability);
            holder.imagePlay = (ImageView) view.findViewById(R.id.imagePlay);
            holder.title.setText(book.getTitle());
            holder.author.setText(mContext.getString(R.string.author) + ": ");
            // Each author becomes a separate underlined, clickable text view that opens that
            // contributor. A comma and space go after every name but the last, so authors A, B and
            // C read as "A, ", "B, ", "C".
            if (book.getAuthors_info() != null) {
                for(int i =0; i <book.getAuthors_info().size(); i++ ) {
                    final AuthorsInfo authorInfo = (AuthorsInfo) book.getAuthors_info().get(i);
                    TextView view1 = (TextView) LayoutInflater.from(mContext).inflate(R.layout.author_item, null);
                    String author = authorInfo.getName();
                    if(i <book.getAuthors_info().size() - 1 ) {
                        author += ", ";
                    }
                    SpannableString newString = new SpannableString(author);
                    newString.setSpan(new UnderlineSpan(), 0, newString.length(), 0);
                    view1.setText(newString);
                    view1.setTextColor(ContextCompat.getColor(mContext, R.color.blue_twitter_soft));
                    view1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContributorDetailActivity.launch((Activity) mContext, authorInfo.getId());
                        }
                    });
                    holder.authorsLayout.addView(view1);
                }
            }
            // Without a publisher, the editorial label and name keep whatever the layout defines
            // and get no click handler.
            if (book.getPublisher() != null) {
                holder.editorial.setText(mContext.getString(R.string.editorial) + ": ");
                SpannableString newString = new SpannableString(book.getPublisher().getName());
                newString.setSpan(new UnderlineSpan(), 0, newString.length(), 0);
                holder.editorialName.setText(newString);
                holder.editorialName.setTextColor(ContextCompat.getColor(mContext, R.color.blue_twitter_soft));
                holder.editorialName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PublisherDetailActivity.launch((Activity) mContext, book.getPublisher().getId());
                    }
                });
            }


            // The page count line is filled only when the value is non-empty; otherwise the layout
            // text stays.
            if (!StringUtils.isEmpty(book.getNumber_pages())) {
                holder.lenght.setText(mContext.getString(R.string.num_pages) + " " + book.getNumber_pages() + " " + mContext.getString(R.string.pages));
            }

            // The stored date is multiplied by 1000, so it is treated as seconds while the
            // formatter receives milliseconds; zero or negative values leave the availability text
            // unset.
            if (book.getReal_publishing_date() > 0) {
                holder.availability.setText(mContext.getString(R.string.available_since) + " " + Utils.millisToStringDate(book.getReal_publishing_date() * 1000));
            }


            String source = book.getDescription();
            final int wordsCount = book.getSummary_max_length();
            // A maximum of zero or less turns truncation off and shows the whole description with
            // no read-more link.
            if (wordsCount > 0) {
                String[] words = book.getDescription().split(" ");
                if (words.length > wordsCount) {
                    // The cut is at the start of the first word past the limit. For
                    // example, with a limit of 3, "one two three four five" gives words[3]="four"
                    // at index 14, producing "one two three ...". Splitting is on single spaces
                    // only.
                    int indexWordPosition = 0;
                    for (int i = 0; i < wordsCount; i++)
                        indexWordPosition += words[i].length() + 1;
                    String shortSource = book.getDescription().substring(0, indexWordPosition) + "...";

                    holder.readMore.setVisibility(View.VISIBLE);
                    holder.description.setText(shortSource);

                } else {
                    holder.readMore.setVisibility(View.GONE);
                    holder.description.setText(source);
                }
            } else {
                holder.readMore.setVisibility(View.GONE);

                holder.description.setText(source);
            }
            // Keeps the full, untruncated text for the read-more click below.
            final String finalSource = source;

            // "read more" shows the full description
            holder.readMore.setOnClickListener(v -> {
                // The read-more event is sent with the book id as text before the description is
                // expanded.
                EventManager eventManager = new EventManager(mContext);
                eventManager.sendReadMoreEvent(String.valueOf(book.getId()));

                holder.readMore.setVisibility(View.GONE);
                holder.description.setText(finalSource);
            });


            // Audiobooks show the play image in place of the read license label.
            if (book.isAudioBook()) {
                holder.license.setVisibility(View.GONE);
                holder.imagePlay.setVisibility(View.VISIBLE);
            } else {
                holder.license.setVisibility(View.VISIBLE);
                holder.imagePlay.setVisibility(View.GONE);
            }
            // Cover width depends on screen class: 62% of screen width on extra-large screens,
            // full width when not large, 47% on large screens. With a 1000 px wide screen this
            // gives 620, 1000 or 470.
            int ancho;
            if (Utils.isXlarge(mContext)) {//tablet xlarge
                ancho = (int) (Utils.getAnchoPantalla(mContext) * 0.62);
            } else if (!Utils.isLarge(mContext)) {//no es tablet
                ancho = 1 * (Utils.getAnchoPantalla(mContext));
            } else {//tablet large
                ancho = (int) (Utils.getAnchoPantalla(mContext) * 0.47);
            }

            // A random color from the bg_colors array fills the cover area, including while the
            // image loads.
            final String[] colorsandroid = mContext.getResources().getStringArray(R.array.bg_colors);
            holder.imageCover.setBackgroundColor(Color.parseColor(colorsandroid[new Random().nextInt(colorsandroid.length)]));
            if (book.getCover() != null) {
                // Height keeps the cover's aspect ratio, multiplying before dividing so integer
                // division loses little: a 600 by 900 cover at width 620 gives 900 * 620 / 600 =
                // 930.
                int alto = book.getCover().getHeight() * ancho / book.getCover().getWidth();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ancho, alto);
                params.gravity = Gravity.CENTER;
                //si es tablet añadimos márgenes a derecha e izquierda
                if (Utils.isTableta(mContext))
                    params.setMargins(20, 0, 20, 0);

                holder.imageCover.setLayoutParams(params);
                // The cover is shown as is when the user is an adult or the book is not adult
                // content; only the remaining case, an adult book for a non-adult user, is
                // blurred.
                if (application.getMyUser().isUserAdult() || !book.isAdult_content())
                    Picasso.with(mContext).load(book.getCover().getDetail()).into(holder.imageCover);
                else
                    Picasso.with(mContext).load(book.getCover().getDetail()).transform(new BlurTransformPicasso(mContext)).into(holder.imageCover);
            }
            holder.imageRead = (ImageView) view.findViewById(R.id.imageLicense);
            holder.license.setText(mContext.getString(R.string.read_book).toUpperCase());

            // Hands this page's comments container to the shared dialog along with the book.
            commentsDialog.injectComments(book, holder.commentsContainer);

            // Free books and previews get different translucent background colors on the book
            // area.
            if (book.isFree())
                view.findViewById(R.id.layoutBook2).setBackgroundColor(mContext.getResources().getColor(R.color.free_color_alpha));
            else
                view.findViewById(R.id.layoutBook2).setBackgroundColor(mContext.getResources().getColor(R.color.preview_color_alpha));
            checkLikesAndReads(view, book);
            // The tag is set before the swap so later calls treat this page as built. The
            // placeholder at this index is then removed and the real view inserted at the same
            // index, keeping views aligned with book indices and firing the listener when this is
            // the initial position.
            view.setTag(holder);
            removeView(vp, position);
            addView(view, position);
        } else {
            view = views.get(position);
        }
        // Runs for both new and reused pages, since destroyItem detaches pages from the container.
        container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        // Registers the view for this position with the JazzyViewPager, whose findViewFromObject
        // is what destroyItem uses to find it again.
        vp.setObjectForPosition(view, position);

        return view;
    }

    /**
     * Delegates to the shared dialog, which holds the comments for every page.
     */
    public void loadComments(Book book) {
        commentsDialog.loadComments(book);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page from the container; its entry in views stays, so coming back to
        // this page reuses the built view instead of inflating it again.
        container.removeView(vp.findViewFromObject(position));
    }

    @Override
    public int getCount() {
        // A changed book count adds the missing placeholders and notifies the pager from inside
        // getCount, so the returned count always matches the current list size.
        if (listBook.size() != size) {
            initViews();
            notifyDataSetChanged();
        }
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // A page may be wrapped in an OutlineContainer; in that case the wrapper's first child is
        // compared with the page object.
        if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == obj;
        } else {
            return view == obj;
        }
    }

    /**
     * Appends at the end of views, returning the new index.
     */
    public int addView(View v) {
        return addView(v, views.size());
    }

    public int addView(View v, int position) {
        views.add(position, v);
        // Fires only when the insert lands on initialPosition, which instantiateItem does once
        // when it first builds that page.
        if (position == initialPosition && listener != null) {
            listener.onViewAdded(v);
        }
        return position;
    }

    /**
     * The index comes from indexOf, so the view must be present in views.
     */
    public int removeView(ViewPager pager, View v) {
        return removeView(pager, views.indexOf(v));
    }

    /**
     * Removes the entry and shifts every later entry down by one, returning the given position
     * unchanged.
     */
    public int removeView(ViewPager pager, int position) {
        views.remove(position);
        return position;
    }

    /**
     * Returns null outside the list's range; inside it, the result may still be an untagged
     * placeholder.
     */
    public View getView(int position) {
        return (position >= 0 && position < views.size()) ? views.get(position) : null;
    }

    public ArrayList<View> getViews() {
        return views;
    }

    /**
     * Replaces the list used by every position lookup; size is not changed here, so getCount still
     * compares against the previous count.
     */
    public void setViews(ArrayList<View> views) {
        this.views = views;
    }

    /**
     * Sets the like and read icons on a page from the current user's favorites and readings,
     * matched by book id.
     */
    private void checkLikesAndReads(View view, Book book) {
        AppApplication application = ((AppApplication) mContext.getApplicationContext());

        List<Integer> listaFavs = application.getMyUser().getFavorites();
        // The "active" or "inactive" tag records the like state on the action image itself. Phones
        // use the red icon when liked, tablets the on icon.
        if (Utils.checkLista(listaFavs) && listaFavs.contains(book.getId())) {
            ((ImageView) view.findViewById(R.id.imageActionLike)).setTag("active");
            ((ImageView) view.findViewById(R.id.imageLike)).setImageResource(R.drawable.icon_like_on);
            if (Utils.isTableta(mContext))
                ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
            else
                ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_red);
        } else {
            ((ImageView) view.findViewById(R.id.imageActionLike)).setTag("inactive");
            // When not liked, tablets show the off icon while phones show the on icon.
            if (Utils.isTableta(mContext))
                ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_off);
            else
                ((ImageView) view.findViewById(R.id.imageActionLike)).setImageResource(R.drawable.book_like_icon_on);
        }

        // Only marks a book as read; there is no else branch, so unread books keep the layout's
        // default image.
        List<Integer> listaReads = application.getMyUser().getReadings();
        if (Utils.checkLista(listaReads)) {//tengo elementos
            if (listaReads.contains(book.getId())) {
                ((ImageView) view.findViewById(R.id.imageRead)).setImageResource(R.drawable.icon_read_on);
            }
        }
    }


    /**
     * Stored as the page view's tag once the page is built; a non-null tag is what marks a page as
     * already inflated.
     */
    static class ViewHolder {
        TextView title;
        TextView description;
        TextView readMore;
        ImageView imageRead;
        ImageView imagePlay;
        ScaleImageView imageCover;
        RelativeLayout parent;
        TextView author;
        LinearLayout authorsLayout;
        TextView license;
        TextView editorial, editorialName;
        TextView lenght;
        TextView availability;
        TextView textLike;
        TextView textReads;
        TextView textComments;
        RelativeLayout commentsContainer;
        ImageView imgLikes;
        ImageView imgReads;
    }

    public JazzyDetailBookAdapterListener getListener() {
        return listener;
    }

    public void setListener(JazzyDetailBookAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Notified once a view is inserted at the adapter's initial position.
     */
    public interface JazzyDetailBookAdapterListener {
        void onViewAdded(View view);
    }
}
