package app.util

import app.auth.OtplessResponse
import app.passkey.SdkCore
import org.json.JSONObject

/** Error bodies and analytics events in the shapes that the server and the events endpoint take. */
object ResponseBuilder {
    fun createErrorJson(errorCode: String, errorMessage: String): JSONObject =
        JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage)

    /** Reports the response that the app committed to through [handler]. */
    fun setCommitHandler(cb: OtplessResponse, handler: (params: JSONObject, extra: String?, extraInfo: String?) -> Unit) {
        handler(JSONObject().put("responseType", cb.responseType.name).put("statusCode", cb.statusCode ?: 0)
            .put("response", cb.response ?: JSONObject()), null, null)
    }

    fun buildEvent(eventName: String, eventData: JSONObject): JSONObject = JSONObject()
        .put("event_name", eventName)
        .put("event_params", eventData.toString())
        .put("event_timestamp", System.currentTimeMillis().toString())
        .put("platform", "android")
        .put("tsId", SdkCore.getSessionId())
        .put("inId", SdkCore.getDeviceId())

    fun toPayload(event: JSONObject): Map<String, String> =
        event.keys().asSequence().associateWith { event.get(it).toString() }
}
