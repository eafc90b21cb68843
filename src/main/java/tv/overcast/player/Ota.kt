package tv.overcast.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Over-the-air updates of the web interface. A manifest `<app>.json` beside
 * `<app>.zip` names the version and the zip's sha256, and is signed with the
 * key checked in [signed]. Versions unpack under files/ota/<version>; a bad
 * fetch, a bad signature, a missed deadline or a zip entry leaving its folder
 * all leave the web that came with the apk (or the one already in use).
 *
 * [start] runs at launch before the page shows; [watch] checks periodically
 * while the app runs.
 */
object Ota {
    private const val TAG = "OvercastOta"
    // Versions at or below this never replace the web bundled with the apk.
    private const val FLOOR = BuildConfig.WEB_VERSION
    // Launches a new version gets to reach [ready] before it is dropped.
    private const val TRIES = 3
    // How long the launch check may take before the page opens as it is.
    private const val LIVE_MS = 2 * 60_000L
    // Interval between background checks.
    private const val WATCH_MS = 30 * 60_000L
    // Minimum time since the last background check before [poke] runs one.
    private const val POKE_MS = 5 * 60_000L

    // Size limits for the manifest and the zip.
    private const val MAX_MANIFEST = 64 * 1024
    private const val MAX_ZIP = 150L shl 20

    private val watchMain = Handler(Looper.getMainLooper())
    private var watching: Runnable? = null
    private var lastTick = 0L

    private val fetching = AtomicBoolean(false)

    // where the manifest and zip live: the configured OTA url, or one built
    // from the server and code
    private val base get() = AppConfig.ota.ifEmpty {
        if (AppConfig.code.isNotEmpty() && AppConfig.server.isNotEmpty()) "${AppConfig.server}/${AppConfig.code}/ota" else null
    }
    private fun app() = "tv"

    // state lives in the "ota" preferences, unpacked versions under files/ota
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ota", Context.MODE_PRIVATE)
    private fun root(ctx: Context) = File(ctx.filesDir, "ota")

    private var picked = false
    private var pickedDir: File? = null

    /** a directory that holds index.html, or null for the web that
     *  came with the apk; picked once per process */
    @Synchronized
    fun dir(ctx: Context): File? {
        if (!picked) { pickedDir = pick(ctx); picked = true }
        return pickedDir
    }

    private fun pick(ctx: Context): File? {
        val p = prefs(ctx)
        var current = p.getLong("current", 0)
        val pending = p.getLong("pending", 0)
        var boots = p.getInt("boots", 0)
        // a downloaded version takes over and starts a fresh count
        if (pending > current && pending != p.getLong("failed", 0)) { current = pending; boots = 0 }
        // versions at or below the floor mean the web bundled with the apk
        if (current <= FLOOR) current = 0
        // a version that never reached `ready` in TRIES launches is marked
        // failed and removed, and the bundled web is used again
        if (current > 0 && ++boots > TRIES) {
            Log.w(TAG, "web $current never started in $TRIES launches: back to the app's own")
            p.edit().putLong("failed", current).putLong("current", 0).putLong("pending", 0).putInt("boots", 0).apply()
            File(root(ctx), current.toString()).deleteRecursively()
            return null
        }
        // The pending version is consumed here; boots is saved so every launch without ready
        // counts toward TRIES.
        p.edit().putLong("current", current).putLong("pending", 0).putInt("boots", boots).apply()
        val d = if (current > 0) File(root(ctx), current.toString()) else null
        // A version without index.html falls back to the bundled web but stays current.
        return d?.takeIf { File(it, "index.html").isFile }
    }

    /** Called once the page is up: resets the launch count and deletes
     *  version directories other than the current and pending ones. */
    @Synchronized
    fun ready(ctx: Context) {
        val p = prefs(ctx)
        p.edit().putInt("boots", 0).apply()
        val keep = setOf(p.getLong("current", 0), p.getLong("pending", 0)).map { it.toString() }
        // Only all-digit names are version directories, so .part directories and .zip files are
        // skipped.
        root(ctx).listFiles()?.forEach { f ->
            if (f.isDirectory && f.name.all(Char::isDigit) && f.name !in keep) f.deleteRecursively()
        }
    }

    /** Checks for an update at launch and calls [done] once, on the main
     *  thread, with the directory to load (null for the bundled web). While
     *  an update downloads, a caption over [root] shows its progress; if the
     *  check runs past [LIVE_MS] the page opens with what the TV already has. */
    fun start(act: Activity, root: FrameLayout, bg: Int, done: (File?) -> Unit) {
        val deflt = dir(act)
        val base = base ?: return done(deflt)

        val h = Handler(Looper.getMainLooper())
        // claimed by whichever of the fetch and the timeout finishes first
        val live = AtomicBoolean(false)
        var caption: TextView? = null

        // removes the caption, then hands the result to `done`
        val stop: (File?) -> Unit = { got ->
            h.post {
                caption?.let(root::removeView)
                done(got)
            }
        }

        // The fetch gives up reading at this time; the timer fires 5 s later as a backstop for a
        // fetch stuck in a blocking connect or read.
        val deadline = System.currentTimeMillis() + LIVE_MS
        h.postDelayed({
            if (live.compareAndSet(false, true)) { Log.i(TAG, "update: too slow, the page opens as it is"); stop(deflt) }
        }, LIVE_MS + 5_000)

        // shows text in the caption, unless the activity is finishing or the
        // result has already been claimed
        val label: (String) -> Unit = { text ->
            h.post {
                // Once the result is claimed the caption is removed, so a late label must not
                // bring it back.
                if (act.isFinishing || live.get()) return@post
                (caption ?: TextView(act).also {
                    it.setBackgroundColor(bg)
                    it.setTextColor(Color.WHITE)
                    it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    it.gravity = Gravity.CENTER
                    root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    caption = it
                }).text = text
            }
        }

        Thread({
            val got = try {
                // The claim lets the fetch put a version in use only if it beats the timeout;
                // otherwise the version stays pending.
                fetch(act.applicationContext, base, label, { live.compareAndSet(false, true) }, deadline)
            } catch (e: Throwable) {
                Log.i(TAG, "update: ${e.message}"); null
            }
            // A non-null result means the fetch already claimed the flag.
            if (got != null) stop(got)
            else if (live.compareAndSet(false, true)) stop(deflt)
        }, "ota").start()
    }

    /** Checks for updates every [WATCH_MS] while the app runs, and calls
     *  [onReady] on the main thread when a new version has been downloaded
     *  or is staged. */
    fun watch(act: Activity, onReady: () -> Unit) {
        val base = base ?: return
        val ctx = act.applicationContext

        fun attempt() {
            Thread({
                try {
                    // With no claim nothing is put in use and there is no deadline; a returned
                    // directory only means a version now waits.
                    val zip = fetch(ctx, base, {}, null, Long.MAX_VALUE)
                    // staged also covers a version left pending earlier, or one fetched while this
                    // call found another fetch running.
                    if (zip != null || staged(ctx)) { watchMain.post(onReady); return@Thread }
                } catch (e: Throwable) { Log.i(TAG, "watch: ${e.message}") }
            }, "ota-watch").start()
        }

        // Calling watch again replaces the old chain instead of running two.
        unwatch()
        val polls = object : Runnable {
            // lastTick marks when the check was started, not when its thread finished.
            override fun run() { attempt(); lastTick = System.currentTimeMillis(); watchMain.postDelayed(this, WATCH_MS) }
        }
        watching = polls
        // the first check comes a minute after watching starts
        watchMain.postDelayed(polls, 60_000L)
    }

    /** Runs the background check now if the last one was at least
     *  [POKE_MS] ago; the following checks keep their interval from there. */
    fun poke() {
        if (System.currentTimeMillis() - lastTick < POKE_MS) return
        // Reposting the runnable restarts the WATCH_MS interval from now; nothing happens before
        // watch or after unwatch.
        watching?.let { watchMain.removeCallbacks(it); watchMain.post(it) }
    }

    /** Stops the background checks. A staged version stays on disk. */
    fun unwatch() {
        watching?.let(watchMain::removeCallbacks)
        watching = null
    }

    /** Whether a newer version is unpacked and verified on disk, waiting to
     *  be put in use. */
    fun staged(ctx: Context): Boolean {
        val p = prefs(ctx)
        val pending = p.getLong("pending", 0)
        // A pending version must beat both the floor and the current one to count.
        return pending > maxOf(FLOOR, p.getLong("current", 0)) &&
            pending != p.getLong("failed", 0) &&
            File(File(root(ctx), pending.toString()), "index.html").isFile
    }

    /** Puts the staged version in use without a restart and returns its
     *  directory; null when nothing is staged. */
    @Synchronized
    fun apply(ctx: Context): File? {
        if (!staged(ctx)) return null
        val p = prefs(ctx)
        val pending = p.getLong("pending", 0)
        // counts as one launch until `ready` is called
        p.edit().putLong("current", pending).putLong("pending", 0).putInt("boots", 1).apply()
        val d = File(root(ctx), pending.toString())
        // Later dir() calls return this directory without picking again.
        pickedDir = d; picked = true
        Log.i(TAG, "web $pending in use (Update)")
        return d
    }

    /** Downloads, verifies and unpacks a newer version. Returns null when
     *  there is none, it is not usable, or another fetch is running; network
     *  and unpacking errors are thrown. When [claim] returns true the version
     *  is put in use at once; otherwise it is left pending, and returned only
     *  when there is no [claim] at all. */
    private fun fetch(ctx: Context, base: String, show: (String) -> Unit, claim: (() -> Boolean)?, endAt: Long): File? {
        // One fetch at a time across start and watch; a second caller gets null rather than
        // waiting.
        if (!fetching.compareAndSet(false, true)) return null

        try {
            return fetchOnce(ctx, base, show, claim, endAt)
        } finally { fetching.set(false) }
    }

    private fun fetchOnce(ctx: Context, base: String, show: (String) -> Unit, claim: (() -> Boolean)?, endAt: Long): File? {
        val p = prefs(ctx)
        val man = JSONObject(String(get("$base/${app()}.json", 3_000, 5_000, MAX_MANIFEST, endAt)))
        val version = man.getLong("version")
        val sha = man.getString("sha256").lowercase()
        // Comparing with pending too keeps an already staged version from being fetched again.
        val current = maxOf(FLOOR, maxOf(p.getLong("current", 0), p.getLong("pending", 0)))
        // A manifest without "app" reads as an empty string and is refused; only the last failed
        // version is remembered.
        if (man.optString("app") != app() || version <= current || version == p.getLong("failed", 0)) return null
        // The signature covers app, version and sha256, not size; the hash is what ties the zip to
        // the signed manifest.
        if (!signed(app(), version, sha, man.getString("sig"))) {
            Log.w(TAG, "manifest $version: bad signature")
            return null
        }

        show("Updating…")

        val size = man.optLong("size", 0)
        if (size > MAX_ZIP) {
            Log.w(TAG, "zip $version: $size bytes, over the limit")
            return null
        }
        // a manifest without a size is still held to MAX_ZIP
        val limit = if (size > 0) size else MAX_ZIP

        val root = root(ctx)
        root.mkdirs()
        val zip = File(root, "$version.zip")
        val digest = MessageDigest.getInstance("SHA-256")
        var got = 0L
        var shown = -1
        open("$base/${app()}.zip", 10_000, 30_000).also { c ->
            try {
                c.inputStream.use { input ->
                    zip.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            got += n
                            // The check comes before the write, so the file never holds more than
                            // limit bytes.
                            if (got > limit) throw IOException("zip $version: more than $limit bytes")
                            if (System.currentTimeMillis() > endAt) throw IOException("zip $version: too slow, the page opens as it is")
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                            // a percentage only when the manifest gives a size
                            val pct = if (size > 0) (got * 100 / size).toInt().coerceIn(0, 100) else -1
                            // The caption only updates when the percentage changes, at most 101
                            // times.
                            if (pct >= 0 && pct != shown) { shown = pct; show("Updating… $pct%") }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including the deadline, removes the partial zip.
                zip.delete()
                throw e
            } finally { c.disconnect() }
        }

        // sha was lowercased when read, matching the lowercase hex here; an explicit size of 0
        // must also match the file length.
        if (digest.digest().joinToString("") { "%02x".format(it) } != sha ||
            man.has("size") && zip.length() != man.getLong("size")) {
            zip.delete()
            Log.w(TAG, "zip $version: hash or size differs")
            return null
        }

        // Leftovers from an interrupted unpack are cleared first.
        val part = File(root, "$version.part").apply { deleteRecursively(); mkdirs() }
        // The trailing separator stops a sibling such as "<version>.part2" passing the prefix
        // test; canonical paths resolve ".." and symlinks.
        val prefix = part.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val f = File(part, e.name)
                if (!f.canonicalPath.startsWith(prefix)) throw SecurityException("zip entry outside: ${e.name}")
                if (e.isDirectory) f.mkdirs()
                else { f.parentFile?.mkdirs(); f.outputStream().use { zin.copyTo(it) } }
            }
        }
        zip.delete()

        // A rename onto an existing non-empty directory fails, so the old copy goes first.
        val dest = File(root, version.toString()).apply { deleteRecursively() }
        // A version without index.html is never recorded.
        if (!File(part, "index.html").isFile || !part.renameTo(dest)) {
            part.deleteRecursively()
            return null
        }
        // claimed: in use at once; otherwise pending for the next launch or `apply`
        if (claim != null && claim()) {
            p.edit().putLong("current", version).putLong("pending", 0).putInt("boots", 1).apply()
            // Locked on the object, like dir and apply, which read and set the same fields.
            synchronized(this) { pickedDir = dest; picked = true }
            Log.i(TAG, "web $version in use")
            return dest
        }
        p.edit().putLong("pending", version).apply()
        Log.i(TAG, "web $version downloaded, waiting")
        return if (claim == null) dest else null // without a claim the caller is told a version is waiting
    }

    // verifies the manifest signature over app, version and sha256 with the release key
    private fun signed(app: String, version: Long, sha: String, sig: String): Boolean = try {
        // The release public key, base64 of X.509 SubjectPublicKeyInfo DER.
        val der = Base64.decode(BuildConfig.OTA_KEY, Base64.DEFAULT)
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)))
            // These bytes must match what was signed exactly, including the trailing newline and
            // the lowercase hash.
            update("overcast-ota\n$app\n$version\n$sha\n".toByteArray())
        }.verify(Base64.decode(sig, Base64.DEFAULT))
    } catch (e: Exception) { false }

    private fun open(url: String, connect: Int, read: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connect; readTimeout = read
            setRequestProperty("Cache-Control", "no-cache")
            // Reading responseCode makes the request; any status but 200 is an error.
            if (responseCode != 200) { disconnect(); throw IOException("$url: HTTP $responseCode") }
        }

    // reads at most `limit` bytes, giving up once `endAt` has passed
    private fun get(url: String, connect: Int, read: Int, limit: Int, endAt: Long): ByteArray =
        open(url, connect, read).let { c ->
            try { c.inputStream.use {
                ByteArrayOutputStream().also { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = it.read(buf)
                        if (n < 0) break
                        // The check comes before the write, so the buffer never passes limit.
                        if (out.size() + n > limit) throw IOException("$url: over $limit bytes")
                        // The deadline is checked only between reads; a single read can block up
                        // to the read timeout.
                        if (System.currentTimeMillis() > endAt) throw IOException("$url: too slow")
                        out.write(buf, 0, n)
                    }
                }.toByteArray()
            } } finally { c.disconnect() }
        }
}
