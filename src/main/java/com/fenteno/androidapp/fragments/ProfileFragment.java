/*
 * Shows a user's profile: avatar, name, description and follower and following counts, with that
 * user's libraries embedded below. onCreateView resolves the API client and the user, defaulting
 * to the logged-in user. It records whether the host is MainActivity or UserActivity, wires the
 * edit option with editProfile, then starts getProfileData. The profile response flows from
 * setDataProfile to showProfileContent, which fills the counts and social links and then puts a
 * LibrariesFragment into the activity's librariesContent container. showUserInfo runs on every
 * resume and after each profile edit, re-reading the user field.
 */
package com.fenteno.androidapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.squareup.picasso.Picasso;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Profile;
import com.jalrator.apiclient.model.User;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.activities.MainActivity;
import com.fenteno.androidapp.activities.SocialActivity;
import com.fenteno.androidapp.activities.UserActivity;
import com.fenteno.androidapp.dialogs.ProfileDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProfileFragment extends Fragment
{
    private static final String TAG = "ProfileFragment";

    private AppApplication application;
    private ApiClient24Symbols api;
    private MainActivity home;
    private UserActivity userActivity;
    private ProfileDialog updateProfileDialog;
    private Profile profile;
    private SuperActivityToast pDialog;
    private View contentView;
    /**
     * User being displayed; when no constructor supplies one, onCreateView uses the logged-in
     * user.
     */
    private User user;
    private String name;
    private boolean more = true;
    private ImageView avatar;

    /**
     * A null client is replaced in onCreateView, and the user given here is the one displayed.
     */
    public ProfileFragment(ApiClient24Symbols api, User user)
    {
        this.api = api;
        this.user = user;
    }


    public ProfileFragment()
    {
    }


    public ProfileFragment(User user)
    {
        this.user = user;
    }


    public ProfileFragment(String name, ApiClient24Symbols api, User user)
    {
        this.name = name;
        this.api = api;
        this.user = user;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The application is set first because the user fallback and the auth token both come from
        // it.
        this.application = (AppApplication) this.getActivity().getApplication();
        if (this.api == null)
        {
            this.api = new ApiClient24Symbols(getActivity());
        }
        if (this.user == null)
        {
            user = this.application.getMyUser();
        }
        this.contentView = inflater.inflate(R.layout.fragment_profile, null);
        this.updateProfileDialog = new ProfileDialog(getActivity());
        this.pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_books));
        // Only these two host types are recorded; under any other host both stay null and
        // editProfile adds no edit option.
        if (this.getActivity() instanceof MainActivity)
        {
            this.home = (MainActivity) this.getActivity();
        }
        else if (this.getActivity() instanceof UserActivity)
        {
            this.userActivity = (UserActivity) this.getActivity();
        }
        // editProfile must follow the host lookup above, since it reads home and userActivity.
        editProfile();
        getProfileData();
        return this.contentView;
    }


    public void showUserInfo()
    {

        // Runs from onResume, after onCreateView has inflated contentView, so the lookups find the
        // layout's views.
        this.avatar = (ImageView) this.contentView.findViewById(R.id.imagenPerfil);
        TextView name = (TextView) this.contentView.findViewById(R.id.name);
        TextView description = (TextView) this.contentView.findViewById(R.id.description);
        this.contentView.findViewById(R.id.layoutFollowers).setVisibility(View.VISIBLE);
        this.contentView.findViewById(R.id.layoutFollowing).setVisibility(View.VISIBLE);
        // On phones the description is hidden entirely.
        if (!Utils.isTableta(getActivity()))
        {
            description.setVisibility(View.GONE);
            description.setMaxLines(1);
        }
        if (this.user != null)
        {
            // The avatar is loaded and cropped to a square whose side is the iconXBig dimension in
            // pixels.
            Picasso.with(this.getActivity()).load(user.getAvatar()).centerCrop()
                    .resize(this.getResources().getDimensionPixelSize(R.dimen.iconXBig),
                            this.getResources().getDimensionPixelSize(R.dimen.iconXBig))
                    .into(avatar);

            this.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The avatar's layout params use the same square size and are centered vertically,
            // which assumes the avatar sits in a LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    this.getResources().getDimensionPixelSize(R.dimen.iconXBig),
                    this.getResources().getDimensionPixelSize(R.dimen.iconXBig));
            params.gravity = android.view.Gravity.CENTER_VERTICAL;
            this.avatar.setLayoutParams(params);

            name.setText(user.getName());
            description.setText(user.getDescription());
        }
        // The click handler reads the user field when clicked, so it picks up a user replaced
        // after a profile edit.
        this.avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateProfileDialog.showProfile(user);
            }
        });
    }


    private void getProfileData()
    {
        // Checked first so that a resume or reload does not show the toast twice.
        if (!this.pDialog.isShowing())
            this.pDialog.show();

        // The profile path uses the displayed user's id, while the auth token always comes from
        // the logged-in user.
        String url = Constants.getBaseUrl() + "/user/" + this.user.getId() + "/profile.json?auth_token=" + this.application.getMyUser().getAuth_token();
        this.api.getListaProfileByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener()
        {
            @Override
            public void onDatabaseFinish(List<?> lista)
            {
                // Cached data is only shown while offline
                if (getActivity() != null && !Utils.checkConnectionStatus(getActivity()))
                {
                    if (pDialog != null && pDialog.isShowing())
                    {
                        pDialog.dismiss();
                    }
                    if (Utils.checkLista(lista))
                    {
                        // The response can arrive after the host has closed, so drawing is skipped
                        // if the activity is gone or finishing.
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            setDataProfile(lista);
                        }
                    }
                    else
                    {
                        ToastManager.showConnectionErrorSuperToast(getActivity());
                    }
                }
            }


            @Override
            public void onServerFinish(List<?> lista)
            {
                if (pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista))
                {
                    // A Boolean first element carries no profile, so nothing is drawn and no error
                    // is shown.
                    if (!(lista.get(0) instanceof Boolean))
                    {
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            setDataProfile(lista);
                        }
                    }
                }
                else
                {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                }
            }


            @Override
            public void onServerError(SymbolsError error)
            {
                if (pDialog != null && pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                if (StringUtils.isEmpty(error.getMessage()))
                {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                }
                else
                {
                    ToastManager.showErrorMessageServerSuperToast(getActivity(), error);
                }
            }
        });
    }


    private void setDataProfile(List<?> lista)
    {
        // Only the first element of the list is used as the profile.
        this.profile = (Profile) lista.get(0);
        showProfileContent();
    }


    private void showProfileContent()
    {
        Log.e("AAAAA", "showProfileContent");
        TextView followers = (TextView) this.contentView.findViewById(R.id.textNumFollowers);
        TextView follows = (TextView) this.contentView.findViewById(R.id.textNumFollow);
        followers.setText(String.valueOf(profile.getFollowers_count()));
        follows.setText(String.valueOf(profile.getFollowing_count()));
        this.contentView.findViewById(R.id.layoutFollowers).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posted as a sticky event so the user is kept for a subscriber that registers
                // later. SocialActivity is then launched with false for followers and true for
                // following.
                EventBus.getDefault().postSticky(user);
                SocialActivity.launch(getActivity(), false);
            }
        });
        this.contentView.findViewById(R.id.layoutFollowing).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EventBus.getDefault().postSticky(user);
                SocialActivity.launch(getActivity(), true);
            }
        });
        setLibraries();
    }


    private void setLibraries()
    {
        Log.w("AAAAAA", "setLibraries ");
        // Uses the activity's fragment manager and commits allowing state loss, so a response
        // arriving after the activity saved its state does not throw. A new LibrariesFragment
        // replaces the previous one on each load.
        this.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.librariesContent, new LibrariesFragment(api, profile, this.user)).commitAllowingStateLoss();
    }


    private void editProfile()
    {
        // Only the logged-in user's own profile gets the edit option
        if (this.user.getId() == AppApplication.getApplication(getActivity()).getMyUser().getId())
        {
            if (this.home != null)
            {
                // The host's option icon becomes the settings icon. A confirmed edit reloads the
                // user from the application and redraws the header.
                ImageView iconOption = (ImageView) this.home.findViewById(R.id.iconOption);
                iconOption.setImageResource(R.drawable.selector_config_icon);
                this.home.findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        updateProfileDialog.showEditProfile(new ProfileDialog.EditProfileListener()
                        {
                            @Override
                            public void onProfileEditted()
                            {
                                user = application.getMyUser();
                                showUserInfo();
                            }
                        });
                    }
                });
            }
            else if (this.userActivity != null)
            {
                // Same wiring as the MainActivity branch, applied to the option icon of
                // UserActivity.
                ImageView iconOption = (ImageView) this.userActivity.findViewById(R.id.iconOption);
                iconOption.setImageResource(R.drawable.selector_config_icon);
                this.userActivity.findViewById(R.id.iconOption).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        updateProfileDialog.showEditProfile(new ProfileDialog.EditProfileListener()
                        {
                            @Override
                            public void onProfileEditted()
                            {
                                user = application.getMyUser();
                                showUserInfo();
                            }
                        });
                    }
                });
            }
        }
    }


    @Override
    public void onResume()
    {
        // The header is redrawn before the superclass resume on every return to this screen.
        showUserInfo();
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        // The client is stopped before the fragment's own stop runs.
        this.api.onStop();
        super.onStop();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The client is destroyed after the fragment's own destroy has run.
        this.api.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes to the profile dialog first, since it starts flows of its own for edits,
        // and then to the superclass.
        this.updateProfileDialog.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }
}
