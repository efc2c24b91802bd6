/*
 * Hosts the app's single Compose screen around the stored settings: nothing renders until settings
 * load, a language picker shows until a language is chosen, and then media-store observers,
 * permission requests, startup scans, shared-file imports and an update dialog are set up around
 * the main app UI. The launch intent is imported once through its own effect, while later intents
 * are pushed by onNewIntent into a shared flow. Media-store change notifications go to
 * scheduleIncrementalScan, which debounces them using mutable boxes created inside a
 * DisposableEffect. Permission checks wait for the first frame plus a delay, and the
 * all-files-access settings prompt is offered only while a stored preference flag is unset.
 */
package com.prinefen.ezledger

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.update.AppUpdateInfo
import com.prinefen.ezledger.data.update.AppUpdateManager
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.ui.AiAnalysisNoticeBus
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.screens.settings.FirstLaunchLanguageScreen
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class MainActivity : ComponentActivity() {
    /**
     * With zero replay and a buffer of 8, tryEmit succeeds at once when nothing collects (the
     * intent is simply dropped) and lets active collectors fall up to 8 intents behind; past that
     * it returns false and the intent is lost.
     */
    internal val incomingIntents = MutableSharedFlow<Intent>(extraBufferCapacity = 8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 默认固定竖屏，是否允许自动旋转由用户设置决定。
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Captured once so the import effect below is keyed on the launch intent; later intents
        // reach the app through incomingIntents instead.
        val initialIntent = intent
        lifecycleScope.launch(Dispatchers.IO) {
            // Metrics are recorded off the main thread, and any failure is swallowed so it cannot
            // affect startup.
            runCatching { RuntimeMetrics.record(this@MainActivity, "user_action", "APP_OPEN") }
        }
        setContent {
            EzLedgerTheme { MainContent(initialIntent) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one, not the launch
        // intent.
        setIntent(intent)
        incomingIntents.tryEmit(intent)
    }

    @Composable
    private fun MainContent(initialIntent: Intent) {
        val container = (application as EzLedgerApplication).container
        val repository = container.repository
        // Coroutines launched here are cancelled when MainContent leaves composition.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        val lifecycleOwner = LocalLifecycleOwner.current
        val settingsState = repository.settings.collectAsState(initial = null)
        // Until the settings flow emits its first value, the composable returns early and renders
        // nothing.
        val settings = settingsState.value ?: return
        // Applied when the saved settings change, so a preview in the language editor stands until saved.
        remember(settings.localeSettings) { I18n.use(settings.localeSettings) }
        LaunchedEffect(settings.appAutoRotateEnabled) {
            // UNSPECIFIED lets the system choose the orientation, so rotation follows the device;
            // otherwise the screen stays locked to portrait.
            requestedOrientation = if (settings.appAutoRotateEnabled) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        LaunchedEffect(Unit) {
            // Placed above the language gate, so analysis toasts also appear while the
            // first-launch language screen is showing.
            AiAnalysisNoticeBus.events.collect(AnalysisToastCollector(this@MainActivity))
        }
        // Because of this early return, every effect below (update check, observers, scans, intent
        // import) starts only once a language has been selected and the content recomposes.
        if (!settings.languageSelected) {
            FirstLaunchLanguageScreen(settings.localeSettings, repository::setLanguage)
            return
        }
        // The state holders themselves are kept, not just their values, so the download coroutine
        // can clear the dialog and reset the busy flag.
        val availableUpdateState = remember { mutableStateOf<AppUpdateInfo?>(null) }
        var availableUpdate by availableUpdateState
        val updateBusyState = remember { mutableStateOf(false) }
        var updateBusy by updateBusyState
        LaunchedEffect(Unit) {
            availableUpdate = AppUpdateManager.checkForUpdate(this@MainActivity)
        }
        DisposableEffect(lifecycleOwner) {
            // Ref boxes give the content observer, the lifecycle observer and the disposal result
            // shared mutable state that lasts for this effect's lifetime.
            val debounceJob = Ref.ObjectRef<Job?>()
            val pendingUris = LinkedHashSet<String>()
            val fallbackRequested = Ref.BooleanRef()
            val lastFallbackScanAt = Ref.LongRef()
            val allFilesAccessWasGranted = Ref.BooleanRef()
            // Below Android R there is no all-files permission, so access counts as granted; this
            // baseline lets ON_RESUME react only to a change from denied to granted.
            allFilesAccessWasGranted.element = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
            val handler = Handler(Looper.getMainLooper())

            val resolver = contentResolver
            val observer = ScanTriggerObserver(pendingUris, fallbackRequested, debounceJob, scope, lastFallbackScanAt, this@MainActivity, handler)
            // Each registration is guarded separately, so one URI failing to register does not
            // stop the others; one observer watches all three, including descendant URIs.
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Files.getContentUri("external"),
                    true,
                    observer
                )
            }
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer
                )
            }
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true,
                    observer
                )
            }
            val lifecycleObserver = MainActivityLifecycleObserver(this, allFilesAccessWasGranted, scope, this@MainActivity, repository)
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            // Every object registered above, plus the shared debounce state, is passed on so they
            // can be reached when the effect is disposed.
            MainContentDisposeResult(debounceJob, pendingUris, lifecycleOwner, lifecycleObserver, this, resolver, observer)
        }
        val documentPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris: List<Uri> ->
            for (uri in uris) {
                // Taking a persistable grant can fail for providers that do not offer one; that
                // failure is ignored for each URI and the import still runs.
                runCatching {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            scope.launch { importUrisAndReport(repository, uris) }
        }
        val allFilesAccessLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The settings screen's result is ignored; a recovery scan is queued whether or not
            // access was granted.
            scope.launch(Dispatchers.Default) { enqueueRecoveryScan(repository) }
        }
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // Grant results are not checked: the scan flow continues even if the user denied some
            // or all permissions.
            enqueueInitialScanWithDirectoryAccess(scope, allFilesAccessLauncher, repository)
        }
        LaunchedEffect(Unit) {
            // Suspends until the next frame is produced, so permission dialogs never compete with
            // drawing the first screen.
            withFrameNanos { }
            // 首帧之后再延迟触发权限检查与初始扫描。
            delay(700)
            // Only permissions not yet granted are requested; if all are held, the dialog is
            // skipped and the scan flow runs directly.
            val missing = requiredReadPermissions().filter {
                ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                    PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                permissionLauncher.launch(missing.toTypedArray())
            } else {
                enqueueInitialScanWithDirectoryAccess(scope, allFilesAccessLauncher, repository)
            }
        }
        LaunchedEffect(Unit) {
            withFrameNanos { }
            // Classification and deferred startup work start 2.5 s after the first frame and run
            // on a background dispatcher.
            delay(2_500)
            withContext(Dispatchers.Default) {
                WorkScheduler.enqueueClassification(this@MainActivity)
                DeferredStartupTask(this@MainActivity).execute()
            }
        }
        LaunchedEffect(initialIntent) {
            IntentCollectionTask(initialIntent, this@MainActivity, repository).execute()
        }

        // The first lambda triggers a full rescan; the second records the requested kinds only for
        // explicit requests, then resumes importing.
        EzLedgerApp(repository, { scope.launch { repository.rescan() } }) { requestedKinds, explicitRequest ->
            if (explicitRequest) repository.updatePendingImportKinds(requestedKinds)
            scope.launch { resumeImportCoroutine(this@MainActivity, repository, explicitRequest) }
        }
        availableUpdate?.let { update ->
            AlertDialog(
                onDismissRequest = { if (!updateBusy) availableUpdate = null },
                confirmButton = {
                    Button(
                        onClick = {
                            updateBusy = true
                            scope.launch { downloadUpdateCoroutine(this@MainActivity, update, availableUpdateState, updateBusyState) }
                        },
                        enabled = !updateBusy
                    ) {
                        Text(
                            if (updateBusy) I18n.t("update.downloading") else I18n.t("update.download_install")
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            availableUpdate = null
                        },
                        enabled = !updateBusy
                    ) { Text(I18n.t("update.later")) }
                },
                title = { Text(I18n.t("update.available.title")) },
                text = {
                    Text(
                        I18n.t(
                            "update.available.message",
                            "version" to update.version,
                            "date" to update.releaseDate
                        )
                    )
                }
            )
        }
    }

    internal suspend fun importIntent(
        intent: Intent,
        repository: EzLedgerRepository
    ) {
        // An ordered set removes duplicates, e.g. an ACTION_SEND whose URI appears in both
        // clipData and EXTRA_STREAM yields one entry, while keeping first-seen order.
        val uris = linkedSetOf<Uri>()
        intent.data?.let(uris::add)
        intent.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
        }
        when (intent.action) {
            Intent.ACTION_SEND -> (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let(uris::add)
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
        }
        if (uris.isEmpty()) return
        val imported = repository.importUris(uris.toList(), false)
        // Classification is queued only when at least one URI was actually imported.
        if (imported > 0) {
            withContext(Dispatchers.Default) {
                WorkScheduler.enqueueClassification(this@MainActivity)
            }
        }
    }

    /**
     * Android 13 and later use the separate image and video permissions; media location is
     * requested from Q onwards.
     */
    private fun requiredReadPermissions(): List<String> = when {
        // 不申请 READ_MEDIA_VISUAL_USER_SELECTED。
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.ACCESS_MEDIA_LOCATION
        )
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> buildList {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
            add(Manifest.permission.ACCESS_MEDIA_LOCATION)
            // Inside this branch the test holds only on exactly Q, so write access is requested
            // only there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun enqueueInitialScanWithDirectoryAccess(
        scope: CoroutineScope,
        allFilesAccessLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        repository: EzLedgerRepository
    ) {
        // This applies only from Android R when all-files access is not held; otherwise the
        // startup scan is queued at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            val startupPrefs = getSharedPreferences(KEY_STARTUP_PREFS, MODE_PRIVATE)
            val alreadyPrompted = startupPrefs.getBoolean(KEY_MANAGE_ALL_FILES_PROMPTED, false)
            if (!alreadyPrompted) {
                // The flag is saved before launching, so the prompt is never shown again even if
                // the user leaves settings without granting.
                startupPrefs.edit().putBoolean(KEY_MANAGE_ALL_FILES_PROMPTED, true).apply()
                val intent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                // If the settings screen cannot open, the startup scan runs instead; on success
                // the launcher callback queues the recovery scan, and the return prevents a second
                // scan.
                runCatching { allFilesAccessLauncher.launch(intent) }
                    .onFailure { scope.launch(Dispatchers.Default) { enqueueStartupScan(repository) } }
                return
            }
        }
        // Reached below R, when access is already granted, or once the prompt has been shown
        // before.
        scope.launch(Dispatchers.Default) { enqueueStartupScan(repository) }
    }

    internal companion object {
        const val KEY_STARTUP_PREFS = "ezledger_startup_permissions"
        const val KEY_MANAGE_ALL_FILES_PROMPTED = "manage_all_files_prompted_v020_fix14"

        fun onMainContentLifecycleEvent(
            scope: DisposableEffectScope,
            allFilesAccessWasGranted: Ref.BooleanRef,
            coroutineScope: CoroutineScope,
            activity: MainActivity,
            repository: EzLedgerRepository,
            source: LifecycleOwner,
            event: Lifecycle.Event
        ) {
            // Only ON_RESUME is handled, which covers returning from the system settings screen.
            if (event == Lifecycle.Event.ON_RESUME) {
                // Any failure while retrying a pending install is ignored so the access check
                // below still runs.
                runCatching { AppUpdateManager.retryPendingInstall(activity) }
                val allFilesAccessGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
                // Fires only on a transition: if the stored flag was false and access is now
                // granted, the task runs once; the stored flag is then updated, so later resumes
                // do not repeat it.
                if (allFilesAccessGranted && !allFilesAccessWasGranted.element) {
                    coroutineScope.launch(Dispatchers.Default) { AllFilesAccessTask(repository, activity).execute() }
                }
                allFilesAccessWasGranted.element = allFilesAccessGranted
            }
        }
    }
}

/**
 * Shows the toast centred on screen; the duration defaults to long.
 */
internal fun Context.showCenteredToast(message: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, message, duration).apply {
        setGravity(Gravity.CENTER, 0, 0)
        show()
    }
}

// 合并短时间内的媒体库变更，防抖后再排队扫描；待处理 URI 过多时改为整体扫描。
internal fun scheduleIncrementalScan(
    pendingUris: LinkedHashSet<String>,
    fallbackRequested: Ref.BooleanRef,
    debounceJob: Ref.ObjectRef<Job?>,
    scope: CoroutineScope,
    lastFallbackScanAt: Ref.LongRef,
    activity: MainActivity,
    changedUri: Uri?,
    delayMs: Long = 850L
) {
    // The scheme check ignores case; a null URI or any non-content URI cannot be tracked on its
    // own and requests a full fallback scan instead.
    if (changedUri != null && changedUri.scheme.equals("content", ignoreCase = true)) {
        pendingUris.add(changedUri.toString())
        // For example, the 65th distinct URI sets the fallback flag and evicts the oldest entry
        // (insertion order), leaving 64.
        if (pendingUris.size > 64) {
            fallbackRequested.element = true
            while (pendingUris.size > 64) {
                pendingUris.remove(pendingUris.first())
            }
        }
    } else {
        fallbackRequested.element = true
    }
    // Each change restarts the window, so a burst of changes enqueues one scan
    // after things go quiet.
    debounceJob.element?.cancel()
    // The task receives the same shared set and flags, plus the delay, which defaults to 850 ms.
    debounceJob.element = scope.launch {
        IncrementalScanTask(delayMs, pendingUris, fallbackRequested, lastFallbackScanAt, activity).execute()
    }
}
