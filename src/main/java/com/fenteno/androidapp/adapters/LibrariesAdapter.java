/*
 * Binds a user's libraries to list rows, each showing name, book count, avatar, privacy state, a
 * button and a horizontal strip of the library's books. Tapping the avatar, or the button on the
 * viewer's own profile, stores the library in the application, posts the profile user as a sticky
 * EventBus event and opens the library detail screen. On other profiles the button toggles
 * following through a LibrariesDialog. Book strips are fetched per row and cached by position in
 * libraryBooksList, and each holder's recorded position lets late results skip rows that were
 * since rebound.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Libraries;
import com.jalrator.apiclient.model.LibraryBooks;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.utils.Log;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.LibraryDetailActivity;
import com.fenteno.androidapp.dialogs.LibrariesDialog;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibrariesAdapter implements ListAdapter {

    private static final String TAG = "LibrariesAdapter";
    private Context context;
    /**
     * Read on every bind; libraryBooksList is sized from it once in the constructor, so it must
     * not grow afterwards or the cache lookup in loadData goes out of range.
     */
    private List<Libraries> listLib;
    /**
     * Cache parallel to listLib: entry i stays null until the books of library i arrive, then
     * serves later binds of that row.
     */
    private List<LibraryBooks> libraryBooksList;
    /**
     * Owner of the libraries shown; compared with the signed-in user to choose between the open
     * and the follow behaviour of the button.
     */
    private User user;
    private LibrariesDialog librariesDialog;
    private ApiClient24Symbols api;

    public LibrariesAdapter(Context context, List<Libraries> list, ApiClient24Symbols api, User user) {
        this.context = context;
        this.listLib = list;
        this.api = api;
        this.user = user;
        // One null entry per library so cache indices line up with listLib positions.
        libraryBooksList = new ArrayList<>();
        for (Libraries lb : list) {
            libraryBooksList.add(null);
        }
        // The dialog is used only to send follow and unfollow requests; every callback is empty,
        // so their outcomes never reach this adapter.
        librariesDialog = new LibrariesDialog(context, new LibrariesDialog.LibrariesListener() {
            @Override
            public void onLibraryCreated(List<Libraries> listLibraries) {
            }

            @Override
            public void onFollowLib() {
            }

            @Override
            public void onUnfollowLib() {
            }

            @Override
            public void onBookAdded() {

            }

            @Override
            public void onEndBook(Book book, int libaryid) {

            }

            @Override
            public void onDeleteBook(Book book, int libaryid) {

            }
        });
    }

    @Override
    public int getCount() {
        return listLib.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items: every position gives null here and 0 as its id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // Views are inflated and set up once per row, the RecyclerView getting a horizontal layout
        // manager; recycled rows reuse the holder kept in their tag.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.row_library, null);

            // Registrar cada vista

            Utils.overrideFonts(context, v.findViewById(R.id.parent));

            holder = new ViewHolder();
            holder.libName = (TextView) v.findViewById(R.id.textLibName);
            holder.libFollowers = (TextView) v.findViewById(R.id.textLibFollowers);
            holder.libCount = (TextView) v.findViewById(R.id.textLibCount);

            holder.libImage = (ImageView) v.findViewById(R.id.imageLib);

            holder.layoutLibBooks = (RelativeLayout) v.findViewById(R.id.layoutLibBooks);
            holder.buttonFollow = (Button) v.findViewById(R.id.buttonFollow);

            holder.imagePrivate = (ImageView) v.findViewById(R.id.imagePrivate);
            holder.recyclerViewList = (RecyclerView) v.findViewById(R.id.recyclerViewList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            holder.recyclerViewList.setLayoutManager(linearLayoutManager);
            holder.recyclerViewList.setHasFixedSize(true);
            holder.recyclerViewList.setItemAnimator(new DefaultItemAnimator());
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        if (Utils.isTableta(context)) {
            Utils.getAltoPantalla(context);
        } else {
            Utils.getAltoPantalla(context);
        }
        new Libraries();
        final Libraries lLibrary2 = listLib.get(position);

        checkPrivate(lLibrary2, holder);

        AppApplication application = ((AppApplication) context.getApplicationContext());

        // Rellenar fila
        holder.libName.setText(lLibrary2.getName());
        // The follower count is written only on tablets.
        if (Utils.isTableta(context)) {
            holder.libFollowers.setText(lLibrary2.getFollowers() + " " + context.getString(R.string.followers));
        }
        holder.libCount.setText(lLibrary2.getBooks_count() + " " + context.getString(R.string.titles));
        // Cleared first because a recycled row may still show another library's avatar while the
        // new one loads.
        holder.libImage.setImageBitmap(null);
        if (lLibrary2.getAvatar() != null && !lLibrary2.getAvatar().equalsIgnoreCase("")) {
            Picasso.with(context).load(lLibrary2.getAvatar()).into(holder.libImage);
            holder.libImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!Utils.isTableta(context)) {
                holder.libImage.setPadding(0, 0, 0, 0);
            }
        } else {
            // Cancelling any pending Picasso load for this recycled view keeps an earlier request
            // from replacing the default image.
            Picasso.with(context).cancelRequest(holder.libImage);
            holder.libImage.setImageResource(R.drawable.profile_library);
        }

        final ImageView v1 = holder.libImage;
        // From Lollipop a plain click opens the detail screen with v1 passed to launch; older
        // versions play the press animation first and open the screen when it ends.
        if (Utils.isLollipopUp()) {
            v1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppApplication) context.getApplicationContext()).setLibrary(lLibrary2);
                    // Posted sticky, so a subscriber that registers after this call still receives
                    // the user.
                    EventBus.getDefault().postSticky(user);
                    LibraryDetailActivity.launch((Activity) context, v1);
                }
            });
        } else {
            // Returns true for every event, so the view consumes the whole gesture and only
            // ACTION_UP starts anything.
            v1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.press);
                        v1.startAnimation(animation1);

                        animation1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((AppApplication) context.getApplicationContext()).setLibrary(lLibrary2);
                                EventBus.getDefault().postSticky(user);
                                LibraryDetailActivity.launch((Activity) context, v1);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                    }
                    return true;
                }
            });
        }

        // The same id as the signed-in user means the viewer owns these libraries, so the button
        // opens the library instead of following it.
        if (user.getId() == application.getMyUser().getId()) {
            // Estas viendo tu perfil: el boton abre la biblioteca.
            holder.buttonFollow.setBackgroundResource(R.drawable.layout_bg_selector_gray_blue);
            holder.buttonFollow.setText(context.getString(R.string.watch));
            holder.buttonFollow.setTextColor(context.getResources().getColor(R.color.black));
            holder.buttonFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppApplication) context.getApplicationContext()).setLibrary(lLibrary2);
                    EventBus.getDefault().postSticky(user);
                    LibraryDetailActivity.launch((Activity) context, v1);
                }
            });

        } else {
            // The button's tag mirrors the follow state, "Yes" when following and null when not;
            // the click handler reads the tag, not the library flag.
            if (!lLibrary2.isFollowing()) {
                holder.buttonFollow.setText(context.getString(R.string.follow));
                holder.buttonFollow.setBackgroundResource(R.drawable.layout_bg_selector_gray_blue);
                holder.buttonFollow.setTextColor(context.getResources().getColor(R.color.aux_text));
                holder.buttonFollow.setTag(null);
            } else {
                holder.buttonFollow.setText(context.getString(R.string.following));
                holder.buttonFollow.setBackgroundResource(R.drawable.layout_bg_selector_buttons_reader);
                holder.buttonFollow.setTextColor(context.getResources().getColor(R.color.white));
                holder.buttonFollow.setTag("Yes");

            }

            // Each bind installs a new handler bound to this row's library, replacing the one from
            // the row's previous position.
            holder.buttonFollow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The button state, and the library's flag that a redrawn row reads, flip
                    // right after the request is sent, without waiting for its result.
                    if (v.getTag() != null) {
                        // Unfollow
                        librariesDialog.sendUnfollowLibrary(String.valueOf(lLibrary2.getId()));
                        lLibrary2.setFollowing(false);
                        // Se pone el boton inactivo
                        v.setBackgroundResource(R.drawable.layout_bg_selector_gray_blue);
                        ((Button) v).setText(context.getString(R.string.follow));
                        ((Button) v).setTextColor(context.getResources().getColor(R.color.aux_text));
                        v.setTag(null);

                    } else {
                        // Follow
                        librariesDialog.sendFollowLibrary(String.valueOf(lLibrary2.getId()));
                        lLibrary2.setFollowing(true);

                        // Se pone el boton activo
                        v.setBackgroundResource(R.drawable.layout_bg_selector_buttons_reader);

                        ((Button) v).setTextColor(context.getResources().getColor(R.color.white));
                        ((Button) v).setText(context.getString(R.string.following));
                        v.setTag("Yes");

                    }

                }
            });

        }

        // The fade-in restarts on every bind, recycled rows included.
        holder.libImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
        loadData(holder, position);
        return v;
    }

    private void checkPrivate(Libraries lb, ViewHolder holder) {
        // Privacy arrives as a string, matched case-insensitively against "true"; any other value
        // counts as public, and a null value would throw here.
        if (lb.getPrivate_().equalsIgnoreCase("true")) {
            holder.imagePrivate.setVisibility(View.VISIBLE);
            holder.layoutLibBooks.setBackgroundColor(context.getResources().getColor(R.color.bg_private_lib));
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so public and private rows share
            // the same layout.
            holder.imagePrivate.setVisibility(View.INVISIBLE);
            holder.layoutLibBooks.setBackgroundColor(context.getResources().getColor(R.color.bg_public_lib));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return listLib.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    static class ViewHolder {
        TextView libName;
        TextView libFollowers;
        TextView libCount;
        ImageView libImage;
        RelativeLayout layoutLibBooks;
        Button buttonFollow;
        ImageView imagePrivate;
        RecyclerView recyclerViewList;
        /**
         * Position this holder was last bound to; asynchronous results compare against it to tell
         * whether the row still shows their library.
         */
        int position;

    }

    private void loadData(final ViewHolder viewHolder, final int position) {
        AppApplication application = ((AppApplication) context.getApplicationContext());
        // Recorded before any request, so a response arriving after the row was rebound can see it
        // has moved on.
        viewHolder.position = position;

        Log.w("AAAAAA", "libraryBooksList size: " + libraryBooksList.size());
        // A cached entry is shown at once with no request; while a response is still pending the
        // entry stays null, so each bind of that row sends the request again.
        if (!libraryBooksList.isEmpty() && libraryBooksList.get(position)!=null) {
            Log.w("AAAAAA", "ELSEEEE");
            RecyclerListAdapter adapter = new RecyclerListAdapter(context, libraryBooksList.get(position).getBooks());
            viewHolder.recyclerViewList.setAdapter(adapter);

            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The only parameter is the signed-in user's auth token; the URL joins the host with this
        // library's books_path.
        params.put("auth_token", AppApplication.getApplication(context).getMyUser().getAuth_token());
        Log.w("AAAAAA", "sendPostByUrlWithType");
        api.sendPostByUrlWithType(Constants.getUrlHost() + listLib.get(position).getBooks_path(), params, "LibraryBooks", new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onServerFinish(List<?> list) {
                if (Utils.checkLista(list)) {
                    // A Boolean first element is taken as a reply without data and ignored;
                    // anything else is handled as LibraryBooks.
                    if (list.get(0) instanceof Boolean) {
                        ;
                    } else {
                        setDataLibraryBooks(list, position, viewHolder);
                    }
                }
            }

            @Override
            public void onDatabaseFinish(List<?> list) {

                // Results from the local database take the same path as server ones, so either
                // source fills the cache and the strip.
                if (Utils.checkLista(list)) {
                    setDataLibraryBooks(list, position, viewHolder);
                }

            }

            @Override
            public void onServerError(SymbolsError error) {

            }
        });
    }

    private void setDataLibraryBooks(List<?> libraryBooks, int position, final ViewHolder viewHolder) {
        // Only the first element is used, cast to LibraryBooks without a type check.
        LibraryBooks libraryBook = ((List<LibraryBooks>) libraryBooks).get(0);
        // Cached even if the row moved on, so a later bind of this position finds it. Example: a
        // request sent for position 3 returns after the holder was rebound to 9; the books are
        // stored at index 3 and row 9's strip is left alone.
        libraryBooksList.set(position, libraryBook);
        if (viewHolder.position != position) {
            return;
        }
        RecyclerListAdapter adapter = new RecyclerListAdapter(context, libraryBooksList.get(position).getBooks());
        viewHolder.recyclerViewList.setAdapter(adapter);
    }
}
