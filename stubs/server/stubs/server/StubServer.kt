// Replacement for the app's server, which cannot be had here: a small in-memory HTTP server (JDK
// HttpServer, org.json) that answers every request of ../shared/API.md with results computed from
// the requests it has seen. Accounts are device ids (the X-Device-Id header); nothing is stored on
// disk, and nothing is approved unless the admin calls say so.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** A refused request: answered with [status] and `{"error": message}`. */
class ApiError(val status: Int, message: String) : Exception(message)

internal fun refuse(status: Int, message: String): Nothing = throw ApiError(status, message)

internal val random = SecureRandom()
internal const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
internal fun code(length: Int) = String(CharArray(length) { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] })
internal fun utcDay(at: Instant): LocalDate = at.atOffset(ZoneOffset.UTC).toLocalDate()
internal fun JSONObject.nullable(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)

internal class Entry(val at: Instant, val amount: Long, val kind: String)

internal open class Session(val start: Instant, val end: Instant, val reward: Long) {
    var settled = false

    /** Marks the session paid once it has ended on the server clock; true when that happens now. */
    fun settle(now: Instant) = (!settled && !end.isAfter(now)).also { if (it) settled = true }
}

internal class Account(val deviceId: String, val userId: String) {
    val username = "user_" + deviceId.filter { it.isLetterOrDigit() }.take(6).lowercase()
    val referralCode = code(8)
    var transferable = 0L
    var adLocked = 0L
    val sessions = mutableListOf<Session>()
    val ledger = mutableListOf<Entry>()
    var acceptedTerms: String? = null
    val blocked = linkedSetOf<String>()
    val created = mutableMapOf<String, String>()

    val completed get() = sessions.count { it.settled }
    val level get() = 1 + completed / 5
    val running get() = sessions.firstOrNull { !it.settled }
    /** Transferable, ad-locked and the rewards of sessions not yet settled. */
    val balance get() = transferable + adLocked + sessions.filter { !it.settled }.sumOf { it.reward }
}

class StubServer(
    port: Int = 8787,
    private val updateFile: File? = null,
    private val updateVersion: Int = 0,
    private val termsText: String? = null,
) {
    /** The server clock. */
    @Volatile
    var clock: () -> Instant = Instant::now
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    internal val accounts = linkedMapOf<String, Account>()
    internal val communities = Communities(this)
    internal val termsVersion = if (termsText == null) "1" else "custom-" + termsText.hashCode().toUInt().toString(16)

    init {
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
    }

    fun start(): StubServer = apply { http.start() }
    fun stop() = http.stop(0)

    internal fun now(): Instant = clock()

    internal fun account(userId: String) = accounts.values.first { it.userId == userId }

    private fun handle(exchange: HttpExchange) {
        val (status, response) = try {
            val path = exchange.requestURI.rawPath.trim('/')
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (exchange.requestMethod == "GET" && path == "app/update/package") return servePackage(exchange)
            val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { refuse(400, "The request is not valid JSON.") }
            synchronized(this) {
                200 to route(exchange.requestMethod, path.split('/'), query, body, exchange.requestHeaders.getFirst("X-Device-Id"), exchange.requestHeaders.getFirst("Host"))
            }
        } catch (e: ApiError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "The request could not be read: ${e.message}")
        }
        val bytes = response.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun servePackage(exchange: HttpExchange) {
        val file = updateFile?.takeIf { it.isFile }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1); return
        }
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: JSONObject, deviceId: String?, host: String?): JSONObject {
        if (path.size == 4 && path[0] == "admin" && path[1] == "communities" && method == "POST") {
            settle()
            return communities.review(path[2], path[3], body)
        }
        if (deviceId.isNullOrBlank()) refuse(401, "This device is not signed in.")
        val me = accounts.getOrPut(deviceId) { Account(deviceId, "u" + (accounts.size + 1)) }
        settle()
        val key = "$method " + path.joinToString("/")
        return when {
            key == "GET profile" -> profile(me)
            key == "POST sessions" -> {
                if (me.running != null) refuse(409, "A session is already running.")
                me.sessions += Session(now(), now() + Duration.ofHours(8), SESSION_REWARD)
                profile(me)
            }
            key == "POST ads/reward" -> {
                me.adLocked += AD_REWARD
                me.ledger += Entry(now(), AD_REWARD, "ad")
                profile(me)
            }
            key == "GET achievements/weekly" -> weekly(me)
            key == "GET app/update" -> JSONObject().put("version_code", if (updateFile?.isFile == true) updateVersion else 0)
                .nullable("package_url", if (updateFile?.isFile == true) "http://${host ?: "localhost:$port"}/app/update/package" else null)
            key == "GET legal-documents/terms" -> JSONObject().put("version", termsVersion).put("customized", termsText != null).put("content", termsText.orEmpty())
            else -> communities.route(me, method, path, query, body)
        }
    }

    /** Pays every session that has ended on the server clock. */
    private fun settle() {
        val now = now()
        for (account in accounts.values) for (session in account.sessions) if (session.settle(now)) {
            account.transferable += session.reward
            account.ledger += Entry(session.end, session.reward, "session")
        }
        communities.settle(now)
    }

    private fun days(): List<LocalDate> = utcDay(now()).let { today -> (6 downTo 0).map { today.minusDays(it.toLong()) } }

    private fun profile(me: Account): JSONObject {
        val days = JSONArray()
        for (day in days()) {
            val entries = me.ledger.filter { utcDay(it.at) == day }
            days.put(JSONObject().put("date", day.toString())
                .put("earned_hundredths", entries.filter { it.kind == "session" }.sumOf { it.amount })
                .put("ad_hundredths", entries.filter { it.kind == "ad" }.sumOf { it.amount }))
        }
        return JSONObject().put("username", me.username).put("referral_code", me.referralCode).put("level", me.level)
            .put("server_time", now().toString()).put("balance_hundredths", me.balance)
            .put("transferable_hundredths", me.transferable).put("ad_locked_hundredths", me.adLocked)
            .nullable("session", me.running?.let {
                JSONObject().put("started_at", it.start.toString()).put("ends_at", it.end.toString()).put("reward_hundredths", it.reward)
            })
            .put("days", days)
    }

    private fun weekly(me: Account): JSONObject {
        val days = days()
        val list = JSONArray()
        var total = 0L
        val active = days.map { day ->
            me.sessions.any { utcDay(it.start) == day || (it.settled && utcDay(it.end) == day) }
        }
        days.forEachIndexed { index, day ->
            val earned = me.ledger.filter { utcDay(it.at) == day }.sumOf { it.amount }
            total += earned
            list.put(JSONObject().put("date", day.toString()).put("earned_hundredths", earned).put("active", active[index]))
        }
        // Each badge with the time it was reached, listed oldest first.
        val completions = me.sessions.filter { it.settled }.map { it.end }.sorted()
        val badges = listOfNotNull(
            completions.getOrNull(0)?.let { "first_session" to it },
            completions.getOrNull(6)?.let { "seven_sessions" to it },
            completions.getOrNull(19)?.let { "level_five" to it },
            if (active.all { it }) "active_week" to days.last().atStartOfDay().toInstant(ZoneOffset.UTC) else null,
        ).sortedBy { it.second }.map { it.first }
        return JSONObject().put("timezone", "UTC").put("period_start", days.first().toString()).put("period_end", days.last().toString())
            .put("generated_at", now().toString()).put("username", me.username).put("referral_code", me.referralCode)
            .put("balance_hundredths", me.balance).put("level", me.level)
            .put("earned_hundredths", total).put("days", list).put("badges", JSONArray(badges))
    }

    companion object {
        const val SESSION_REWARD = 1000L
        const val AD_REWARD = 25L
    }
}

/** Runs the server: `--port N`, `--update-file PATH --update-version N`, `--terms FILE`. */
fun main(args: Array<String>) {
    fun option(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StubServer(
        port = option("--port")?.toInt() ?: 8787,
        updateFile = option("--update-file")?.let(::File),
        updateVersion = option("--update-version")?.toInt() ?: 0,
        termsText = option("--terms")?.let { File(it).readText() },
    ).start()
    println("Server replacement listening on http://localhost:${server.port}/")
    Thread.currentThread().join()
}
