/*
 * Reports reader events to the backend by building a URL for each event type on
 * Constants.getBaseUrl() and queuing it through a SyncReader event petition. The user is read from
 * the application when the manager is built, so every event carries that user's auth token and id.
 * The second argument to send is the book or form id, passed to the petition as its contribution.
 * Responses are discarded, so callers get no success or failure signal.
 */
package com.fenteno.androidapp.manager;

import android.content.Context;

import com.jalrator.apiclient.controller.ApiClient24Symbols;
import com.jalrator.apiclient.model.SyncReader;
import com.jalrator.apiclient.model.User;
import com.fenteno.androidapp.activities.AppApplication;
import com.fenteno.androidapp.utils.Constants;

public class EventManager {

	private ApiClient24Symbols api;
	private User user;

	public EventManager(Context context) {
		this.api = new ApiClient24Symbols(context);
		this.user = ((AppApplication) context.getApplicationContext()).getMyUser();
	}

	public void sendOpenDetailEvent(String bookId) {
		// Endpoints without parameters still end in "?", so the path form stays the same for every
		// event.
		send(Constants.getBaseUrl() + "/event/view/" + bookId + "?", bookId);
	}

	public void sendClickReadEvent(String bookId) {
		send(Constants.getBaseUrl() + "/event/read/" + bookId + "?", bookId);
	}
	
	public void sendFormEvent(String formId, String eventType) {
		send(Constants.getBaseUrl() + "/reader/form/event/" + formId + "?event_type=" + eventType, formId);
	}

	public void sendFollowEvent(String bookId, String chapterId, String percent) {
		send(Constants.getBaseUrl() + "/event/link/" + bookId + "?chapterId=" + chapterId + "&percent=" + percent, bookId);
	}

	public void sendNightEvent(String bookId, String mode) {
		send(Constants.getBaseUrl() + "/event/night_mode/" + bookId + "?mode=" + mode, bookId);
	}

	public void sendExitReaderEvent(String bookId) {
		send(Constants.getBaseUrl() + "/event/close/" + bookId + "?", bookId);
	}

	public void sendReadMoreEvent(String bookId) {
		send(Constants.getBaseUrl() + "/event/more/" + bookId + "?", bookId);
	}

	public void sendDownloadRemovedEvent(String bookId) {
		send(Constants.getBaseUrl() + "/event/download/remove/" + bookId + "?", bookId);
	}

	private void send(String baseUrl, String contribution) {
		SyncReader syncReader = new SyncReader();
		syncReader.createEventPetition(user.getAuth_token(), String.valueOf(user.getId()), baseUrl, contribution);

		// The petition is queued in order under the "Event" label instead of being sent directly.
		api.sendSyncReaderPetitionInOrder(syncReader, "Event", new ApiClient24Symbols.ApiClient24SymbolsReaderListener() {

			@Override
			public void onFinish(Object Result) {
				// The response to an event is ignored
			}
		});
	}

}
