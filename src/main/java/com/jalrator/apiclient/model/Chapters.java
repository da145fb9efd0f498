/*
 * Chapter model holding content, title, order, word and page counts, a code, bookmarks and
 * highlights on top of Petition's request data. Static helpers turn the content, bookmarks and
 * highlights entries of a chapter JSON object into Java values, and getChapterFromJson combines
 * them into a new Chapters. The range helpers derive a chapter's page interval from the pages
 * before it and its own page count.
 */
package com.jalrator.apiclient.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chapters extends Petition{

	public static final String TAG = "Chapters";

	private int id;
	private String content;
	private String blocked;
	private String title;
	private int play_order;
	private int numberOfWords;
	private int chapter_pages;
	/**
	 * Start of this chapter's page range in getMinRangeChapter; adding chapter_pages gives the
	 * end.
	 */
	private int previous_chapters_pages;
	private String code;
	/**
	 * Bookmark positions as numbers, filled from a JSON array by getBookmarksChapterFromJson.
	 */
	private List<Double> bookmarks;
	private List<Highlight> highlights;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBlocked() {
		return blocked;
	}

	public void setBlocked(String blocked) {
		this.blocked = blocked;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPlay_order() {
		return play_order;
	}

	public void setPlay_order(int play_order) {
		this.play_order = play_order;
	}


	public int getNumberOfWords() {
		return numberOfWords;
	}

	public void setNumberOfWords(int numberOfWords) {
		this.numberOfWords = numberOfWords;
	}

	public int getChapter_pages() {
		return chapter_pages;
	}

	public void setChapter_pages(int chapter_pages) {
		this.chapter_pages = chapter_pages;
	}

	public int getPrevious_chapters_pages() {
		return previous_chapters_pages;
	}

	public void setPrevious_chapters_pages(int previous_chapters_pages) {
		this.previous_chapters_pages = previous_chapters_pages;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	public List<Double> getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(List<Double> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public List<Highlight> getHighlights() {
		return highlights;
	}

	public void setHighlights(List<Highlight> highlights) {
		this.highlights = highlights;
	}

	/**
	 * Uses no state of this instance and returns a new Chapters with only content, bookmarks and
	 * highlights set, so id, title and the page counts keep their defaults. A missing content,
	 * bookmarks or highlights key throws JSONException.
	 */
	public Chapters getChapterFromJson(JSONObject json) throws JSONException{
		String content = getContentChapterFromJson(json);
		List<Double> bookmarks = getBookmarksChapterFromJson(json.getJSONArray("bookmarks"));
		List<Highlight> highlights = getHighlightChaptersFromJson(json.getJSONArray("highlights"));
		Chapters chapter = new Chapters();
		chapter.setContent(content);
		chapter.setBookmarks(bookmarks);
		chapter.setHighlights(highlights);
		return chapter;
	}

	public static String getContentChapterFromJson(JSONObject json) throws JSONException{
		return json.getString("content");
	}

	/**
	 * Each element is read as a string and then converted, so ["12.5", 30] yields 12.5 and 30.0.
	 * An empty array gives an empty list, and a non-numeric string throws NumberFormatException
	 * rather than JSONException.
	 */
	public static List<Double> getBookmarksChapterFromJson(JSONArray jsonA) throws JSONException{
		List<Double> bookmarks = new ArrayList<>();
		for(int i = 0; i < jsonA.length(); i++){
			bookmarks.add(Double.valueOf(jsonA.getString(i)));
		}
		return bookmarks;
	}

	/**
	 * id, percent, note and xpath are required, and a missing one throws and drops the whole list.
	 * text is optional: if reading it fails, the error is logged and the highlight is still added
	 * without text.
	 */
	public static List<Highlight> getHighlightChaptersFromJson(JSONArray jsonA) throws JSONException{
		List<Highlight> highlights = new ArrayList<>();
		for(int i = 0; i < jsonA.length(); i++){
			Highlight highlight = new Highlight();
			JSONObject json = jsonA.getJSONObject(i);
			highlight.setId(json.getString("id"));
			// Percent goes through a string like the bookmarks do, so both "40.5" and 40.5 parse
			// to 40.5.
			highlight.setPercent(Double.valueOf(json.getString("percent")));
			highlight.setNote(json.getString("note"));
			highlight.setXpath(json.getString("xpath"));
			try {
				highlight.setText(json.getString("text"));
			} catch (Exception e){
				e.printStackTrace();
			}

			highlights.add(highlight);
		}
		return highlights;
	}

	public static int getMinRangeChapter(Chapters chapter){
		return chapter.getPrevious_chapters_pages();
	}

	/**
	 * Adds the chapter's own pages to the pages before it. With 40 pages before and 12 in the
	 * chapter, this returns 52 while getMinRangeChapter returns 40.
	 */
	public static int getMaxRangeChapter(Chapters chapter){
		return (chapter.getPrevious_chapters_pages() + chapter.getChapter_pages());
	}

}
