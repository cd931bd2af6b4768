package net.evvotec.app.dopa.webapis.request

import com.google.gson.annotations.SerializedName

/**
method: POST
body: json
```
{
    "event_time"        : string,
    "event_action"      : string,
    "site_id"           : string,
    "user_id"           : string,
    "uuid"              : string,
    "os_platform"       : string,
    "device_brand_model": string,
    "channel_name"      : string,
    "program_name"      : string,
    "content_type"      : string,
    "app_name"          : string,
    "app_version"       : string
}
```
 */

data class FrontEndInputRequest(

    @SerializedName("event_time")
    var event_time: String?,

    @SerializedName("event_action")
    var event_action: String?,

    @SerializedName("site_id")
    var site_id: String?,

    @SerializedName("user_id")
    var user_id: String?,

    @SerializedName("uuid")
    var uuid: String?,

    @SerializedName("os_platform")
    var os_platform: String?,

    @SerializedName("device_brand_model")
    var device_brand_model: String?,

    @SerializedName("channel_name")
    var channel_name: String?,

    @SerializedName("program_name")
    var program_name: String?,

    @SerializedName("content_type")
    var content_type: String?,

    @SerializedName("app_name")
    var app_name: String?,

    @SerializedName("app_version")
    var app_version: String?

)
