/*
 * Tracks a per-device free trial and a stored license activation, keeping both as HMAC-signed text
 * lines that are mirrored into private shared preferences and a hidden file in the app's files
 * directory. Each evaluation rebuilds one record by merging every line that verifies against a key
 * derived from the device id and package, then reports the device as licensed, in an active trial,
 * or expired. The latest clock time seen is stored, so a clock moved back past a tolerance latches
 * expiry. Activation saves overwrite both stores and bump a StateFlow counter that observers can
 * watch. The Context-taking methods only gather the device id, package, files directory and
 * preference accessors and pass them to internal core functions.
 */
package com.fenlalor.storesystem.data.local

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Suppress("SpellCheckingInspection")
object LicenseTrialManager {

    private const val PREFS_NAME = "fenlalor_license_prefs"
    /**
     * The leading dot makes the name hidden on Unix-like file systems; the file holds the same
     * signed lines as the preferences.
     */
    private const val META_FILE_NAME = ".fenlalor_lic_meta"
    /**
     * 3*24*60*60*1000 = 259,200,000 ms.
     */
    const val TRIAL_DURATION_MS = 3L * 24L * 60L * 60L * 1000L
    /**
     * 15 minutes: a current time this far below the stored latest-seen time is treated as a clock
     * set back.
     */
    private const val CLOCK_BACK_TOLERANCE_MS = 15L * 60L * 1000L

    /**
     * Mutable target that parseStateLine merges verified lines into; zero and blank defaults mean
     * nothing was read, and startMs <= 0 marks that no trial has started yet.
     */
    private data class StoredRecord(
        var startMs: Long = 0L,
        var maxSeenMs: Long = 0L,
        var expiredLatch: Boolean = false,
        var licensed: Boolean = false,
        var username: String = "",
        var serial: String = "",
        var planType: String = "",
        var activationSource: String = "",
        var activatedAt: String = "",
        var endDate: String = "",
    )

    /**
     * Only saveActivationCore calls this; evaluation never changes the tick.
     */
    private fun bumpLicenseTick() {
        // يُعلم المستمعين أن حالة الترخيص تغيّرت.
        _licenseChangedTick.value = _licenseChangedTick.value + 1L
    }

    /**
     * Prefers the Android ID in upper case; if reading it throws or it is blank, falls back to the
     * first 8 bytes of a SHA-256 of manufacturer, model and package. The result feeds the signing
     * seed, so a changed id makes every stored line fail verification.
     */
    fun getDeviceHwid(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrElse { "" }.orEmpty().trim()
        if (androidId.isNotBlank()) {
            return "AND-${androidId.uppercase(Locale.US)}"
        }
        val js = Build.MANUFACTURER + "-" + Build.MODEL + "-" + context.packageName
        val digest = MessageDigest.getInstance("SHA-256").digest(js.toByteArray(Charsets.UTF_8))
        // Formatter prints a negative Byte as unsigned for X, so 8 bytes always give 16 hex
        // characters.
        val short = digest.take(8).joinToString("") { "%02X".format(it) }
        return "AND-$short"
    }

    /**
     * Hashes the seed with SHA-256 into a 32-byte key and returns the HMAC-SHA256 of the payload
     * as 64 lower-case hex characters; reading and writing both use it, so signatures are checked
     * by plain string equality.
     */
    private fun computeHmacWithSeed(seed: String, payload: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val raw = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
        return raw.joinToString("") { "%02x".format(it) }
    }

    /**
     * Binds every signature to the device id, package and SALT; a change to any of them
     * invalidates all stored lines.
     */
    private fun seedFor(hwid: String, pkg: String): String = "$hwid|$pkg|$SALT"

    /**
     * Pipe separates fields and newline separates records in storage, so both are replaced to keep
     * a fixed field count per line; e.g. "a|b\n" becomes "a/b".
     */
    private fun cleanPipe(s: String?): String = (s ?: "")
        .replace("|", "/")
        .replace("\n", " ")
        .replace("\r", "")
        .trim()

    /**
     * Drops a CLOUD: prefix, then keeps only the last four characters behind ****; e.g.
     * "CLOUD:****1234" stays "****1234" and "ABCD-9876" becomes "****9876", while a blank
     * remainder returns PC-VERIFIED.
     */
    private fun formatMaskedSerial(rawSerial: String): String {
        var serial = rawSerial.removePrefix("CLOUD:").trim()
        if (serial.isBlank()) return "PC-VERIFIED"
        if (!serial.startsWith("****") && serial.length > 4) {
            serial = "****" + serial.takeLast(4)
        }
        return serial
    }

    /**
     * Merges one line into out only when its field count, tag and HMAC all match, and silently
     * ignores anything else. Because it merges instead of replacing, reading several copies keeps
     * the earliest start, the largest latest-seen time and any set latch, so removing one store
     * does not reset the trial.
     */
    private fun parseStateLine(seed: String, line: String, out: StoredRecord) {
        val parts = line.split("|")
        if (parts.size == 5 && parts[0] == "TRIAL") {
            val start_ms = parts[1].toLongOrNull() ?: 0L
            val max_seen = parts[2].toLongOrNull() ?: 0L
            val latch = parts[3]
            // A missing or unparseable start is rejected before the signature is even computed.
            if (start_ms <= 0L) return
            // The payload is rebuilt from the parsed numbers, so a field such as "0012" parses to
            // 12, produces a different payload and fails the check.
            val payload = "TRIAL|$start_ms|$max_seen|$latch"
            val expectedSig = computeHmacWithSeed(seed, payload)
            if (parts[4] != expectedSig) return
            // The earliest valid start wins across copies, so a later-started copy cannot extend
            // the trial.
            if (out.startMs <= 0L || start_ms < out.startMs) out.startMs = start_ms
            if (max_seen > out.maxSeenMs) out.maxSeenMs = max_seen
            if (latch == "1") out.expiredLatch = true
            return
        }

        // Older activation layout without source or dates; it sets the source to "serial" only
        // when no earlier line has already set one.
        if (parts.size == 5 && parts[0] == "ACT") {
            val username = parts[1]
            val serial = parts[2]
            val planType = parts[3]
            if (username.isBlank() || serial.isBlank()) return
            val payload = "ACT|$username|$serial|$planType"
            val expectedSig = computeHmacWithSeed(seed, payload)
            if (parts[4] != expectedSig) return
            out.licensed = true
            out.username = username
            out.serial = serial
            out.planType = planType
            if (out.activationSource.isBlank()) out.activationSource = "serial"
            return
        }

        // Eight fields: tag, four activation fields, activation time, end date and signature.
        if (parts.size == 8 && parts[0] == "CACT") {
            val username = parts[1]
            val serial = parts[2]
            val planType = parts[3]
            val source = parts[4]
            val activatedAt = parts[5]
            val endDate = parts[6]
            if (username.isBlank() || serial.isBlank()) return
            // Signature for cloud/desktop-origin activation metadata.
            val payload = "CACT|$username|$serial|$planType|$source|$activatedAt|$endDate"
            val expectedSig = computeHmacWithSeed(seed, payload)
            if (parts[7] != expectedSig) return
            out.licensed = true
            out.username = username
            out.serial = serial
            out.planType = planType
            // A blank source defaults to desktop_sync here, whereas an ACT line defaults to
            // serial.
            out.activationSource = source.ifBlank { "desktop_sync" }
            out.activatedAt = activatedAt
            out.endDate = endDate
        }
    }

    /**
     * Reads the preference trial line, then the preference activation line, then every line in the
     * meta file. For activation string fields the last verified line wins, so file contents
     * override preference contents when both verify.
     */
    private fun readDualState(seed: String, filesDir: File?, prefGet: (String) -> String): StoredRecord {
        val rec = StoredRecord()

        prefGet("trial_rec").let { if (it.isNotBlank()) parseStateLine(seed, it, rec) }
        prefGet("act_rec").let { if (it.isNotBlank()) parseStateLine(seed, it, rec) }

        val metaFile = filesDir?.let { File(it, META_FILE_NAME) }
        if (metaFile != null && metaFile.exists()) {
            // Read errors are swallowed, so a missing or unreadable file simply leaves the
            // preference values in place.
            runCatching {
                metaFile.readLines(Charsets.UTF_8).forEach { line ->
                    if (line.isNotBlank()) parseStateLine(seed, line.trim(), rec)
                }
            }
        }
        return rec
    }

    /**
     * Always writes a freshly signed trial line. It writes an activation line only when the record
     * is licensed with a non-blank username and serial, using ACT when source, activation time and
     * end date are all blank and CACT otherwise.
     */
    private fun writeDualState(seed: String, filesDir: File?, prefPut: (String, String?) -> Unit, rec: StoredRecord) {
        val expired = if (rec.expiredLatch) "1" else "0"
        val payload = "TRIAL|${rec.startMs}|${rec.maxSeenMs}|$expired"
        val sig = computeHmacWithSeed(seed, payload)
        val trialLine = "$payload|$sig"

        var actLine: String? = null
        if (rec.licensed && rec.username.isNotBlank() && rec.serial.isNotBlank()) {
            val username = cleanPipe(rec.username)
            val serial = cleanPipe(rec.serial)
            // Defaults match the ones evaluateCore reports, so a blank plan is stored and shown as
            // pro.
            val planType = cleanPipe(rec.planType.ifBlank { "pro" })
            actLine = if (rec.activationSource.isBlank() && rec.activatedAt.isBlank() && rec.endDate.isBlank()) {
                val ap = "ACT|$username|$serial|$planType"
                val actSig = computeHmacWithSeed(seed, ap)
                "$ap|$actSig"
            } else {
                val source = cleanPipe(rec.activationSource.ifBlank { "serial" })
                val activatedAt = cleanPipe(rec.activatedAt)
                val endDate = cleanPipe(rec.endDate)
                val ap = "CACT|$username|$serial|$planType|$source|$activatedAt|$endDate"
                val actSig = computeHmacWithSeed(seed, ap)
                "$ap|$actSig"
            }
        }

        prefPut("trial_rec", trialLine)
        // A null value removes act_rec, so writing an unlicensed record also clears any old
        // activation line from preferences.
        prefPut("act_rec", actLine)

        runCatching {
            // Because runCatching is inline, this return leaves writeDualState itself and skips
            // the file when there is no files directory.
            val metaFile = filesDir?.let { File(it, META_FILE_NAME) } ?: return
            val blob = buildString {
                append(trialLine)
                append("\n")
                if (!actLine.isNullOrBlank()) {
                    append(actLine)
                    append("\n")
                }
            }
            // writeText replaces the whole file; failures are swallowed, leaving the preferences
            // as the only updated copy.
            metaFile.writeText(blob, Charsets.UTF_8)
        }
    }

    /**
     * Rounds down to whole minutes with a minimum of one, then picks a days-and-hours,
     * hours-and-minutes or minutes-only phrase; e.g. 90,000,000 ms is 1500 min, so 1 day and 1
     * hour, which takes the one-day branch.
     */
    fun formatRemainingAr(remainingMs: Long): String {
        if (remainingMs <= 0L) return "انتهت الفترة التجريبية"
        val totalMins = maxOf(1L, remainingMs / 60000L)
        // For positive minute counts this floor equals integer division by 1440.
        val days = floor(totalMins / 1440.0).toInt()
        val hours = ((totalMins % 1440L) / 60L).toInt()
        val mins = (totalMins % 60L).toInt()
        return when {
            days >= 2 -> "متبقي $days يوم و$hours ساعة"
            days == 1 -> "متبقي يوم واحد و$hours ساعة"
            hours >= 1 -> "متبقي $hours ساعة و$mins دقيقة"
            else -> "متبقي $mins دقيقة"
        }
    }

    fun evaluate(context: Context): DeviceLicenseStatus = evaluateAt(context, System.currentTimeMillis(), true)

    /**
     * nowMs can be injected, and persist=false makes the evaluation read-only.
     */
    fun evaluateAt(context: Context, nowMs: Long, persist: Boolean = true): DeviceLicenseStatus {
        val hwid = getDeviceHwid(context)
        // A blank package name falls back to a fixed value so the seed stays stable.
        val pkg = context.packageName.orEmpty().ifBlank { "com.fenlalor.storesystem" }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return evaluateCore(
            hwid = hwid,
            pkg = pkg,
            filesDir = context.filesDir,
            prefGet = { k -> prefs?.getString(k, "") ?: "" },
            prefPut = { k, v ->
                val edit = prefs?.edit()
                if (edit != null) {
                    // A null value removes the key; apply commits asynchronously, so the file
                    // write can finish before the preferences do.
                    if (v == null) edit.remove(k) else edit.putString(k, v)
                    edit.apply()
                }
            },
            nowMs = nowMs,
            persist = persist,
        )
    }

    internal fun evaluateCore(
        hwid: String,
        pkg: String,
        filesDir: File?,
        prefGet: (String) -> String,
        prefPut: (String, String?) -> Unit,
        nowMs: Long,
        persist: Boolean = true,
    ): DeviceLicenseStatus {
        val seed = seedFor(hwid, pkg)
        val rec = readDualState(seed, filesDir, prefGet)
        // A verified activation short-circuits: there is no clock check, no trial fields are
        // reported, and nothing is written.
        if (rec.licensed) {
            return DeviceLicenseStatus(
                isLicensed = true,
                isTrialActive = false,
                isExpired = false,
                remainingTextAr = "النسخة مرخّصة ومفعّلة بالكامل",
                shortBadgeAr = "حساب مفعّل",
                deviceHwid = hwid,
                licensedUsername = rec.username,
                serialMasked = formatMaskedSerial(rec.serial),
                planType = rec.planType.ifBlank { "pro" },
                activationSource = rec.activationSource.ifBlank { "serial" },
                activatedAt = rec.activatedAt,
                endDate = rec.endDate,
            )
        }

        // The first evaluation starts the trial now; with persist=false nothing is saved, so every
        // such call sees a fresh trial.
        if (rec.startMs <= 0L) {
            rec.startMs = nowMs
            rec.maxSeenMs = nowMs
            if (persist) writeDualState(seed, filesDir, prefPut, rec)
        }

        // E.g. latest-seen 10:00 and now 09:50 gives 10:05, which is not below 10:00, so the clock
        // is trusted; now 09:40 gives 09:55 < 10:00, so it is not.
        val clockTrusted = !(nowMs + CLOCK_BACK_TOLERANCE_MS < rec.maxSeenMs)
        if (!clockTrusted) {
            // Setting the latch forces the expired branch below, which is also where it is saved.
            rec.expiredLatch = true
        }

        val endMs = rec.startMs + TRIAL_DURATION_MS
        val remainingMs = endMs - nowMs
        // If formatting fails the label is empty rather than throwing.
        val endDateLabel = runCatching {
            SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.forLanguageTag("ar")).format(Date(endMs))
        }.getOrDefault("")

        return if (!rec.expiredLatch && remainingMs > 0L) {
            // The latest-seen time only moves forward, and the state is rewritten only when it
            // does.
            if (persist && nowMs > rec.maxSeenMs) {
                rec.maxSeenMs = nowMs
                writeDualState(seed, filesDir, prefPut, rec)
            }
            // Rounds days up with a minimum of one; e.g. 100,000,000 ms is about 1.16 days, so the
            // badge shows 2.
            val daysLeft = maxOf(1, kotlin.math.ceil(remainingMs / 86400000.0).toInt())
            DeviceLicenseStatus(
                isLicensed = false,
                isTrialActive = true,
                isExpired = false,
                trialStartMs = rec.startMs,
                trialEndMs = endMs,
                remainingMs = remainingMs,
                remainingTextAr = formatRemainingAr(remainingMs),
                shortBadgeAr = "تجريبي $daysLeft يوم",
                trialEndFormatted = endDateLabel,
                deviceHwid = hwid,
            )
        } else {
            // Once saved, the latch keeps the trial expired even if the clock is corrected; only
            // saveActivationCore clears it.
            rec.expiredLatch = true
            // Never lowers the stored latest-seen time, even when the clock was set back.
            rec.maxSeenMs = maxOf(rec.maxSeenMs, nowMs)
            if (persist) writeDualState(seed, filesDir, prefPut, rec)
            DeviceLicenseStatus(
                isLicensed = false,
                isTrialActive = false,
                isExpired = true,
                clockTampered = !clockTrusted,
                trialStartMs = rec.startMs,
                trialEndMs = endMs,
                remainingMs = 0L,
                remainingTextAr = if (clockTrusted) "انتهت الـ 3 أيام المجانية" else "تاريخ الجهاز غير صحيح — يلزم التفعيل",
                shortBadgeAr = "انتهت التجربة",
                trialEndFormatted = endDateLabel,
                deviceHwid = hwid,
            )
        }
    }

    fun saveActivation(
        context: Context,
        username: String,
        serialKey: String,
        planType: String = "pro",
        activationSource: String = "serial",
        activatedAt: String = "",
        endDate: String = "",
    ) {
        val hwid = getDeviceHwid(context)
        val pkg = context.packageName.orEmpty().ifBlank { "com.fenlalor.storesystem" }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        saveActivationCore(
            hwid = hwid,
            pkg = pkg,
            filesDir = context.filesDir,
            prefGet = { k -> prefs?.getString(k, "") ?: "" },
            prefPut = { k, v ->
                val edit = prefs?.edit()
                if (edit != null) {
                    if (v == null) edit.remove(k) else edit.putString(k, v)
                    edit.apply()
                }
            },
            username = username,
            serialKey = serialKey,
            planType = planType,
            activationSource = activationSource,
            activatedAt = activatedAt,
            endDate = endDate,
        )
    }

    /**
     * Read-modify-write: keeps any existing trial start, advances the latest-seen time, clears the
     * latch, and replaces every activation field with cleaned values. It then rewrites both stores
     * and bumps the tick so observers re-evaluate.
     */
    internal fun saveActivationCore(
        hwid: String,
        pkg: String,
        filesDir: File?,
        prefGet: (String) -> String,
        prefPut: (String, String?) -> Unit,
        username: String,
        serialKey: String,
        planType: String = "pro",
        nowMs: Long = System.currentTimeMillis(),
        activationSource: String = "serial",
        activatedAt: String = "",
        endDate: String = "",
    ) {
        val seed = seedFor(hwid, pkg)
        val rec = readDualState(seed, filesDir, prefGet)
        // With no prior trial the start is set to now, so the trial line written next stays valid.
        if (rec.startMs <= 0L) rec.startMs = nowMs
        rec.maxSeenMs = maxOf(rec.maxSeenMs, nowMs)
        // The latch is cleared so the stored trial state no longer reads as expired.
        rec.expiredLatch = false
        rec.licensed = true
        rec.username = cleanPipe(username)
        rec.serial = cleanPipe(serialKey)
        rec.planType = cleanPipe(planType.ifBlank { "pro" })
        rec.activationSource = cleanPipe(activationSource.ifBlank { "serial" })
        rec.activatedAt = cleanPipe(activatedAt)
        rec.endDate = cleanPipe(endDate)
        writeDualState(seed, filesDir, prefPut, rec)
        bumpLicenseTick()
    }

    fun saveAccountCloudActivation(
        context: Context,
        username: String,
        planType: String = "pro",
        serialMasked: String = "",
        source: String = "desktop_sync",
        activatedAt: String = "",
        endDate: String = "",
    ) {
        val hwid = getDeviceHwid(context)
        val pkg = context.packageName.orEmpty().ifBlank { "com.fenlalor.storesystem" }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        saveAccountCloudActivationCore(
            hwid = hwid,
            pkg = pkg,
            filesDir = context.filesDir,
            prefGet = { k -> prefs?.getString(k, "") ?: "" },
            prefPut = { k, v ->
                val edit = prefs?.edit()
                if (edit != null) {
                    if (v == null) edit.remove(k) else edit.putString(k, v)
                    edit.apply()
                }
            },
            username = username,
            planType = planType,
            serialMasked = serialMasked,
            source = source,
            activatedAt = activatedAt,
            endDate = endDate,
        )
    }

    /**
     * Fills blank input with defaults and forces a CLOUD: prefix on the serial, then delegates to
     * saveActivationCore; e.g. "****1234" is stored as "CLOUD:****1234" and displayed as
     * "****1234".
     */
    internal fun saveAccountCloudActivationCore(
        hwid: String,
        pkg: String,
        filesDir: File?,
        prefGet: (String) -> String,
        prefPut: (String, String?) -> Unit,
        username: String,
        planType: String = "pro",
        serialMasked: String = "",
        source: String = "desktop_sync",
        activatedAt: String = "",
        endDate: String = "",
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val user = cleanPipe(username).ifBlank { "cloud_account" }
        var serial = cleanPipe(serialMasked).ifBlank { "CLOUD:PC-VERIFIED" }
        if (!serial.startsWith("CLOUD:")) serial = "CLOUD:$serial"
        saveActivationCore(
            hwid = hwid,
            pkg = pkg,
            filesDir = filesDir,
            prefGet = prefGet,
            prefPut = prefPut,
            username = user,
            serialKey = serial,
            planType = planType,
            nowMs = nowMs,
            activationSource = source.ifBlank { "desktop_sync" },
            activatedAt = activatedAt,
            endDate = endDate,
        )
    }

    /**
     * Matches on the trimmed, lower-cased source code; any code not listed falls back to a generic
     * cloud-license label.
     */
    fun activationSourceLabelAr(source: String): String = when (source.trim().lowercase()) {
        "account_serial_match" -> "مرتبط بترخيص حسابك السحابي"
        "serial_user_match" -> "مرتبط بترخيص حساب العميل"
        "serial" -> "مفعّل بكود ترخيص مباشر"
        "account_activation", "desktop_sync" -> "مفعّل تلقائياً من برنامج الكمبيوتر"
        else -> "ترخيص سحابي موثّق"
    }

    /**
     * Blank and "pro" share one label, and unknown plans are shown trimmed and upper-cased.
     */
    fun planLabelAr(planType: String): String = when (planType.trim().lowercase()) {
        "pro", "" -> "النسخة الكاملة الاحترافية (PRO)"
        "enterprise", "vip" -> "الباقة الاحترافية الشاملة (VIP)"
        "yearly" -> "الاشتراك السنوي المفعّل"
        "monthly" -> "الاشتراك الشهري المفعّل"
        "lifetime" -> "الترخيص الدائم مدى الحياة"
        else -> planType.trim().uppercase()
    }

    /**
     * Mixed into every signing seed; changing it invalidates stored lines on every device.
     */
    private const val SALT = "TRIAL_GUARD_SALT_PLACEHOLDER"

    /**
     * Held in memory only, so it restarts at 0 in each process.
     */
    private val _licenseChangedTick = MutableStateFlow(0L)
    val licenseChangedTick: StateFlow<Long> = _licenseChangedTick.asStateFlow()
}
