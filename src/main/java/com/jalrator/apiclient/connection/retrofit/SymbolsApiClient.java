/*
 * Builds the Retrofit service for the symbols API from a caller-supplied base URL, and turns JSON
 * error bodies into SymbolsError objects. The constructor normalises the URL. setupClient then
 * assembles an OkHttp client with a JSON Accept header and fixed timeouts, plugs it into Retrofit
 * with a Gson converter, and creates the SymbolsApiService that callers get through
 * getSymbolsApiService. handleError is static and does not depend on any instance.
 */
package com.jalrator.apiclient.connection.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrator.apiclient.model.error.SymbolsError;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SymbolsApiClient {
  private static final int READ_TIMEOUT = 30;
  private static final int WRITE_TIMEOUT = 30;
  private static final int CONNECT_TIMEOUT = 30;
  private static final String DEFAULT_CLIENT_TYPE = "Android";
  private static final String SLASH = "/";
  /**
   * Static, so every instance reassigns it when it runs setupClient; each instance keeps its own
   * service in symbolsApiService.
   */
  private static Retrofit retrofit;
  private SymbolsApiService symbolsApiService;

  private String BASE_URL = "";

  public SymbolsApiClient(String baseUrl) {
    init(baseUrl);
  }

  private void setupClient() {
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new Interceptor() {
          @Override
          public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            requestBuilder = requestBuilder.addHeader("Accept", "application/json");
            Request request = requestBuilder.build();
            return chain.proceed(request);
          }
        })
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build();

    retrofit = new Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(buildGsonConverter())
        .build();

    symbolsApiService = retrofit.create(SymbolsApiService.class);
  }

  private GsonConverterFactory buildGsonConverter() {
    Gson gson = new GsonBuilder().create();
    return GsonConverterFactory.create(gson);
  }

  private void init(String baseUrl) {
    BASE_URL = baseUrl;
    // Retrofit rejects a base URL without a trailing slash, and relative paths such as
    // onboarding.json resolve beneath it; for example, a base ending in /api becomes /api/.
    if (!baseUrl.endsWith(SLASH)) {
      BASE_URL = BASE_URL + SLASH;
    }
    setupClient();
  }

  public SymbolsApiService getSymbolsApiService() {
    return symbolsApiService;
  }

  public static SymbolsError handleError(String error) {
    SymbolsError symbolsError = new SymbolsError();
    try {
      JSONObject errorObject = new JSONObject(error);
      symbolsError.setStatus(errorObject.getInt("status"));
      symbolsError.setMessage(errorObject.getString("message"));
      symbolsError.setTitle(errorObject.getString("title"));
      symbolsError.setButton(errorObject.getString("button"));
      symbolsError.setImage(errorObject.getString("image"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return symbolsError;
  }
}
