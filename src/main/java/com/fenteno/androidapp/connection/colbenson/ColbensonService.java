/*
 * Retrofit declaration of an asynchronous search request: each annotated argument becomes a
 * query-string value on the GET, and the reply is parsed into ColbensonResponse and handed to the
 * Callback instead of being returned.
 */
package com.fenteno.androidapp.connection.colbenson;

import com.fenteno.androidapp.connection.colbenson.model.ColbensonResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ColbensonService {
    @GET("/sb-24symbols/services/search")
    void getSearch(@Query("platform") String platform,
                   @Query("userLang") String userLang,
                   @Query("q") String query,
                   @Query("start") int start,
                   @Query("rows") int rows,
                   Callback<ColbensonResponse> cb
    );
}
