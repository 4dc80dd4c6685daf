/*
 * Flattens a named event and its properties into a string map, adds the request id and musid when
 * given, and posts it to the events endpoint on a background scope. Callers never wait for the
 * post, and a failed post only logs a warning.
 */
package app.analytics

import app.network.ApiClient
import app.network.EventClient
import app.util.EventHelper
import app.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends the library's events to the events endpoint, for NativeBridge and for parts without one (API log, session loop). */
object AnalyticsTracker {
    private val client by lazy { EventClient() }
    /**
     * SupervisorJob keeps one failed post from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun sendEvent(eventName: String, props: JSONObject, requestId: String?, musid: String?) {
        val params = EventHelper.createEventMap(eventName, props)
        requestId?.let { params["requestId"] = it }
        musid?.let { params["musid"] = it }
        track(EventHelper.encode(params))
    }

    fun track(data: Map<String, String>) {
        scope.launch {
            runCatching { client.eventApi.pushEvent(ApiClient.eventsUrl, data) }.onFailure { Logger.warn(it) }
        }
    }
}
