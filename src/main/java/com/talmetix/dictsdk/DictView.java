/*
 * Builds and refreshes the dictionary popup inside the host's container from a reply intent. The
 * constructor inflates the layout, fills it through passData for a found word or passDataWithError
 * for an error reply, and attaches it; updateWidget refills the same root view without attaching
 * it again. User actions loop back into DictSDK.show: editing the title or picking another primary
 * language sends a new query from the builder's updated fields, and the reply refreshes this view.
 * Closing goes through the builder, and forceRemove empties the container and clears the SDK's
 * shared reference.
 */
package com.talmetix.dictsdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;
import java.util.Locale;

class DictView {

    private View rootView;
    private Button mShowDesc;
    private ImageButton mClose, mSettings;
    private EditText mTitle;
    private TextView mContent;
    private AppCompatSpinner mPrimarySpinn, mSecondarySpinn;
    DictViewBuilder mBuilder;
    /**
     * Parallel arrays from the reply: the secondary language code at index i pairs with the
     * translation text at index i, and codes line up with the spinner positions that show their
     * display names.
     */
    private String[] primaryLangs, secondaryLangs, secondaryTranslations;
    /**
     * Lowercased language of the last reply, sent to the full description screen.
     */
    private String searchLang;

    /**
     * Views must be looked up before data fills them, and the root is added to the container only
     * once it is filled.
     */
    DictView(@NonNull DictViewBuilder builder, @NonNull Intent intent, String error) {
        this.mBuilder = builder;
        initView(builder.context);
        if (error != null) passDataWithError(intent, error);
        else passData(intent);
        addView(rootView);
    }

    /**
     * Unlike the constructor this does not add the root, because initView reuses the view that is
     * already attached; the cursor is then moved to the end of the title.
     */
    void updateWidget(@NonNull DictViewBuilder builder, @NonNull Intent intent, String error) {
        this.mBuilder = builder;
        initView(builder.context);
        if (error != null) passDataWithError(intent, error);
        else passData(intent);
        mTitle.setSelection(mTitle.getText().length());
    }

    private void initView(Context context) {
        // Inflated only on the first call; later calls find the same children again and set the
        // same listeners again.
        if (rootView == null) rootView = View.inflate(context, R.layout.dict_view, null);
        mShowDesc = rootView.findViewById(R.id.widget_show_desc);
        mClose = rootView.findViewById(R.id.widget_close);
        mSettings = rootView.findViewById(R.id.widget_settings);

        mTitle = rootView.findViewById(R.id.widget_title);
        mContent = rootView.findViewById(R.id.widget_content);
        mPrimarySpinn = rootView.findViewById(R.id.primary_spinn);
        mSecondarySpinn = rootView.findViewById(R.id.secondary_spinn);

        // set rtl layout if it's rtl
        if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            ImageView spinArrow = rootView.findViewById(R.id.spin_arrow);
            spinArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_left));
        }

        mClose.setOnClickListener(onCloseListener);
        mShowDesc.setOnClickListener(onShowDescListener);
        mSettings.setOnClickListener(onShowSettings);
        rootView.findViewById(R.id.widget_dumps_settings).setOnClickListener(onShowSettings);
    }

    @SuppressLint("SetTextI18n")
    private void passData(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The reply's language becomes both the builder's language and the saved primary
            // preference, so later queries and new builders start from it.
            mBuilder.searchLang = bundle.getString("search_lang").toLowerCase();
            SharedPreferencesUtils.setPrimaryLang(mBuilder.context, bundle.getString("search_lang").toLowerCase());

            primaryLangs = bundle.getStringArray("primaryLangs");
            secondaryLangs = bundle.getStringArray("secondaryLangs");
            secondaryTranslations = bundle.getStringArray("secondaryTranslations");

            // Spinners show localized display names while primaryLangs and secondaryLangs keep the
            // codes at the same positions, which the selection listeners rely on.
            mPrimarySpinn.setAdapter(new ArrayAdapter<>(mBuilder.context, android.R.layout.simple_list_item_1, convertToLocalized(primaryLangs)));
            mSecondarySpinn.setAdapter(new ArrayAdapter<>(mBuilder.context, android.R.layout.simple_list_item_1, convertToLocalized(secondaryLangs)));
            mSecondarySpinn.setOnItemSelectedListener(onSecondarySpinSelect);

            //set default secondary language
            String deviceLang = Locale.getDefault().getLanguage();
            if (Arrays.asList(secondaryLangs).contains(deviceLang)) {
                mSecondarySpinn.setSelection(Arrays.asList(secondaryLangs).indexOf(deviceLang));
            } else if (Arrays.asList(secondaryLangs).contains(SharedPreferencesUtils.getSecondaryLang(mBuilder.context))) {
                mSecondarySpinn.setSelection(Arrays.asList(secondaryLangs).indexOf(SharedPreferencesUtils.getSecondaryLang(mBuilder.context)));
            }

            searchLang = bundle.getString("search_lang").toLowerCase();
            mPrimarySpinn.setSelection(Arrays.asList(primaryLangs).indexOf(searchLang));
            // The primary listener is detached and only restored one second later on the spinner's
            // queue, so the selection made here does not fire onPrimarySpinSelect and send another
            // request.
            mPrimarySpinn.setOnItemSelectedListener(null);

            mPrimarySpinn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPrimarySpinn.setOnItemSelectedListener(onPrimarySpinSelect);
                }
            }, 1000);

        }
        // Capitalizes the first letter and lowercases the rest, so "hELLO" becomes "Hello".
        mBuilder.searchText = mBuilder.searchText.substring(0, 1).toUpperCase() + mBuilder.searchText.substring(1).toLowerCase();
        mTitle.setText(mBuilder.searchText);

        // The watcher is attached after setText, so filling the title does not itself start a
        // search; it is attached again on every fill because it detaches itself after one change.
        mTitle.addTextChangedListener(titleTextWatcher);

        // if search lang is POLSKI enable show description button
        if (mPrimarySpinn.getSelectedItem() != null) {
            if (!mPrimarySpinn.getSelectedItem().equals("POLSKI"))
                mShowDesc.setVisibility(View.GONE);
            else mShowDesc.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void passDataWithError(@NonNull Intent intent, String error) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            primaryLangs = bundle.getStringArray("available_langs");
            secondaryLangs = new String[]{};
            secondaryTranslations = new String[]{};

            Log.e("passDataWithError: ", Arrays.toString(primaryLangs));

            // With a language list the widget stays usable for retyping or switching language;
            // with no list and the no-dumps error, only the dumps settings entry stays visible and
            // the title is disabled.
            if (primaryLangs != null) {
                mPrimarySpinn.setAdapter(new ArrayAdapter<>(mBuilder.context, android.R.layout.simple_list_item_1, convertToLocalized(primaryLangs)));
                mTitle.setEnabled(true);
                searchLang = bundle.getString("search_lang").toLowerCase();
                mPrimarySpinn.setSelection(Arrays.asList(primaryLangs).indexOf(searchLang));
                mPrimarySpinn.setOnItemSelectedListener(null);

                mPrimarySpinn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPrimarySpinn.setOnItemSelectedListener(onPrimarySpinSelect);
                    }
                }, 1000);
            } else if (error.equals(DictGlobal.noDumps)) {
                rootView.findViewById(R.id.widget_search).setVisibility(View.GONE);
                mSettings.setVisibility(View.GONE);
                mShowDesc.setVisibility(View.GONE);
                mClose.setVisibility(View.GONE);
                mPrimarySpinn.setVisibility(View.GONE);
                rootView.findViewById(R.id.spin_arrow).setVisibility(View.GONE);
                mSecondarySpinn.setVisibility(View.GONE);
                rootView.findViewById(R.id.separ_view).setVisibility(View.GONE);
                rootView.findViewById(R.id.widget_dumps_settings).setVisibility(View.VISIBLE);
                mTitle.setEnabled(false);
            }
            mSecondarySpinn.setAdapter(new ArrayAdapter<>(mBuilder.context, android.R.layout.simple_list_item_1, new String[]{}));
        }

        // An empty query is left unchanged, so no capitalization is attempted on it.
        if (!mBuilder.searchText.equals("")) {
            mBuilder.searchText = mBuilder.searchText.substring(0, 1).toUpperCase() + mBuilder.searchText.substring(1).toLowerCase();
            mTitle.setText(mBuilder.searchText);
        }

        mTitle.addTextChangedListener(titleTextWatcher);

        // Only the two known error texts set a message; any other error leaves mContent unchanged.
        if (error.equals(DictGlobal.noDumps))
            mContent.setText(R.string.no_dumps_error);
        else if (error.equals(DictGlobal.itemNotFound))
            mContent.setText(R.string.no_translation_error);

        // if search lang is POLSKI enable show description button
        if (mPrimarySpinn.getSelectedItem() != null && mPrimarySpinn.getSelectedItem().equals("POLSKI"))
            mShowDesc.setVisibility(View.VISIBLE);
        else mShowDesc.setVisibility(View.GONE);
    }

    private void addView(@NonNull View rootView) {
        mBuilder.mContainer.addView(rootView);
    }

    /**
     * The keyboard is hidden first, while the root still has a window token; removeAllViews then
     * clears the whole container, not only this root.
     */
    void forceRemove() {
        hideKeyboard();
        mBuilder.mContainer.removeAllViews();
        DictSDK.removeWidget();
    }

    /**
     * Turns each code into its own-language name in capitals, for example "de" gives "DEUTSCH" and
     * "pl" gives "POLSKI", the name the description button check compares with.
     */
    private String[] convertToLocalized(String[] array) {
        String[] result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            Locale locale = new Locale(array[i]);
            result[i] = locale.getDisplayName(locale).toUpperCase();
        }
        return result;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mBuilder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    // listeners
    private View.OnClickListener onCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Goes through the builder so its dismiss listener runs and its hidden flag is set.
            mBuilder.dismiss();
        }
    };
    private View.OnClickListener onShowDescListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the dictionary app's full entry for the current word and language;
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
            Intent intent = new Intent()
                    .setComponent(new ComponentName(DictGlobal.dictPackage, "com.talmetix.inkbook.inbookdictionary.DictSearch.MainActivity"))
                    .putExtra("search", mBuilder.searchText.toLowerCase())
                    .putExtra("search_lang", searchLang)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.context.startActivity(intent);
        }
    };
    private View.OnClickListener onShowSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setComponent(new ComponentName(DictGlobal.dictPackage, DictGlobal.dictPackage + ".DictHandler.DictHandlerActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.context.startActivity(intent);
        }
    };
    private AdapterView.OnItemSelectedListener onPrimarySpinSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The selected position indexes the code array, so the language code, not the display
            // name, is saved and sent.
            mBuilder.searchLang = primaryLangs[adapterView.getSelectedItemPosition()];
            SharedPreferencesUtils.setPrimaryLang(mBuilder.context, primaryLangs[adapterView.getSelectedItemPosition()]);
            DictSDK.show(mBuilder);
            // The title watcher is detached until the coming reply refills the view and attaches
            // it again.
            mTitle.removeTextChangedListener(titleTextWatcher);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private AdapterView.OnItemSelectedListener onSecondarySpinSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes both parallel arrays; each comma in the translation text gets a
            // space after it, so "dom,house" shows as "dom, house".
            SharedPreferencesUtils.setSecondaryLang(mBuilder.context, secondaryLangs[position]);
            mContent.setText(secondaryTranslations[position].replace(",", ", "));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private TextWatcher titleTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit replaces the query and sends it at once; the watcher then detaches, so
            // further keystrokes send nothing until the reply has refilled the view.
            mBuilder.searchText = editable.toString();
            DictSDK.show(mBuilder);
            mTitle.removeTextChangedListener(this);
        }
    };
}
