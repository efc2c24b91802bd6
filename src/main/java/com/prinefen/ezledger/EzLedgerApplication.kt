/*
 * Runs process-wide startup and supplies WorkManager's settings. onCreate initializes rule and
 * runtime config, crash recording and startup exit diagnostics, builds the AppContainer, then
 * starts device state tracking. WorkManager gets a two-thread background executor through
 * Configuration.Provider.
 */
package com.prinefen.ezledger

import android.app.Application
import android.os.Process
import androidx.work.Configuration
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.diagnostics.DeviceStateTracker
import com.prinefen.ezledger.diagnostics.ProcessExitDiagnostics
import com.prinefen.ezledger.diagnostics.RuntimeCrashRecorder
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 应用级入口，负责初始化并持有依赖容器。
 */
class EzLedgerApplication : Application(), Configuration.Provider {

    /** 应用级依赖容器。 */
    lateinit var container: AppContainer
        /**
         * Only onCreate assigns it, and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * Created on the first read of workManagerConfiguration and kept for the process, so every
     * built configuration shares one pool.
     */
    private val workerExecutor: ExecutorService by lazy {
        // At most two worker threads run at once, and System.nanoTime() in each name tells them
        // apart.
        Executors.newFixedThreadPool(2) { runnable ->
            Thread(
                {
                    // Set inside the new thread, since setThreadPriority changes the calling
                    // thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    runnable.run()
                },
                "EzLedger-Worker-${System.nanoTime()}"
            ).apply {
                isDaemon = false
            }
        }
    }

    /**
     * Each read builds a new Configuration, logging at INFO in debug builds and ERROR otherwise.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setExecutor(workerExecutor)
            .setMinimumLoggingLevel(if (BuildConfig.DEBUG) android.util.Log.INFO else android.util.Log.ERROR)
            .build()

    override fun onCreate() {
        super.onCreate()
        EzLedgerRuleConfig.initialize(this)
        WpRuntimeConfigApi.initialize(this)
        RuntimeCrashRecorder.install(this)
        ProcessExitDiagnostics.recordStartup(this)
        // Assigned after the four initializers above, so none of them can read container.
        container = AppContainer(this)
        DeviceStateTracker.initialize(this)
    }
}
