/*
 * Shows books, and optionally one native ad row, in a RecyclerView, and sends each tap on a row to
 * opening, liking, commenting, deleting or ending a book. The backing list mixes Book objects with
 * inflated ad Views. getItemViewType tells them apart, and onBindViewHolder either drops the ad
 * View into a plain frame or fills the book layout. Each bind sizes the cover from the screen and
 * the cover's aspect ratio, then picks a social panel, a reading-progress panel or neither, and
 * sets either normal or edit-mode listeners. Removals go through LibrariesDialog or
 * DownloadsManager, and every change to the list is followed by notifyDataSetChanged.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAd;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.BookDetailActivity;
import com.fenteno.androidapp.dialogs.CommentsDialog;
import com.fenteno.androidapp.dialogs.FavoriteDialog;
import com.fenteno.androidapp.dialogs.LibrariesDialog;
import com.fenteno.androidapp.manager.DownloadsManager;
import com.fenteno.androidapp.manager.EventManager;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.BlurTransformPicasso;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Deprecation warnings are suppressed for the Resources.getDrawable and getColor calls used to
 * style the progress panel.
 */
@SuppressWarnings("deprecation")
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.ViewHolder> {

    private static final String TAG = "BooksAdapter";

    public static final String DOWNLOAD_PERCENT = "com.fenteno.androidapp.intent.action.DOWNLOAD_PERCENT";
    public static final String BOOK_ID = "BOOK_ID";
    public static final String PERCENT = "PERCENT";

    private Activity mActivity;
    /**
     * Holds Book items and ad Views. It is the caller's list, not a copy, so removals and ad
     * insertions here also change it for the caller.
     */
    private List<Object> listBooks;

    /**
     * Colour strings from R.array.bg_colors, parsed with Color.parseColor at bind time, so each
     * entry must be in a format that method accepts, such as #RRGGBB.
     */
    private String[] allColors;
    private FavoriteDialog fd;
    private CommentsDialog cd;
    private AppApplication application;
    private RecyclerView mRecyclerView;

    /**
     * Called only after this adapter removes a book from the list, by delete, end or download
     * removal, and not on plain row clicks.
     */
    public interface OnItemClickListener {
        public void onClickListener();
    }
    private OnItemClickListener clickListener;

    /**
     * The native ad now in the list, kept so it can be unregistered when a newer one replaces it.
     */
    private NativeAd ad;
    /**
     * List index where each new ad View is inserted. The list must already hold at least this many
     * entries, or List.add throws IndexOutOfBoundsException.
     */
    private static final int AD_INDEX = 8;

    /**
     * onBindViewHolder checks showSocial first, so it wins when both flags are true. With both
     * false, neither panel is shown.
     */
    private boolean showProgress = false;
    private boolean showSocial = true;

    /**
     * Set together by setEditMode. While isEditMode is true, deleteMode decides which removal a
     * tap on a row triggers.
     */
    private boolean isEditMode = false;
    private DELETE_MODE deleteMode;
    public enum DELETE_MODE {MY_LIBRARY, READING, DOWNLOAD}

    private LibrariesDialog librariesDialog;

    /**
     * Keeps the defaults showProgress false and showSocial true. The activity's application
     * context must be an AppApplication, or the cast throws ClassCastException.
     */
    public BooksAdapter(Activity activity, List<Object> listBooks) {
        super();
        this.mActivity    = activity;
        this.listBooks  = listBooks;
        allColors = activity.getResources().getStringArray(R.array.bg_colors);
        application = (AppApplication) mActivity.getApplicationContext();

        init();
        setLibrariesDialog();
    }

    /**
     * Same setup as the other constructor, but the caller picks which panel the rows show.
     */
    public BooksAdapter(Activity activity, List<Object> listBooks, boolean showProgress, boolean showSocial) {
        super();
        this.mActivity    = activity;
        this.listBooks = listBooks;
        this.showProgress = showProgress;
        this.showSocial = showSocial;
        allColors = activity.getResources().getStringArray(R.array.bg_colors);
        application = (AppApplication) mActivity.getApplicationContext();

        init();
        setLibrariesDialog();
    }

    /**
     * Rebinds every row so that the alpha, the delete icon and the click listeners all switch mode
     * together.
     */
    public void setEditMode(boolean isEditMode, DELETE_MODE deleteMode) {
        this.isEditMode = isEditMode;
        this.deleteMode = deleteMode;
        this.notifyDataSetChanged();
    }

    /**
     * Builds the comments and favourite dialogs once per adapter; onBindViewHolder reuses them for
     * every row.
     */
    private void init() {
        cd = new CommentsDialog(mActivity,new CommentsDialog.CommentsListener() {
			@Override
			public void onCommentSended() {
				// Rebinds all rows after a comment is sent, so the counts shown are read again
				// from the books.
				notifyDataSetChanged();
				ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_comment_sent));
			}

            @Override
            public void onCheckComments(Book book, String nameList) {

            }
        });

		fd = new FavoriteDialog(mActivity, new FavoriteDialog.FavoriteListener() {


			// Both favourite callbacks rebind all rows, so checkLikesAndReads reads the user's
			// favourites again and redraws the like icons.
			@Override
			public void onFavoriteDeleted() {
                notifyDataSetChanged();
			}

            @Override
            public void onFavoriteCreated() {
                notifyDataSetChanged();
            }
        });

    }

    /**
     * LibrariesDialog performs the removals requested by deleteBook and endBook and reports back
     * here. On success each result removes the book, refreshes the rows and notifies
     * clickListener.
     */
    private void setLibrariesDialog() {
        librariesDialog = new LibrariesDialog(mActivity, new LibrariesDialog.LibrariesListener() {
            @Override
            public void onBookAdded() {

            }

            @Override
            public void onDeleteBook(Book book, int position) {
                // Removes this book itself: another removal may have shifted the list since the
                // request was made.
                listBooks.remove(book);
                notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onClickListener();
                }
                ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_book_delete) + ": " + book.getTitle().toUpperCase());
            }

            @Override
            public void onEndBook(Book book, int position) {
                // Removes by object, for the same reason as in onDeleteBook. The toast reuses the
                // delete message.
                listBooks.remove(book);
                notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onClickListener();
                }
                ToastManager.showInfoMessageSuperToast(mActivity, mActivity.getString(R.string.info_book_delete) + ": " + book.getTitle().toUpperCase());

            }

            @Override
            public void onLibraryCreated(List<Libraries> libraries) {

            }

            @Override
            public void onFollowLib() {

            }

            @Override
            public void onUnfollowLib() {

            }
        });
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public BooksAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // An ad row is a plain frame; onBindViewHolder puts the current ad View in it.
        if (viewType == 1) {
            return new BooksAdapter.ViewHolder(new FrameLayout(mActivity));
        }

        // Inflating with a null parent drops the root layout's layout_ parameters. The cover size
        // is set in code at bind time instead.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_book_principal, null);
        Utils.overrideFonts(mActivity, view);
        return new BooksAdapter.ViewHolder(view);

    }

    @SuppressWarnings("deprecation")
    public void onBindViewHolder(BooksAdapter.ViewHolder holder, final int position) {
        // A View can have only one parent, so the ad is detached from any holder it was in and the
        // frame is emptied first. Without this, addView would throw IllegalStateException.
        if (listBooks.get(position) instanceof View) {
            View adView = (View) listBooks.get(position);
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((ViewGroup) holder.itemView).removeAllViews();
            ((ViewGroup) holder.itemView).addView(adView);
            return;
        }
        int w;

        if (Utils.isXlarge(mActivity)) {
            // Column width: the Utils.getAnchoPantalla value divided by 3 on extra-large screens
            // and by 2 otherwise.
            w = Utils.getAnchoPantalla(mActivity) / 3;
        } else {
            w = Utils.getAnchoPantalla(mActivity) / 2;
        }

        int h;
        Book book = new Book();

        final Book book1 = (Book) listBooks.get(position);

        if (book1.getCover() != null) {
            // Keeps the cover's aspect ratio with integer math. For example, a screen value of
            // 1080 on a normal screen gives w 540, and a 600x900 cover then gives h = 900*540/600
            // = 810.
            h = book1.getCover().getHeight() * w / book1.getCover().getWidth();
        } else {
            // Books without a cover get a fixed 200 px height.
            h = 200;
        }


        // The download overlay gets the same size so it exactly covers the image.
        holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
        holder.downloadCover.setLayoutParams(new RelativeLayout.LayoutParams(w, h));

        Random rdm = new Random();
        // A random palette colour is picked on every bind and sits behind the cover image. It is
        // the only fill when the book has no cover.
        holder.cover.setBackgroundColor(Color.parseColor(allColors[rdm.nextInt(allColors.length)]));

        if (book1.getCover() != null) {

            // Covers of adult-content books are blurred for users who are not adults.
            if (!application.getMyUser().isUserAdult() && book1.isAdult_content()) {
                Picasso.with(mActivity).load(book1.getCover().getList()).transform(new BlurTransformPicasso(mActivity)).into(holder.cover);
            } else {
                Picasso.with(mActivity).load(book1.getCover().getList()).into(holder.cover);
            }
        } else {
            // Holders are recycled, so a pending load for an earlier book is cancelled. Otherwise
            // it could land in this row after the drawable is cleared.
            Picasso.with(mActivity).cancelRequest(holder.cover);
            holder.cover.setImageDrawable(null);
        }

        holder.author.setText(book1.getAuthors());
        holder.title.setText(book1.getTitle());
        holder.title.setTypeface(Utils.FONT_BOLD);

        if (showSocial) {
            holder.layoutProgress.setVisibility(View.GONE);
            holder.layoutSocial.setVisibility(View.VISIBLE);
            holder.likes.setText(Utils.getStringFormatValue(book1.getLikes()));
            holder.comments.setText(Utils.getStringFormatValue(book1.getComments()));
            holder.reads.setText(Utils.getStringFormatValue(book1.getReads()));
            // Also sets the like tag that is read further down to choose between like and unlike.
            checkLikesAndReads(holder, book1);
        } else if (showProgress) {
            holder.layoutSocial.setVisibility(View.GONE);
            holder.layoutProgress.setVisibility(View.VISIBLE);
            holder.percent.setVisibility(View.GONE);
            holder.percentEnd.setVisibility(View.GONE);
            // getPercent_read is a fraction truncated to a whole percent. For example, 0.456
            // becomes 45, shown as 45%.
            holder.percent.setText(String.valueOf((int) (book1.getPercent_read()*100)) + "%");
            holder.progress.setProgress((int) (book1.getPercent_read()*100));
            holder.progress.setMax(100);

            // A fully available book gets the green bar and the confirm colour; any other value
            // gets the blue bar.
            if (book1.getPercent_available() == 1) {
                holder.progress.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.custom_progress_bar_reader_green));
                holder.percent.setTextColor(mActivity.getResources().getColor(R.color.main_confirm));

            } else {
                holder.progress.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.custom_progress_bar_reader_blue));
                holder.percent.setTextColor(mActivity.getResources().getColor(R.color.preview_color));
            }

            // A fully read book has its end label drawn in the confirm colour.
            if (book1.getPercent_read() == 1) {
                holder.percentEnd.setTextColor(mActivity.getResources().getColor(R.color.main_confirm));
            } else {
                holder.percentEnd.setTextColor(mActivity.getResources().getColor(R.color.main_text));
            }
        } else {
            holder.layoutProgress.setVisibility(View.GONE);
            holder.layoutSocial.setVisibility(View.GONE);
        }

        if (book1.isFree()) {
            holder.license.setVisibility(View.VISIBLE);
            holder.license.setImageResource(R.drawable.free_label);
        } else {
            holder.license.setVisibility(View.GONE);
            holder.license.setImageBitmap(null);
        }

        // In edit mode the delete icon is shown and the licence badge is hidden.
        if (isEditMode) {
            holder.license.setVisibility(View.GONE);
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.license.setVisibility(View.VISIBLE);
            holder.delete.setVisibility(View.GONE);
        }

        // Captured for the Lollipop click listeners, which pass the cover to
        // BookDetailActivity.launch.
        final ImageView localImage = holder.cover;
        if (isEditMode) {
            Utils.setAlpha(holder.cover, 0.5f);
            // In edit mode the open listeners on the cover and the reads panel from a previous
            // bind must be removed. The touch listener returns true and consumes every event, so
            // the delete click below would never fire.
            holder.cover.setOnTouchListener(null);
            holder.layoutReads.setOnTouchListener(null);
            holder.layoutReads.setOnClickListener(null);
            holder.layoutReads.setClickable(false);

            // Both the whole row and the cover trigger the removal chosen by deleteMode. When
            // deleteMode is null, a tap does nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteMode == DELETE_MODE.MY_LIBRARY) {
                        deleteBook((Book) listBooks.get(position), position);
                    } else if (deleteMode == DELETE_MODE.READING) {
                        endBook((Book) listBooks.get(position), position);
                    } else if (deleteMode == DELETE_MODE.DOWNLOAD) {
                        deleteDownload(position);
                    }
                }
            });

            holder.cover.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    if (deleteMode == DELETE_MODE.MY_LIBRARY) {
                        deleteBook((Book) listBooks.get(position), position);
                    } else if (deleteMode == DELETE_MODE.READING) {
                        endBook((Book) listBooks.get(position), position);
                    } else if (deleteMode == DELETE_MODE.DOWNLOAD) {
                        deleteDownload(position);
                    }
                }
            });

        } else {
            Utils.setAlpha(holder.cover, 1.0f);
            // Clears the edit-mode row listener left by an earlier bind, so a normal tap no longer
            // removes the book.
            holder.itemView.setOnClickListener(null);
            // On Lollipop and later, plain click listeners open the book and hand the cover view
            // to the launch.
            if (Utils.isLollipopUp()) {
                holder.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openBook(book1, localImage, null, null);
                    }
                });

                holder.layoutReads.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openBook(book1, localImage, null, null);
                    }
                });
            } else {
                // Before Lollipop, a touch listener lets openBook act on ACTION_UP and play the
                // press animation. Returning true consumes the whole gesture.
                holder.cover.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        openBook(book1, null, view, motionEvent);
                        return true;
                    }
                });

                holder.layoutReads.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        openBook(book1, null, view, motionEvent);
                        return true;
                    }
                });
            }

        }

        // Books that are not downloaded get the overlay with the starting-download text;
        // downloaded books hide it.
        if (!book1.isDownloaded()) {
            Log.e(TAG, "!book.isDownloaded()");
            holder.downloadCover.setVisibility(View.VISIBLE);
            holder.percentDownload.setText(mActivity.getString(R.string.info_starting_download));
        } else {
            Log.e(TAG, "book.isDownloaded()");
            holder.downloadCover.setVisibility(View.GONE);
        }

        // The like state is read once and captured here. A null tag means the book is not liked,
        // so a tap sends a like; any tag sends an unlike.
        final Object tag = holder.imgLikes.getTag();

        holder.layoutLikes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (tag != null) {
                    fd.sendUnlike(book1);
                } else {
                    fd.sendLike(book1);
                }
            }
        });

        holder.layoutComments.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                // Opens the shared comments dialog for this row's book. A sent comment then
                // triggers the rebind in init.
                cd.showComments(book1);
			}
		});

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks an ad View and 0 a book. onCreateViewHolder relies on these two values.
        return listBooks.get(position) instanceof View ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return listBooks.size();
    }

    /**
     * Scans for the first Book whose id matches and skips ad Views. Ids that are not found are
     * ignored.
     */
    public void updateDownloadPercent(int bookId, int downloaded, int total) {
        for (Object object : listBooks) {
            if (!(object instanceof Book)) {
                continue;
            }
            Book book = (Book) object;

            if (book.getId() == bookId) {

                // Download completo
                if (downloaded == total) {
                    Log.e(TAG, "updateDownloadPercent--->DOWNLOADED" );
                    // A complete download marks the book and rebinds, which hides its overlay in
                    // onBindViewHolder. Equal counts, including both zero, count as complete.
                    book.setDownloaded(true);
                    notifyDataSetChanged();

                } else {
                    Log.e(TAG, "updateDownloadPercent--->NOT DOWNLOADED" );
                    // Only the Book's stored text changes here; no rebind is requested.
                    book.setPercentDownloaded(mActivity.getString(R.string.info_starting_download));
                }

                break;
            }
        }
    }

    /**
     * Stores the chosen book and the book list in AppApplication, then starts BookDetailActivity.
     * On Lollipop and later it launches at once with the cover view. Earlier versions need a
     * non-null touch event and view.
     */
    private void openBook(final Book book, ImageView ico, View v, MotionEvent event) {
        // Ad Views are filtered out, so the detail screen receives Book objects only.
        List<Book> booklist = new ArrayList<Book>();
        for (Object object : listBooks) {
            if (object instanceof Book) {
                booklist.add((Book)object);
            }
        }

        if (Utils.isLollipopUp()) {
            AppApplication application = (AppApplication) mActivity.getApplicationContext();
            application.setBook(book);
            application.setListBook(booklist);
            BookDetailActivity.launch(mActivity, ico);
        } else {
            // Only finger-up starts the launch. Down and move events are consumed but do nothing.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.press);
                v.startAnimation(animation);
                // The launch waits until the press animation ends, so the animation is seen before
                // the screen changes.
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AppApplication application = (AppApplication) mActivity.getApplicationContext();
                        application.setBook(book);
                        application.setListBook(booklist);
                        BookDetailActivity.launch(mActivity);
                    }
                });

            }
        }
    }

    /**
     * Resets the like and read icons, and the like tag, before checking, because a recycled holder
     * may still show a previous book's state.
     */
    private void checkLikesAndReads(ViewHolder holder, Book book) {
        AppApplication application = (AppApplication) mActivity.getApplicationContext();

        List<Integer> favs = application.getMyUser().getFavorites();
        holder.imgLikes.setImageResource(R.drawable.icon_like_off);
        holder.imgLikes.setTag(null);

        if (Utils.checkLista(favs)) {
            // A book whose id is in the user's favourites gets the on icon and the "active" tag,
            // which the like listener in onBindViewHolder checks.
            if (favs.contains(book.getId())) {
                holder.imgLikes.setImageResource(R.drawable.icon_like_on);
                holder.imgLikes.setTag("active");
            }
        }

        List<Integer> readings = application.getMyUser().getReadings();
        holder.imgReads.setImageResource(R.drawable.icon_read_off);

        if (Utils.checkLista(readings)) {
            if (readings.contains(book.getId())) {
                holder.imgReads.setImageResource(R.drawable.icon_read_on);
            }
        }
    }

    /**
     * Looks up every book-row view once. For ad rows built on a bare FrameLayout the lookups find
     * nothing and the fields stay null; ad binding returns before touching them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout parent;
        ScaleImageView cover;
        TextView author, title;
        LinearLayout layoutSocial, horizontalDivider;
        LinearLayout layoutLikes, layoutComments, layoutReads;
        TextView likes, comments, reads;
        ImageView imgLikes, imgReads;
        LinearLayout layoutProgress;
        ProgressBar progress;
        TextView percent, percentEnd;
        RelativeLayout downloadCover;
        TextView percentDownload;
        ImageView license;
        ImageView delete;

        public ViewHolder(View itemView) {
            super(itemView);
            parent = itemView.findViewById(R.id.layoutCover);
            cover = itemView.findViewById(R.id.cover);
            license = itemView.findViewById(R.id.license);
            delete = itemView.findViewById(R.id.delete);
            author = itemView.findViewById(R.id.author);
            title = itemView.findViewById(R.id.title);

            layoutSocial = (LinearLayout) itemView.findViewById(R.id.layoutSocial);
            layoutLikes = (LinearLayout) itemView.findViewById(R.id.layoutLikes);
            likes = (TextView) itemView.findViewById(R.id.textLike);
            layoutComments = (LinearLayout) itemView.findViewById(R.id.layoutComments);
            comments = (TextView) itemView.findViewById(R.id.textComments);
            layoutReads = (LinearLayout) itemView.findViewById(R.id.layoutReads);
            reads = (TextView) itemView.findViewById(R.id.textRead);
            imgLikes = (ImageView) itemView.findViewById(R.id.imageLike);
            imgReads = (ImageView) itemView.findViewById(R.id.imageRead);

            horizontalDivider = itemView.findViewById(R.id.horizontalDivider);

            layoutProgress = itemView.findViewById(R.id.layoutProgress);
            progress = itemView.findViewById(R.id.progress);
            percent = itemView.findViewById(R.id.percent);
            percentEnd = itemView.findViewById(R.id.percentEnd);

            downloadCover = itemView.findViewById(R.id.downloadCover);
            percentDownload = itemView.findViewById(R.id.downloadCoverPercent);
        }

        /**
         * Fills the ad layout with the ad's texts, icon and cover image, then registers the whole
         * view for ad clicks. The ad must supply a cover image, because its width and height are
         * read.
         */
        public static void inflateAd(NativeAd nativeAd, View adView, final Context context) {

            Utils.overrideFonts(context, adView.findViewById(R.id.adUnit));
            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.nativeAdIcon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
            ScaleImageView nativeAdMedia = (ScaleImageView) adView.findViewById(R.id.nativeAdMedia);
            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.nativeAdSocialContext);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);

            // Set the text.

            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            nativeAdCallToAction.setVisibility(View.VISIBLE);
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            // Download and display the ad icon.
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);
            // The icon is requested, but its view is then hidden, so only the media image shows.
            nativeAdIcon.setVisibility(View.GONE);

            // Download and display the cover image.
            NativeAd.Image coverImage = nativeAd.getAdCoverImage();
            int w = coverImage.getWidth();
            int h = coverImage.getHeight();

            int ancho;
            if (Utils.isXlarge(context)) {
                ancho = Utils.getAnchoPantalla(context) / 3;
            } else {
                ancho = Utils.getAnchoPantalla(context) / 2;
            }

            // Keeps the cover's aspect ratio at the column width. For example, a 1200x628 image
            // with ancho 540 gives 3*628*540/3600 = 282 after integer division.
            int alto = 3 * h * ancho / (3 *w);

            Picasso.with(context).load(coverImage.getUrl()).resize(ancho, alto)
            .into(nativeAdMedia);

            // Register the whole ad view for click
            nativeAd.registerViewForInteraction(adView);
        }
    }

    /**
     * Synchronized so that two ads arriving together cannot both replace the old one. A null ad
     * leaves the list unchanged.
     */
    public synchronized void addNativeAd(NativeAd nativeAd) {
        if (nativeAd == null) {
            return;
        }
        if (ad != null) {
            // The old ad stops tracking its view before that view is dropped from the list.
            ad.unregisterView();
            // The previous ad may have moved since it was inserted, so it is looked up.
            for (int i = 0; i < listBooks.size(); i++) {
                if (listBooks.get(i) instanceof View) {
                    listBooks.remove(i);
                    break;
                }
            }
            // Cleared and rebound before the new ad is added, so the removed row disappears first.
            ad  = null;
            notifyDataSetChanged();
        }

        ad = nativeAd;
        View adView = LayoutInflater.from(mActivity).inflate(R.layout.ad_unit, null);
        ViewHolder.inflateAd(nativeAd, adView, mActivity);

        // For example, with twenty books the ad takes position 8 and the books from the ninth on
        // shift down by one.
        listBooks.add(AD_INDEX, adView);
        notifyDataSetChanged();
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * Only stores the flag. Rows already bound keep their layout until they are bound again.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * LibrariesDialog performs the removal; the result arrives in onDeleteBook.
     */
    private void deleteBook(Book book, int position) {
        librariesDialog.deleteBook(book, position);
    }

    /**
     * The result arrives in onEndBook, which removes the book from this list.
     */
    private void endBook(Book book, int position) {
        librariesDialog.endBook(book, position);
    }

    /**
     * Downloaded books have their files deleted. Books still downloading have their download
     * cancelled and are removed right away.
     */
    private void deleteDownload(int position) {
        DownloadsManager downloadsManager = DownloadsManager.getSharedInstance(mActivity);

        if (((Book)listBooks.get(position)).isDownloaded()) {
            Book b = (Book)listBooks.get(position);

            // On success, a removal event is sent with the id as a string, the row is dropped and
            // the listener is told.
            if (downloadsManager.deleteDownload(b.getId())) {
                EventManager eventManager = new EventManager(mActivity);
                eventManager.sendDownloadRemovedEvent(String.valueOf(b.getId()));
                listBooks.remove(position);
                notifyDataSetChanged();
                if (clickListener != null) {
                    clickListener.onClickListener();
                }
            } else {
                // If the delete fails, the list is left as it was and only an error toast is
                // shown.
                ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_deleting_book));
            }
        } else {
            // The cancel result is not checked; the book is removed from the list either way.
            downloadsManager.cancelDownload(((Book)listBooks.get(position)).getId());
            listBooks.remove(position);
            notifyDataSetChanged();
            if (clickListener != null) {
                clickListener.onClickListener();
            }
        }
    }

    /**
     * The listener is called after each removal; null turns these calls off.
     */
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
