/*
 * Retrofit declarations of the two dynamic-board requests, each giving the message data as an
 * RxJava Single. Both send the language, the app version and the package name as query parameters.
 */
package com.jaltevik

import io.reactivex.Single
import pl.obsalix.rodo.dynamic.DynamicMessageData
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The dynamic board service, relative to ApiProvider.baseUrl.
 */
interface DynamicApi {
    /**
     * The same request, placed under a path segment the caller supplies.
     */
    @GET("{path}/dynamic")
    fun getDynamicByPath(
        @Path("path") path: String,
        @Query("lang") lang: String,
        @Query("ver") version: String,
        @Query("pkg") packageName: String
    ): Single<DynamicMessageData>?

    @GET("dynamic")
    fun getDynamic(
        @Query("lang") lang: String,
        @Query("ver") version: String,
        @Query("pkg") packageName: String
    ): Single<DynamicMessageData>
}
