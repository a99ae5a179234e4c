package com.pellavio.app

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.pellavio.app.cast.CastDiscoveryManager
import com.pellavio.app.data.crypto.CryptoManager
import com.pellavio.app.di.NetworkModule
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import timber.log.Timber

/**
 * Root of the Hilt graph. Hands WorkManager the Hilt worker factory and Coil the shared image
 * loader, and starts the process-wide monitors.
 */
@HiltAndroidApp
class SecureChatApplication : Hilt_SecureChatApplication(), Configuration.Provider, ImageLoaderFactory {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    @Inject lateinit var imageLoader: ImageLoader

    // Injected at start so that Cast discovery runs from the first screen on.
    @Inject lateinit var castDiscoveryManager: CastDiscoveryManager

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun newImageLoader(): ImageLoader = imageLoader

    override fun onCreate() {
        super.onCreate()
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        LetheLogger.init(this)
        CryptoManager.init(this)
        NetworkModule.init(this)
        MemoryMonitor.start()
        AndroidAutoState.start(this)
    }
}
