/*
 * Builds one Retrofit client for a fixed https API, using Gson for JSON. Unlike BoxWebAppServer,
 * it creates the builder, client and Retrofit instance once, when the object is first used, and
 * every createService call reuses them.
 */
package net.evvotec.app.dopa.webapis.base

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object WebAppServer {

    /**
     * Web configuration.
     */
    private const val API_BASE_URL = "https://api-portal.example/"

    /**
     * Used below for https connections, with every enabled cipher suite allowed.
     */
    private val Spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_0)
        .tlsVersions(TlsVersion.TLS_1_2)
        .allEnabledCipherSuites()
        .build()

    private val builder : Retrofit.Builder = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())

    private val okHttpClient : OkHttpClient.Builder = OkHttpClient().newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)

    /**
     * Computed once; the constant base URL starts with https, so the first branch is the one
     * taken.
     */
    private val retrofit : Retrofit =
        if (API_BASE_URL.startsWith("https")) {
            builder.client(okHttpClient.connectionSpecs(listOf(Spec)).build()).build()

        } else {
            builder.client(okHttpClient.build()).build()

        }

    /**
     * Creates the API service.
     */
    fun createService() : ServiceInterface {
        return retrofit.create(ServiceInterface::class.java)
    }
}
