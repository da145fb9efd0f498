/*
 * RecyclerView adapter that inflates one category row per entry, loads its picture with Picasso
 * and makes a tap open CategoryActivity. Rows are bound by position straight from the list passed
 * in, so getItemCount and onBindViewHolder always read the same contents.
 */
package com.fenteno.androidapp.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.model.Categories;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.CategoryActivity;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

/**
 * Grid of categories, each with its image and name. Tapping one opens its CategoryActivity, with
 * the category name as the start of the breadcrumb. The adapter keeps the caller's list instance,
 * which the caller refills before notifyDataSetChanged.
 */
public class ListCategoriesAdapter extends RecyclerView.Adapter<ListCategoriesAdapter.ViewHolder> {

    private static final String TAG = "ListCategoriesAdapter";
    private Activity mActivity;
    private List<Categories> listCategories;

    public ListCategoriesAdapter(Activity activity, List<Categories> listCategories) {
        this.mActivity = activity;
        this.listCategories = listCategories;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;

        public ViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.imageCategory);
            name = (TextView) v.findViewById(R.id.textCategory);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The RecyclerView attaches the row itself, so it is inflated with attachToRoot false.
        // Fonts are overridden once per created row, not on every bind.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.row_category, parent, false);
        Utils.overrideFonts(mActivity, v.findViewById(R.id.parent));
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Kept final so the click listener opens the category bound here, whatever position the
        // holder shows later.
        final Categories category = listCategories.get(position);

        holder.name.setText(category.getName());
        holder.name.setTypeface(Utils.FONT_BOLD);

        // A category without an image keeps only its name on the plain background.
        if (!TextUtils.isEmpty(category.getImage())) {
            // fit() waits until the ImageView has a size, and centerCrop then fills it.
            Picasso.with(mActivity).load(category.getImage()).fit().centerCrop().into(holder.image);
        } else {
            // A recycled holder may still have a load pending for an earlier category. Cancelling
            // it and clearing the drawable keeps that image out of this row.
            Picasso.with(mActivity).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
        }

        // Set on every bind, which replaces the listener left from the holder's previous category.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryActivity.launch(mActivity, category.getName(), category.getCategory_path(),
                        category.getName(), category.getImage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Read from the list on each call, so a refill shows after notifyDataSetChanged.
        return listCategories.size();
    }
}
