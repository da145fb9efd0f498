package com.jalrator.apiclient.model;

import com.jalrator.apiclient.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user (or another user in social lists). Field names are the JSON keys of the
 * "User" answers (sign in, reconnect, update, subscribe). favoritesCount and readingsCount are
 * local: AppApplication.updateAppUser derives them from the lists before storing the user.
 * Premium and promotion follow the same day-level rule as Subscription; adulthood comes from the
 * birth date.
 */
public class User extends Petition {

    public static final String TAG = "User";

    /**
     * Age from which adult content may be downloaded and read.
     */
    public static final int ADULT_AGE = 18;

    private int id;
    private String name;
    private String surname;
    private String username;
    private String email;
    private String avatar;
    private String auth_token;
    private String books_language;
    private String profile_path;
    private String api_version;
    private String web;
    private String description;
    /**
     * "female" or "male".
     */
    private String gender;
    /**
     * Birth date as year-month-day, e.g. "1990-05-07" or "1990-5-7". The database keeps only this
     * text, so the year/month/day getters fall back to it.
     */
    private String birthday;
    private String invitation_token;

    /**
     * Edition ids the user marked as favourite and has read. Not stored in the database.
     */
    private List<Integer> favorites;
    private List<Integer> readings;
    private int favoritesCount;
    private int readingsCount;

    /**
     * Epoch seconds; 0 means never premium / no promotion.
     */
    private long premium_until;
    private long promotion_active;
    private long timestamp;

    /**
     * Birth date parts; 0 means unknown. month_birthday is 0-based (January = 0).
     */
    private int year_birthday;
    private int month_birthday;
    private int day_birthday;

    private boolean can_be_premium;
    private boolean show_categories;
    private boolean show_search;
    private boolean newUser;
    private boolean following;

    private UserPath paths;
    private Libraries recommended_shelf;
    private ArrayList<Libraries> folders;
    /**
     * Number of shelves of the user.
     */
    private int libraries;

    public User() {
    }

    /**
     * True while today's calendar day is not after the day of premium_until (seconds), the same
     * rule as Subscription.isUserPremium. A non-positive premium_until is never premium.
     */
    public boolean isUserPremium() {
        return isDayNotPassed(this.premium_until);
    }

    /**
     * Same day-level rule as isUserPremium, applied to promotion_active (seconds).
     */
    public boolean isPromotionActive() {
        return isDayNotPassed(this.promotion_active);
    }

    /**
     * True only when the birth date is known and the user has turned ADULT_AGE by today. An
     * unknown birth date is not adult.
     */
    public boolean isUserAdult() {
        int year = getYear_birthday();
        if (year <= 0) {
            return false;
        }
        int month = getMonth_birthday();
        int day = getDay_birthday();
        if (day <= 0) {
            day = 1;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int todayMonth = today.get(Calendar.MONTH);
        if (todayMonth < month || (todayMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age >= ADULT_AGE;
    }

    private static boolean isDayNotPassed(long seconds) {
        if (seconds <= 0) {
            return false;
        }

        boolean result = false;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date endDay = null;
        Date today = new Date();
        try {
            String stringEndDate = Utils.millisToString(seconds * 1000L);
            endDay = sdf.parse(stringEndDate.substring(0, stringEndDate.indexOf(" ")));

            String stringToday = Utils.dateToString(today);
            today = sdf.parse(stringToday.substring(0, stringToday.indexOf(" ")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (endDay != null && !today.after(endDay)) {
            result = true;
        }
        return result;
    }

    /**
     * Part 0 (year), 1 (month, 1-based) or 2 (day) of birthday, or 0 when it can't be read.
     */
    private int getBirthdayPart(int index) {
        if (birthday == null) {
            return 0;
        }
        String date = birthday.trim();
        int space = date.indexOf(' ');
        if (space > 0) {
            date = date.substring(0, space);
        }
        int t = date.indexOf('T');
        if (t > 0) {
            date = date.substring(0, t);
        }
        String[] parts = date.split("-");
        if (parts.length != 3) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean can_be_premium() {
        return can_be_premium;
    }

    public void setCan_be_premium(boolean can_be_premium) {
        this.can_be_premium = can_be_premium;
    }

    public boolean show_categories() {
        return show_categories;
    }

    public void setShow_categories(boolean show_categories) {
        this.show_categories = show_categories;
    }

    public boolean show_search() {
        return show_search;
    }

    public void setShow_search(boolean show_search) {
        this.show_search = show_search;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getBooks_language() {
        return books_language;
    }

    public void setBooks_Language(String books_language) {
        this.books_language = books_language;
    }

    public String getProfile_path() {
        return profile_path;
    }

    public void setProfile_path(String profile_path) {
        this.profile_path = profile_path;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getDescription() {
        return description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getInvitation_token() {
        return invitation_token;
    }

    public void setInvitation_token(String invitation_token) {
        this.invitation_token = invitation_token;
    }

    public List<Integer> getFavorites() {
        return favorites;
    }

    public void setFavorites(List<Integer> favorites) {
        this.favorites = favorites;
    }

    public List<Integer> getReadings() {
        return readings;
    }

    public void setReadings(List<Integer> readings) {
        this.readings = readings;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getReadingsCount() {
        return readingsCount;
    }

    public void setReadingsCount(int readingsCount) {
        this.readingsCount = readingsCount;
    }

    public long getPremium_until() {
        return premium_until;
    }

    public void setPremium_until(long premium_until) {
        this.premium_until = premium_until;
    }

    public long getPromotion_active() {
        return promotion_active;
    }

    public void setPromotion_active(long promotion_active) {
        this.promotion_active = promotion_active;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The year sent by the server, or else the year of birthday; 0 when unknown.
     */
    public int getYear_birthday() {
        return year_birthday != 0 ? year_birthday : getBirthdayPart(0);
    }

    /**
     * 0-based month: the one sent by the server when the year came with it, or else birthday's.
     */
    public int getMonth_birthday() {
        if (year_birthday != 0) {
            return month_birthday;
        }
        int month = getBirthdayPart(1);
        return month > 0 ? month - 1 : 0;
    }

    public int getDay_birthday() {
        return year_birthday != 0 ? day_birthday : getBirthdayPart(2);
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public boolean isFollowing() {
        return following;
    }

    public UserPath getPaths() {
        return paths;
    }

    public Libraries getRecommended_shelf() {
        return recommended_shelf;
    }

    public List<Libraries> getFolders() {
        return folders;
    }

    public void setFolders(ArrayList<Libraries> folders) {
        this.folders = folders;
    }

    public int getLibraries() {
        return libraries;
    }
}
