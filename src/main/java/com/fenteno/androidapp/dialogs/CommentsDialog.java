/*
 * Fetches a book's comments, shows them under a box where the signed-in user can post a new one,
 * and reloads them after each post. Two display modes share the same state. In dialog mode no
 * container is registered for the book's id and the comments open in a popup. In inline mode
 * injectComments has registered a ViewGroup, and loadComments rebuilds it. checkComments requests
 * the list; setDataComments copies the result into the single listComments list the adapter reads,
 * then either opens the dialog or swaps the list view into the container.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.manager.ConnectionManager;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Comment;
import com.jalrator.apiclient.model.Comments;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.ListCommentsAdapter;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentsDialog {

    /**
     * Callbacks to the owner: onCommentSended fires after a post answered with status 200, and
     * onCheckComments fires on each loaded list with its size as a decimal string, before the
     * adapter is updated.
     */
    public interface CommentsListener {
        void onCommentSended();

        void onCheckComments(Book book, String sizeComments);
    }

    private CommentsListener commentsListener;

    /**
     * Loading toast, shown only for the first non-refresh fetch in dialog mode and dismissed by
     * whichever request callback runs.
     */
    private SuperActivityToast pDialog;
    Activity mActivity;
    ApiClient24Symbols api;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvComments;
    /**
     * Top pixel offset of the first visible row, updated on scroll; a negative value means the
     * list has scrolled past its top, which keeps pull-to-refresh disabled.
     */
    private int topIndex = 0;
    /**
     * Single backing list shared with the adapter; it is cleared and refilled in place so the
     * adapter keeps reading the same reference.
     */
    private ArrayList<Comment> listComments;
    private ListCommentsAdapter adapter;
    /**
     * Input field of the most recently built comment box, reassigned each time createUserComment
     * runs and read by the OK button listener.
     */
    private EditText userComment;
    /**
     * Book id to the inline container registered by injectComments; no entry for an id means
     * dialog mode for that book, and most branches below test this.
     */
    private HashMap<Integer, ViewGroup> dialogContainerMap = new HashMap<>();
    /**
     * Dialog from the last createDialog call, passed to createUserComment so the keyboard send
     * action can close it; it stays null in inline mode if no dialog was ever built.
     */
    private CustomDialog cdd;

    /**
     * Creates the API client, the adapter over the empty shared list and the loading toast up
     * front; nothing is fetched until showComments or loadComments runs.
     */
    public CommentsDialog(final Activity mActivity, CommentsListener commentsListener) {
        this.mActivity = mActivity;
        api = new ApiClient24Symbols(this.mActivity);
        listComments = new ArrayList<>();
        this.commentsListener = commentsListener;
        adapter = new ListCommentsAdapter(this.mActivity, listComments);
        pDialog = ToastManager.createLoadingSuperToast(mActivity, mActivity.getString(R.string.info_loading_data));
    }

    /**
     * Dialog-mode entry: fetches without refresh so that, when no container is registered, the
     * dialog opens once the list arrives.
     */
    public void showComments(final Book book) {
        checkComments(book, false);
    }

    /**
     * Builds the comment box: the user's input row on top, then either the list inside a
     * pull-to-refresh layout or the empty placeholder. In dialog mode the list takes half the
     * screen height, e.g. 1920 px gives 960 px; inline it takes 20%, 384 px, and is not wrapped,
     * because setBookDetailComments inserts it directly later.
     */
    private LinearLayout createComments(final Book book) {
        swipeRefreshLayout = new SwipeRefreshLayout(mActivity);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                checkComments(book, true);
            }
        });
        // Starts with refresh enabled unless the last recorded scroll left the list above its top.
        if (topIndex >= 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
        lvComments = new ListView(mActivity);
        int altoPantalla = Utils.getAltoPantalla(mActivity);
        LinearLayout.LayoutParams params;
        if (dialogContainerMap.get(book.getId()) == null) {
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, (int) (altoPantalla * 0.5));
        } else {
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, (int) (altoPantalla * 0.2)
            );
        }
        lvComments.setLayoutParams(params);
        lvComments.setAdapter(adapter);
        lvComments.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first child's top is 0 while the list rests at its very top and negative
                // once it scrolls, so refresh is enabled only when the first row is fully visible;
                // this keeps the pull gesture from taking over normal upward scrolling.
                View v = lvComments.getChildAt(0);
                topIndex = (v == null) ? 0 : v.getTop();
                if (lvComments == null || lvComments.getChildCount() <= 0 || topIndex < 0) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    if (firstVisibleItem == 0) {
                        boolean enable = false;
                        if (lvComments != null && lvComments.getChildCount() > 0) {
                            enable = (lvComments.getFirstVisiblePosition() == 0);
                        }
                        swipeRefreshLayout.setEnabled(enable);
                    } else {
                        swipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        });
        // Only dialog mode nests the list inside the refresh layout; inline, nested scrolling is
        // turned on so the list can scroll inside the host view.
        if (dialogContainerMap.get(book.getId()) == null) {
            swipeRefreshLayout.addView(lvComments);
        } else {
            ViewCompat.setNestedScrollingEnabled(lvComments, true);
        }
        LinearLayout commentsBox = new LinearLayout(mActivity);
        commentsBox.setOrientation(LinearLayout.VERTICAL);
        commentsBox.addView(createUserComment(book, cdd));

        // Inline mode always starts with the placeholder, which setBookDetailComments later
        // replaces; dialog mode shows the list only if Utils.checkLista accepts the comments
        // already loaded.
        if (dialogContainerMap.get(book.getId()) == null) {
            if (Utils.checkLista(listComments)) {
                commentsBox.addView(swipeRefreshLayout);
            } else {
                commentsBox.addView(createEmptyComment());
            }
        } else {
            commentsBox.addView(createEmptyComment());
        }

        return commentsBox;
    }

    /**
     * Inline-mode step after a load: the container's first child is the box from createComments,
     * and its last child, the placeholder, is swapped for lvComments. If Utils.checkLista rejects
     * the list, the placeholder stays.
     */
    private void setBookDetailComments(Book book) {
        if (Utils.checkLista(listComments)) {
            ViewGroup grandfatherView = dialogContainerMap.get(book.getId());
            if (grandfatherView != null) {
                ViewGroup fatherView = (ViewGroup) grandfatherView.getChildAt(0);

                int nChildCount = fatherView.getChildCount();
                fatherView.removeViewAt(nChildCount - 1);
                fatherView.addView(lvComments);
            }
        }
    }

    /**
     * The two branches differ only in the boolean flag chosen by Utils.isTableta. The OK button
     * applies the same check as the keyboard send action: empty text or a single space is rejected
     * with an error toast; any other text is posted and the dialog closed.
     */
    private void createDialog(final Book book) {
        if (Utils.isTableta(mActivity)) {
            cdd = new CustomDialog(mActivity, false);
            cdd.setTextTitle(mActivity.getString(R.string.comments));
            cdd.setContent(createComments(book));
        } else {
            cdd = new CustomDialog(mActivity, true);
            cdd.setTextTitle(mActivity.getString(R.string.comments));
            cdd.setContent(createComments(book));
        }
        // Final local copy so the click listener closes this particular dialog even if cdd is
        // later reassigned.
        final CustomDialog cd = cdd;
        cd.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userComment.getText().toString().length() == 0 || userComment.getText().toString().equals(" ")) {
                    ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_no_comment));
                } else {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the text is sent and the dialog dismissed.
                    imm.hideSoftInputFromWindow(userComment.getWindowToken(), 0);

                    sendComments(book, true, userComment.getText().toString());
                    userComment.setText("");
                    cd.dismiss();
                }
            }
        });
        cdd.show();
    }

    /**
     * Registers the container that switches this book to inline mode; a later call for the same id
     * replaces the earlier container.
     */
    public void injectComments(Book book, ViewGroup commentsContainer) {
        dialogContainerMap.put(book.getId(), commentsContainer);
    }

    /**
     * Placeholder view for a book with no displayable comments, with the same 10 px bottom margin
     * as the input row.
     */
    private View createEmptyComment() {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View layout = inflater.inflate(R.layout.layout_empty_comments, null);
        Utils.overrideFonts(mActivity, layout.findViewById(R.id.parent));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    /**
     * Builds the input row with the signed-in user's avatar (loaded by Picasso) and name, and
     * stores its EditText in userComment so the OK button can read it.
     */
    private View createUserComment(final Book book, final CustomDialog cd) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View layout = inflater.inflate(R.layout.layout_user_comment, null);
        Utils.overrideFonts(mActivity, layout.findViewById(R.id.parent));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(layoutParams);
        ImageView userImage = (ImageView) layout.findViewById(R.id.userImage);
        TextView userName = (TextView) layout.findViewById(R.id.userName);
        userComment = (EditText) layout.findViewById(R.id.editComment);

        Picasso.with(mActivity).load(AppApplication.getApplication(mActivity).getMyUser().getAvatar()).into(userImage);
        userName.setText(AppApplication.getApplication(mActivity).getMyUser().getName());

        userComment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Makes the field focusable on first touch; returning false lets the touch
                // continue to the EditText's normal handling.
                userComment.setFocusableInTouchMode(true);
                return false;
            }
        });
        userComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME send action is consumed; other actions return false and keep their
                // default handling. cd is null-checked because inline mode may have no dialog.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (userComment.getText().toString().length() == 0 || userComment.getText().toString().equals(" ")) {
                        ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.error_no_comment));
                    } else {
                        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userComment.getWindowToken(), 0);

                        sendComments(book, true, userComment.getText().toString());
                        userComment.setText("");
                        if (cd != null) {
                            cd.dismiss();
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        return layout;
    }

    /**
     * Posts the text and the user's auth token as parameters to the book's create-comment path
     * plus .json. A null reply means a connection failure. The raw reply goes through
     * ConnectionManager.handleError: status 200 notifies the listener and reloads with refresh
     * set, which updates the list without opening another dialog. Any other status shows the
     * server message, or a generic error when the message is empty.
     */
    private void sendComments(final Book book, boolean isComments, String comment) {
        String url = "";
        if (isComments) {
            url = Constants.getUrlHost() + book.getPaths().getCreate_comment() + ".json";
        }
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("auth_token", AppApplication.getApplication(mActivity).getMyUser().getAuth_token());
        parameters.put("body", comment);

        api.getRawDataByUrl(url, parameters, new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {
            @Override
            public void onFinish(Object result) {
                if (result == null) {
                    ToastManager.showConnectionErrorSuperToast(mActivity);
                } else {
                    SymbolsError error = ConnectionManager.handleError((String) result);
                    if (error.getStatus() == 200) {
                        if (commentsListener != null) {
                            commentsListener.onCommentSended();
                        }
                        checkComments(book, true);
                    } else {
                        if (StringUtils.isEmpty(error.getMessage())) {
                            ToastManager.showErrorMessageSuperToast(mActivity, mActivity.getString(R.string.ups));
                        } else {
                            ToastManager.showErrorMessageServerSuperToast(mActivity, error);
                        }
                    }
                }
            }
        });
    }

    /**
     * Inline-mode entry: does nothing unless injectComments registered a container for the book;
     * otherwise it rebuilds the container's content and fetches. No loading toast is shown because
     * a container exists.
     */
    public void loadComments(final Book book) {
        ViewGroup grandfatherView = dialogContainerMap.get(book.getId());
        if (grandfatherView != null) {
            grandfatherView.removeAllViews();
            grandfatherView.addView(createComments(book));
            checkComments(book, false);
        }
    }

    /**
     * Requests the list from the book's comments path plus .json, with the auth token as a query
     * parameter. Each callback first stops the refresh spinner and the loading toast. Database or
     * server results go to setDataComments when Utils.checkLista accepts them; a server result
     * whose first element is a Boolean is ignored, and a rejected list shows a connection error.
     */
    private void checkComments(final Book book, final boolean refresh) {
        // The toast appears only on the first dialog-mode load; refreshes show the swipe spinner
        // instead, and inline loads show no indicator.
        if (dialogContainerMap.get(book.getId()) == null && !refresh && pDialog != null && !pDialog.isShowing()) {
            pDialog.show();
        }

        String url = Constants.getUrlHost() + book.getPaths().getComments() +
                ".json?auth_token=" + AppApplication.getApplication(mActivity).getMyUser().getAuth_token();

        api.getListaCommentsByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener() {
            @Override
            public void onDatabaseFinish(List<?> comments) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(comments)) {
                    setDataComments(book, comments, refresh);
                } else {
                    ToastManager.showConnectionErrorSuperToast(mActivity);
                }
            }

            @Override
            public void onServerFinish(List<?> comments) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(comments)) {
                    if (!(comments.get(0) instanceof Boolean)) {
                        setDataComments(book, comments, refresh);
                    }
                }else{
                    ToastManager.showConnectionErrorSuperToast(mActivity);
                }
            }

            @Override
            public void onServerError(SymbolsError error) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (StringUtils.isEmpty(error.getMessage())) {
                    ToastManager.showConnectionErrorSuperToast(mActivity);
                } else {
                    ToastManager.showErrorMessageServerSuperToast(mActivity, error);
                }
            }
        });
    }

    /**
     * Expects the first element to be a Comments wrapper. The owner is told the count first, e.g.
     * three comments pass "3", then the shared list is refilled. In dialog mode a dialog is
     * created only on a non-refresh load, so reloads after a post or a pull only update the
     * adapter; inline mode swaps the list into the container.
     */
    private void setDataComments(final Book book, final List<?> comments, final boolean refresh) {
        Comments com = (Comments) comments.get(0);
        List<Comment> newList = com.getComments();
        if (commentsListener != null) {
            commentsListener.onCheckComments(book, String.valueOf(newList.size()));
        }
        listComments.clear();
        listComments.addAll(newList);
        adapter.notifyDataSetChanged();

        if (dialogContainerMap.get(book.getId()) == null) {
            if (!refresh) {
                createDialog(book);
            }
        } else {
            setBookDetailComments(book);
        }
    }
}
