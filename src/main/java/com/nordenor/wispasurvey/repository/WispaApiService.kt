/*
 * Declares the server's form-encoded calls; each posts to "/", which Retrofit resolves against the
 * host root, and the action field, defaulted per method, picks the operation. NetworkModule builds
 * it with the shared Gson, so typed replies are parsed there, while both delete calls hand back
 * the raw ResponseBody.
 */
package com.nordenor.wispasurvey.repository

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface WispaApiService {

    @FormUrlEncoded
    @POST("/")
    suspend fun login(
        @Field("action") action: String = "apiLogin",
        @Field("login") login: String,
        @Field("pass") pass: String
    ): Response<LoginResponse>

    @FormUrlEncoded
    @POST("/")
    suspend fun submitObservation(
        @Field("action") action: String = "apiSubmitObservation",
        @Field("token") token: String,
        @Field("data") jsonData: String
    ): Response<SubmitResponse>

    /**
     * Only token and page must be given; include_deleted defaults to 0 and per_page to 100.
     */
    @FormUrlEncoded
    @POST("/")
    suspend fun listObservations(
        @Field("action") action: String = "apiListObservations",
        @Field("token") token: String,
        @Field("page") page: Int,
        @Field("include_deleted") includeDeleted: Int = 0,
        @Field("per_page") perPage: Int = 100
    ): Response<ObservationListResponse>

    /**
     * The observation is named by session_id together with its local string id.
     */
    @FormUrlEncoded
    @POST("/")
    suspend fun deleteObservation(
        @Field("action") action: String = "apiDeleteObservation",
        @Field("token") token: String,
        @Field("session_id") sessionId: Int,
        @Field("local_observation_id") localId: String
    ): Response<ResponseBody>

    @FormUrlEncoded
    @POST("/")
    suspend fun deleteFieldwork(
        @Field("action") action: String = "apiDeleteFieldwork",
        @Field("token") token: String,
        @Field("session_id") sessionId: Int
    ): Response<ResponseBody>
}
