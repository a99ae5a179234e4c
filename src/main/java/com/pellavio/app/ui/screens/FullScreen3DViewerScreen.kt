package com.pellavio.app.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** Meshes with more triangles are thinned to this many, so the view stays fluid. */
private const val MAX_VIEW_TRIANGLES = 60_000

/**
 * A triangle mesh: [v] holds x, y, z of three corners per triangle (nine floats each), centred on
 * the origin and scaled to fit a unit sphere.
 */
internal class Mesh3D(val v: FloatArray) {
    val triangleCount: Int get() = v.size / 9
}

/**
 * Shows a 3D file (STL, OBJ or 3MF) from [url] full screen: drag to turn it, pinch to zoom,
 * double tap to reset; it turns by itself until touched. A texture at [textureUrl] tints the
 * model with its average colour. The file can be saved to Downloads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullScreen3DViewerScreen(
    url: String,
    filename: String,
    textureUrl: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { mutableStateOf<File?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val mesh by produceState<Mesh3D?>(null, url) {
        value = withContext(Dispatchers.IO) {
            try {
                val f = downloadModel(context, url, filename)
                file.value = f
                parseModel(f, filename) ?: run { error.value = "Format wird nicht unterstützt"; null }
            } catch (e: Exception) {
                error.value = "Laden fehlgeschlagen: ${e.message}"
                null
            }
        }
    }
    val baseColor by produceState(Color(0xFFA8A800), textureUrl) {
        if (textureUrl.isNotBlank()) value = withContext(Dispatchers.IO) { textureAverageColor(textureUrl) } ?: value
    }
    val yaw = remember { mutableFloatStateOf(0.6f) }
    val pitch = remember { mutableFloatStateOf(-0.4f) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val autoRotate = remember { mutableStateOf(true) }
    LaunchedEffect(autoRotate.value) {
        var last = withFrameMillis { it }
        while (autoRotate.value) {
            withFrameMillis { now ->
                yaw.floatValue += (now - last) / 2000f
                last = now
            }
        }
    }

    Scaffold(
        containerColor = Color(0xFF121212),
        topBar = {
            TopAppBar(
                title = { Text(filename, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück") } },
                actions = {
                    IconButton(onClick = { autoRotate.value = !autoRotate.value }) {
                        Icon(if (autoRotate.value) Icons.Default.Pause else Icons.Default.Autorenew, "Drehen")
                    }
                    IconButton(enabled = file.value != null, onClick = {
                        val f = file.value ?: return@IconButton
                        scope.launch {
                            val ok = withContext(Dispatchers.IO) { saveModelToDownloads(context, f, filename) }
                            Toast.makeText(context, if (ok) "In „Downloads“ gespeichert" else "Speichern fehlgeschlagen", Toast.LENGTH_SHORT).show()
                        }
                    }) { Icon(Icons.Default.Download, "Speichern") }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Color(0xFF121212)), contentAlignment = Alignment.Center) {
            val m = mesh
            when {
                error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(24.dp))
                m == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text("3D-Datei wird geladen …", color = Color.White)
                }
                else -> {
                    Canvas(
                        Modifier.fillMaxSize()
                            .pointerInput(Unit) {
                                detectTransformGestures { _, pan, z, _ ->
                                    autoRotate.value = false
                                    yaw.floatValue += pan.x / 300f
                                    pitch.floatValue = (pitch.floatValue + pan.y / 300f).coerceIn(-1.55f, 1.55f)
                                    zoom.floatValue = (zoom.floatValue * z).coerceIn(0.3f, 6f)
                                }
                            }
                            .pointerInput(Unit) {
                                detectTapGestures(onDoubleTap = {
                                    yaw.floatValue = 0.6f; pitch.floatValue = -0.4f; zoom.floatValue = 1f
                                })
                            }
                    ) {
                        val scale = minOf(size.width, size.height) * 0.42f * zoom.floatValue
                        val frame = projectMesh(m, yaw.floatValue, pitch.floatValue, scale, size.width / 2f, size.height / 2f, baseColor)
                        drawIntoCanvas { c ->
                            c.nativeCanvas.drawVertices(
                                android.graphics.Canvas.VertexMode.TRIANGLES, frame.points.size, frame.points, 0,
                                null, 0, frame.colors, 0, null, 0, 0, Paint(Paint.ANTI_ALIAS_FLAG)
                            )
                        }
                    }
                    Text(
                        "${m.triangleCount} Dreiecke · Ziehen zum Drehen, Zwei Finger zum Zoomen",
                        color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
                    )
                }
            }
        }
    }
}

/** Screen positions (x, y per corner) and corner colours of one drawn frame. */
internal class ProjectedFrame(val points: FloatArray, val colors: IntArray)

/**
 * Turns the mesh by [yaw] and [pitch], sorts the triangles far to near and shades each by the
 * angle of its face to a light from the viewer's upper left.
 */
internal fun projectMesh(mesh: Mesh3D, yaw: Float, pitch: Float, scale: Float, cx: Float, cy: Float, color: Color): ProjectedFrame {
    val n = mesh.triangleCount
    val cy1 = cos(yaw); val sy1 = sin(yaw)
    val cp = cos(pitch); val sp = sin(pitch)
    val rot = FloatArray(mesh.v.size)
    var i = 0
    while (i < mesh.v.size) {
        val x = mesh.v[i]; val y = mesh.v[i + 1]; val z = mesh.v[i + 2]
        val x1 = x * cy1 + z * sy1
        val z1 = -x * sy1 + z * cy1
        val y2 = y * cp - z1 * sp
        val z2 = y * sp + z1 * cp
        rot[i] = x1; rot[i + 1] = y2; rot[i + 2] = z2
        i += 3
    }
    val depth = FloatArray(n) { t -> rot[t * 9 + 2] + rot[t * 9 + 5] + rot[t * 9 + 8] }
    val order = (0 until n).sortedBy { depth[it] }
    val points = FloatArray(n * 6)
    val colors = IntArray(n * 3)
    val lx = -0.4f; val ly = 0.5f; val lz = -0.77f
    val r = color.red; val g = color.green; val b = color.blue
    order.forEachIndexed { k, t ->
        val o = t * 9
        val ux = rot[o + 3] - rot[o]; val uy = rot[o + 4] - rot[o + 1]; val uz = rot[o + 5] - rot[o + 2]
        val vx = rot[o + 6] - rot[o]; val vy = rot[o + 7] - rot[o + 1]; val vz = rot[o + 8] - rot[o + 2]
        var nx = uy * vz - uz * vy; var ny = uz * vx - ux * vz; var nz = ux * vy - uy * vx
        val len = sqrt(nx * nx + ny * ny + nz * nz).takeIf { it > 0f } ?: 1f
        nx /= len; ny /= len; nz /= len
        // Both sides are lit, so meshes with flipped faces still look solid.
        val lambert = kotlin.math.abs(nx * lx + ny * ly + nz * lz)
        val shade = 0.25f + 0.75f * lambert
        val argb = android.graphics.Color.argb(255, (r * shade * 255).toInt().coerceIn(0, 255), (g * shade * 255).toInt().coerceIn(0, 255), (b * shade * 255).toInt().coerceIn(0, 255))
        for (c in 0 until 3) {
            // Screen y grows downwards, model y upwards.
            points[k * 6 + c * 2] = cx + rot[o + c * 3] * scale
            points[k * 6 + c * 2 + 1] = cy - rot[o + c * 3 + 1] * scale
            colors[k * 3 + c] = argb
        }
    }
    return ProjectedFrame(points, colors)
}

/** Downloads [url] once into the cache (reused later) and returns the file. */
private fun downloadModel(context: Context, url: String, filename: String): File {
    val safe = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val file = File(File(context.cacheDir, "models").apply { mkdirs() }, "${url.hashCode()}_$safe")
    if (file.exists() && file.length() > 0) return file
    if (url.startsWith("file://")) return File(java.net.URI(url))
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 60_000
    val tmp = File(file.path + ".part")
    try {
        if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
        conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
        if (!tmp.renameTo(file)) error("rename failed")
    } finally { conn.disconnect(); tmp.delete() }
    return file
}

/** Reads an STL, OBJ or 3MF file; null for other formats or an empty mesh. */
internal fun parseModel(file: File, filename: String): Mesh3D? {
    val ext = filename.substringAfterLast('.', "").lowercase().ifEmpty { file.name.substringAfterLast('.', "").lowercase() }
    val raw = when (ext) {
        "stl" -> parseStl(file.readBytes())
        "obj" -> parseObj(file.readText())
        "3mf" -> parse3mf(file)
        else -> null
    } ?: return null
    if (raw.isEmpty()) return null
    return Mesh3D(normalize(thin(raw)))
}

/** Keeps at most [MAX_VIEW_TRIANGLES] triangles, taking every k-th. */
private fun thin(v: FloatArray): FloatArray {
    val n = v.size / 9
    if (n <= MAX_VIEW_TRIANGLES) return v
    val step = (n + MAX_VIEW_TRIANGLES - 1) / MAX_VIEW_TRIANGLES
    val out = FloatArray(((n + step - 1) / step) * 9)
    var k = 0
    var t = 0
    while (t < n) {
        System.arraycopy(v, t * 9, out, k * 9, 9)
        k++; t += step
    }
    return out.copyOf(k * 9)
}

/** Centres the mesh on the origin and scales it into the unit sphere. */
private fun normalize(v: FloatArray): FloatArray {
    var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
    var i = 0
    while (i < v.size) {
        minX = minOf(minX, v[i]); maxX = maxOf(maxX, v[i])
        minY = minOf(minY, v[i + 1]); maxY = maxOf(maxY, v[i + 1])
        minZ = minOf(minZ, v[i + 2]); maxZ = maxOf(maxZ, v[i + 2])
        i += 3
    }
    val cx = (minX + maxX) / 2; val cy = (minY + maxY) / 2; val cz = (minZ + maxZ) / 2
    val ext = max(max(maxX - minX, maxY - minY), maxZ - minZ).takeIf { it > 0f } ?: 1f
    val s = 2f / ext
    // 3D-print files are usually Z-up: Z becomes the view's up axis.
    val out = FloatArray(v.size)
    i = 0
    while (i < v.size) {
        out[i] = (v[i] - cx) * s
        out[i + 1] = (v[i + 2] - cz) * s
        out[i + 2] = -(v[i + 1] - cy) * s
        i += 3
    }
    return out
}

/** Binary STL (80-byte header, count, 50 bytes per triangle) or ASCII STL ("vertex x y z"). */
internal fun parseStl(bytes: ByteArray): FloatArray? {
    if (bytes.size >= 84) {
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val count = bb.getInt(80).toLong() and 0xFFFFFFFFL
        if (count > 0 && 84 + count * 50 == bytes.size.toLong()) {
            val out = FloatArray((count * 9).toInt())
            for (t in 0 until count.toInt()) {
                val base = 84 + t * 50 + 12
                for (k in 0 until 9) out[t * 9 + k] = bb.getFloat(base + k * 4)
            }
            return out
        }
    }
    val text = String(bytes, Charsets.US_ASCII)
    if (!text.trimStart().startsWith("solid")) return null
    val nums = ArrayList<Float>()
    Regex("""vertex\s+(\S+)\s+(\S+)\s+(\S+)""").findAll(text).forEach { m ->
        nums.add(m.groupValues[1].toFloatOrNull() ?: 0f)
        nums.add(m.groupValues[2].toFloatOrNull() ?: 0f)
        nums.add(m.groupValues[3].toFloatOrNull() ?: 0f)
    }
    return nums.toFloatArray().let { it.copyOf(it.size / 9 * 9) }
}

/** OBJ: "v x y z" vertices and "f" faces (any "a/b/c" form, negative indices), fans for polygons. */
internal fun parseObj(text: String): FloatArray {
    val verts = ArrayList<Float>()
    val out = ArrayList<Float>()
    fun vertexIndex(token: String, count: Int): Int {
        val idx = token.substringBefore('/').toIntOrNull() ?: return -1
        return if (idx < 0) count + idx else idx - 1
    }
    text.lineSequence().forEach { line ->
        val parts = line.trim().split(Regex("\\s+"))
        when (parts.firstOrNull()) {
            "v" -> if (parts.size >= 4) {
                verts.add(parts[1].toFloatOrNull() ?: 0f); verts.add(parts[2].toFloatOrNull() ?: 0f); verts.add(parts[3].toFloatOrNull() ?: 0f)
            }
            "f" -> {
                val count = verts.size / 3
                val ids = parts.drop(1).map { vertexIndex(it, count) }.filter { it in 0 until count }
                for (k in 1 until ids.size - 1) {
                    for (id in listOf(ids[0], ids[k], ids[k + 1])) {
                        out.add(verts[id * 3]); out.add(verts[id * 3 + 1]); out.add(verts[id * 3 + 2])
                    }
                }
            }
        }
    }
    return out.toFloatArray()
}

/** 3MF: the model XML in the zip, its <vertex x y z> list and <triangle v1 v2 v3> faces. */
internal fun parse3mf(file: File): FloatArray? = try {
    ZipFile(file).use { zip ->
        val entry = zip.entries().asSequence().firstOrNull { it.name.endsWith(".model", ignoreCase = true) } ?: return@use null
        val xml = zip.getInputStream(entry).bufferedReader().readText()
        val out = ArrayList<Float>()
        // Each <mesh> has its own vertex list that its triangles index into.
        Regex("""<mesh>(.*?)</mesh>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).forEach { meshMatch ->
            val body = meshMatch.groupValues[1]
            val verts = Regex("""<vertex\s+x="([^"]+)"\s+y="([^"]+)"\s+z="([^"]+)"""").findAll(body)
                .map { floatArrayOf(it.groupValues[1].toFloat(), it.groupValues[2].toFloat(), it.groupValues[3].toFloat()) }.toList()
            Regex("""<triangle\s+v1="(\d+)"\s+v2="(\d+)"\s+v3="(\d+)"""").findAll(body).forEach { t ->
                for (g in 1..3) {
                    val p = verts.getOrNull(t.groupValues[g].toInt()) ?: return@forEach
                    out.add(p[0]); out.add(p[1]); out.add(p[2])
                }
            }
        }
        out.toFloatArray().let { it.copyOf(it.size / 9 * 9) }
    }
} catch (_: Exception) { null }

/** Average colour of the texture image at [url]; null when it cannot be loaded. */
private fun textureAverageColor(url: String): Color? = try {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 10_000
    conn.readTimeout = 10_000
    val bmp = try {
        conn.inputStream.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 }) }
    } finally { conn.disconnect() }
    if (bmp == null) null else {
        val small = android.graphics.Bitmap.createScaledBitmap(bmp, 1, 1, true)
        Color(small.getPixel(0, 0))
    }
} catch (_: Exception) { null }

private fun saveModelToDownloads(context: Context, file: File, name: String): Boolean = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("no uri")
        context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: error("no stream")
    } else {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        file.copyTo(File(dir, name), overwrite = true)
    }
    true
} catch (_: Exception) { false }
