package com.nordenor.wispasurvey.repository

import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.ObservationAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {
    // The system property "wispa.api.url" points the app at another server (runs and tests).
    private val BASE_URL = System.getProperty("wispa.api.url") ?: "https://survey-api.example/"

    /**
     * FieldWork has its own deserializer, which builds a second Gson with the same Observation
     * adapter and date format.
     */
    val gson: Gson = GsonBuilder()
        // 1. Handle the nested Observation objects
        .registerTypeAdapter(Observation::class.java, ObservationAdapter())
        // 2. Use the deserializer for the FieldWork parent object
        .registerTypeAdapter(FieldWork::class.java, FieldWorkDeserializer())
        // 3. Set the default date format for this builder
        .setDateFormat("MMM d, yyyy HH:mm:ss")
        .create()

    /**
     * Lazy, so Retrofit is built on first API use and then reused.
     */
    val apiService: WispaApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        retrofit.create(WispaApiService::class.java)
    }
}
