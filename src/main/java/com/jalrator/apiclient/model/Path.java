/*
 * Petition holding eleven string values, each with a plain getter and setter and each null until
 * set; the class contains no logic.
 */
package com.jalrator.apiclient.model;

public class Path extends Petition{

	public static final String TAG = "Path";
	/**
	 * The strings are independent of each other. The accessors below appear in a different order
	 * from the fields, so match them by name when adding one.
	 */
	private String create_favorite;
	private String delete_favorite;
	private String comments;
	private String create_comment;
	private String update_comment;
	/**
	 * A String here, unlike the List of Double bookmarks in Chapters, so the two getBookmarks
	 * methods return different types.
	 */
	private String bookmarks;
	private String destroy_comment;
	private String highlights;
	private String can_read;
	private String read;
	private String download;

	public String getBookmarks() {
		return bookmarks;
	}

	public void setBookmarks(String bookmarks) {
		this.bookmarks = bookmarks;
	}

	public String getHighlights() {
		return highlights;
	}

	public void setHighlights(String highlights) {
		this.highlights = highlights;
	}

	public String getCreate_favorite() {
		return create_favorite;
	}

	public void setCreate_favorite(String create_favorite) {
		this.create_favorite = create_favorite;
	}

	public String getDelete_favorite() {
		return delete_favorite;
	}

	public void setDelete_favorite(String delete_favorite) {
		this.delete_favorite = delete_favorite;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getCreate_comment() {
		return create_comment;
	}

	public void setCreate_comment(String create_comment) {
		this.create_comment = create_comment;
	}

	public String getCan_read() {
		return can_read;
	}

	public void setCan_read(String can_read) {
		this.can_read = can_read;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getUpdate_comment() {
		return update_comment;
	}

	public void setUpdate_comment(String update_comment) {
		this.update_comment = update_comment;
	}

	public String getDestroy_comment() {
		return destroy_comment;
	}

	public void setDestroy_comment(String destroy_comment) {
		this.destroy_comment = destroy_comment;
	}

}
