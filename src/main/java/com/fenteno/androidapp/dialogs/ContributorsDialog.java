/*
 * Shows a profile card for a contributor or a publisher in a CustomDialog whose OK button closes
 * it. Each type has its own overloads: the show method builds the dialog, createShowView inflates
 * the shared profile layout and sets its margins, and setView fills the avatar through Picasso,
 * the name and the description. The views are held in fields, so each call replaces the previous
 * references.
 */
package com.fenteno.androidapp.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Contributor;
import com.jalrator.apiclient.model.PublisherInfo;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.manager.TakePictureManager;
import com.fenteno.androidapp.utils.Utils;
import com.fenteno.androidapp.views.CustomDialog;

public class ContributorsDialog {
    private TakePictureManager tpm;
    private ApiClient24Symbols api;
    /**
     * Dialog from the latest show call; the OK listener reads this field when clicked instead of a
     * local copy.
     */
    private CustomDialog cdShowProfile = null;

    /**
     * Bound by setView to the views of the most recently inflated profile layout.
     */
    private EditText editName, editDesc;
    private ImageView avatarEdit;

    private Activity mActivity;

    /**
     * Only stores the activity and creates helpers; no dialog exists until a show method runs.
     */
    public ContributorsDialog(Activity mActivity) {
        this.mActivity = mActivity;
        api = new ApiClient24Symbols(this.mActivity);
        tpm = new TakePictureManager(this.mActivity);
    }

    public void showContributorProfile(Contributor contributor) {
        // Both branches pass false, so screen size does not change this dialog.
        if (Utils.isXlarge(mActivity)) {
            cdShowProfile = new CustomDialog(mActivity, false);
        } else {
            cdShowProfile = new CustomDialog(mActivity, false);
        }

        cdShowProfile.setTextTitle(contributor.getName());

        cdShowProfile.setContent(createShowView(contributor));
        cdShowProfile.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdShowProfile.dismiss();
            }
        });
        cdShowProfile.show();
    }

    /**
     * The layout is inflated with no parent, so its params are set here; a 10 px bottom margin
     * separates it from the content below.
     */
    private View createShowView(Contributor contributor) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View layout = inflater.inflate(R.layout.layout_show_contributor_profile, null);
        Utils.overrideFonts(mActivity, layout.findViewById(R.id.parent));
        setView(layout, contributor);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    private void setView(View layout, Contributor contributor) {
        avatarEdit = (ImageView) layout.findViewById(R.id.btnImageProfile);
        editName = (EditText) layout.findViewById(R.id.editProfileName);
        // These run after Utils.overrideFonts in createShowView, so the bold face set here is the
        // one the two fields keep.
        editName.setTypeface(Utils.FONT_BOLD);
        editDesc = (EditText) layout.findViewById(R.id.editDesc);
        editDesc.setTypeface(Utils.FONT_BOLD);
        Picasso.with(mActivity).load(contributor.getPhoto()).into(avatarEdit);
        editName.setText(contributor.getName());
        editDesc.setText(contributor.getDescription());

        // The description field is hidden when its text is empty, e.g. a contributor with
        // description "" shows only photo and name; setText with null leaves empty text, so a null
        // description is hidden too.
        if (editDesc.getText().toString() != null && !editDesc.getText().toString().isEmpty()) {
            editDesc.setVisibility(View.VISIBLE);
        } else {
            editDesc.setVisibility(View.GONE);
        }

    }

    /**
     * Publisher counterpart of showContributorProfile, filling the same layout from a
     * PublisherInfo.
     */
    public void showPublisherProfile(PublisherInfo publisher) {
        if (Utils.isXlarge(mActivity)) {
            cdShowProfile = new CustomDialog(mActivity, false);
        } else {
            cdShowProfile = new CustomDialog(mActivity, false);
        }
        cdShowProfile.setTextTitle(publisher.getName());
        cdShowProfile.setContent(createShowView(publisher));
        cdShowProfile.setOnClickListenerOkButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cdShowProfile.dismiss();
            }
        });
        cdShowProfile.show();
    }

    private View createShowView(PublisherInfo publisher) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View layout = inflater.inflate(R.layout.layout_show_contributor_profile, null);
        Utils.overrideFonts(mActivity, layout.findViewById(R.id.parent));
        // Resolves to the PublisherInfo overload of setView.
        setView(layout, publisher);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    /**
     * Same binding as the Contributor overload, reading photo, name and description from the
     * publisher.
     */
    private void setView(View layout, PublisherInfo publisher) {
        avatarEdit = (ImageView) layout.findViewById(R.id.btnImageProfile);
        editName = (EditText) layout.findViewById(R.id.editProfileName);
        editName.setTypeface(Utils.FONT_BOLD);
        editDesc = (EditText) layout.findViewById(R.id.editDesc);
        editDesc.setTypeface(Utils.FONT_BOLD);
        Picasso.with(mActivity).load(publisher.getPhoto()).into(avatarEdit);
        editName.setText(publisher.getName());
        editDesc.setText(publisher.getDescription());

        // Same rule as for contributors: an empty or null description hides the field.
        if (editDesc.getText().toString() != null && !editDesc.getText().toString().isEmpty()) {
            editDesc.setVisibility(View.VISIBLE);
        } else {
            editDesc.setVisibility(View.GONE);
        }

    }
}
