/*
 * Carries the data for one sync request to the server and turns it into form parameters. Each
 * constructor, or createEventPetition, fills the subset of fields that one kind of request needs.
 * The matching get...Params method copies that subset into a new HashMap keyed by the server's
 * parameter names. Every builder reads timestamp as a count of milliseconds and sends it in whole
 * seconds, so timestamp must hold a numeric string before any of them is called.
 */
package com.jalrator.apiclient.model;

import java.util.HashMap;

public class SyncReader {

    /**
     * Labels for the kinds of request. No method in this class reads them, and ALL is the only
     * lower-case value.
     */
    public static final String SESSION = "Session";
    public static final String BOOKMARK = "Bookmark";
    public static final String HIGHLIGHT = "Highlight";
    public static final String ALL = "all";
    public static final String SUBSCRIPTION = "Subscription";
    public static final String EVENT = "Event";

    private String authToken;
    private String userId;
    private String percent;
    private String text;
    private String content;
    private String note;
    private String tmpHighlightID;
    private String type;
    private String editionId;
    private String newHighlightID;
    private String purchaseJson;
    private String productJson;

    /**
     * Request address kept alongside the parameters. No params builder includes it, so callers
     * read it through getUrlPetition.
     */
    private String urlPetition;

    /** Variables para subir sesion/bookmark */
    private String chapterId;
    private String startOffset;
    private String endOffset;
    private String version;
    private String timezone;
    private String timestamp;

    /**
     * Leaves every field null. Set timestamp through setTimestamp before calling any params
     * builder, or the parse inside it fails.
     */
    public SyncReader() {
    }

    /**
     * Fills the fields that getSessionParams and getBookmarkParams read, including version and
     * timezone. Percent, text, note and the purchase fields stay null.
     */
    public SyncReader(String auhtToken, String userId, String urlPetition, String editionId, String chapterId, String startOffset, String endOffset, String version, String timezone, String timestamp) {
        this.authToken = auhtToken;
        this.userId = userId;
        this.urlPetition = urlPetition;
        this.editionId = editionId;
        this.chapterId = chapterId;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.version = version;
        this.timezone = timezone;
        this.timestamp = timestamp;
    }

    /**
     * Fills the fields that getHighlightParams reads. The offsets and timezone stay null, so
     * getSessionParams on this object would send them as null values.
     */
    public SyncReader(String auhtToken, String userId, String urlPetition, String editionId, String chapterId, String percent, String text, String tmpHighlightID, String content, String note, String version, String timestamp) {
        this.authToken = auhtToken;
        this.userId = userId;
        this.urlPetition = urlPetition;
        this.editionId = editionId;
        this.chapterId = chapterId;
        this.percent = percent;
        this.text = text;
        this.tmpHighlightID = tmpHighlightID;
        this.content = content;
        this.note = note;
        this.version = version;
        this.timestamp = timestamp;
    }

    /**
     * Fills only the fields that getSubscriptionParams reads, plus the request address.
     */
    public SyncReader(String auhtToken, String userId, String urlPetition, String purchaseJson, String productJson, String timestamp) {
        this.authToken = auhtToken;
        this.userId = userId;
        this.urlPetition = urlPetition;
        this.purchaseJson = purchaseJson;
        this.productJson = productJson;
        this.timestamp = timestamp;
    }

    /**
     * Reuses an existing object for an event request and stamps it with the current time in
     * milliseconds, which getEventParams then turns into seconds. editionId is stored here, but
     * getEventParams does not send it.
     */
    public void createEventPetition(String authToken, String userId, String urlPetition, String editionId) {
        this.authToken = authToken;
        this.userId = userId;
        this.editionId = editionId;
        this.urlPetition = urlPetition;
        this.timestamp = String.valueOf(System.currentTimeMillis());
    }

    public String getUrlPetition() {
        return urlPetition;
    }

    public void setUrlPetition(String urlPetition) {
        this.urlPetition = urlPetition;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(String startOffset) {
        this.startOffset = startOffset;
    }

    public String getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(String endOffset) {
        this.endOffset = endOffset;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds the parameters for a session upload. Fields that were never set go in as null values,
     * which HashMap accepts.
     */
    public HashMap<String, String> getSessionParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("user_id", userId);
        params.put("chapter_id", chapterId);
        params.put("start_offset", startOffset);
        params.put("end_offset", endOffset);
        params.put("version", version);
        params.put("timezone", timezone);
        // Long.parseLong throws NumberFormatException for a null or non-numeric timestamp. Integer
        // division drops the milliseconds, so "1234567" becomes "1234".
        params.put("timestamp",String.valueOf((Long.parseLong(timestamp)/1000)));
        return params;
    }

    /**
     * Same keys as the session parameters, minus version and timezone.
     */
    public HashMap<String, String> getBookmarkParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("user_id", userId);
        params.put("chapter_id", chapterId);
        params.put("start_offset", startOffset);
        params.put("end_offset", endOffset);
        params.put("timestamp",String.valueOf((Long.parseLong(timestamp)/1000)));
        return params;
    }

    /**
     * Sends the highlight fields. It includes no offsets, only the chapter and the percent
     * position.
     */
    public HashMap<String, String> getHighlightParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("user_id", userId);
        params.put("chapter_id", chapterId);
        params.put("percent", percent);
        params.put("note", note);
        params.put("text", text);
        params.put("content", content);
        // The temporary highlight ID goes out under the key id. newHighlightID is never put in any
        // parameter map.
        params.put("id", tmpHighlightID);
        params.put("timestamp",String.valueOf((Long.parseLong(timestamp)/1000)));
        return params;
    }

    /**
     * purchaseJson and productJson pass through as plain strings under purchase and product, with
     * no parsing here.
     */
    public HashMap<String, String> getSubscriptionParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("user_id", userId);
        params.put("purchase", purchaseJson);
        params.put("product", productJson);
        params.put("timestamp",String.valueOf((Long.parseLong(timestamp)/1000)));
        return params;
    }

    /**
     * Sends only the auth data and the timestamp, so it works on an object prepared by
     * createEventPetition.
     */
    public HashMap<String, String> getEventParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("auth_token", authToken);
        params.put("user_id", userId);
        params.put("timestamp",String.valueOf((Long.parseLong(timestamp)/1000)));
        return params;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTmpHighlightID() {
        return tmpHighlightID;
    }

    public void setTmpHighlightID(String tmpHighlightID) {
        this.tmpHighlightID = tmpHighlightID;
    }

    public String getType() {
        return type;
    }

    /**
     * type is only stored and returned. No params builder here reads it.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getEditionId() {
        return editionId;
    }

    public void setEditionId(String editionId) {
        this.editionId = editionId;
    }

    public String getNewHighlightID() {
        return newHighlightID;
    }

    public void setNewHighlightID(String newHighlightID) {
        this.newHighlightID = newHighlightID;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public void setPurchaseJson(String purchaseJson) {
        this.purchaseJson = purchaseJson;
    }

    public String getProductJson() {
        return productJson;
    }

    public void setProductJson(String productJson) {
        this.productJson = productJson;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
