/*
 * Wraps the office's device HTTP API under <url>/api/device/. Every request goes through open,
 * which sets the timeouts and the bearer token, writes an optional JSON body, and turns a non-2xx
 * status or an IOException into ApiError. call then reads the whole reply as UTF-8 text for the
 * typed methods to parse. The send methods post their list under one key, and sendSessions and
 * sendActions return the ids that the reply lists under settled.
 */
package com.garmelio.truck

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The office's device API. Every call carries the device token; failures throw [ApiError]. */
class Api(private val url: String, private val token: String) {
    class ApiError(message: String) : Exception(message)

    fun me(): JSONObject = JSONObject(call("GET", "me"))
    fun people(): String = JSONArray(call("GET", "people")).toString()
    fun documents(): JSONArray = JSONArray(call("GET", "documents"))
    fun download(id: Int, file: File) {
        /**
         * The body goes to a .part file first and is renamed only after the copy ends, so the
         * target name appears only with the whole document.
         */
        val tmp = File(file.path + ".part")
        open("GET", "documents/$id").inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
        if (!tmp.renameTo(file)) throw ApiError("Cannot save document")
    }
    fun sendPoints(points: List<JSONObject>) { call("POST", "points", JSONObject().put("points", JSONArray(points))) }
    fun sendEvents(events: List<JSONObject>) { call("POST", "events", JSONObject().put("events", JSONArray(events))) }
    fun sendSessions(sessions: List<JSONObject>): Set<String> = settled(call("POST", "sessions", JSONObject().put("sessions", JSONArray(sessions))))
    fun sendActions(actions: List<JSONObject>): Set<String> = settled(call("POST", "actions", JSONObject().put("actions", JSONArray(actions))))
    fun ping(): Boolean = JSONObject(call("GET", "ping")).optBoolean("ok")

    private fun settled(body: String): Set<String> {
        // A reply without a settled array gives an empty set, and duplicate ids collapse, so
        // ["a","a"] gives {a}.
        val ids = JSONObject(body).optJSONArray("settled") ?: return emptySet()
        return (0 until ids.length()).map { ids.getString(it) }.toSet()
    }

    private fun call(method: String, path: String, body: JSONObject? = null): String =
        open(method, path, body).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }

    /** Opens the call and checks its status; the caller reads the body. */
    private fun open(method: String, path: String, body: JSONObject? = null): HttpURLConnection {
        try {
            val c = URL("$url/api/device/$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading responseCode sends the request. 401 and 403 mean the token was refused, and
            // any other non-2xx code is reported with its number.
            when (val code = c.responseCode) {
                in 200..299 -> return c
                401, 403 -> throw ApiError("Token not accepted")
                else -> throw ApiError("Server error $code")
            }
        } catch (e: IOException) {
            // ApiError is not an IOException, so the status errors thrown above pass through
            // unchanged; only connection failures get this message.
            throw ApiError("No connection: ${e.javaClass.simpleName}")
        }
    }
}
