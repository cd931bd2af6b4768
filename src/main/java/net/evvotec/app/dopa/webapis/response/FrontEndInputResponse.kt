package net.evvotec.app.dopa.webapis.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Simple structure for the front end input response
 */


data class FrontEndInputResponse(
        @Expose
        @SerializedName("save")
        var save: String?
)
