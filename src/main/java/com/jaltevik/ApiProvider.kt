/*
 * Builds a Retrofit client from the current baseUrl, with Gson reading the response bodies and
 * RxJava 2 types as call results.
 */
package com.jaltevik

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The dynamic board service's client: JSON answers, RxJava 2 calls.
 */
object ApiProvider {
    /** The service's address, a setting (tests point it at their local data server). */
    @JvmField
    var baseUrl = "http://rodo.example/api/"

    /**
     * A new Retrofit is built on every call, so a changed baseUrl applies only to clients made
     * after the change.
     */
    @JvmStatic
    fun getClient(): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
}
