/*
 * Declares two GET endpoints as relative paths, resolved against the client's base URL, each
 * returning a Retrofit Call whose JSON body Gson converts.
 */
package com.jalrator.apiclient.connection.retrofit;

import com.jalrator.apiclient.model.message.SubscriptorMessage;
import com.jalrator.apiclient.model.onboarding.OnboardingResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SymbolsApiService {
  @GET("onboarding.json")
  Call<OnboardingResponse> getOnboarding(@Query("lang") String lang);

  @GET("subscriber_message/check.json?")
  Call<SubscriptorMessage> getSubscriptorMessage(@Query("auth_token") String auth_token);
}
