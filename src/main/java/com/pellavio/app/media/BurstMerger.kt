/*
 * Fuses a burst of JPEG frames into one JPEG, using the sharpest frame as reference and blending
 * matching partner frames into it with per-pixel weights. mergeToFile drives the flow: it reads
 * each frame's bounds, picks one sample size, runs analyze on grey proxies to get the reference
 * index and per-partner shifts, checks the heap, then has mergeStrips decode and blend reference
 * and partners strip by strip. Single frames and each fallback (no proxy, no partner, too little
 * heap, a caught failure) copy one frame's original bytes instead. The written file then gets an
 * EXIF orientation from that frame's rotationDegrees.
 */
package com.pellavio.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.media.ExifInterface
import android.os.Build
import android.os.SystemClock
import java.io.File
import timber.log.Timber

/**
 * Verrechnet eine kurze Serie zu EINEM JPEG.
 *
 * Ausgangsbild ist das SCHÄRFSTE Bild der Serie (gemessen auf Vorschau-Proxies) — die Bildgeometrie
 * bleibt damit genau die eines normalen Treffers. Die übrigen Bilder gleicher Größe und Drehung werden
 * gegen diese Referenz ausgerichtet und gewichtet eingerechnet; wo ein Frame abweicht (Geisterobjekte),
 * fällt sein Gewicht zur Randtoleranz hin aus — er verschwindet, ohne dass etwas fremd druntersteht.
 *
 * Speicher: Referenz und Partnerbilder werden über BitmapRegionDecoder streifenweise gelesen. Reicht
 * der Speicher nicht oder schlägt das Verrechnen fehl, wird das schärfste Einzelbild geschrieben.
 * Ergebnis: EIN JPEG mit EXIF-Orientierung.
 */
object BurstMerger {

    private const val TAG = "LETHE_CAM"
    private const val W_MAX = 16            // höchstes Konsenz-Gewicht pro Frame
    private const val GHOST_T0 = 24         // bis hierhin volles Gewicht
    private const val GHOST_T1 = 56         // ab hier Geisterdifferenz, Gewicht 0
    private const val STRIP_ROWS = 256      // Zeilen pro Streifen
    private const val MAX_MERGE_PIXELS = 16_000_000L  // darüber beim Verrechnen stärker herunterskalieren
    private const val MIN_SHARPNESS_RATIO = 0.75      // Mindestschärfe eines Partnerbilds relativ zur Referenz
    private const val COARSE_RANGE = 12                // Verschiebungssuche auf dem 1:4-Raster: ±px, Stride 2
    private const val FINE_RANGE = 4                   // Verfeinerung auf dem Proxy-Raster: ±px, Stride 3

    /**
     * Grey proxy: w*h luma bytes, row-major, read back as unsigned with and 0xFF.
     */
    private class Gray(val w: Int, val h: Int, val px: ByteArray)

    /** Ergebnis: true = die Datei ist nun ein verrechnetes JPEG. */
    fun mergeToFile(frames: List<CapturedJpeg>, out: File): Boolean {
        /**
         * An empty list throws IllegalArgumentException; a single frame is copied unchanged and
         * reported as not merged.
         */
        require(frames.isNotEmpty())
        val t0 = SystemClock.elapsedRealtime()
        if (frames.size == 1) {
            writeSingle(frames[0], out); return false
        }
        /**
         * Only headers are read here; frames whose size or rotation differs from frame 0 are left
         * out of usable, so frame 0 itself always stays in it.
         */
        val bounds = frames.map { boundsOf(it.bytes) }
        val (bw, bh) = bounds[0]
        val usable = frames.indices.filter { bounds[it] == bounds[0] && frames[it].rotationDegrees == frames[0].rotationDegrees }
        // Ein Wert für Analyse UND Verrechnung.
        var mergeSample = 1
        /**
         * Doubles until the sampled pixel count is at most MAX_MERGE_PIXELS, e.g. 6000x4000 = 24M
         * pixels gives mergeSample 2 and 3000x2000 = 6M.
         */
        while ((bw / mergeSample).toLong() * (bh / mergeSample) > MAX_MERGE_PIXELS) mergeSample *= 2
        /**
         * Only OutOfMemoryError is caught here; other exceptions from decoding reach the caller.
         */
        val analysis = try {
            analyze(frames, usable, mergeSample)
        } catch (e: OutOfMemoryError) {
            Timber.tag(TAG).w("Serie: zu wenig Speicher für die Analyse")
            null
        }
        if (analysis == null) {
            writeSingle(frames[usable.firstOrNull() ?: 0], out); return false
        }
        val (refIdx, shifts) = analysis
        /**
         * Empty when every partner failed the sharpness or size check in analyze.
         */
        if (shifts.isEmpty()) {
            // Kein Partnerbild trug — nicht „verrechnen" spielen, ehrlich bleiben.
            Timber.tag(TAG).d("Serie: nur ein scharfes Bild, keine Verrechnung")
            writeSingle(frames[refIdx], out); return false
        }
        val mw = bw / mergeSample
        val mh = bh / mergeSample
        // Grobe Speicherprüfung: Ergebnis-Bitmap + sechs Streifenpuffer + 16 MB Reserve.
        val need = mw.toLong() * mh * 4 + STRIP_ROWS.toLong() * mw * 4 * 6 + 16L * 1024 * 1024
        val rt = Runtime.getRuntime()
        /**
         * Heap still available: the VM limit minus the memory currently in use.
         */
        val freeHeap = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())
        if (freeHeap < need) {
            Timber.tag(TAG).w("Serie: zu wenig Speicher (${need / 1_048_576} MB nötig), nehme schärfstes Einzelbild")
            writeSingle(frames[refIdx], out); return false
        }
        return try {
            val merged = mergeStrips(frames, refIdx, shifts, mergeSample, mw, mh)
            // The JPEG written by compress carries no orientation tag, so writeOrientation adds it
            // afterwards from the reference frame.
            out.outputStream().use { merged.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            merged.recycle()
            writeOrientation(out, frames[refIdx].rotationDegrees)
            Timber.tag(TAG).d(
                "Serie: ${shifts.size + 1}/${frames.size} Bilder verrechnet (${mw}x$mh, Versatz $shifts) " +
                        "in ${SystemClock.elapsedRealtime() - t0} ms"
            )
            true
        } catch (e: Throwable) {
            // Verrechnen ist eine Zugabe — bei Fehlern bleibt das schärfste Einzelbild.
            if (e is Exception || e is OutOfMemoryError) {
                Timber.tag(TAG).e(e, "Serie: Verrechnen fehlgeschlagen, nehme schärfstes Einzelbild")
                writeSingle(frames[refIdx], out); false
            } else throw e
        }
    }

    /** Schärfste Referenz wählen und jeden anderen Frame gegen sie ausrichten. Bitmaps hier direkt recyceln;
     *  sie überleben in keinem inneren Objekt, das die Rückgabe überlebt. */
    private fun analyze(
        frames: List<CapturedJpeg>, usable: List<Int>, mergeSample: Int
    ): Pair<Int, Map<Int, Pair<Int, Int>>>? {
        val gray = HashMap<Int, Gray>()
        // Proxies use twice the merge sample size, so one proxy pixel spans 2x2 merge pixels;
        // frames BitmapFactory cannot decode are skipped.
        for (i in usable) {
            // Proxy im halben Verrechnungsmaßstab.
            decodeGray(frames[i].bytes, mergeSample * 2)?.let { gray[i] = it }
        }
        if (gray.isEmpty()) return null
        val sharpness = gray.mapValues { laplacianSharpness(it.value) }
        // Non-null because gray is non-empty; on equal scores the first entry in map order wins.
        val refIdx = sharpness.maxByOrNull { it.value }!!.key
        val refSharp = sharpness.getValue(refIdx)
        Timber.tag(TAG).d("Serie: Schärfe ${sharpness.toSortedMap().values.map { "%.1f".format(it) }}, Referenz #$refIdx")
        val ref = gray.getValue(refIdx)
        val ref4 = downscale4(ref)
        val shifts = LinkedHashMap<Int, Pair<Int, Int>>()
        for ((i, g) in gray) {
            // Example: a reference sharpness of 20.0 drops every partner scoring below 15.0.
            if (i == refIdx || sharpness.getValue(i) < refSharp * MIN_SHARPNESS_RATIO) continue
            if (g.w != ref.w || g.h != ref.h) continue
            // The coarse search spans ±12 on the 1:4 grids, i.e. ±48 proxy pixels; its result
            // times 4 centres the ±4 fine search on the full proxy.
            val coarse = bestShift(ref4, downscale4(g), 0, 0, COARSE_RANGE, 2)
            val fine = bestShift(ref, g, coarse.first * 4, coarse.second * 4, FINE_RANGE, 3)
            // Proxy-Verschiebung auf den Verrechnungsmaßstab (× 2) heben.
            shifts[i] = Pair(fine.first * 2, fine.second * 2)
        }
        return Pair(refIdx, shifts)
    }

    /**
     * Seeds each pixel with the reference colour at weight W_MAX, adds each partner's shifted
     * pixel with a weight that falls as its colour moves away from the reference, and stores the
     * rounded weighted mean. The caller owns the returned bitmap; on any throw it is recycled
     * here, and all region decoders are recycled in every case.
     */
    private fun mergeStrips(
        frames: List<CapturedJpeg>, refIdx: Int, shifts: Map<Int, Pair<Int, Int>>,
        mergeSample: Int, mw: Int, mh: Int
    ): Bitmap {
        val merged = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = mergeSample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoders = ArrayList<BitmapRegionDecoder>()
        try {
            val refDec = newDecoder(frames[refIdx].bytes).also { decoders.add(it) }
            val aux = shifts.map { (i, sh) -> Pair(newDecoder(frames[i].bytes).also { decoders.add(it) }, sh) }
            // Six buffers of one full strip each, reused for every strip; the last, shorter strip
            // only uses the first n entries.
            val stripPx = IntArray(mw * STRIP_ROWS)
            val auxPx = IntArray(mw * STRIP_ROWS)
            val ar = IntArray(mw * STRIP_ROWS); val ag = IntArray(mw * STRIP_ROWS)
            val ab = IntArray(mw * STRIP_ROWS); val wt = IntArray(mw * STRIP_ROWS)
            var y0 = 0
            while (y0 < mh) {
                val rows = minOf(STRIP_ROWS, mh - y0)
                val n = rows * mw
                decodeStrip(refDec, opts, mergeSample, y0, rows, mw, stripPx)
                for (k in 0 until n) {
                    val c = stripPx[k]
                    ar[k] = ((c shr 16) and 0xFF) * W_MAX
                    ag[k] = ((c shr 8) and 0xFF) * W_MAX
                    ab[k] = (c and 0xFF) * W_MAX
                    wt[k] = W_MAX
                }
                for ((dec, sh) in aux) {
                    val (dx, dy) = sh
                    // Partner rows matching reference rows y0 until y0+rows, clipped to the image;
                    // e.g. dy=-10 at y0=0 decodes partner rows 0..245 for reference rows 10..255.
                    val ay0 = maxOf(0, y0 + dy)
                    val ay1 = minOf(mh, y0 + rows + dy)
                    if (ay1 <= ay0) continue
                    decodeStrip(dec, opts, mergeSample, ay0, ay1 - ay0, mw, auxPx)
                    // Platzierung: Start der echten X-Überdeckung berechnen, keine Pixel verschieben.
                    val sx = maxOf(0, -dx); val ex = minOf(mw, mw - dx)
                    for (r in 0 until rows) {
                        val ay = y0 + r + dy
                        if (ay < ay0 || ay >= ay1) continue
                        var ri = r * mw + sx
                        // Position of partner pixel x+dx in auxPx, whose row 0 is partner row ay0.
                        var ai = (ay - ay0) * mw + sx + dx
                        for (x in sx until ex) {
                            val refC = stripPx[ri]
                            val c = auxPx[ai]
                            val rr = (c shr 16) and 0xFF; val gg = (c shr 8) and 0xFF; val bb = c and 0xFF
                            // Distance is the largest single-channel difference, so one strongly
                            // deviating channel is enough to mark a ghost.
                            val d = maxOf(
                                Math.abs(rr - ((refC shr 16) and 0xFF)),
                                Math.abs(gg - ((refC shr 8) and 0xFF)),
                                Math.abs(bb - (refC and 0xFF))
                            )
                            if (d < GHOST_T1) {
                                // Linear ramp: d=40 gives 16*(56-40)/32 = 8; from d=56 on the
                                // partner adds nothing and the reference alone fills that pixel.
                                val w = if (d <= GHOST_T0) W_MAX else W_MAX * (GHOST_T1 - d) / (GHOST_T1 - GHOST_T0)
                                ar[ri] += w * rr; ag[ri] += w * gg; ab[ri] += w * bb; wt[ri] += w
                            }
                            ri++; ai++
                        }
                    }
                }
                for (k in 0 until n) {
                    val w = wt[k]
                    val r = (ar[k] + w / 2) / w; val g = (ag[k] + w / 2) / w; val b = (ab[k] + w / 2) / w
                    stripPx[k] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
                // Each strip is written into merged once, with alpha forced opaque on the line
                // above.
                merged.setPixels(stripPx, 0, mw, 0, y0, mw, rows)
                y0 += rows
            }
        } catch (e: Throwable) {
            merged.recycle(); throw e
        } finally {
            decoders.forEach { it.recycle() }
        }
        return merged
    }

    private fun decodeStrip(
        dec: BitmapRegionDecoder, opts: BitmapFactory.Options, mergeSample: Int,
        y0: Int, rows: Int, mw: Int, buf: IntArray
    ) {
        // Merge-scale rows are scaled back to source pixels and clamped to the decoder's size, so
        // the last strip cannot run past the image.
        val region = Rect(0, y0 * mergeSample, minOf(mw * mergeSample, dec.width),
            minOf((y0 + rows) * mergeSample, dec.height))
        val bmp = dec.decodeRegion(region, opts)
            ?: throw IllegalStateException("decodeRegion lieferte null")
        try {
            // Copies at most mw x rows, because the sampled region can round to a slightly
            // different size; the bitmap is recycled even if getPixels throws.
            bmp.getPixels(buf, 0, mw, 0, 0, minOf(bmp.width, mw), minOf(bmp.height, rows))
        } finally {
            bmp.recycle()
        }
    }

    /** Beste Verschiebung Ref→Mov um (cx,cy) ±range/step; Bewertung = mittlere Graudifferenz, außen vor. */
    private fun bestShift(ref: Gray, mov: Gray, cx: Int, cy: Int, range: Int, step: Int): Pair<Int, Int> {
        var bestX = cx; var bestY = cy; var bestD = Double.MAX_VALUE
        for (dy in (cy - range)..(cy + range)) {
            for (dx in (cx - range)..(cx + range)) {
                val d = meanAbsDiff(ref, mov, dx, dy, step)
                if (d < bestD) { bestD = d; bestX = dx; bestY = dy }
            }
        }
        return Pair(bestX, bestY)
    }

    private fun meanAbsDiff(ref: Gray, mov: Gray, dx: Int, dy: Int, step: Int): Double {
        // Skips a 10% border of the reference and every sample whose shifted position leaves mov;
        // with no overlap the result is Double.MAX_VALUE, so that shift never wins.
        val mx = ref.w / 10; val my = ref.h / 10
        var sum = 0L; var n = 0
        var y = my
        while (y < ref.h - my) {
            val yy = y + dy
            if (yy in 0 until mov.h) {
                val rowRef = y * ref.w; val rowMov = yy * mov.w
                var x = mx
                while (x < ref.w - mx) {
                    val xx = x + dx
                    if (xx in 0 until mov.w) {
                        sum += Math.abs(
                            (ref.px[rowRef + x].toInt() and 0xFF) - (mov.px[rowMov + xx].toInt() and 0xFF)
                        )
                        n++
                    }
                    x += step
                }
            }
            y += step
        }
        return if (n == 0) Double.MAX_VALUE else sum.toDouble() / n
    }

    private fun laplacianSharpness(g: Gray): Double {
        // A border of one eighth, at least 1, keeps all four neighbours inside the image; every
        // second pixel of every second row is scored as |4c minus the four neighbours|, so flat
        // areas score 0.
        val mx = maxOf(1, g.w / 8); val my = maxOf(1, g.h / 8)
        val w = g.w
        var sum = 0L; var n = 0
        var y = my
        while (y < g.h - my) {
            var i = y * w + mx
            for (x in mx until g.w - mx step 2) {
                val c = g.px[i].toInt() and 0xFF
                val lap = (c shl 2) - (g.px[i - 1].toInt() and 0xFF) - (g.px[i + 1].toInt() and 0xFF) -
                        (g.px[i - w].toInt() and 0xFF) - (g.px[i + w].toInt() and 0xFF)
                sum += Math.abs(lap); n++
                i += 2
            }
            y += 2
        }
        return if (n == 0) 0.0 else sum.toDouble() / n
    }

    /** Bild mit gegebener Abtastung laden und als Graufeld herausgeben (Bitmap sofort frei). */
    private fun decodeGray(bytes: ByteArray, sample: Int): Gray? {
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        val w = bmp.width; val h = bmp.height
        val px = ByteArray(w * h)
        val row = IntArray(w)
        for (y in 0 until h) {
            // One row at a time keeps the temporary buffer to w ints.
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            val base = y * w
            for (x in 0 until w) {
                val c = row[x]
                // Integer luma with weights 77+150+29 = 256, so shr 8 keeps the value within
                // 0..255.
                px[base + x] = (((((c shr 16) and 0xFF) * 77) + (((c shr 8) and 0xFF) * 150) +
                        ((c and 0xFF) * 29)) shr 8).toByte()
            }
        }
        bmp.recycle()
        return Gray(w, h, px)
    }

    /** 1:4-Mittelwert-Graufeld für die grobe, toleranzunempfindliche Verschiebungssuche. */
    private fun downscale4(g: Gray): Gray {
        // Rows and columns that do not fill a whole 4x4 block are dropped; shr 4 divides the
        // 16-pixel sum by 16.
        val w = g.w / 4; val h = g.h / 4
        val px = ByteArray(w * h)
        for (y in 0 until h) {
            val base = y * 4
            for (x in 0 until w) {
                var s = 0
                for (yy in 0 until 4) {
                    val i = (base + yy) * g.w + x * 4
                    for (xx in 0 until 4) s += g.px[i + xx].toInt() and 0xFF
                }
                px[y * w + x] = (s shr 4).toByte()
            }
        }
        return Gray(w, h, px)
    }

    private fun boundsOf(bytes: ByteArray): Pair<Int, Int> {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        return Pair(opts.outWidth, opts.outHeight)
    }

    private fun newDecoder(bytes: ByteArray): BitmapRegionDecoder {
        // From API 31 the overload without the deprecated isShareable flag is used.
        val dec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BitmapRegionDecoder.newInstance(bytes, 0, bytes.size)
        } else {
            @Suppress("DEPRECATION")
            BitmapRegionDecoder.newInstance(bytes, 0, bytes.size, false)
        }
        return dec ?: throw IllegalStateException("BitmapRegionDecoder nicht verfügbar")
    }

    private fun writeSingle(frame: CapturedJpeg, out: File) {
        // Overwrites the file with the frame's original JPEG bytes.
        out.writeBytes(frame.bytes)
        writeOrientation(out, frame.rotationDegrees)
    }

    private fun writeOrientation(file: File, rotationDegrees: Int) {
        try {
            val exif = ExifInterface(file.absolutePath)
            exif.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                when (rotationDegrees) {
                    90 -> ExifInterface.ORIENTATION_ROTATE_90.toString()
                    180 -> ExifInterface.ORIENTATION_ROTATE_180.toString()
                    270 -> ExifInterface.ORIENTATION_ROTATE_270.toString()
                    else -> ExifInterface.ORIENTATION_NORMAL.toString()
                }
            )
            exif.saveAttributes()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "EXIF-Orientierung nicht schreibbar")
        }
    }
}
