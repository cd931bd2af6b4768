/*
 * Retrofit contract for posting front-end events as JSON to the rating endpoint, implemented
 * through WebAppServer.createService.
 */
package net.evvotec.app.dopa.webapis.base

import net.evvotec.app.dopa.webapis.request.FrontEndInputRequest
import net.evvotec.app.dopa.webapis.response.FrontEndInputResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ServiceInterface {

    /**
     * Gson serializes the request body using its SerializedName keys.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("webrating/php/front_end_input.php")
    fun frontEndInput(@Body request: FrontEndInputRequest): Call<FrontEndInputResponse>

}
