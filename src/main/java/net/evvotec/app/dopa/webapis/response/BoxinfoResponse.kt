package net.evvotec.app.dopa.webapis.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Simple structure for the boxinfo response.
 */


data class BoxinfoResponse(
        @Expose
        @SerializedName("SerialNo")
        var SerialNo: String?,
        @Expose
        @SerializedName("HardwareVersion")
        var HardwareVersion: String?,
        @Expose
        @SerializedName("VariantID")
        var VariantID: String?,
        @Expose
        @SerializedName("RegionalCode")
        var RegionalCode: String?,
        @Expose
        @SerializedName("SoftwareVersion")
        var SoftwareVersion: String?,
        @Expose
        @SerializedName("ConfigVersion")
        var ConfigVersion: String?,
        @Expose
        @SerializedName("RomfsVersion")
        var RomfsVersion: String?
)
