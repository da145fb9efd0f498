/*
 * Shows contributors in a RecyclerView grid, one photo and name per cell, with the column width
 * set to half the screen, or a third on extra-large screens. Each bind gives the photo a random
 * colour from bg_colors and loads the photo URL through Picasso. A touch on the photo is sent to
 * openContributor, which on finger release plays a press animation and then opens the contributor
 * detail screen by id. Both constructors end in init, which builds a FavoriteDialog whose create
 * and delete callbacks redraw the whole list.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Contributor;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.ContributorDetailActivity;
import com.fenteno.androidapp.dialogs.FavoriteDialog;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.ScaleImageView;

import java.util.List;
import java.util.Random;

public class ContributorAdapter  extends RecyclerView.Adapter<ContributorAdapter.ViewHolder> {
    private static final String TAG = "ContributorAdapter";
    private Activity mActivity;
    private List<Contributor> listContributors;
    /**
     * Stays false unless the three-argument constructor sets it.
     */
    private boolean showProgress = false;
    /**
     * Created once per adapter in init; its callbacks keep a reference back to this adapter.
     */
    private FavoriteDialog fd;
    private String[] allColors;
    private AppApplication application;

    public ContributorAdapter(Activity activity, List<Contributor> listContributor) {
        this.mActivity = activity;
        this.listContributors = listContributor;
        allColors = mActivity.getResources().getStringArray(R.array.bg_colors);
        application = (AppApplication) mActivity.getApplicationContext();

        // Run last, after the activity and list fields are set.
        init();
    }

    public ContributorAdapter(Activity activity, List<Contributor> listContributor, boolean showProgress) {
        this.mActivity = activity;
        this.listContributors = listContributor;
        this.showProgress = showProgress;

        allColors = mActivity.getResources().getStringArray(R.array.bg_colors);
        application = (AppApplication) mActivity.getApplicationContext();

        init();
    }

    private void init() {

        fd = new FavoriteDialog(mActivity, new FavoriteDialog.FavoriteListener() {

            @Override
            public void onFavoriteCreated() {
                // Redraws every item, since the callback does not say which contributor changed.
                notifyDataSetChanged();
            }

            @Override
            public void onFavoriteDeleted() {
                notifyDataSetChanged();
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parent;
        ScaleImageView cover;
        TextView author;
        TextView title;

        public ViewHolder(View view) {
            super(view);

            parent = (RelativeLayout) view.findViewById(R.id.layoutCover);
            cover = (ScaleImageView) view.findViewById(R.id.cover);
            author = (TextView) view.findViewById(R.id.author);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    public ContributorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // Inflated without a parent, so the layout's root layout parameters are not applied.
        view = inflater.inflate(R.layout.layout_contributors, null);

        // Fonts are overridden once per created holder, on the subtree under the R.id.parent view.
        com.fenteno.androidapp.utils.Utils.overrideFonts(mActivity, view.findViewById(R.id.parent));

        ContributorAdapter.ViewHolder viewHolder = new ContributorAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ContributorAdapter.ViewHolder viewHolder, int position) {
        int screenWidth = 0;
        // A 1080 px screen gives 540 px on smaller screens and 360 px on extra-large ones.
        if(Utils.isXlarge(mActivity)) {
            screenWidth = Utils.getAnchoPantalla(mActivity)/3;
        } else{
            screenWidth = Utils.getAnchoPantalla(mActivity)/2;
        }
        new Contributor();
        final Contributor lContri = listContributors.get(position);
        // Integer aspect-ratio math: a 400 x 600 photo at 540 px gives 600 * 540 / 400 = 810. A
        // photo width of 0 throws ArithmeticException during bind.
        int height =  (lContri.getPhoto_height()*screenWidth/lContri.getPhoto_widht());

        Random rand = new Random();
        // The colour is drawn again on each bind, so a cell can change colour when it is rebound;
        // the string must parse as a colour.
        viewHolder.cover.setBackgroundColor(Color.parseColor(allColors[rand.nextInt(allColors.length)]));
        Picasso.with(mActivity).load(lContri.getPhoto()).into(viewHolder.cover);
        viewHolder.title.setText(lContri.getName());
        // The bold typeface is set on every bind, after the one-time font override done at
        // creation.
        viewHolder.title.setTypeface(com.fenteno.androidapp.utils.Utils.FONT_BOLD);

        // Each bind replaces the listener, so the closure's contributor always matches the bound
        // cell.
        viewHolder.cover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                openContributor(lContri, null, view, motionEvent);
                // Every touch event is consumed, so only openContributor's ACTION_UP handling has
                // any effect on the photo.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return listContributors.size();
    }

    private void openContributor(final Contributor contributor, ImageView imageView, View localImage, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Events other than finger release are ignored.
            case MotionEvent.ACTION_UP:
                Animation myFadeInAnimation = AnimationUtils
                        .loadAnimation(mActivity, R.anim.press);
                localImage.startAnimation(myFadeInAnimation);
                myFadeInAnimation
                        .setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                // Only the contributor's id is passed to the detail screen.
                                ContributorDetailActivity.launch(mActivity, contributor.getId());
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
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
