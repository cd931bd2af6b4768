/*
 * Retrofit contract for fetching box video info as JSON, implemented through
 * BoxWebAppServer.createService.
 */
package net.evvotec.app.dopa.webapis.base

import net.evvotec.app.dopa.webapis.response.BoxinfoResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.QueryMap

interface BoxServiceInterface {

    @GET("digitallife/video")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun boxInfo(@QueryMap(encoded = true) request: Map<String,String>): Call<BoxinfoResponse>

}
