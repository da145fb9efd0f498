/*
 * Reader data for one edition: chapter list, stylesheets, font settings, book, reader session,
 * form info and several flags, all stored as plain fields over Petition's request data.
 */
package com.jalrator.apiclient.model;

import java.util.List;

public class Edition extends Petition {

	public static final String TAG = "Edition";

	/**
	 * Each entry is a Chapters whose previous_chapters_pages and chapter_pages give its page
	 * range.
	 */
	private List<Chapters> chapters;
	private List<String> css;
	private double font_size;
	private String font_family;
	private Book book;
	private ReaderSession reader_session;
	private boolean complete;
	/**
	 * A long kept apart from Petition's String cacheHash. ConnectionManager sets only the
	 * inherited one, through setCacheHash, so getCache_hash and getCacheHash can differ.
	 */
	private long cache_hash;
	private long premium_until;
	private String resources_path;
	private boolean purchase_error_popup;
	private FormInfo formInfo;

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public ReaderSession getReader_session() {
		return reader_session;
	}

	public void setReader_session(ReaderSession reader_session) {
		this.reader_session = reader_session;
	}

	public long getCache_hash() {
		return cache_hash;
	}

	public void setCache_hash(long cache_hash) {
		this.cache_hash = cache_hash;
	}

	public long getPremium_until() {
		return premium_until;
	}

	public void setPremium_until(long premium_until) {
		this.premium_until = premium_until;
	}

	public List<String> getCss() {
		return css;
	}

	public void setCss(List<String> css) {
		this.css = css;
	}

	public List<Chapters> getChapters() {
		return chapters;
	}

	public void setChapters(List<Chapters> chapters) {
		this.chapters = chapters;
	}

	public double getFont_size() {
		return font_size;
	}

	public void setFont_size(double font_size) {
		this.font_size = font_size;
	}

	public String getFont_family() {
		return font_family;
	}

	public void setFont_family(String font_family) {
		this.font_family = font_family;
	}

	/**
	 * Named getComplete rather than isComplete, unlike isPurchase_error_popup below.
	 */
	public boolean getComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public String getResources_path() {
		return resources_path;
	}

	public void setResources_path(String resources_path) {
		this.resources_path = resources_path;
	}

	public boolean isPurchase_error_popup() {
		return purchase_error_popup;
	}

	public void setPurchase_error_popup(boolean purchase_error_popup) {
		this.purchase_error_popup = purchase_error_popup;
	}

	public FormInfo getFormInfo() {
		return formInfo;
	}

	public void setFormInfo(FormInfo formInfo) {
		this.formInfo = formInfo;
	}

}
