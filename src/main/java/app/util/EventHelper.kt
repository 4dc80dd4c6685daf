package app.util

import app.auth.OtplessResponse
import app.passkey.LongclawManager
import app.passkey.SdkCore
import org.json.JSONObject

/** Builds the analytics events that the library sends to the events endpoint. */
object EventHelper {
    /** The event for a response: its type, status and body, with the token and uid that it concerns. */
    fun prepareResponseEvent(response: OtplessResponse, cb: (params: JSONObject, token: String?, musid: String?) -> Unit) {
        val params = JSONObject()
            .put("responseType", response.responseType.name)
            .put("statusCode", response.statusCode ?: 0)
            .put("response", response.response?.toString() ?: "")
        cb(params, LongclawManager.token, LongclawManager.uid)
    }

    fun createEventMap(eventName: String, eventParams: JSONObject): MutableMap<String, String> =
        ResponseBuilder.toPayload(ResponseBuilder.buildEvent(eventName, eventParams)).toMutableMap().apply {
            put("appId", runCatching { SdkCore.getAppId() }.getOrDefault(""))
        }

    /** The query parameters of the event, blank values left out. */
    fun encode(params: Map<String, String>): Map<String, String> = params.filterValues { it.isNotBlank() }
}
