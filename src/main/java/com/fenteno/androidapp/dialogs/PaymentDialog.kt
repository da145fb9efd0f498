/*
 * Shows a payment dialog with a free tab and a premium tab, and opens on the premium tab. onCreate
 * sets up the window, inflates the layout, wires every click handler in createViews and only then
 * creates the subscription manager. The premium button hands the purchase to SubscriptionManager;
 * on success the host's PaymentListener is told before the dialog closes. The context passed in
 * must be an Activity, and a FragmentActivity for the manager, because the code casts it to both.
 */
package com.fenteno.androidapp.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fenteno.androidapp.R
import com.fenteno.androidapp.manager.SubscriptionManager
import com.fenteno.androidapp.utils.Utils

/**
 * ctx is cast to Activity and FragmentActivity further down, so any other Context type throws
 * ClassCastException.
 */
class PaymentDialog(var ctx: Context, var paymentListener: PaymentListener) :
    Dialog(ctx, R.style.DialogPayment) {
    /**
     * Stays null when the Google services check fails, so the premium button then does nothing.
     */
    private var sm: SubscriptionManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Swaps the default dialog background for a transparent colour, so only the layout's own
        // views are drawn.
        if (window != null) window!!.setBackgroundDrawable(
            context.resources?.getDrawable(R.color.transparent)
        )
        // Mirror the host activity's system UI visibility
        window?.decorView?.systemUiVisibility =
            (ctx as Activity).window?.decorView?.systemUiVisibility!!
        // Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus and touch input.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        setContentView(R.layout.dialog_payment)
        createViews()
        // This runs after createViews, but the handlers read sm only when tapped, so the order
        // does not matter to them.
        initSubscriptionManager()
    }

    private fun initSubscriptionManager() {
        if (Utils.checkGoogleServices(ctx as Activity?)) {
            sm = SubscriptionManager(
                (ctx as Activity).application,
                ctx as FragmentActivity
            )
        }
    }

    private fun createViews() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dismiss()
        }
        // Selecting the free tab shows its underline and panel, hides the premium ones, and gives
        // the selected tab's label aux_text while the other gets light_text.
        findViewById<LinearLayout>(R.id.freeTabLayout).setOnClickListener {
            findViewById<FrameLayout>(R.id.freeUnderline).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.premiumUnderline).visibility = View.GONE
            findViewById<LinearLayout>(R.id.premiumLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.freeLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.freeText).setTextColor(
                context.resources.getColor(
                    R.color.aux_text
                )
            )
            findViewById<TextView>(R.id.premiumText).setTextColor(
                context.resources.getColor(
                    R.color.light_text
                )
            )
        }
        // Mirror of the free tab handler: the premium underline and panel become visible and the
        // label colours swap.
        findViewById<LinearLayout>(R.id.premiumTabLayout).setOnClickListener {
            findViewById<FrameLayout>(R.id.freeUnderline).visibility = View.GONE
            findViewById<FrameLayout>(R.id.premiumUnderline).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.premiumLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.freeLayout).visibility = View.GONE
            findViewById<TextView>(R.id.freeText).setTextColor(
                context.resources.getColor(
                    R.color.light_text
                )
            )
            findViewById<TextView>(R.id.premiumText).setTextColor(
                context.resources.getColor(
                    R.color.aux_text
                )
            )
        }
        // The safe call means a tap is ignored when sm was never created.
        findViewById<Button>(R.id.premiumButton).setOnClickListener {
            sm?.buy(object : SubscriptionManager.SubscriptionListener {
                override fun onSubscriptionSuccess() {
                    paymentListener.onSubscriptionSuccess()
                    // Inside the anonymous listener, plain this is the listener, so the outer
                    // dialog must be named to dismiss it.
                    this@PaymentDialog.dismiss()
                }

                override fun onSubscriptionError() {}
            })
        }

        // Closes the dialog without calling paymentListener, so the host hears nothing on this
        // path.
        findViewById<Button>(R.id.freeButton).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.buttonPrivacyPolicy).setOnClickListener {
            ConditionsDialog.showPrivacity(
                ctx as Activity
            )
        }
        findViewById<TextView>(R.id.buttonServiceConditions).setOnClickListener {
            ConditionsDialog.showConditions(
                ctx as Activity
            )
        }
        // Runs the premium tab handler once, so the dialog opens with premium selected and the
        // free panel hidden.
        findViewById<LinearLayout>(R.id.premiumTabLayout).performClick()

    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
    }

    /**
     * Implemented by the host; here it is called only after a successful purchase from the premium
     * button.
     */
    interface PaymentListener {
        fun onSubscriptionSuccess()
    }
}
