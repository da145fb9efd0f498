package com.jalrator.apiclient.model;

import com.jalrator.apiclient.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Subscription state for a user, with day-level checks of the premium and promotion end dates.
 */
public class Subscription extends Petition {

    public static final String TAG = "Subscription";

    public static final String SUBSCRIPTION_TYPE_WEB_STRIPE = "stripe";
    public static final String SUBSCRIPTION_TYPE_WEB_SAASY = "saasy";
    public static final String SUBSCRIPTION_TYPE_OPERATOR_KM = "km_de";
    public static final String SUBSCRIPTION_TYPE_OPERATOR_MB = "mb_de";
    public static final String SUBSCRIPTION_TYPE_IOS = "ios";
    public static final String SUBSCRIPTION_TYPE_WEB_SAASY_OLD = "saasy_old";
    public static final String SUBSCRIPTION_TYPE_ANDROID = "android";


    private String id;

    private String business_model;
    private String type;

    private long expiration_date;
    private long promotion_active;

    private boolean purchase_confirmation;

    private String formatted_expiration_date;

    public static final String SUBSCRIPTION_MODEL_ALL = "AYCR";
    public static final String SUBSCRIPTION_MODEL_LIMITED = "AYCRL";

    private int editions_limit;
    private List<Book> editions_redeemed;

    public Subscription() {
    }

    public long getExpirationDate() {
        return expiration_date;
    }

    public void setExpirationDate(long expiration_date) {
        this.expiration_date = expiration_date;
    }

    public long getPromotion_active() {
        return promotion_active;
    }

    public void setPromotion_active(long promotion_active) {
        this.promotion_active = promotion_active;
    }

    public int getEditions_limit() {
        return editions_limit;
    }

    public void setEditions_limit(int editions_limit) {
        this.editions_limit = editions_limit;
    }

    public List<Book> getEditions_redeemed() {
        return editions_redeemed;
    }

    public void setEditions_redeemed(List<Book> editions_redeemed) {
        this.editions_redeemed = editions_redeemed;
    }

    /**
     * True while today's calendar day is not after the expiry day, so the user stays premium for
     * the whole expiry day. A non-positive expiration_date always returns false.
     */
    public boolean isUserPremium() {

        // Si la fecha de expiración del premium es menor o igual a cero, entonces es porque el usuario
        // no es premium.
        if (this.expiration_date <= 0) {
            return false;
        }

        boolean result = false;

        // Formato para comparar solo el día
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // Valores de trabajo
        Date premiumDay = null;
        Date today = new Date();

        // Se parsea la fecha devuelta por el servidor
        try {
            // expiration_date is in seconds and is scaled to milliseconds, e.g. 86400 becomes
            // 86,400,000. The returned string must contain a space; only the text before the first
            // space is parsed as the day.
            String stringPremiumDate = Utils.millisToString(this.expiration_date * 1000L);
            premiumDay = sdf.parse(stringPremiumDate.substring(0, stringPremiumDate.indexOf(" ")));

            String stringToday = Utils.dateToString(today);
            // If this parse fails, today keeps its time of day and the comparison is no longer
            // day-only.
            today = sdf.parse(stringToday.substring(0, stringToday.indexOf(" ")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Si hoy no es posterior a la fecha premium, el usuario es premium.
        if (premiumDay != null && !today.after(premiumDay)) {
            result = true;
        }

        return result;
    }

    /**
     * Same day-level rule as isUserPremium, applied to promotion_active in seconds. Here
     * premiumDay holds the promotion's end day. A non-positive value always returns false.
     */
    public boolean isPromotionActive() {

        // Si la fecha de la promoción es menor o igual a cero, entonces no hay promoción activa.
        if (this.promotion_active <= 0) {
            return false;
        }

        boolean result = false;

        // Formato para comparar solo el día
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // Valores de trabajo
        Date premiumDay = null;
        Date today = new Date();

        // Se parsea la fecha devuelta por el servidor
        try {
            // Seconds to milliseconds, as in isUserPremium. The string must contain a space.
            String stringPremiumDate = Utils.millisToString(this.promotion_active * 1000L);
            premiumDay = sdf.parse(stringPremiumDate.substring(0, stringPremiumDate.indexOf(" ")));

            String stringToday = Utils.dateToString(today);
            today = sdf.parse(stringToday.substring(0, stringToday.indexOf(" ")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Si hoy no es posterior a la fecha de la promoción, la promoción está activa.
        if (premiumDay != null && !today.after(premiumDay)) {
            result = true;
        }

        return result;
    }

    private boolean cancelable;

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusiness_model() {
        return business_model;
    }

    public void setBusiness_model(String business_model) {
        this.business_model = business_model;
    }

    public boolean isPurchase_confirmation() {
        return purchase_confirmation;
    }

    public void setPurchase_confirmation(boolean purchase_confirmation) {
        this.purchase_confirmation = purchase_confirmation;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormatted_expiration_date() {
        return formatted_expiration_date;
    }

    public void setFormatted_expiration_date(String formatted_expiration_date) {
        this.formatted_expiration_date = formatted_expiration_date;
    }
}
