package com.pellavio.app

import android.os.Debug
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Speicher-Watchdog: schreibt den Heap-/Native-Speicher periodisch ins
 * eigene Log (inkl. aktuellem Bildschirm und laufendem Anruf).
 *
 * Bewusst billig: ein periodischer Scheduler, Logs nur, wenn der Heap sich deutlich
 * bewegt oder hoch ist.
 */
object MemoryMonitor {

    private const val MB = 1024L * 1024L
    private const val TICK_MS = 2_000L           // Polling-Intervall die Überprüfung kostet praktisch nichts
    private const val STARTUP_WINDOW_MS = 60_000L // in den ersten 60 s wird jeder Tick geloggt (der Startpeak)
    private const val IDLE_HEARTBEAT_MS = 30_000L // sonst ab 50 % Heap max. ein Heartbeat alle 30 s
    private const val CALL_HEARTBEAT_MS = 20_000L // ein CALL Heartbeat alle 20 s...
    private const val CALL_DELTA_BYTES = 4L * MB  // ... oder sofort, wenn sich der Heap um mind. 4 MB bewegt

    @Volatile private var started = false
    private var startMs = 0L

    // Aktuell sichtbarer Bildschirm, in jeden Snapshot aufgenommen.
    @Volatile var currentScreen: String? = null
        private set

    // Kurzes Label zum laufenden Anruf, sonst null; in jeden Snapshot aufgenommen.
    @Volatile var callInfo: String? = null
        private set

    private var lastLoggedUsed = 0L
    private var lastLogMs = 0L

    /** Startet den Monitor; weitere Aufrufe werden ignoriert. */
    fun start() {
        if (started) return
        started = true
        startMs = SystemClock.elapsedRealtime()
        val rt = Runtime.getRuntime()
        LetheLogger.i("MEM", "Monitor gestartet, Heap-Limit ${rt.maxMemory() / MB} MB")
        // Daemon thread, so the monitor never keeps the process alive; fixed delay starts the next
        // tick 2 s after the previous one finishes.
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "lethe-mem-monitor").apply { isDaemon = true }
        }.scheduleWithFixedDelay({ tick() }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    /** Loggt nur bei einer echten Änderung. */
    fun setScreen(route: String?) {
        if (route == currentScreen) return
        currentScreen = route
        LetheLogger.i("NAV", "Bildschirm: ${route ?: "-"} | ${snapshot()}")
    }

    /** Setzt das Anruf-Label und schreibt bei einer Änderung sofort einen Snapshot. */
    fun setCallInfo(info: String?) {
        if (info == callInfo) return
        callInfo = info
        LetheLogger.i("MEM", snapshot())
        // Resetting both baselines stops the next tick from logging a duplicate heartbeat or
        // delta.
        lastLogMs = SystemClock.elapsedRealtime()
        lastLoggedUsed = usedHeap()
    }

    /**
     * For example, total 200 MB and free 50 MB give 150 MB.
     */
    private fun usedHeap(): Long {
        val rt = Runtime.getRuntime()
        return rt.totalMemory() - rt.freeMemory()
    }

    /** Einzeiliger Speicherzustand für Logs. */
    fun snapshot(): String {
        return try {
            val rt = Runtime.getRuntime()
            val used = rt.totalMemory() - rt.freeMemory()
            // Integer percent, for example 150 MB of 256 MB gives 58.
            val pct = (used * 100 / rt.maxMemory())
            val gc = Debug.getRuntimeStat("art.gc.gc-count") ?: "?"
            "heap ${used / MB}/${rt.maxMemory() / MB} MB (${pct}%) " +
                "native ${Debug.getNativeHeapAllocatedSize() / MB} MB " +
                "threads ${Thread.activeCount()} gc $gc " +
                "screen=${currentScreen ?: "-"} call=${callInfo ?: "-"}"
        } catch (t: Throwable) {
            "snapshot fehlgeschlagen"
        }
    }

    private fun tick() {
        try {
            val now = SystemClock.elapsedRealtime()
            val rt = Runtime.getRuntime()
            val used = rt.totalMemory() - rt.freeMemory()
            val pct = used * 100 / rt.maxMemory()
            val sinceLog = now - lastLogMs

            // About 30 snapshots in the first 60 s.
            val inStartup = (now - startMs) < STARTUP_WINDOW_MS
            // Logged as a warning on every tick while at or above 75 %.
            val hot = pct >= 75                       // nahe am Limit immer loggen ... 
            val callHeartbeat = callInfo != null                 // im Call alle 20 s...
                && sinceLog >= CALL_HEARTBEAT_MS
            val bigCallDelta = callInfo != null
                && abs(used - lastLoggedUsed) >= CALL_DELTA_BYTES
            // Outside a call and below 50 %, nothing is logged after the startup window.
            val normalHeartbeat = callInfo == null
                && (pct >= 50 && sinceLog >= IDLE_HEARTBEAT_MS)

            if (inStartup || hot || callHeartbeat || bigCallDelta || normalHeartbeat) {
                if (hot) LetheLogger.w("MEM", snapshot()) else LetheLogger.i("MEM", snapshot())
                lastLogMs = now
                lastLoggedUsed = used
            }
        } catch (t: Throwable) {
            // Der Watchdog darf niemals abstürzen.
        }
    }
}
