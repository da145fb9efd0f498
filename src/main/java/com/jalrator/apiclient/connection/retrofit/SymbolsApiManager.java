/*
 * Wraps SymbolsApiClient with two asynchronous calls, one for onboarding content and one for the
 * subscriber message, and adapts Retrofit's callback to the three-way Callback declared here. Each
 * call builds one Retrofit Call only to read its URL, then enqueues a second, identical one, so
 * the url passed to onSuccess and onError matches the enqueued request. The language sent with
 * onboarding is read from the default Locale once, at construction.
 */
package com.jalrator.apiclient.connection.retrofit;

import com.jalrator.apiclient.model.error.SymbolsError;
import com.jalrator.apiclient.model.message.SubscriptorMessage;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class SymbolsApiManager {

  private SymbolsApiClient symbolsApiClient;

  /**
   * Holds only the language code, such as "es" for a Spanish locale; later changes to the default
   * locale are not picked up by this instance.
   */
  private String locale_ISO;

  public SymbolsApiManager(String baseUrl) {
    symbolsApiClient = new SymbolsApiClient(baseUrl);
    locale_ISO = Locale.getDefault().getLanguage();
  }

  public String getOnboardingUrl() {
    // Building the Call sends nothing over the network; only its request is read, giving the full
    // URL including the lang query.
    return symbolsApiClient.getSymbolsApiService().getOnboarding(locale_ISO).request().url().toString();
  }

  public void getOnboarding(final Callback<OnboardingResponse> callback) {
    final String callUrl = getOnboardingUrl();

    symbolsApiClient.getSymbolsApiService().getOnboarding(locale_ISO).enqueue(new retrofit2.Callback<OnboardingResponse>() {
      @Override
      public void onResponse(Call<OnboardingResponse> call, Response<OnboardingResponse> response) {
        if (callback != null) {
          if (response.isSuccessful()) {
            callback.onSuccess(response.body(), callUrl);
          } else {
            // A non-2xx reply carries its own error body; if reading that body throws, the caller
            // still gets onError, with an empty SymbolsError.
            try {
              callback.onError(SymbolsError.createFromApi(response.errorBody().string()), callUrl);
            } catch (IOException e) {
              callback.onError(new SymbolsError(), callUrl);
            }
          }
        }
      }

      @Override
      public void onFailure(Call<OnboardingResponse> call, Throwable t) {
        if (callback != null) {
          callback.onRequestFailed(call.request().url().toString(), t);
        }
      }
    });
  }

  /**
   * Same flow as getOnboarding, with the auth token as the only query parameter.
   */
  public void getSubscriptorMessage(String auth_token, final Callback<SubscriptorMessage> callback) {
    final String callUrl = symbolsApiClient.getSymbolsApiService().getSubscriptorMessage(auth_token).request().url().toString();
    symbolsApiClient.getSymbolsApiService().getSubscriptorMessage(auth_token).enqueue(new retrofit2.Callback<SubscriptorMessage>() {
      @Override
      public void onResponse(Call<SubscriptorMessage> call, Response<SubscriptorMessage> response) {
        if (callback != null) {
          if (response.isSuccessful()) {
            callback.onSuccess(response.body(), callUrl);
          } else {
            try {
              callback.onError(SymbolsError.createFromApi(response.errorBody().string()), callUrl);
            } catch (IOException e) {
              callback.onError(new SymbolsError(), callUrl);
            }
          }
        }
      }

      @Override
      public void onFailure(Call<SubscriptorMessage> call, Throwable t) {
        if (callback != null) {
          callback.onRequestFailed(call.request().url().toString(), t);
        }
      }
    });
  }

  public interface Callback<T> {
    void onSuccess(T response, String url);

    void onError(SymbolsError error, String url);

    void onRequestFailed(String url, Throwable t);
  }
}
