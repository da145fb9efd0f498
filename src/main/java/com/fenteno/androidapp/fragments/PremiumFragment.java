/*
 * Shows the user's subscription state and lets them buy a subscription. onCreateView binds the
 * views and picks a tablet grid or a phone list for redeemed books. It then creates the loading
 * toast and calls loadSubscription, so the application and loading toast must already be set.
 * loadSubscription asks the API client for the subscription and passes any database or server
 * result to setDataSuscription. That method writes the expiration and promotion values onto the
 * application's shared user and switches the subscribe and unsubscribe panels. A successful
 * purchase in the PaymentDialog runs loadSubscription again, so the screen refreshes in place.
 */
package com.fenteno.androidapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.Book;
import com.jalrator.apiclient.model.Subscription;
import com.jalrator.apiclient.model.error.SymbolsError;
import com.fenteno.androidapp.R;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.adapters.BooksRedeemedAdapter;
import com.fenteno.androidapp.adapters.BooksRedeemedRecyclerAdapter;
import com.fenteno.androidapp.dialogs.PaymentDialog;
import com.fenteno.androidapp.manager.ToastManager;
import com.fenteno.androidapp.utils.Constants;
import com.fenteno.androidapp.utils.StringUtils;
import com.fenteno.androidapp.utils.Utils;

import java.util.List;

public class PremiumFragment extends Fragment
{
    private static final String TAG = "PremiumFragment";

    private Context mContext;
    private AppApplication aplication;
    /**
     * Client passed in by a constructor, or built in onCreateView when none was given; onStop and
     * onDestroy forward to it.
     */
    private ApiClient24Symbols api;
    private View view;
    private SuperActivityToast pDialog;
    private PaymentDialog paymentDialog;

    private Button buyPremium;
    private TextView premiumUntil;
    private TextView promotionUntil;
    /**
     * Set only on phones; on tablets it stays null and setDataSuscription uses only the grid.
     */
    private RecyclerView booksRedeemed;

    /**
     * Looked up on both tablets and phones, because phones fall back to the grid when three or
     * fewer slots are shown.
     */
    private GridView gridBooksRedeemed;
    private String name;


    public PremiumFragment()
    {
    }


    public PremiumFragment(ApiClient24Symbols api)
    {
        this.api = api;
    }


    public PremiumFragment(String name, ApiClient24Symbols api)
    {
        this.name = name;
        this.api = api;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (this.api == null)
        {
            // Fragments created through the no-argument constructor reach here without a client.
            this.api = new ApiClient24Symbols(getActivity());
        }
        this.mContext = getActivity();
        this.view = inflater.inflate(R.layout.fragment_premium, null);

        this.buyPremium = (Button) this.view.findViewById(R.id.buyPremium);
        this.premiumUntil = (TextView) this.view.findViewById(R.id.premiumUntil);
        this.promotionUntil = (TextView) this.view.findViewById(R.id.promotionUntil);
        if (Utils.isTableta(getActivity()))
        {
            this.gridBooksRedeemed = (GridView) this.view.findViewById(R.id.gridBooksRedeemed);
        }
        else
        {
            // On phones the redeemed books scroll in one horizontal row; the grid reference is
            // still kept for the small-list case in setDataSuscription.
            this.booksRedeemed = (RecyclerView) this.view.findViewById(R.id.booksRedeemed);
            LinearLayoutManager llm = new LinearLayoutManager(this.mContext);
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            this.booksRedeemed.setLayoutManager(llm);
            this.booksRedeemed.setHasFixedSize(true);
            this.booksRedeemed.setItemAnimator(new DefaultItemAnimator());
            this.gridBooksRedeemed = (GridView) this.view.findViewById(R.id.gridBooksRedeemed);
        }

        this.aplication = ((AppApplication) this.getActivity().getApplication());

        // Created before loadSubscription, which shows and dismisses this toast.
        this.pDialog = ToastManager.createLoadingSuperToast(getActivity(), getActivity().getString(R.string.info_loading_data));
        loadSubscription();
        paymentDialog = new PaymentDialog(getActivity(), new PaymentDialog.PaymentListener()
        {
            @Override
            public void onSubscriptionSuccess()
            {
                // After a purchase, the subscription is fetched again so the panels and dates
                // reflect the new state.
                loadSubscription();
            }
        });
        this.buyPremium.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With Google services available the in-app payment dialog is used; otherwise the
                // host's subscriptions page opens in an external viewer.
                if (Utils.checkGoogleServices(getActivity()))
                {
                    paymentDialog.show();
                }
                else
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(Constants.getUrlHost() + "/subscriptions"));
                    getActivity().startActivity(i);
                }
            }
        });
        return this.view;
    }


    private void loadSubscription()
    {
        // Both panels are hidden until a result arrives, so a reload does not briefly show the
        // previous state.
        this.view.findViewById(R.id.subscribe).setVisibility(View.GONE);
        this.view.findViewById(R.id.unsubscribe).setVisibility(View.GONE);
        this.pDialog.show();

        // The logged-in user's auth token is sent as a query parameter of the request URL.
        String url = Constants.getBaseUrl() + "/user/subscription.json?auth_token=" + this.aplication.getMyUser().getAuth_token();
        this.api.getListaSubscriptionByUrl(url, new ApiClient24Symbols.ApiClient24SymbolsListener()
        {
            @Override
            public void onDatabaseFinish(List<?> lista)
            {
                if (pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                // Cached data is shown if present; an empty or missing list is reported as a
                // connection error.
                if (Utils.checkLista(lista))
                {
                    setDataSuscription(lista);
                }
                else
                {
                    ToastManager.showConnectionErrorSuperToast(getActivity());
                }
            }


            @Override
            public void onServerFinish(List<?> lista)
            {
                if (pDialog.isShowing())
                {
                    pDialog.dismiss();
                }
                if (Utils.checkLista(lista))
                {
                    // A Boolean first element carries no subscription, so nothing is drawn and no
                    // error toast appears.
                    if (!(lista.get(0) instanceof Boolean))
                    {
                        setDataSuscription(lista);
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
                // A server error with no message is shown as a generic connection error; otherwise
                // the server's message is shown.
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


    private void setDataSuscription(List<?> lista)
    {
        // Only the first element of the list is used as the subscription.
        Subscription subscription = (Subscription) lista.get(0);
        // The new values are set on the application's user object and handed to updateAppUser.
        this.aplication.getMyUser().setPremium_until(subscription.getExpirationDate());
        this.aplication.getMyUser().setPromotion_active(subscription.getPromotion_active());
        this.aplication.updateAppUser(this.aplication.getMyUser());

        this.premiumUntil.setText(subscription.getFormatted_expiration_date());
        // The promotion value is scaled by 1000 before formatting, so a value of 1700000000
        // becomes 1700000000000 milliseconds. Only the text before the first space of the
        // formatted string is shown.
        String promotionActive = Utils.millisToString(subscription.getPromotion_active() * 1000L);
        this.promotionUntil.setText((promotionActive.substring(0, promotionActive.indexOf(" "))));
        if (subscription.isUserPremium())
        {
            this.view.findViewById(R.id.subscribe).setVisibility(View.GONE);
            this.view.findViewById(R.id.unsubscribe).setVisibility(View.VISIBLE);
            // "AYCR" hides the redeemed-books section. "AYCRL" shows it with one slot per edition
            // up to the limit.
            if (subscription.getBusiness_model().equalsIgnoreCase("AYCR"))
            {
                this.view.findViewById(R.id.booksAvailablelayout).setVisibility(View.GONE);
            }
            else if (subscription.getBusiness_model().equalsIgnoreCase("AYCRL"))
            {

                this.view.findViewById(R.id.booksAvailablelayout).setVisibility(View.VISIBLE);
                // Fill the remaining slots up to the limit with empty books
                for (int i = subscription.getEditions_redeemed().size(); i < subscription.getEditions_limit(); i++)
                {
                    subscription.getEditions_redeemed().add(new Book());
                }
                if (Utils.isTableta(getActivity()))
                {
                    this.gridBooksRedeemed.setAdapter(new BooksRedeemedAdapter(getActivity(), (List) subscription.getEditions_redeemed(), false));

                }
                else
                {
                    // The count here is after padding. For example, a limit of 5 with 2 redeemed
                    // gives 5 slots, which use the horizontal list. A limit of 3 gives 3 slots,
                    // which use the grid.
                    if (subscription.getEditions_redeemed().size() > 3)
                    {
                        this.booksRedeemed.setAdapter(new BooksRedeemedRecyclerAdapter(getActivity(), (List) subscription.getEditions_redeemed(), false));
                        booksRedeemed.setVisibility(View.VISIBLE);
                        this.gridBooksRedeemed.setVisibility(View.GONE);
                    }
                    else
                    {
                        this.gridBooksRedeemed.setAdapter(new BooksRedeemedAdapter(getActivity(), (List) subscription.getEditions_redeemed(), false));
                        booksRedeemed.setVisibility(View.GONE);
                        this.gridBooksRedeemed.setVisibility(View.VISIBLE);
                    }
                }
            }
            // A type of "mb_de" runs after the business-model branch and overrides it: the books
            // section is hidden even for "AYCRL". The date is also hidden and its label is
            // replaced with the operator text.
            if (subscription.getType() != null)
            {
                if (subscription.getType().equalsIgnoreCase("mb_de"))
                {
                    this.view.findViewById(R.id.booksAvailablelayout).setVisibility(View.GONE);
                    this.view.findViewById(R.id.premiumUntil).setVisibility(View.GONE);
                    TextView textPremiumUntil = (TextView) this.view.findViewById(R.id.textPremiumUntil);
                    textPremiumUntil.setText(getActivity().getString(R.string.premium_operator));
                }
            }
        }
        else
        {
            // A non-premium user sees the promotion block only while a promotion is active, plus
            // the subscribe panel.
            if (subscription.isPromotionActive())
            {
                this.view.findViewById(R.id.layoutPromotionActive).setVisibility(View.VISIBLE);
            }
            else
            {
                this.view.findViewById(R.id.layoutPromotionActive).setVisibility(View.GONE);

            }
            this.view.findViewById(R.id.subscribe).setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.unsubscribe).setVisibility(View.GONE);
        }

    }


    @Override
    public void onResume()
    {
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
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Results are routed to the payment dialog, which handles the purchase flow's activity
        // result; super is not called here.
        this.paymentDialog.onActivityResult(requestCode, resultCode, data);
    }
}
