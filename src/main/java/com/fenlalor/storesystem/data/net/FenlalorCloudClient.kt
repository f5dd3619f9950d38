/*
 * Talks to the cloud sync server over JSON requests and turns each reply into a result object or a
 * raw JSONObject. Every public call goes through call, which runs request on the IO dispatcher and
 * turns any thrown exception into an {ok:false,error} object. request builds the URL with
 * normalizeBaseUrl and sends the Bearer token and the stored cookies. It then saves the reply's
 * cookies into one companion-level jar, so a session set by login is sent on all later calls from
 * any instance. The loginResultOf and licenseResultOf helpers map reply fields onto result types,
 * and a missing field falls back to false, 0 or an empty string.
 */
package com.fenlalor.storesystem.data.net

import android.util.Base64
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * عميل خادم المزامنة السحابية: الحسابات، التراخيص، الدفع/السحب، وفحص الاتصال.
 * Every call is a JSON request over HTTP(S); the token travels as a Bearer header and the
 * process-wide cookie jar keeps the server's session cookie.
 */
class FenlalorCloudClient {

    companion object {
        /**
         * Used for both the connect and the read timeout, so a slow server can take up to 15
         * seconds for each phase before failing.
         */
        private const val TIMEOUT_MS = 15_000
        /**
         * The jar lives in the companion, so every instance shares it; ACCEPT_ALL stores any
         * cookie the server sets, whatever its domain.
         */
        private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)

        /** Trims, drops trailing slashes and adds https:// when no scheme is given; idempotent. */
        fun normalizeBaseUrl(url: String): String {
            // trimEnd removes every trailing slash, not just one, so "host//" and "host/" both
            // become "host".
            val u = url.trim().trimEnd('/')
            // An empty base stays empty; request then builds a URL from the path alone, which
            // throws, and call reports it as a connection error.
            if (u.isEmpty()) return u
            return if (u.startsWith("http://", true) || u.startsWith("https://", true)) u else "https://$u"
        }

        /** Forgets every cookie of the process (logout). */
        fun clearCookies() {
            // Clears the shared jar, so the next request from any instance goes out with no
            // session cookie.
            cookies.cookieStore.removeAll()
        }
    }

    /**
     * Carries the status code next to the parsed body; call passes on only the body.
     */
    private class HttpReply(val code: Int, val body: JSONObject)

    /**
     * Blocking and throwing: it must run off the main thread, and call is what wraps it on the IO
     * dispatcher and catches its errors.
     */
    private fun request(baseUrl: String, path: String, method: String = "GET", token: String = "", body: JSONObject? = null): HttpReply {
        val url = URL(normalizeBaseUrl(baseUrl) + path)
        val uri: URI = url.toURI()
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx reply is read as it is and, unless its body is
            // a JSON object, becomes {ok:false, error:"HTTP 3xx"}.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            // The cookie manager returns a header map, normally "Cookie" to its list of values,
            // and the values are joined with "; " into one header line.
            cookies.get(uri, emptyMap()).forEach { (k, v) -> if (v.isNotEmpty()) conn.setRequestProperty(k, v.joinToString("; ")) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written as UTF-8 to match the charset declared in Content-Type.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what sends the request and waits for the status line, so the
            // cookie and body handling below sees a finished exchange.
            val code = conn.responseCode
            // HttpURLConnection lists the status line under a null key; it is filtered out so only
            // real headers reach the cookie store.
            cookies.put(uri, conn.headerFields.filterKeys { it != null })
            // For codes of 400 and up the body is on errorStream, which can be null; the safe call
            // and orEmpty then give an empty text.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // Any text that is not one JSON object, such as an empty body, HTML or a JSON array,
            // becomes {ok:false, error:"HTTP <code>"}, even when the code is 200.
            val json = runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("ok", false).put("error", "HTTP $code")
            }
            return HttpReply(code, json)
        } finally {
            // Disconnecting in finally releases the connection even when writing or parsing
            // throws.
            conn.disconnect()
        }
    }

    /** Any network failure becomes {ok:false,error}. */
    private suspend fun call(baseUrl: String, path: String, method: String = "GET", token: String = "", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            try {
                request(baseUrl, path, method, token, body).body
            } catch (e: Exception) {
                // The message uses the exception text or, when there is none, its class name, so
                // an empty base URL would report a MalformedURLException.
                JSONObject().put("ok", false).put("error", "تعذر الاتصال بالخادم: ${e.message ?: e.javaClass.simpleName}")
            }
        }

    /**
     * ok needs both the ok flag and a non-blank token, so a reply that says ok but carries no
     * token, such as an unverified registration, comes out as not ok.
     */
    private fun loginResultOf(j: JSONObject): CloudLoginResult {
        // A missing license object becomes an empty one, so every license field defaults to false
        // or an empty string.
        val lic = j.optJSONObject("license") ?: JSONObject()
        val token = j.optString("token")
        return CloudLoginResult(
            ok = j.optBoolean("ok", false) && token.isNotBlank(),
            tenantId = j.optInt("tenant_id", 0),
            token = token,
            username = j.optString("username"),
            displayName = j.optString("display_name"),
            email = j.optString("email"),
            role = j.optString("role", "admin").ifBlank { "admin" },
            balance = j.optDouble("balance", 0.0).takeUnless { it.isNaN() } ?: 0.0,
            unverified = j.optBoolean("unverified", false),
            error = j.optString("error", j.optString("message")),
            licenseActivated = lic.optBoolean("activated", false),
            licensePlan = lic.optString("plan"),
            licenseSerialMasked = lic.optString("serial_masked"),
            licenseSource = lic.optString("source"),
            licenseActivatedAt = lic.optString("activated_at"),
            licenseEndDate = lic.optString("end_date"),
        )
    }

    /**
     * Unlike the login mapping, message prefers "message" and only falls back to "error".
     */
    private fun licenseResultOf(j: JSONObject) = LicenseVerifyResult(
        ok = j.optBoolean("ok", false),
        status = j.optString("status"),
        planType = j.optString("plan_type"),
        message = j.optString("message", j.optString("error")),
        code = j.optString("code"),
        serialMasked = j.optString("serial_masked"),
        source = j.optString("source"),
        activatedAt = j.optString("activated_at"),
        endDate = j.optString("end_date"),
        username = j.optString("username"),
    )

    // ── الحسابات ──
    suspend fun login(baseUrl: String, username: String, password: String): CloudLoginResult =
        loginResultOf(call(baseUrl, "/api/auth/login", "POST", body = JSONObject().put("username", username).put("password", password)))

    /**
     * Creates an account; the server answers unverified=true and mails a code to [email], so the
     * result is ok only when the reply already logs in (with a token), as for login.
     */
    suspend fun register(baseUrl: String, name: String, username: String, email: String, phone: String, password: String, confirmPassword: String): CloudLoginResult =
        loginResultOf(call(baseUrl, "/api/auth/register", "POST", body = JSONObject()
            .put("name", name).put("username", username).put("email", email).put("phone", phone)
            .put("password", password).put("confirm_password", confirmPassword)))

    /**
     * Returns the same login result as login, so a verified account arrives with its token in one
     * step.
     */
    suspend fun verifyOtp(baseUrl: String, email: String, code: String): CloudLoginResult =
        loginResultOf(call(baseUrl, "/api/auth/verify_otp", "POST", body = JSONObject().put("email", email).put("code", code)))

    /** The payload of fenlalor://auth?payload=… is the login reply, as URL-safe Base64 JSON. */
    suspend fun parseGoogleAuthPayload(payload: String): CloudLoginResult = withContext(Dispatchers.IO) {
        try {
            // Decodes with the URL-safe alphabet and no padding or line wrapping; a decode failure
            // or text that is not a JSON object lands in the catch.
            val raw = Base64.decode(payload.trim(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            loginResultOf(JSONObject(String(raw, Charsets.UTF_8)))
        } catch (e: Exception) {
            // Every parse failure gives the same fixed message, so the cause is not passed on.
            CloudLoginResult(ok = false, error = "بيانات الدخول عبر Google غير صالحة")
        }
    }

    /** {ok, username} when the token is accepted, else {ok:false, error}. */
    suspend fun checkAuthMe(baseUrl: String, token: String): JSONObject = call(baseUrl, "/api/auth/me", token = token)

    // ── التراخيص ──
    suspend fun verifyLicense(baseUrl: String, username: String, serialKey: String, hwid: String, token: String): LicenseVerifyResult =
        licenseResultOf(call(baseUrl, "/api/license/verify", "POST", token, JSONObject()
            .put("username", username).put("serial_key", serialKey).put("hwid", hwid)))

    /**
     * A GET that sends only the token, with no serial or hardware id.
     */
    suspend fun checkAccountLicenseStatus(baseUrl: String, accessToken: String): LicenseVerifyResult =
        licenseResultOf(call(baseUrl, "/api/license/status", token = accessToken))

    // ── المزامنة ──
    suspend fun syncPushBatch(baseUrl: String, token: String, payload: JSONObject): JSONObject =
        call(baseUrl, "/api/sync/push", "POST", token, JSONObject().put("tables", payload))

    /**
     * The since value is URL-encoded and limit is sent only when positive; for example since "a b"
     * and limit 50 give "since=a+b&limit=50", and limit 0 gives "since=a+b".
     */
    suspend fun syncPullAll(baseUrl: String, token: String, since: String, limit: Int = 0): JSONObject {
        val q = "since=" + URLEncoder.encode(since, "UTF-8") + if (limit > 0) "&limit=$limit" else ""
        return call(baseUrl, "/api/sync/pull?$q", token = token)
    }

    /**
     * Sends the table key as "table" in a POST body; the reply is passed back unmapped.
     */
    suspend fun clearTable(baseUrl: String, token: String, remoteKey: String): JSONObject =
        call(baseUrl, "/api/sync/clear", "POST", token, JSONObject().put("table", remoteKey))

    // ── الاتصال ──
    /** (reachable, detail): detail is the server's name and time, or the failure. */
    suspend fun pingDetailed(baseUrl: String): Pair<Boolean, String> {
        val j = call(baseUrl, "/api/ping")
        // On success the detail is the server_time field only; on failure it is the error text,
        // including the connection error from call.
        return if (j.optBoolean("ok", false)) true to j.optString("server_time") else false to j.optString("error")
    }

    /**
     * Runs the full detailed ping and keeps only the reachability flag.
     */
    suspend fun ping(baseUrl: String): Boolean = pingDetailed(baseUrl).first

    suspend fun checkServerHealth(baseUrl: String): ServerHealthResult {
        // The round trip is timed around call, so it also covers the thread switch, JSON parsing
        // and, on failure, the time until the exception.
        val started = System.currentTimeMillis()
        val j = call(baseUrl, "/api/health")
        val elapsed = (System.currentTimeMillis() - started).toInt()
        // Locale.US keeps the timestamp in ASCII digits whatever the device language; it is the
        // local time after the reply.
        val checkedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val arr = j.optJSONArray("services") ?: JSONArray()
        // Entries of "services" that are not JSON objects are skipped instead of failing the whole
        // result.
        val services = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            ServerServiceHealth(
                key = it.optString("key"),
                nameAr = it.optString("name_ar"),
                nameEn = it.optString("name_en"),
                ok = it.optBoolean("ok", false),
                degraded = it.optBoolean("degraded", false),
                latencyMs = it.optInt("latency_ms", 0),
                detail = it.optString("detail"),
            )
        }
        val ok = j.optBoolean("ok", false)
        return ServerHealthResult(
            ok = ok,
            status = j.optString("status", if (ok) "online" else "offline"),
            checkedAt = checkedAt,
            roundTripMs = elapsed,
            baseUrl = normalizeBaseUrl(baseUrl),
            services = services,
            error = if (ok) "" else j.optString("error"),
        )
    }
}
