/*
 * Runs a full-screen TV player that registers the device, then loops a server playlist through one
 * ExoPlayer. Startup goes bootstrap → saved-activation lookup or company-code registration →
 * onActivationReady, which starts timed playlist polling and a throttled update check.
 * PlaybackQueueManager decides what plays; player end and error callbacks advance it, and usage
 * seconds are reported per finished item. Settings, currentPlaybackItem and the polling job are
 * shared mutable state, read and replaced only from callbacks and lifecycleScope coroutines on the
 * main thread. For installs not from the Play Store, an update manifest can trigger a
 * DownloadManager APK download, installed after its completion broadcast and the unknown-apps
 * permission.
 */
package com.solrito.androidtv.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.solrito.androidtv.R
import com.solrito.androidtv.data.SolritoRepository
import com.solrito.androidtv.data.UserFacingException
import com.solrito.androidtv.data.store.AppSettings
import com.solrito.androidtv.data.store.SettingsStore
import com.solrito.androidtv.databinding.ActivityMainBinding
import com.solrito.androidtv.playback.PlaybackItem
import com.solrito.androidtv.playback.PlaybackQueueManager
import com.solrito.androidtv.playback.QueueUpdate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), Player.Listener {
  /**
   * Handles only completion broadcasts whose id matches the download this activity enqueued last.
   * A missing extra yields -1 and is ignored, as are other apps' downloads. Because
   * activeDownloadId lives only in memory, a completion that arrives after the activity is
   * recreated is dropped.
   */
  private val downloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
        return
      }
      val completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
      if (completedDownloadId > 0L && completedDownloadId == activeDownloadId) {
        onApkDownloadCompleted(completedDownloadId)
      }
    }
  }

  /**
   * Assigned in onCreate. Reading any of these lateinit fields before then throws.
   */
  internal lateinit var binding: ActivityMainBinding
  private lateinit var player: ExoPlayer
  internal lateinit var repository: SolritoRepository

  /**
   * Owns the playlist order. stopPlaybackSession clears it and refreshPlaylist refills it.
   */
  private val queueManager = PlaybackQueueManager()
  internal var settings = AppSettings()
  private var playlistPollingJob: Job? = null
  /**
   * Null means nothing is playing. refreshPlaylist uses this to choose between starting at once
   * and letting the current item finish.
   */
  private var currentPlaybackItem: PlaybackItem? = null
  /**
   * Monotonic start time from elapsedRealtime, so wall-clock changes do not skew the seconds sent
   * by trackUsage.
   */
  private var currentPlaybackStartedAtMs: Long = 0L
  /**
   * A newer download overwrites this, so completion of an earlier enqueued APK is then ignored.
   */
  private var activeDownloadId: Long? = null
  /**
   * Holds a downloaded APK while the user is in the unknown-apps settings screen; onResume
   * consumes it.
   */
  private var pendingInstallUri: Uri? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)

    repository = SolritoRepository(this)
    // Registering the activity as listener is what routes end-of-item and error events into queue
    // advancement.
    player = ExoPlayer.Builder(this).build().also { localPlayer ->
      localPlayer.addListener(this)
    }
    binding.playerView.player = player
    // Paired with unregisterReceiver in onDestroy; registering twice or skipping either side would
    // break that pairing.
    registerDownloadReceiver()

    setupInteractions()

    // bootstrap suspends on repository calls, so it runs in a coroutine and onCreate returns
    // immediately.
    lifecycleScope.launch {
      bootstrap()
    }
  }

  override fun onDestroy() {
    // Polling is cancelled before the player is released, so no later refresh reaches a released
    // player.
    playlistPollingJob?.cancel()
    player.removeListener(this)
    player.release()
    unregisterReceiver(downloadReceiver)
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    // Resumed after returning from settings. If the permission is still missing, the URI is kept
    // so the next resume tries again.
    val uri = pendingInstallUri ?: return
    if (!canInstallUnknownApps()) {
      return
    }
    launchApkInstaller(uri)
    pendingInstallUri = null
  }

  /**
   * Menu and Settings remote keys open the settings dialog on key release and consume the event.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    return when (keyCode) {
      KeyEvent.KEYCODE_MENU,
      KeyEvent.KEYCODE_SETTINGS -> {
        showSettingsDialog()
        true
      }

      else -> super.onKeyUp(keyCode, event)
    }
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    if (playbackState == Player.STATE_ENDED) {
      // Usage is reported before playNextItem, because playItem overwrites the item and its start
      // time.
      currentPlaybackItem?.let(::trackUsage)
      playNextItem()
    }
  }

  override fun onPlayerError(error: PlaybackException) {
    // A failed item is skipped without any usage report.
    showStatus("Playback failed. Skipping item and continuing.")
    playNextItem()
  }

  private fun setupInteractions() {
    binding.registerButton.setOnClickListener {
      lifecycleScope.launch {
        submitRegistration()
      }
    }

    binding.openSettingsButton.setOnClickListener {
      showSettingsDialog()
    }
  }

  /**
   * Tries restoration in order: server-side activation for the device id, then registration with
   * the stored company code, then the manual registration panel. For example, if the lookup throws
   * and a code is saved, it still registers with that code; with no code, the error text is shown
   * on the panel.
   */
  private suspend fun bootstrap() {
    settings = repository.initializeSettings()
    binding.companyCodeInput.setText(settings.companyCode)
    updateDeviceSummary()

    try {
      showStatus("Checking saved activation for ${settings.deviceId}...")
      val hasSavedActivation = repository.lookupSavedActivation(settings.deviceId)
      if (hasSavedActivation) {
        // Activation exists on the server, so the stored code is marked registered without calling
        // registerDevice.
        settings = repository.markRegistrationComplete(
          companyCode = settings.companyCode,
          deviceId = settings.deviceId,
        )
        onActivationReady("Activation found. Loading playlist...")
        return
      }

      if (settings.companyCode.isBlank()) {
        showRegistration("Enter the 6-digit company code to register this TV.")
        return
      }

      showStatus("Saved activation not found. Trying the saved company code instead.")
      attemptRegistration(settings.companyCode, automatic = true)
    } catch (error: UserFacingException) {
      if (settings.companyCode.isNotBlank()) {
        showStatus("Saved activation lookup failed. Trying the saved company code instead.")
        attemptRegistration(settings.companyCode, automatic = true)
      } else {
        showRegistration(error.message ?: "Unable to check saved activation.")
      }
    }
  }

  /**
   * Validates the code, persists it with the current refresh interval before the network call so
   * the code survives a failed registration, then registers. Success marks the registration
   * complete and starts playback. A UserFacingException reopens the panel with its message; any
   * other exception propagates, with finally still clearing the busy state.
   */
  internal suspend fun attemptRegistration(companyCode: String, automatic: Boolean) {
    if (!repository.isValidCompanyCode(companyCode)) {
      showRegistration("Enter a valid 6-digit company code.")
      return
    }

    settings = repository.saveSettings(companyCode = companyCode, refreshSeconds = settings.refreshSeconds)
    binding.companyCodeInput.setText(settings.companyCode)

    setRegistrationBusy(true)
    binding.registrationMessage.text = if (automatic) {
      "Registering this TV with the saved company code..."
    } else {
      "Registering this TV..."
    }

    try {
      val response = repository.registerDevice(companyCode = companyCode, settings = settings)
      settings = repository.markRegistrationComplete(
        companyCode = companyCode,
        deviceId = settings.deviceId,
      )
      // Falls back to generic wording when the response has no company or a blank name.
      val companyName = response.company?.name?.takeIf { it.isNotBlank() } ?: "your company"
      onActivationReady("Connected to $companyName. Loading playlist...")
    } catch (error: UserFacingException) {
      setRegistrationBusy(false)
      showRegistration(error.message ?: "Registration failed.")
    } finally {
      // After the catch branch the indicator is already GONE, so this mainly clears the busy state
      // on success, where onActivationReady never does.
      if (binding.loadingIndicator.visibility == View.VISIBLE) {
        setRegistrationBusy(false)
      }
    }
  }

  private fun onActivationReady(message: String) {
    hideRegistration()
    showStatus(message)
    startPlaylistPolling()
    // The update check runs in its own coroutine, so a slow manifest request does not delay
    // playlist polling.
    lifecycleScope.launch {
      runAutoUpdateCheckIfDue()
    }
  }

  internal fun startPlaylistPolling() {
    // Cancelling first keeps a single polling loop, even when registration succeeds again.
    playlistPollingJob?.cancel()
    playlistPollingJob = lifecycleScope.launch {
      refreshPlaylist(initialLoad = true)
      while (isActive) {
        // settings is read on every pass, so a newly saved interval applies after the current
        // wait. For example, 60 gives 60000 ms.
        delay(settings.refreshSeconds * 1000L)
        refreshPlaylist(initialLoad = false)
      }
    }
  }

  /**
   * Maps each QueueUpdate to a player action. initialLoad is true only for the first fetch of a
   * polling run. Errors are caught here, so polling keeps going after a failed fetch.
   */
  private suspend fun refreshPlaylist(initialLoad: Boolean) {
    try {
      val playlistItems = repository.fetchPlaylist(settings)
      when (val queueUpdate = queueManager.updateQueue(playlistItems)) {
        QueueUpdate.Empty -> {
          currentPlaybackItem = null
          // An empty playlist stops playback at once, even mid-item.
          player.stop()
          showStatus("Playlist is empty for ${settings.deviceId}.")
        }

        is QueueUpdate.Start -> {
          playItem(queueUpdate.item)
        }

        QueueUpdate.Pending -> {
          // A new queue is pending. If idle, it advances now; otherwise the current item plays on
          // and the next playNextItem advance draws from the manager.
          if (currentPlaybackItem == null) {
            val nextItem = queueManager.advance()
            if (nextItem != null) {
              playItem(nextItem)
            } else {
              showStatus("Playlist is empty for ${settings.deviceId}.")
            }
          } else {
            showStatus("Playlist updated. New queue will start after the current item.")
          }
        }

        QueueUpdate.Unchanged -> {
          // Only the first fetch of a run resumes an idle player from the manager's current item,
          // such as after polling is restarted. Later unchanged fetches do nothing.
          if (initialLoad && currentPlaybackItem == null) {
            val currentItem = queueManager.currentItem()
            if (currentItem != null) {
              playItem(currentItem)
            } else {
              showStatus("Playlist is empty for ${settings.deviceId}.")
            }
          }
        }
      }
    } catch (error: UserFacingException) {
      // Only periodic refresh failures get the Menu hint appended.
      val suffix = if (initialLoad) "" else " Press Menu for settings."
      showStatus((error.message ?: "Playlist refresh failed.") + suffix)
    }
  }

  /**
   * Replaces the player's single media item and records the start time that trackUsage later
   * measures against.
   */
  private fun playItem(item: PlaybackItem) {
    currentPlaybackItem = item
    currentPlaybackStartedAtMs = SystemClock.elapsedRealtime()
    player.setMediaItem(MediaItem.fromUri(item.playbackUrl))
    player.prepare()
    player.playWhenReady = true
    showStatus("Playing: ${item.title}    Press Menu for settings")
  }

  private fun playNextItem() {
    val nextItem = queueManager.advance()
    // When the queue is exhausted, playback stops until a later Start, or a Pending fetch while
    // currentPlaybackItem is null, plays something again.
    if (nextItem == null) {
      currentPlaybackItem = null
      player.stop()
      showStatus("Waiting for the next playlist refresh...")
      return
    }
    playItem(nextItem)
  }

  private fun trackUsage(item: PlaybackItem) {
    // Integer division truncates, so 61900 ms becomes 61 seconds. Negative results are clamped to
    // 0.
    val secondsPlayed = ((SystemClock.elapsedRealtime() - currentPlaybackStartedAtMs) / 1000L)
      .toInt()
      .coerceAtLeast(0)

    // Reported in a separate coroutine, so advancing to the next item never waits on the network.
    lifecycleScope.launch {
      try {
        repository.trackUsage(settings, item, secondsPlayed)
      } catch (_: UserFacingException) {
        // Playback should keep going even if usage tracking fails.
      }
    }
  }

  /**
   * Positive and neutral buttons get null listeners here and are rebound in the show listener,
   * which replaces the dialog's default dismiss-on-click. Those two buttons close the dialog only
   * where dismiss is called; Cancel keeps the default behavior.
   */
  private fun showSettingsDialog() {
    val content = layoutInflater.inflate(R.layout.dialog_settings, null)
    val companyCodeInput = content.findViewById<TextInputEditText>(R.id.settingsCompanyCodeInput)
    val refreshInput = content.findViewById<TextInputEditText>(R.id.settingsRefreshInput)
    val checkUpdateButton = content.findViewById<MaterialButton>(R.id.checkUpdateButton)

    companyCodeInput.setText(settings.companyCode)
    refreshInput.setText(settings.refreshSeconds.toString())

    val dialog = MaterialAlertDialogBuilder(this)
      .setTitle(R.string.settings_title)
      .setView(content)
      .setPositiveButton(R.string.save_button, null)
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton(R.string.clear_registration_button, null)
      .create()

    dialog.setOnShowListener {
      checkUpdateButton.setOnClickListener {
        lifecycleScope.launch {
          saveSettingsAndCheckForUpdate(companyCodeInput, refreshInput)
        }
      }

      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val companyCode = companyCodeInput.text?.toString().orEmpty().trim()
        // Blank or non-numeric input falls back to the default. Numbers are clamped to 30–3600, so
        // 10 becomes 30 and 7200 becomes 3600.
        val refreshSeconds = refreshInput.text?.toString()?.toIntOrNull()
          ?.coerceIn(30, 3600)
          ?: SettingsStore.DEFAULT_REFRESH_SECONDS

        lifecycleScope.launch {
          // A valid code saves the settings, stops the current session and re-registers, which
          // restarts polling on success. An invalid code leaves the dialog open and goes to
          // applySettings.
          if (repository.isValidCompanyCode(companyCode)) {
            settings = repository.saveSettings(companyCode = companyCode, refreshSeconds = refreshSeconds)
            binding.companyCodeInput.setText(settings.companyCode)
            updateDeviceSummary()
            // Stopped before registration, so the old polling loop and player item do not overlap
            // the new session.
            stopPlaybackSession()
            dialog.dismiss()
            attemptRegistration(companyCode, automatic = false)
          } else {
            applySettings(companyCode, refreshSeconds, dialog)
          }
        }
      }

      dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
        lifecycleScope.launch {
          clearRegistration(companyCodeInput, dialog)
        }
      }
    }

    dialog.show()
  }

  /**
   * Resets every piece of playback state, including the queue. Nothing restarts here;
   * startPlaylistPolling or a successful registration must follow.
   */
  internal fun stopPlaybackSession() {
    playlistPollingJob?.cancel()
    playlistPollingJob = null
    currentPlaybackItem = null
    currentPlaybackStartedAtMs = 0L
    queueManager.clear()
    player.stop()
  }

  internal fun showRegistration(message: String) {
    binding.registrationMessage.text = message
    binding.registrationPanel.visibility = View.VISIBLE
    // Focus goes to the button so a remote's D-pad lands on it.
    binding.registerButton.requestFocus()
  }

  internal fun hideRegistration() {
    binding.registrationPanel.visibility = View.GONE
  }

  /**
   * While busy, the register button, settings button and code input are disabled, so no second
   * registration can be started from the panel.
   */
  private fun setRegistrationBusy(isBusy: Boolean) {
    binding.loadingIndicator.visibility = if (isBusy) View.VISIBLE else View.GONE
    binding.registerButton.isEnabled = !isBusy
    binding.openSettingsButton.isEnabled = !isBusy
    binding.companyCodeInput.isEnabled = !isBusy
  }

  internal fun showStatus(message: String) {
    binding.statusText.text = message
  }

  internal fun updateDeviceSummary() {
    // Produces, for example, "Device: <id>", "Display: <name>" and "Refresh: 60s" on three lines.
    binding.deviceText.text = buildString {
      append("Device: ")
      append(settings.deviceId)
      append('\n')
      append("Display: ")
      append(settings.displayName)
      append('\n')
      append("Refresh: ")
      append(settings.refreshSeconds)
      append('s')
    }
  }

  private fun registerDownloadReceiver() {
    val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    // The completion broadcast comes from the download provider, another app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Android 13 and later accept an explicit exported flag; older versions use the two-argument
      // overload.
      registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      registerReceiver(downloadReceiver, filter)
    }
  }

  private suspend fun runAutoUpdateCheckIfDue() {
    // Play Store installs skip the self-update path entirely.
    if (isInstalledFromPlayStore()) {
      return
    }

    val nowMs = System.currentTimeMillis()
    if (!repository.shouldRunAutoUpdateCheck(settings.lastUpdateCheckAtMs, nowMs)) {
      return
    }

    // The check time is saved before the network call, so a failed check also counts toward the
    // throttle. This automatic check is silent unless an update exists.
    settings = repository.markUpdateCheckNow(nowMs)
    checkForAppUpdate(showNoUpdateDialog = false)
  }

  internal suspend fun checkForAppUpdate(showNoUpdateDialog: Boolean) {
    // The installed long version code is what the repository compares against the manifest.
    val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
    val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo)

    try {
      val result = repository.checkForAppUpdate(
        manifestUrl = settings.updateManifestUrl,
        currentVersionCode = currentVersionCode,
      )

      val manifest = result.manifest
      // A null manifest is treated as no update, even if updateAvailable is true.
      if (!result.updateAvailable || manifest == null) {
        if (showNoUpdateDialog) {
          MaterialAlertDialogBuilder(this)
            .setTitle("No Update Available")
            .setMessage("This device is already running the latest version.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
        }
        return
      }

      // For example, "Current version code: 12", then "Latest version code: 14", then the optional
      // version name and notes after a blank line.
      val message = buildString {
        append("Current version code: ")
        append(currentVersionCode)
        append("\nLatest version code: ")
        append(manifest.versionCode)
        if (!manifest.versionName.isNullOrBlank()) {
          append("\nVersion: ")
          append(manifest.versionName)
        }
        if (!manifest.notes.isNullOrBlank()) {
          append("\n\n")
          append(manifest.notes)
        }
      }

      MaterialAlertDialogBuilder(this)
        .setTitle("Update Available")
        .setMessage(message)
        .setPositiveButton("Download") { _, _ ->
          startApkDownload(manifest.apkUrl, manifest.versionName)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
    } catch (error: UserFacingException) {
      // Failures are shown only for a manual check; automatic checks fail silently.
      if (showNoUpdateDialog) {
        MaterialAlertDialogBuilder(this)
          .setTitle("Update Check Failed")
          .setMessage(error.message ?: "Could not check for updates.")
          .setPositiveButton(android.R.string.ok, null)
          .show()
      }
    }
  }

  private fun startApkDownload(apkUrl: String, versionName: String?) {
    val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
    // Version "1.4" yields solrito-tv-1.4.apk; a null or blank version yields
    // solrito-tv-update.apk.
    val versionLabel = versionName?.takeIf { it.isNotBlank() } ?: "update"
    val fileName = "solrito-tv-$versionLabel.apk"

    // The file goes to the app-specific external Downloads directory and may download over metered
    // or roaming networks.
    val request = DownloadManager.Request(Uri.parse(apkUrl))
      .setTitle("SOLRITO TV update")
      .setDescription("Downloading APK update")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setAllowedOverMetered(true)
      .setAllowedOverRoaming(true)
      .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)

    // The receiver matches completion broadcasts against this id.
    activeDownloadId = manager.enqueue(request)
    MaterialAlertDialogBuilder(this)
      .setTitle("Download Started")
      .setMessage("Update download started. You will be prompted to install when the APK is ready.")
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }

  private fun onApkDownloadCompleted(downloadId: Long) {
    val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
    val query = DownloadManager.Query().setFilterById(downloadId)
    // use closes the cursor, including on the early returns. A missing row ends the method
    // silently.
    manager.query(query).use { cursor ->
      if (!cursor.moveToFirst()) {
        return
      }

      val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
      if (cursor.getInt(statusIndex) != DownloadManager.STATUS_SUCCESSFUL) {
        MaterialAlertDialogBuilder(this)
          .setTitle("Download Failed")
          .setMessage("The APK download did not complete successfully.")
          .setPositiveButton(android.R.string.ok, null)
          .show()
        return
      }
    }

    // Returns a content URI for the file, or null when the download manager cannot supply one.
    val apkUri = manager.getUriForDownloadedFile(downloadId)
    if (apkUri == null) {
      MaterialAlertDialogBuilder(this)
        .setTitle("Download Failed")
        .setMessage("Downloaded APK could not be opened.")
        .setPositiveButton(android.R.string.ok, null)
        .show()
      return
    }

    if (!canInstallUnknownApps()) {
      // The URI is kept so onResume can launch the installer once the user grants the permission.
      pendingInstallUri = apkUri
      MaterialAlertDialogBuilder(this)
        .setTitle("Allow App Installs")
        .setMessage("Enable \"Install unknown apps\" for SOLRITO TV, then return to continue installation.")
        .setPositiveButton("Open Settings") { _, _ ->
          val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
          startActivity(intent)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
      return
    }

    launchApkInstaller(apkUri)
  }

  private fun canInstallUnknownApps(): Boolean {
    // Reflects the per-app "Install unknown apps" setting.
    return packageManager.canRequestPackageInstalls()
  }

  private fun launchApkInstaller(apkUri: Uri) {
    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      // The read grant lets the system installer open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(installIntent)
  }

  internal fun isInstalledFromPlayStore(): Boolean {
    // Android 11 and later use getInstallSourceInfo; older versions use the deprecated call. Any
    // exception counts as not from the Play Store, so update checks still run.
    return try {
      val installerPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
      }
      installerPackage == PLAY_STORE_PACKAGE
    } catch (_: Exception) {
      false
    }
  }

  private companion object {
    /**
     * Package name of the Google Play Store app, matched against the installer package.
     */
    const val PLAY_STORE_PACKAGE = "com.android.vending"
  }
}
