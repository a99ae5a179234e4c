/*
 * Tests the cache maintenance worker's two jobs on real files in Robolectric's app directories.
 * trimToSize deletes the oldest files across the given roots until the total fits a byte limit,
 * and doWork removes temp files and notification images by their age. Ages are set with
 * setLastModified relative to a single now, taken when the test class is built, so each file's age
 * is exact.
 */
package com.pellavio.app.background

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.pellavio.app.CacheMaintenanceWorker
import com.pellavio.app.MediaCache
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheMaintenanceWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val now = System.currentTimeMillis()

    /**
     * mkdirs creates nested folders such as chats/x, and writeBytes fills the file with the given
     * number of zero bytes.
     */
    private fun file(dir: File, name: String, bytes: Int, ageMs: Long) = File(dir, name).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(bytes))
        setLastModified(now - ageMs)
    }

    @Test
    fun oldestMediaGoFirstUntilUnderTheLimit() {
        val media = MediaCache.rootDir(context)
        val oldest = file(media, "a", 400, 3_000)
        val older = file(File(media, "chats/x"), "b", 400, 2_000)
        val newest = file(MediaCache.thumbDir(context), "c", 400, 1_000)

        // Three files of 400 bytes make 1200: removing a, the oldest, leaves 800, still over 500,
        // and removing b leaves 400, so two files go and c stays. b sits in a subfolder, so
        // trimming reaches into folders.
        assertEquals(2, CacheMaintenanceWorker.trimToSize(listOf(media, MediaCache.thumbDir(context)), 500))
        assertFalse(oldest.exists())
        assertFalse(older.exists())
        assertTrue(newest.exists())
    }

    @Test
    fun workerDropsStaleTempFilesAndOldNotificationImages() = runBlocking {
        val day = 24 * 60 * 60 * 1000L
        // The two cut-offs: temp files of 2 days go and those of 1 second stay; notification
        // images of 8 days go and those of 1 day stay.
        val staleTmp = file(MediaCache.rootDir(context), "x.tmp", 10, 2 * day)
        val freshTmp = file(MediaCache.rootDir(context), "y.tmp", 10, 1_000)
        val oldAvatar = file(File(context.cacheDir, "notification_avatars"), "a.png", 10, 8 * day)
        val newAvatar = file(File(context.cacheDir, "notification_avatars"), "b.png", 10, day)

        val result = TestListenableWorkerBuilder<CacheMaintenanceWorker>(context).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(staleTmp.exists())
        assertTrue(freshTmp.exists())
        assertFalse(oldAvatar.exists())
        assertTrue(newAvatar.exists())
    }
}
