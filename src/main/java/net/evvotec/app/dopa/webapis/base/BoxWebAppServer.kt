/*
 * Builds Retrofit clients for the box API, using Gson for JSON. Each createService call builds a
 * new Retrofit instance and client. The TLS connection spec is applied only when the current
 * address starts with https.
 */
package net.evvotec.app.dopa.webapis.base

import net.evvotec.app.dopa.Globals
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The base URL is read on every call, so the service reaches the box the settings point at now.
 */
object BoxWebAppServer {

    /**
     * Web configuration.
     */
    private val API_BASE_URL : String get() = "${Globals.getServerFbb()}/"

    private val Spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
        .tlsVersions(TlsVersion.TLS_1_0)
        .tlsVersions(TlsVersion.TLS_1_2)
        .allEnabledCipherSuites()
        .build()

    /**
     * A getter, so each access yields a fresh builder carrying the current base URL.
     */
    private val builder : Retrofit.Builder get() = Retrofit.Builder()
        .baseUrl(API_BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())

    /**
     * One builder instance shared by every client built below.
     */
    private val okHttpClient : OkHttpClient.Builder = OkHttpClient().newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)

    private val retrofit : Retrofit get() =
        if (API_BASE_URL.startsWith("https")) {
            builder.client(okHttpClient.connectionSpecs(listOf(Spec)).build()).build()

        } else {
            // Plain http addresses use OkHttp's default connection specs.
            builder.client(okHttpClient.build()).build()

        }

    /**
     * Creates the API service.
     */
    fun createService() : BoxServiceInterface {
        return retrofit.create(BoxServiceInterface::class.java)
    }
}
