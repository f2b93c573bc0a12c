/*
 * Hosts the Flutter engine and exposes native Android features to Dart over named method and event
 * channels: NFC token reading, writing and erasing of cards, host card emulation settings,
 * biometric key enrollment and signing, audio playback, recording and speech, document picking,
 * deep links, and device security and evidence reports. Each channel handler hands the call to a
 * private method. Calls that finish later store their MethodChannel.Result in a pending field; a
 * later callback (onTagDiscovered, onActivityResult or onRequestPermissionsResult) takes that
 * field, clears it and replies exactly once. NFC replies and events are posted to the UI thread,
 * and onPause cancels any NFC action still waiting.
 */
package com.example.finpay

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.net.Uri
import android.net.wifi.WifiManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Implements ReaderCallback so the activity itself is passed to every enableReaderMode call, and
 * StreamHandler so it backs the NFC event channel; all NFC results therefore funnel through
 * onTagDiscovered below.
 */
class MainActivity : FlutterFragmentActivity(), NfcAdapter.ReaderCallback, EventChannel.StreamHandler {
  /**
   * Channel names must match the Dart side exactly, because Flutter pairs method and event
   * channels only by name; the voice channel name is written inline in configureFlutterEngine.
   */
  private val nfcMethodChannelName = "payyer/nfc"
  private val biometricMethodChannelName = "payyer/biometric"
  private val slapshotMethodChannelName = "payyer/slapshot"
  private val nearbyMethodChannelName = "payyer/nearby"
  private val deepLinkMethodChannelName = "payyer/deep_links"
  private val documentPickerMethodChannelName = "payyer/document_picker"
  private val deviceSecurityMethodChannelName = "payyer/device_security"
  private val deepLinkEventChannelName = "payyer/deep_links/events"
  private val eventChannelName = "payyer/nfc_events"
  /**
   * Request codes route activity and permission results back to the right pending reply; they must
   * differ from each other, and nearbyBridge sees permission results first, so a code it claims
   * would hide these.
   */
  private val documentPickerRequestCode = 6419
  private val voicePermissionRequestCode = 6420
  private val tapReadyNotificationPermissionRequestCode = 6421
  /**
   * Preferences file holding the HCE payload and bearer token; setHcePayload and setHceBearerToken
   * write it, clearHcePayload removes both keys.
   */
  private val payyerPrefs = "payyer_card"
  private val hcePayloadKey = "hce_payload"
  private val hceBearerTokenKey = "hce_bearer_token"
  /**
   * Prepended by sendRetry to event-channel success strings, because tokens also arrive as plain
   * success strings; the Dart listener tells the two apart only by this prefix.
   */
  private val retryPrefix = "PAYYER_NFC_RETRY:"
  /**
   * Marker strings written at the start of raw MifareClassic and MifareUltralight data and
   * required by the matching readers; changing either makes cards written earlier unreadable.
   */
  private val mifareClassicMagic = "PAYYER_MFC_V1:"
  private val mifareUltralightMagic = "PAYYER_MFU_V1:"
  private val tapReadyChannelId = "payyer_tap_ready"
  /**
   * Shared by show and hide, so notify replaces an existing tap-ready notification and cancel
   * removes it.
   */
  private val tapReadyNotificationId = 641912

  /**
   * Stays null on devices without NFC; every NFC entry point checks it and replies nfc_unavailable
   * or false.
   */
  private var nfcAdapter: NfcAdapter? = null
  private var eventSink: EventChannel.EventSink? = null
  private var deepLinkSink: EventChannel.EventSink? = null
  /**
   * Holds the launch or new-intent link until either initialLink or the deep-link stream listener
   * takes it; both clear it so the link is handed over once.
   */
  private var pendingDeepLink: String? = null
  /**
   * Each pending Result waits for a later callback and must be answered exactly once, so every
   * finisher reads the field, sets it to null and only then replies.
   */
  private var pendingDocumentPickerResult: MethodChannel.Result? = null
  private var pendingVoiceResult: MethodChannel.Result? = null
  private var pendingNfcWriteResult: MethodChannel.Result? = null
  /**
   * A non-blank value here is what makes onTagDiscovered write instead of read; it is cleared
   * together with pendingNfcWriteResult.
   */
  private var pendingNfcWritePayload: String? = null
  private var pendingNfcEraseResult: MethodChannel.Result? = null
  private var pendingNfcReadResult: MethodChannel.Result? = null
  /**
   * Holds the already clamped duration while the microphone permission dialog is open, so the
   * retried recording uses the same length.
   */
  private var pendingVoiceDurationMs = 5000
  private var textToSpeech: TextToSpeech? = null
  private var nearbyBridge: PayyerNearbyBridge? = null
  /**
   * Players currently owned by playback calls; each has a stop callback in
   * activeAudioStopCallbacks that answers its pending Result, and both collections are cleared
   * through releasePlayer.
   */
  private val activeAudioPlayers = mutableSetOf<MediaPlayer>()
  private val activeAudioStopCallbacks = mutableMapOf<MediaPlayer, () -> Unit>()

  /**
   * Runs when the engine attaches: it captures the NFC adapter, creates the nearby bridge, saves
   * the launch link and registers every channel handler, so channels are live only after this
   * method.
   */
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    nearbyBridge = PayyerNearbyBridge(this)
    pendingDeepLink = intent?.dataString

    flutterEngine.platformViewsController.registry.registerViewFactory(
      "", UfiNativeWebViewFactory(this, flutterEngine.dartExecutor.binaryMessenger),
    )

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deviceSecurityMethodChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "status" -> result.success(deviceSecurityStatus())
          else -> result.notImplemented()
        }
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, nfcMethodChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "isNfcAvailable" -> result.success(nfcAdapter != null)
          "isHceAvailable" -> result.success(packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
          "setHcePayload" -> {
            // Missing arguments become empty strings; an empty payload is still stored, while a
            // blank token leaves any stored token unchanged, unlike setHceBearerToken which
            // removes it.
            val payload = call.argument<String>("payload") ?: ""
            val bearerToken = call.argument<String>("bearer_token") ?: ""
            getSharedPreferences(payyerPrefs, MODE_PRIVATE)
              .edit()
              .putString(hcePayloadKey, payload)
              .apply {
                if (bearerToken.isNotBlank()) {
                  putString(hceBearerTokenKey, bearerToken)
                }
              }
              .apply()
            // Asks the system to prefer the app's HCE service; the call is best-effort and
            // failures are swallowed inside preferPayyerHceService.
            preferPayyerHceService()
            result.success(null)
          }
          "setHceBearerToken" -> {
            val bearerToken = call.argument<String>("bearer_token") ?: ""
            getSharedPreferences(payyerPrefs, MODE_PRIVATE)
              .edit()
              .apply {
                // A blank token deletes the stored token rather than storing an empty value.
                if (bearerToken.isBlank()) {
                  remove(hceBearerTokenKey)
                } else {
                  putString(hceBearerTokenKey, bearerToken)
                }
              }
              .apply()
            result.success(null)
          }
          "clearHcePayload" -> {
            // Removes both keys and then drops the preferred-service setting, so a cleared card is
            // no longer offered first.
            getSharedPreferences(payyerPrefs, MODE_PRIVATE)
              .edit()
              .remove(hcePayloadKey)
              .remove(hceBearerTokenKey)
              .apply()
            unsetPayyerHceService()
            result.success(null)
          }
          "showTapReadyNotification" -> {
            showTapReadyNotification()
            result.success(null)
          }
          "hideTapReadyNotification" -> {
            hideTapReadyNotification()
            result.success(null)
          }
          "startReader" -> startReader(result)
          "stopReader" -> {
            // Turns off reader mode without touching pending write, erase or read results; those
            // stay pending until a later tag or onPause finishes them.
            nfcAdapter?.disableReaderMode(this)
            result.success(null)
          }
          "writeNdefPayload" -> startNdefWriter(call.argument<String>("payload") ?: "", result)
          "eraseNdefTag" -> startNdefEraser(result)
          "readNdefPayload" -> startNdefReader(result)
          else -> result.notImplemented()
        }
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, biometricMethodChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "isAvailable" -> result.success(isStrongBiometricAvailable())
          "deviceEvidence" -> result.success(deviceEvidencePayload())
          "enrollDevice" -> enrollBiometricDevice(result)
          "signPayload" -> signBiometricPayload(
            payload = call.argument<String>("payload") ?: "",
            title = call.argument<String>("title") ?: "",
            subtitle = call.argument<String>("subtitle") ?: "",
            result = result,
          )
          "verifyPresence" -> verifyBiometricPresence(
            title = call.argument<String>("title") ?: "",
            subtitle = call.argument<String>("subtitle") ?: "",
            result = result,
          )
          else -> result.notImplemented()
        }
      }

    // A fresh PayyerSlapshotBridge is built for every call, and the activity keeps no reference to
    // it.
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, slapshotMethodChannelName)
      .setMethodCallHandler { call, result ->
        PayyerSlapshotBridge(this).handle(call, result)
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, nearbyMethodChannelName)
      .setMethodCallHandler { call, result ->
        val bridge = nearbyBridge
        if (bridge != null) {
          bridge.handle(call, result)
        } else {
          result.error("nearby_unavailable", "PAYYER Nearby bridge is not available.", null)
        }
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deepLinkMethodChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "initialLink" -> {
            // Falls back to the current intent's data once the pending link has been taken, so
            // this can return the same link the event stream already delivered.
            val link = pendingDeepLink ?: intent?.dataString
            pendingDeepLink = null
            result.success(link)
          }
          else -> result.notImplemented()
        }
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, documentPickerMethodChannelName)
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "pickDocument" -> pickDocument(
            allowedExtensions = call.argument<List<String>>("allowed_extensions") ?: emptyList(),
            result = result,
          )
          else -> result.notImplemented()
        }
      }

    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "payyer/voice")
      .setMethodCallHandler { call, result ->
        when (call.method) {
          "recordHi" -> recordHiClip(
            durationMs = call.argument<Int>("duration_ms") ?: 1800,
            result = result,
          )
          "speak" -> speakVoicePrompt(
            text = call.argument<String>("text") ?: "",
            language = call.argument<String>("language") ?: "",
            result = result,
          )
          "playBase64Audio" -> playBase64Audio(
            audioBase64 = call.argument<String>("audio_base64") ?: "",
            mimeType = call.argument<String>("mime_type") ?: "",
            result = result,
          )
          "playAssetAudio" -> playAssetAudio(
            assetPath = call.argument<String>("asset") ?: "",
            result = result,
          )
          "playBeep" -> playBeep(result)
          "stopAudio" -> stopAudio(result)
          else -> result.notImplemented()
        }
      }

    // The activity is the handler, so eventSink is set in onListen and cleared in onCancel; events
    // sent while no listener exists are dropped.
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
      .setStreamHandler(this)

    EventChannel(flutterEngine.dartExecutor.binaryMessenger, deepLinkEventChannelName)
      .setStreamHandler(object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          deepLinkSink = events
          // Flushes a link that arrived before anyone listened, then clears it so initialLink
          // cannot return it again from this field.
          pendingDeepLink?.let {
            deepLinkSink?.success(it)
            pendingDeepLink = null
          }
        }

        override fun onCancel(arguments: Any?) {
          deepLinkSink = null
        }
      })
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent, including initialLink's fallback, see the new link
    // instead of the launch link.
    setIntent(intent)
    emitDeepLink(intent.dataString)
  }

  /**
   * Only the document picker is handled here; other request codes go to the superclass so Flutter
   * plugins still receive their results.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != documentPickerRequestCode) {
      super.onActivityResult(requestCode, resultCode, data)
      return
    }

    // A result with no waiting reply is ignored; the field is cleared before replying so a second
    // result cannot answer twice.
    val result = pendingDocumentPickerResult ?: return
    pendingDocumentPickerResult = null
    val uri = data?.data
    // Cancelling the picker or returning no URI answers null rather than an error, so Dart treats
    // it as no selection.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      result.success(null)
      return
    }

    try {
      result.success(copyPickedDocument(uri))
    } catch (error: Exception) {
      result.error("document_copy_failed", error.message ?: "Could not read selected document.", null)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray,
  ) {
    // The nearby bridge gets the first chance; when it reports true the result was its own and
    // nothing else runs.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (nearbyBridge?.onRequestPermissionsResult(requestCode, grantResults) == true) {
      return
    }
    if (requestCode == tapReadyNotificationPermissionRequestCode) {
      // On denial nothing is shown and no reply is sent, because showTapReadyNotification was
      // already answered with success.
      if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
        showTapReadyNotification()
      }
      return
    }

    if (requestCode != voicePermissionRequestCode) {
      return
    }

    val result = pendingVoiceResult ?: return
    pendingVoiceResult = null
    if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
      // Permission is now granted, so the retried recordHiClip skips the permission branch and
      // starts recording with the saved duration.
      recordHiClip(pendingVoiceDurationMs, result)
    } else {
      result.error(
        "voice_permission_denied",
        "Microphone permission is required for Voice Password Payment.",
        null,
      )
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Reader mode only works while the activity is resumed, so it is turned off here and every
   * waiting NFC reply is finished with a cancellation code instead of hanging.
   */
  override fun onPause() {
    super.onPause()
    nfcAdapter?.disableReaderMode(this)
    finishPendingNfcWrite("nfc_write_cancelled", "NFC card writing was cancelled.")
    finishPendingNfcErase("nfc_erase_cancelled", "NFC card erase was cancelled.")
    finishPendingNfcRead("nfc_read_cancelled", "NFC card reading was cancelled.", null)
    nearbyBridge?.stopAll()
  }

  /**
   * Shuts down speech and stops players; stopping runs each player's stop callback, so pending
   * playback calls are answered with success before the activity goes away.
   */
  override fun onDestroy() {
    nearbyBridge?.stopAll()
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
    stopActiveAudioPlayers()
    super.onDestroy()
  }

  /**
   * A blank text answers false without speaking. The speech engine is created lazily on first use;
   * its init callback runs later and reads the field, which is assigned by then, and replies
   * tts_unavailable when setup fails.
   */
  private fun speakVoicePrompt(text: String, language: String, result: MethodChannel.Result) {
    if (text.isBlank()) {
      result.success(false)
      return
    }

    val locale = voiceLocale(language)
    val engine = textToSpeech
    if (engine != null) {
      speakWithPreparedVoice(engine, text, locale, result)
      return
    }

    textToSpeech = TextToSpeech(this) { status ->
      val ready = textToSpeech
      if (status == TextToSpeech.SUCCESS && ready != null) {
        speakWithPreparedVoice(ready, text, locale, result)
      } else {
        result.error("tts_unavailable", "Text-to-speech is not available on this device.", null)
      }
    }
  }

  /**
   * Plays the synthesized chime from a static AudioTrack and answers true right away rather than
   * after playback; the track is stopped and released after 420 ms, a little longer than the 310
   * ms chime.
   */
  private fun playBeep(result: MethodChannel.Result) {
    try {
      val samples = buildConfirmationChime()
      val track = createChimeTrack(samples)
      track.write(samples, 0, samples.size)
      track.play()
      mainHandler.postDelayed({
        try {
          track.stop()
        } catch (_: Exception) {
        }
        track.release()
      }, 420L)
      result.success(true)
    } catch (error: Exception) {
      // Fallback when the AudioTrack cannot be built or played: a ToneGenerator on the
      // notification stream at volume 72 plays a 180 ms tone and is released 260 ms later, after
      // the tone ends.
      try {
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 72)
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 180)
        mainHandler.postDelayed({ tone.release() }, 260L)
        result.success(true)
      } catch (fallbackError: Exception) {
        result.error("beep_unavailable", fallbackError.message ?: "Could not play beep.", null)
      }
    }
  }

  /**
   * Answers only when playback ends, fails or is stopped; the local finish functions share the
   * completed flag so completion, error, stop and exception paths reply once between them.
   */
  private fun playAssetAudio(assetPath: String, result: MethodChannel.Result) {
    val cleanPath = assetPath.trim().trimStart(*charArrayOf())
    if (cleanPath.isBlank()) {
      result.error("audio_asset_empty", "Audio asset path is empty.", null)
      return
    }

    // Flutter packages its assets under flutter_assets inside the APK's assets, so the Dart asset
    // path is prefixed here.
    val flutterAssetPath = "flutter_assets/$cleanPath"
    var player: MediaPlayer? = null
    var completed = false

    fun releasePlayer(mediaPlayer: MediaPlayer?) {
      if (mediaPlayer == null) return
      activeAudioPlayers.remove(mediaPlayer)
      activeAudioStopCallbacks.remove(mediaPlayer)
      mediaPlayer.release()
    }

    fun finishSuccess(mediaPlayer: MediaPlayer?) {
      if (completed) return
      completed = true
      releasePlayer(mediaPlayer)
      result.success(true)
    }

    fun finishError(mediaPlayer: MediaPlayer?, code: String, message: String) {
      if (completed) return
      completed = true
      releasePlayer(mediaPlayer)
      result.error(code, message, null)
    }

    fun finishStopped(mediaPlayer: MediaPlayer?) {
      if (completed) return
      completed = true
      try {
        if (mediaPlayer?.isPlaying == true) {
          mediaPlayer.stop()
        }
      } catch (_: Exception) {
      }
      releasePlayer(mediaPlayer)
      result.success(true)
    }

    try {
      // Stopping earlier players first answers their pending calls with success through their stop
      // callbacks, so only one prompt plays at a time.
      stopActiveAudioPlayers()
      player = MediaPlayer()
      val activePlayer = player
      activeAudioPlayers.add(activePlayer)
      // Registered before loading, so stopAudio during prepare still answers this call and
      // releases the player.
      activeAudioStopCallbacks[activePlayer] = {
        finishStopped(activePlayer)
      }
      activePlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      try {
        // openFd only works for assets stored uncompressed and throws IOException otherwise; that
        // case copies the asset to a cache file and plays the file instead.
        val fd = assets.openFd(flutterAssetPath)
        activePlayer.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        fd.close()
      } catch (_: IOException) {
        val cachedAudioFile = cachedAudioAsset(flutterAssetPath = flutterAssetPath, cleanPath = cleanPath)
        activePlayer.setDataSource(cachedAudioFile.absolutePath)
      }
      activePlayer.setOnCompletionListener { finishSuccess(it) }
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener.
      activePlayer.setOnErrorListener { errorPlayer, _, _ ->
        finishError(errorPlayer, "audio_playback_failed", "Could not play Payyer audio prompt.")
        true
      }
      // prepare is synchronous and runs on the main thread; failures throw into the catch below.
      activePlayer.prepare()
      activePlayer.start()
    } catch (error: Exception) {
      finishError(
        player,
        "audio_asset_unavailable",
        error.message ?: "Could not load Payyer audio prompt.",
      )
    }
  }

  /**
   * Decodes base64 audio into a temporary cache file and plays it; the file is deleted in
   * releasePlayer when the player is released, and replies follow the same single-reply rules as
   * playAssetAudio.
   */
  private fun playBase64Audio(
    audioBase64: String,
    mimeType: String,
    result: MethodChannel.Result,
  ) {
    val rawAudio = audioBase64.trim()
    if (rawAudio.isBlank()) {
      result.error("audio_empty", "Audio data is empty.", null)
      return
    }

    // A data URL keeps only the text after its first comma; for example data:audio/wav;base64,AAAA
    // becomes AAAA. A data URL without a comma becomes empty and is rejected just below.
    val audioData = if (rawAudio.startsWith("data:", ignoreCase = true)) {
      rawAudio.substringAfter(',', "")
    } else {
      rawAudio
    }
    if (audioData.isBlank()) {
      result.error("audio_empty", "Audio data is empty.", null)
      return
    }

    val extension = when {
      mimeType.contains("wav", ignoreCase = true) -> "wav"
      mimeType.contains("", ignoreCase = true) -> ""
      mimeType.contains("ogg", ignoreCase = true) || mimeType.contains("opus", ignoreCase = true) -> "opus"
      else -> ""
    }

    var player: MediaPlayer? = null
    var tempFile: File? = null
    var completed = false

    fun releasePlayer(mediaPlayer: MediaPlayer?) {
      if (mediaPlayer == null) return
      activeAudioPlayers.remove(mediaPlayer)
      activeAudioStopCallbacks.remove(mediaPlayer)
      mediaPlayer.release()
      try {
        tempFile?.delete()
      } catch (_: Exception) {
      }
    }

    fun finishSuccess(mediaPlayer: MediaPlayer?) {
      if (completed) return
      completed = true
      releasePlayer(mediaPlayer)
      result.success(true)
    }

    fun finishError(mediaPlayer: MediaPlayer?, code: String, message: String) {
      if (completed) return
      completed = true
      releasePlayer(mediaPlayer)
      result.error(code, message, null)
    }

    fun finishStopped(mediaPlayer: MediaPlayer?) {
      if (completed) return
      completed = true
      try {
        if (mediaPlayer?.isPlaying == true) {
          mediaPlayer.stop()
        }
      } catch (_: Exception) {
      }
      releasePlayer(mediaPlayer)
      result.success(true)
    }

    try {
      stopActiveAudioPlayers()
      try {
        // Stops any spoken prompt as well, so generated audio does not overlap speech.
        textToSpeech?.stop()
      } catch (_: Exception) {
      }

      // Base64.decode throws IllegalArgumentException on malformed input, which lands in the catch
      // below as audio_playback_failed.
      val bytes = Base64.decode(audioData, Base64.DEFAULT)
      tempFile = File.createTempFile("payyer_ai_voice_", ".$extension", cacheDir)
      tempFile.writeBytes(bytes)

      player = MediaPlayer()
      val activePlayer = player
      activeAudioPlayers.add(activePlayer)
      activeAudioStopCallbacks[activePlayer] = {
        finishStopped(activePlayer)
      }
      activePlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      activePlayer.setDataSource(tempFile.absolutePath)
      activePlayer.setOnCompletionListener { finishSuccess(it) }
      activePlayer.setOnErrorListener { errorPlayer, _, _ ->
        finishError(errorPlayer, "audio_playback_failed", "Could not play Payyer AI voice guidance.")
        true
      }
      activePlayer.prepare()
      activePlayer.start()
    } catch (error: Exception) {
      finishError(
        player,
        "audio_playback_failed",
        error.message ?: "Could not play Payyer AI voice guidance.",
      )
    }
  }

  /**
   * Answers true once playback and speech are stopped; each stopped playback call gets its own
   * success reply through its stop callback.
   */
  private fun stopAudio(result: MethodChannel.Result) {
    try {
      stopActiveAudioPlayers()
      try {
        textToSpeech?.stop()
      } catch (_: Exception) {
      }
      result.success(true)
    } catch (error: Exception) {
      result.error("audio_stop_failed", error.message ?: "Could not stop Payyer audio.", null)
    }
  }

  private fun stopActiveAudioPlayers() {
    // The callbacks are copied first because each one runs finishStopped, which removes entries
    // from the map being walked.
    val callbacks = activeAudioStopCallbacks.values.toList()
    if (callbacks.isNotEmpty()) {
      callbacks.forEach { stop ->
        try {
          stop()
        } catch (_: Exception) {
        }
      }
      return
    }
    // Only players without stop callbacks reach this loop; each is stopped and released separately
    // so one failure does not skip the rest.
    val players = activeAudioPlayers.toList()
    activeAudioPlayers.clear()
    players.forEach { player ->
      try {
        if (player.isPlaying) {
          player.stop()
        }
      } catch (_: Exception) {
      }
      try {
        player.release()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * The first use copies the asset into the cache; later calls with the same path reuse the
   * existing non-empty copy without reading the asset again.
   */
  private fun cachedAudioAsset(flutterAssetPath: String, cleanPath: String): File {
    val extension = cleanPath.substringAfterLast('.', "").ifBlank { "" }
    val targetFile = File(cacheDir, "payyer_audio_${cleanPath.hashCode()}.$extension")
    if (targetFile.exists() && targetFile.length() > 0L) {
      return targetFile
    }

    assets.open(flutterAssetPath).use { input ->
      targetFile.outputStream().use { output ->
        input.copyTo(output)
      }
    }
    return targetFile
  }

  private fun voiceLocale(language: String): Locale {
    val clean = language.trim()
    val lower = clean.lowercase(Locale.US)
    return when {
      lower.startsWith("") -> Locale("")
      lower.startsWith("") -> Locale.US
      else -> Locale.forLanguageTag(lower).takeIf { it.language.isNotBlank() } ?: Locale.US
    }
  }

  private fun speakWithPreparedVoice(
    engine: TextToSpeech,
    text: String,
    requestedLocale: Locale,
    result: MethodChannel.Result,
  ) {
    // isLanguageAvailable returns zero or more for usable locales and negative codes for missing
    // or unsupported ones, so any negative status falls back to Locale.US.
    val localeStatus = engine.isLanguageAvailable(requestedLocale)
    val effectiveLocale = if (localeStatus >= TextToSpeech.LANG_AVAILABLE) {
      requestedLocale
    } else {
      Locale.US
    }
    // The flag is shared by the progress listener, the error path and the timeout below, so
    // whichever finishes first answers and the others do nothing.
    val completed = Ref.BooleanRef()
    engine.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build(),
    )
    engine.language = effectiveLocale
    engine.setSpeechRate(if (effectiveLocale.language == "") 0.90f else 0.93f)
    engine.setPitch(1.02f)
    val utteranceId = "payyer_prompt_${System.currentTimeMillis()}"
    engine.setOnUtteranceProgressListener(SpeakWithPreparedVoiceListener(utteranceId, this, completed, result))
    // QUEUE_FLUSH drops anything still queued, so a new prompt cuts off the previous one.
    val speakResult = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
    if (speakResult == TextToSpeech.ERROR) {
      speakWithPreparedVoiceFinishError(completed, result, "tts_failed", "Could not play Payyer voice prompt.")
      return
    }
    // Answers true after a time estimated from text length even if speech is still running: 90 ms
    // per character, kept between 2.5 s and 90 s. A 40-character text waits 3600 ms, a
    // 10-character text waits the 2500 ms floor.
    mainHandler.postDelayed(
      { speakWithPreparedVoiceFinishSuccess(completed, result, true) },
      (text.length * 90L).coerceIn(2500L, 90_000L),
    )
  }

  /**
   * In static mode the whole clip must fit in the buffer, so its size equals the sample bytes:
   * 13671 samples of two bytes give 27342 bytes.
   */
  private fun createChimeTrack(samples: ShortArray): AudioTrack {
    val byteLength = samples.size * Short.SIZE_BYTES
    return AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(44_100)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(byteLength)
      .setTransferMode(AudioTrack.MODE_STATIC)
      .build()
  }

  /**
   * Builds two notes as 16-bit mono PCM at 44.1 kHz: 880 Hz from 0 to 128 ms, silence until 168
   * ms, then 1174.66 Hz until 302 ms and silence to 310 ms, which gives 44100 × 310 / 1000 = 13671
   * samples.
   */
  private fun buildConfirmationChime(): ShortArray {
    val sampleRate = 44_100
    val durationMs = 310
    val totalSamples = sampleRate * durationMs / 1000
    val output = ShortArray(totalSamples)
    for (index in 0 until totalSamples) {
      val t = index.toDouble() / sampleRate
      val ms = index * 1000.0 / sampleRate
      val note = when {
        ms < 128 -> 880.0
        ms in 168.0..302.0 -> 1174.66
        else -> 0.0
      }
      if (note == 0.0) {
        output[index] = 0
        continue
      }
      // Each note has a 12 ms linear rise and a 32 ms linear fall. At 6 ms the envelope is 0.5;
      // the first note starts fading at 96 ms and is at 0.5 at 112 ms; the second note uses time
      // since 168 ms and fades from 102 ms into its 134 ms.
      val localMs = if (ms < 128) ms else ms - 168
      val noteDurationMs = if (ms < 128) 128.0 else 134.0
      val attackMs = 12.0
      val releaseMs = 32.0
      val envelope = when {
        localMs < attackMs -> localMs / attackMs
        localMs > noteDurationMs - releaseMs -> max(0.0, (noteDurationMs - localMs) / releaseMs)
        else -> 1.0
      }
      // The fundamental plus a second harmonic at 0.12, scaled by 0.28, peaks near 1.12 × 0.28 =
      // 0.3136, so the clamp never cuts and the peak sits near 10300 of 32767.
      val tone = sin(2.0 * PI * note * t) + sin(2.0 * PI * note * 2.0 * t) * 0.12
      val sample = tone * envelope * 0.28
      output[index] = (sample.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
    }
    return output
  }

  /**
   * Picks one job per tag in fixed order: a waiting write, then a waiting erase, then a waiting
   * read, otherwise passive token reading for the event stream. Replies and events are posted to
   * the UI thread because Flutter results and sinks must be used on the main thread.
   */
  override fun onTagDiscovered(tag: Tag) {
    try {
      val writePayload = pendingNfcWritePayload
      if (!writePayload.isNullOrBlank()) {
        writeNdefPayloadToTag(tag, writePayload)
        finishPendingNfcWrite(null, null)
        return
      }

      if (pendingNfcEraseResult != null) {
        erasePayyerDataFromTag(tag)
        finishPendingNfcErase(null, null)
        return
      }

      if (pendingNfcReadResult != null) {
        // In read mode an IsoDep answer wins; otherwise NDEF, MifareClassic and MifareUltralight
        // readers are tried in turn, each returning null when the tag lacks that technology.
        readIsoDepToken(tag)?.let {
          finishPendingNfcRead(null, null, it)
          return
        }
        val readPayload = readNdefToken(tag)
          ?: readMifareClassicPayload(tag)
          ?: readMifareUltralightPayload(tag)
        if (readPayload.isNullOrBlank()) {
          finishPendingNfcRead("nfc_read_empty", "No Payyer NFC card data found.", null)
          return
        }
        finishPendingNfcRead(null, null, readPayload)
        return
      }

      // Passive mode tries the same readers in the same order, but answers through the event
      // channel instead of a pending Result.
      val token = readIsoDepToken(tag)
        ?: readNdefToken(tag)
        ?: readMifareClassicPayload(tag)
        ?: readMifareUltralightPayload(tag)
      if (token.isNullOrBlank()) {
        sendEvent(mapOf("type" to "error", "message" to "No Payyer NFC token found."))
        return
      }

      // Stop reading once a token has been received.
      nfcAdapter?.disableReaderMode(this)

      sendEvent(mapOf("type" to "token", "payload" to token))
    } catch (error: TagLostException) {
      if (pendingNfcWriteResult != null) {
        finishPendingNfcWrite(
          "nfc_write_lost",
          "NFC connection was lost. Hold the card still and try again.",
        )
      } else if (pendingNfcEraseResult != null) {
        finishPendingNfcErase(
          "nfc_erase_lost",
          "NFC connection was lost. Hold the card still and try again.",
        )
      } else if (pendingNfcReadResult != null) {
        finishPendingNfcRead(
          "nfc_read_lost",
          "NFC connection was lost. Hold the card still and try again.",
          null,
        )
      } else {
        sendRetry(
          "NFC connection was lost. Keep both phones unlocked, backs touching, and hold still for 2 seconds.",
        )
      }
    } catch (error: IOException) {
      if (pendingNfcWriteResult != null) {
        finishPendingNfcWrite(
          "nfc_write_failed",
          error.message ?: "NFC card writing failed.",
        )
      } else if (pendingNfcEraseResult != null) {
        finishPendingNfcErase(
          "nfc_erase_failed",
          error.message ?: "NFC card erase failed.",
        )
      } else if (pendingNfcReadResult != null) {
        finishPendingNfcRead(
          "nfc_read_failed",
          error.message ?: "NFC card reading failed.",
          null,
        )
      } else if (error.message?.contains("Tag was lost", ignoreCase = true) == true) {
        sendRetry(
          "NFC connection was lost. Keep both phones unlocked, backs touching, and hold still for 2 seconds.",
        )
      } else {
        sendEvent(mapOf("type" to "error", "message" to (error.message ?: "NFC read failed.")))
      }
    } catch (error: Exception) {
      if (pendingNfcWriteResult != null) {
        finishPendingNfcWrite(
          "nfc_write_failed",
          error.message ?: "NFC card writing failed.",
        )
      } else if (pendingNfcEraseResult != null) {
        finishPendingNfcErase(
          "nfc_erase_failed",
          error.message ?: "NFC card erase failed.",
        )
      } else if (pendingNfcReadResult != null) {
        finishPendingNfcRead(
          "nfc_read_failed",
          error.message ?: "NFC card reading failed.",
          null,
        )
      } else {
        sendEvent(mapOf("type" to "error", "message" to (error.message ?: "NFC read failed.")))
      }
    }
  }

  /**
   * Creates the key only when the alias is missing, so enrolling again returns the same public key
   * until the key is deleted.
   */
  private fun enrollBiometricDevice(result: MethodChannel.Result) {
    if (!isStrongBiometricAvailable()) {
      result.error(
        "biometric_unavailable",
        "Strong biometric authentication is not available or not enrolled on this device.",
        null,
      )
      return
    }

    try {
      if (!keyStore().containsAlias(biometricKeyAlias)) {
        generateBiometricKey()
      }

      result.success(deviceEnrollmentPayload())
    } catch (error: Exception) {
      result.error(
        "biometric_enroll_failed",
        error.message ?: "Could not create Payyer biometric key.",
        null,
      )
    }
  }

  /**
   * Replies only from the prompt callbacks: success carries the signature, public key and device
   * evidence, and an error or cancel carries biometric_cancelled. Non-matching attempts leave the
   * prompt open without replying.
   */
  private fun signBiometricPayload(
    payload: String,
    title: String,
    subtitle: String,
    result: MethodChannel.Result,
  ) {
    if (payload.isBlank()) {
      result.error("empty_payload", "Payyer biometric payload is empty.", null)
      return
    }

    if (!isStrongBiometricAvailable()) {
      result.error(
        "biometric_unavailable",
        "Strong biometric authentication is not available or not enrolled on this device.",
        null,
      )
      return
    }

    try {
      if (!keyStore().containsAlias(biometricKeyAlias)) {
        result.error(
          "biometric_not_enrolled",
          "Payyer biometric device is not enrolled.",
          null,
        )
        return
      }

      // The key needs user authentication for each use, so the Signature is initialized now and
      // handed to the prompt in a CryptoObject; it can sign only after authentication succeeds.
      val signature = Signature.getInstance("SHA256withECDSA").apply {
        initSign(privateKey())
      }
      val prompt = BiometricPrompt(
        this,
        ContextCompat.getMainExecutor(this),
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
            try {
              val authenticatedSignature = authResult.cryptoObject?.signature
                ?: throw IllegalStateException("Biometric signature unavailable.")
              // Signs the UTF-8 bytes of the payload; SHA256withECDSA yields a DER-encoded
              // signature, sent as base64 without line breaks.
              authenticatedSignature.update(payload.toByteArray(StandardCharsets.UTF_8))
              val signatureBytes = authenticatedSignature.sign()
              result.success(
                mapOf(
                  "signature" to Base64.encodeToString(signatureBytes, Base64.NO_WRAP),
                  "public_key" to publicKeyPem(),
                  "device_id" to androidDeviceId(),
                  "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                  "platform" to "android",
                  "key_algorithm" to "ES256",
                  "biometric_type" to "platform_biometric",
                  "device_evidence" to deviceEvidencePayload(),
                ),
              )
            } catch (error: Exception) {
              result.error(
                "biometric_sign_failed",
                error.message ?: "Could not sign Payyer biometric payload.",
                null,
              )
            }
          }

          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            result.error("biometric_cancelled", errString.toString(), null)
          }
        },
      )
      val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title.ifBlank { "Approve Payyer payment" })
        .setSubtitle(subtitle.ifBlank { "Confirm this payment with your biometric." })
        .setNegativeButtonText("Cancel")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .build()
      prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(signature))
    } catch (error: KeyPermanentlyInvalidatedException) {
      deleteBiometricKey()
      result.error(
        "biometric_key_invalidated",
        "Biometric enrollment changed. Re-register Payyer biometric payment.",
        null,
      )
    } catch (error: Exception) {
      result.error(
        "biometric_sign_failed",
        error.message ?: "Payyer biometric signing failed.",
        null,
      )
    }
  }

  /**
   * Shows a strong-biometric prompt without a crypto object, so success proves only that the user
   * passed the prompt; cancel or the negative button arrive as biometric_cancelled.
   */
  private fun verifyBiometricPresence(
    title: String,
    subtitle: String,
    result: MethodChannel.Result,
  ) {
    if (!isStrongBiometricAvailable()) {
      result.error(
        "biometric_unavailable",
        "Strong biometric authentication is not available or not enrolled on this device.",
        null,
      )
      return
    }

    val prompt = BiometricPrompt(
      this,
      ContextCompat.getMainExecutor(this),
      object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
          result.success(
            mapOf(
              "verified" to true,
              "device_id" to androidDeviceId(),
            ),
          )
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
          result.error("biometric_cancelled", errString.toString(), null)
        }
      },
    )
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
      .setTitle(title.ifBlank { "Confirm Payyer biometric" })
      .setSubtitle(subtitle.ifBlank { "Confirm this security step with your biometric." })
      .setNegativeButtonText("Cancel")
      .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
      .build()
    prompt.authenticate(promptInfo)
  }

  private fun isStrongBiometricAvailable(): Boolean {
    val biometricManager = BiometricManager.from(this)
    return biometricManager.canAuthenticate(
      BiometricManager.Authenticators.BIOMETRIC_STRONG,
    ) == BiometricManager.BIOMETRIC_SUCCESS
  }

  /**
   * Creates a P-256 EC key pair in the Android key store for signing with SHA-256. A timeout of 0
   * on Android 11 and later, and -1 before, both require a fresh biometric check for every use.
   */
  private fun generateBiometricKey() {
    val keyGenerator = KeyPairGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_EC,
      androidKeyStore,
    )
    val spec = KeyGenParameterSpec.Builder(
      biometricKeyAlias,
      KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true)
      .setInvalidatedByBiometricEnrollment(true)
      .apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          setUserAuthenticationParameters(
            0,
            KeyProperties.AUTH_BIOMETRIC_STRONG,
          )
        } else {
          @Suppress("DEPRECATION")
          setUserAuthenticationValidityDurationSeconds(-1)
        }
      }
      .build()
    keyGenerator.initialize(spec)
    keyGenerator.generateKeyPair()
  }

  private fun deviceEnrollmentPayload(): Map<String, Any> =
    mapOf(
      "public_key" to publicKeyPem(),
      "device_id" to androidDeviceId(),
      "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
      "platform" to "android",
      "key_algorithm" to "ES256",
      "biometric_type" to "platform_biometric",
      "device_evidence" to deviceEvidencePayload(),
    )

  /**
   * Collects build, Wi-Fi and telephony fields into one map; null build fields become empty
   * strings and the two extra maps add only keys they could read.
   */
  @Suppress("DEPRECATION")
  fun deviceEvidencePayload(): Map<String, Any?> {
    val evidence = mutableMapOf<String, Any?>(
      "android_id" to androidDeviceId(),
      "manufacturer" to (Build.MANUFACTURER ?: ""),
      "brand" to (Build.BRAND ?: ""),
      "model" to (Build.MODEL ?: ""),
      "device" to (Build.DEVICE ?: ""),
      "product" to (Build.PRODUCT ?: ""),
      "hardware" to (Build.HARDWARE ?: ""),
      "board" to (Build.BOARD ?: ""),
      "bootloader" to (Build.BOOTLOADER ?: ""),
      "fingerprint" to (Build.FINGERPRINT ?: ""),
      "android_release" to (Build.VERSION.RELEASE ?: ""),
      "android_sdk" to Build.VERSION.SDK_INT,
      "serial" to runCatching { Build.SERIAL ?: "" }.getOrDefault(""),
      "platform" to "android",
      "package_name" to packageName,
      "biometric_strong_available" to isStrongBiometricAvailable(),
      "captured_at_epoch_ms" to System.currentTimeMillis(),
    )
    evidence.putAll(androidWifiEvidencePayload())
    evidence.putAll(androidTelephonyEvidencePayload())
    return evidence
  }

  @Suppress("DEPRECATION")
  private fun androidWifiEvidencePayload(): Map<String, Any?> {
    // Returns an empty map when the Wi-Fi service or its connection info cannot be read, so the
    // evidence payload still builds.
    val wifiManager =
      applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return emptyMap()
    val wifiInfo = runCatching { wifiManager.connectionInfo }.getOrNull()
      ?: return emptyMap()
    val evidence = mutableMapOf<String, Any?>()

    cleanEvidenceValue(wifiInfo.ssid)
      ?.trim(*charArrayOf())
      ?.takeIf { it.isNotBlank() && it.lowercase(Locale.US) != "<unknown ssid>" }
      ?.let { evidence["wifi_network_name"] = it }
    cleanEvidenceValue(wifiInfo.bssid)
      ?.takeIf { it != "" }
      ?.let { evidence["wifi_bssid"] = it }
    cleanEvidenceValue(wifiInfo.macAddress)
      ?.takeIf { it != "" }
      ?.let { evidence["wifi_address"] = it }
    // Link speed is always added, even when no other Wi-Fi field could be read.
    evidence["wifi_link_speed_mbps"] = wifiInfo.linkSpeed
    return evidence
  }

  private fun androidTelephonyEvidencePayload(): Map<String, Any?> {
    val telephonyManager =
      getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        ?: return emptyMap()
    val evidence = mutableMapOf<String, Any?>()

    // The network operator name is stored under two keys with the same value.
    cleanEvidenceValue(telephonyManager.networkOperatorName)?.let {
      evidence["network_name"] = it
      evidence["carrier"] = it
    }
    cleanEvidenceValue(telephonyManager.simOperatorName)?.let {
      evidence["sim_carrier"] = it
    }
    cleanEvidenceValue(telephonyManager.networkCountryIso)?.let {
      // Country codes are uppercased, so us becomes US.
      evidence["network_country_iso"] = it.uppercase(Locale.US)
    }
    cleanEvidenceValue(telephonyManager.simCountryIso)?.let {
      evidence["sim_country_iso"] = it.uppercase(Locale.US)
    }
    evidence["phone_type"] =
      when (telephonyManager.phoneType) {
        TelephonyManager.PHONE_TYPE_GSM -> ""
        TelephonyManager.PHONE_TYPE_CDMA -> ""
        TelephonyManager.PHONE_TYPE_SIP -> ""
        else -> "none"
      }
    return evidence
  }

  /**
   * Turns blank values and placeholder words into null so they are left out of the evidence map;
   * Unknown, NULL or n/a in any case give null, and other text comes back trimmed.
   */
  private fun cleanEvidenceValue(value: String?): String? {
    val clean = value?.trim().orEmpty()
    if (clean.isBlank()) return null
    return when (clean.lowercase(Locale.US)) {
      "unknown", "null", "n/a", "undefined" -> null
      else -> clean
    }
  }

  /**
   * Builds and loads a new key store handle on each call; the Android key store must be loaded
   * with null before aliases or keys can be read.
   */
  private fun keyStore(): KeyStore =
    KeyStore.getInstance(androidKeyStore).apply { load(null) }

  /**
   * Callers check containsAlias first; with a missing alias the cast of a null key throws.
   */
  private fun privateKey(): PrivateKey =
    keyStore().getKey(biometricKeyAlias, null) as PrivateKey

  /**
   * Wraps the DER public key as PEM with 64-character base64 lines. A P-256 key encodes to 91
   * bytes, giving 124 base64 characters, so two lines of 64 and 60.
   */
  private fun publicKeyPem(): String {
    val publicKey = keyStore().getCertificate(biometricKeyAlias).publicKey
    val encoded = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    val wrapped = encoded.chunked(64).joinToString("\n")
    return "-----BEGIN PUBLIC KEY-----\n" + wrapped + "\n-----END PUBLIC KEY-----"
  }

  private fun deleteBiometricKey() {
    try {
      keyStore().deleteEntry(biometricKeyAlias)
    } catch (_: Exception) {
      // Ignore cleanup errors.
    }
  }

  /**
   * Falls back to a fixed string when ANDROID_ID cannot be read, so all such devices report the
   * same id.
   */
  private fun androidDeviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
      ?: "android-device"

  /**
   * A preferred HCE service can only be set for a resumed activity, and any exception from the
   * call is ignored.
   */
  private fun preferPayyerHceService() {
    val adapter = nfcAdapter ?: return
    try {
      CardEmulation.getInstance(adapter).setPreferredService(
        this,
        ComponentName(this, PayyerHostApduService::class.java),
      )
    } catch (_: Exception) {
      // Best-effort only.
    }
  }

  private fun unsetPayyerHceService() {
    val adapter = nfcAdapter ?: return
    try {
      CardEmulation.getInstance(adapter).unsetPreferredService(this)
    } catch (_: Exception) {
      // Best-effort cleanup only.
    }
  }

  private fun showTapReadyNotification() {
    // On Android 13 and later without notification permission, the request is made and nothing is
    // posted; onRequestPermissionsResult calls this method again once permission is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.POST_NOTIFICATIONS,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      ActivityCompat.requestPermissions(
        this,
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        tapReadyNotificationPermissionRequestCode,
      )
      return
    }

    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists with the same settings does nothing, so calling
      // this on every show is harmless.
      manager.createNotificationChannel(
        NotificationChannel(
          tapReadyChannelId,
          "Payyer Tap to Pay",
          NotificationManager.IMPORTANCE_DEFAULT,
        ),
      )
    }

    val launchIntent =
      packageManager.getLaunchIntentForPackage(packageName)
        ?: Intent(this, MainActivity::class.java)
    // Android 12 and later require an explicit mutability flag; UPDATE_CURRENT reuses the same
    // PendingIntent for request code 0 with fresh extras.
    val pendingFlags =
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags)
    val notification =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Notification.Builder(this, tapReadyChannelId)
        } else {
          @Suppress("DEPRECATION")
          Notification.Builder(this)
        })
        .setSmallIcon(applicationInfo.icon)
        .setContentTitle("Payyer Tap to Pay Ready")
        .setContentText("Unlock this phone and tap to pay.")
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setShowWhen(false)
        .build()
    manager.notify(tapReadyNotificationId, notification)
  }

  private fun hideTapReadyNotification() {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(tapReadyNotificationId)
  }

  /**
   * Starts passive token reading for types A and B with platform sounds off and a 250 ms presence
   * check. The NDEF check is skipped here, and pending write, erase and read fields are not
   * checked, so this call does not wait for a tag and answers at once.
   */
  private fun startReader(result: MethodChannel.Result) {
    val adapter = nfcAdapter
    if (adapter == null) {
      result.error("nfc_unavailable", "NFC is not available on this Android device.", null)
      return
    }

    val options = Bundle().apply {
      putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
    }
    adapter.enableReaderMode(
      this,
      this,
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
      options,
    )
    result.success(null)
  }

  /**
   * Stores the payload and reply, then turns on reader mode for types A, B, F and V; the reply
   * comes from onTagDiscovered or onPause. The NDEF check stays on here because writing begins
   * with Ndef.get.
   */
  private fun startNdefWriter(payload: String, result: MethodChannel.Result) {
    val adapter = nfcAdapter
    if (adapter == null) {
      result.error("nfc_unavailable", "NFC is not available on this Android device.", null)
      return
    }
    if (payload.isBlank()) {
      result.error("nfc_payload_empty", "Payyer NFC card payload is empty.", null)
      return
    }

    // Only one write, erase or read may wait at a time, since onTagDiscovered serves a single
    // pending action per tag; passive reader mode is not counted here.
    if (pendingNfcWriteResult != null || pendingNfcEraseResult != null || pendingNfcReadResult != null) {
      result.error("nfc_write_busy", "Another NFC card write is already waiting.", null)
      return
    }

    pendingNfcWritePayload = payload
    pendingNfcWriteResult = result

    val options = Bundle().apply {
      putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
    }
    adapter.enableReaderMode(
      this,
      this,
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
      options,
    )
  }

  /**
   * Same flow as startNdefWriter without a payload; onTagDiscovered sees the pending erase result
   * and erases the next tag.
   */
  private fun startNdefEraser(result: MethodChannel.Result) {
    val adapter = nfcAdapter
    if (adapter == null) {
      result.error("nfc_unavailable", "NFC is not available on this Android device.", null)
      return
    }

    if (pendingNfcWriteResult != null || pendingNfcEraseResult != null || pendingNfcReadResult != null) {
      result.error("nfc_erase_busy", "Another NFC card action is already waiting.", null)
      return
    }

    pendingNfcEraseResult = result

    val options = Bundle().apply {
      putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
    }
    adapter.enableReaderMode(
      this,
      this,
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
      options,
    )
  }

  /**
   * Same flow as startNdefWriter; the next tag's payload, or an error, answers the stored result.
   */
  private fun startNdefReader(result: MethodChannel.Result) {
    val adapter = nfcAdapter
    if (adapter == null) {
      result.error("nfc_unavailable", "NFC is not available on this Android device.", null)
      return
    }

    if (pendingNfcWriteResult != null || pendingNfcEraseResult != null || pendingNfcReadResult != null) {
      result.error("nfc_read_busy", "Another NFC card action is already waiting.", null)
      return
    }

    pendingNfcReadResult = result

    val options = Bundle().apply {
      putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
    }
    adapter.enableReaderMode(
      this,
      this,
      NfcAdapter.FLAG_READER_NFC_A or
        NfcAdapter.FLAG_READER_NFC_B or
        NfcAdapter.FLAG_READER_NFC_F or
        NfcAdapter.FLAG_READER_NFC_V or
        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
      options,
    )
  }

  private fun pickDocument(allowedExtensions: List<String>, result: MethodChannel.Result) {
    if (pendingDocumentPickerResult != null) {
      result.error(
        "document_picker_busy",
        "Another document picker is already open.",
        null,
      )
      return
    }

    pendingDocumentPickerResult = result
    val mimeTypes = mimeTypesFor(allowedExtensions)
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      if (mimeTypes.isNotEmpty()) {
        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
      }
    }

    try {
      startActivityForResult(intent, documentPickerRequestCode)
    } catch (error: Exception) {
      // Clears the pending reply when no activity can handle the intent, so a later pick is not
      // rejected as busy.
      pendingDocumentPickerResult = null
      result.error("document_picker_unavailable", error.message ?: "Document picker is not available.", null)
    }
  }

  /**
   * Records from the microphone for 900 to 5000 ms and answers with the clip as a data URL. For
   * example 1800 stays 1800, 200 becomes 900 and 10000 becomes 5000. Without permission the call
   * waits in pendingVoiceResult, and only one call may wait there.
   */
  private fun recordHiClip(durationMs: Int, result: MethodChannel.Result) {
    val safeDurationMs = durationMs.coerceIn(900, 5000)
    if (ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.RECORD_AUDIO,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      if (pendingVoiceResult != null) {
        result.error("voice_recording_busy", "Another voice recording is already waiting for permission.", null)
        return
      }

      pendingVoiceResult = result
      pendingVoiceDurationMs = safeDurationMs
      ActivityCompat.requestPermissions(
        this,
        arrayOf(Manifest.permission.RECORD_AUDIO),
        voicePermissionRequestCode,
      )
      return
    }

    // Recording runs on a new thread because it sleeps for the whole duration; the reply is posted
    // back with runOnUiThread. Calls that already have permission are not checked for overlap, so
    // each one records on its own thread.
    Thread {
      val outputFile = File(cacheDir, "payyer-hi-${System.currentTimeMillis()}" + "")
      // Android 12 and later use the context constructor; older versions only have the deprecated
      // no-argument one.
      val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(this)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
      try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(44_100)
        recorder.setAudioEncodingBitRate(96_000)
        recorder.setOutputFile(outputFile.absolutePath)
        recorder.prepare()
        recorder.start()
        Thread.sleep(safeDurationMs.toLong())
        recorder.stop()
        recorder.release()

        val bytes = outputFile.readBytes()
        // byte_length is the size of the recorded file, not of the base64 text; the temporary file
        // is deleted before replying.
        val audioSample = Base64.encodeToString(bytes, Base64.NO_WRAP)
        outputFile.delete()
        runOnUiThread {
          result.success(
            mapOf(
              "audio_sample" to "data:audio/mp4;base64,$audioSample",
              "duration_ms" to safeDurationMs,
              "byte_length" to bytes.size,
              "mime_type" to "audio/mp4",
            ),
          )
        }
      } catch (error: Exception) {
        // Release and delete run on failure too, so a failed recording leaves no open recorder or
        // stray file.
        try {
          recorder.release()
        } catch (_: Exception) {
          // Ignore release errors after a failed recording.
        }
        outputFile.delete()
        runOnUiThread {
          result.error("voice_record_failed", error.message ?: "Could not record voice password sample.", null)
        }
      }
    }.start()
  }

  /**
   * Copies the picked document into a cache folder under a name starting with the current time in
   * milliseconds, so repeated picks of the same file do not overwrite each other. It returns the
   * display name and the copy's path.
   */
  private fun copyPickedDocument(uri: Uri): Map<String, String> {
    val name = displayName(uri)
    val safeName = name.replace(Regex(""), "_").ifBlank { "payyer-document" }
    val uploadDir = File(cacheDir, "payyer_uploads")
    uploadDir.mkdirs()
    val targetFile = File(uploadDir, "${System.currentTimeMillis()}-$safeName")
    contentResolver.openInputStream(uri).use { input ->
      if (input == null) throw IOException("Could not open selected document.")
      targetFile.outputStream().use { output ->
        input.copyTo(output)
      }
    }
    return mapOf("name" to name, "path" to targetFile.absolutePath)
  }

  /**
   * Content URIs use the provider's display name; other URIs, or a missing name, use the text
   * after the last slash of the last path segment, so primary:Download/a.pdf gives a.pdf. Failing
   * both, a fixed default name is used.
   */
  private fun displayName(uri: Uri): String {
    if (uri.scheme == "content") {
      contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) {
              cursor.getString(index)?.takeIf { it.isNotBlank() }?.let { return it }
            }
          }
        }
    }
    return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "payyer-document"
  }

  /**
   * Maps known extensions to MIME types, ignoring case, drops unknown ones and removes duplicates:
   * PDF, jpg, jpeg and zip give application/pdf and image/jpeg.
   */
  private fun mimeTypesFor(extensions: List<String>): List<String> {
    val cleaned = extensions.map { it.trim().trimStart(*charArrayOf()).lowercase(Locale.ROOT) }
    val mimeTypes = mutableListOf<String>()
    cleaned.forEach { extension ->
      val mime = when (extension) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "doc" -> "application/msword"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        else -> null
      }
      if (mime != null) {
        mimeTypes.add(mime)
      }
    }
    return mimeTypes.distinct()
  }

  /**
   * Connects with a 3000 ms timeout and sends the first select command; if its answer does not
   * decode, the second command is sent. The tag is closed in every case, and transceive errors
   * reach onTagDiscovered.
   */
  private fun readIsoDepToken(tag: Tag): String? {
    val isoDep = IsoDep.get(tag) ?: return null
    return try {
      isoDep.connect()
      isoDep.timeout = 3000
      decodeIsoDepPayload(isoDep.transceive(selectPayyerAid))
        ?: decodeIsoDepPayload(isoDep.transceive(selectPayyerAidWithoutLe))
    } finally {
      try {
        isoDep.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * The last two bytes form the status word and only 0x9000 is accepted. For example 61 62 90 00
   * gives ab, while a status of 6A82 gives null. A body equal to NO_PAYYER_TOKEN also counts as no
   * token.
   */
  private fun decodeIsoDepPayload(response: ByteArray): String? {
    if (response.size < 2) return null
    val status = ((response[response.size - 2].toInt() and 0xff) shl 8) or
      (response[response.size - 1].toInt() and 0xff)
    if (status != 0x9000) return null

    val body = response.copyOfRange(0, response.size - 2)
    val decoded = String(body, Charsets.UTF_8).trim { it.code <= 32 || it == '\u0000' }
    return decoded.takeIf { it.isNotBlank() && it != "NO_PAYYER_TOKEN" }
  }

  private fun readNdefToken(tag: Tag): String? {
    val ndef = Ndef.get(tag) ?: return null
    return try {
      ndef.connect()
      // ndefMessage reads the tag again and can throw or return null on an empty tag; both cases
      // fall back to the message cached at discovery, and with neither the reader returns null.
      val message = try {
        ndef.ndefMessage
      } catch (_: Exception) {
        ndef.cachedNdefMessage
      } ?: ndef.cachedNdefMessage ?: return null
      // Only the first record is used; an empty payload counts as no token so decodeNdefPayload
      // can read its first byte without a size check.
      val payload = message.records?.firstOrNull()?.payload ?: return null
      if (payload.isEmpty()) return null
      decodeNdefPayload(payload)
    } finally {
      try {
        ndef.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Reads data blocks from every sector from 1 upward that opens with a known key, skipping sector
   * 0, joins them in order and then requires the magic prefix before base64-decoding the rest. The
   * writer zero-pads its data, and the trim removes those trailing zeros.
   */
  private fun readMifareClassicPayload(tag: Tag): String? {
    val mifare = MifareClassic.get(tag) ?: return null
    return try {
      mifare.connect()
      mifare.timeout = 3000
      val bytes = mutableListOf<Byte>()
      var sectorRead = false

      // Sectors that fail to open are skipped, so data is found only if the same sectors open now
      // as when the card was written; a 1K card gives 15 sectors of 3 data blocks, 720 bytes.
      for (sector in 1 until mifare.sectorCount) {
        if (!authenticateMifareClassicSector(mifare, sector)) continue
        sectorRead = true
        mifareClassicDataBlocks(mifare, sector).forEach { block ->
          bytes.addAll(mifare.readBlock(block).toList())
        }
      }

      if (!sectorRead || bytes.isEmpty()) return null
      val decoded = String(bytes.toByteArray(), StandardCharsets.UTF_8)
        .trim { it.code <= 32 || it == '\u0000' }
      if (!decoded.startsWith(mifareClassicMagic)) return null
      val encoded = decoded.removePrefix(mifareClassicMagic)
      // Malformed base64 throws IllegalArgumentException, which onTagDiscovered reports as a read
      // failure.
      val payload = String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8)
        .trim { it.code <= 32 || it == '\u0000' }
      payload.takeIf { it.isNotBlank() }
    } finally {
      try {
        mifare.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Reads from page 4 in steps of four pages, since each readPages call returns 16 bytes, and
   * stops at the first failed read, which marks the end of the card's memory.
   */
  private fun readMifareUltralightPayload(tag: Tag): String? {
    val ultralight = MifareUltralight.get(tag) ?: return null
    return try {
      ultralight.connect()
      val bytes = mutableListOf<Byte>()
      var page = 4
      while (page <= 228) {
        try {
          bytes.addAll(ultralight.readPages(page).toList())
        } catch (_: Exception) {
          break
        }
        val payload = decodeRawPayyerPayload(bytes.toByteArray(), mifareUltralightMagic)
        // Returns early once the magic decodes and a zero byte has been seen, because the writer
        // clears the pages after the payload. For example payload abcd gives 18 bytes; the first
        // 16-byte read has the magic but no zero, and the second read includes the zeros.
        if (payload != null && bytes.contains(0)) return payload
        page += 4
      }
      decodeRawPayyerPayload(bytes.toByteArray(), mifareUltralightMagic)
    } finally {
      try {
        ultralight.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Writes the payload as one NDEF text record when the tag supports NDEF; otherwise it tries raw
   * MifareClassic, then raw MifareUltralight, then formatting to NDEF. It throws when none works.
   */
  private fun writeNdefPayloadToTag(tag: Tag, payload: String) {
    val message = NdefMessage(
      arrayOf(
        NdefRecord.createTextRecord("", payload),
      ),
    )
    val messageBytes = message.toByteArray().size

    val ndef = Ndef.get(tag)
    if (ndef != null) {
      try {
        ndef.connect()
        if (!ndef.isWritable) {
          throw IOException("This NFC card is read-only.")
        }
        val maxSize = ndef.maxSize
        // Checks size only when the tag reports a positive maximum: with maxSize 137 a 150-byte
        // message throws, while a maxSize of 0 skips the check.
        if (maxSize in 1 until messageBytes) {
          throw IOException("This NFC card does not have enough space for PAYYER data.")
        }
        ndef.writeNdefMessage(message)
        // An NDEF tag returns or throws here and never falls back to the raw writers below.
        return
      } finally {
        try {
          ndef.close()
        } catch (_: Exception) {
          // Ignore close errors.
        }
      }
    }

    // Raw-write errors are collected and the first one is reported, so a locked MifareClassic card
    // shows its own message instead of the generic one.
    val rawFailures = mutableListOf<String>()
    try {
      if (writeMifareClassicPayloadToTag(tag, payload)) return
    } catch (error: Exception) {
      rawFailures.add(error.message ?: "MIFARE Classic write failed.")
    }
    try {
      if (writeMifareUltralightPayloadToTag(tag, payload)) return
    } catch (error: Exception) {
      rawFailures.add(error.message ?: "MIFARE Ultralight write failed.")
    }

    val formatable = NdefFormatable.get(tag)
    if (formatable != null) {
      var formatted = false
      try {
        formatable.connect()
        formatable.format(message)
        formatted = true
      } catch (_: Exception) {
        // Fall through to the failure below.
      } finally {
        try {
          formatable.close()
        } catch (_: Exception) {
          // Ignore close errors.
        }
      }
      if (formatted) return
    }

    throw IOException(
      rawFailures.firstOrNull()
        ?: "This NFC card is not writable by PAYYER. Use an NDEF card such as NTAG213/215/216, an unlocked MIFARE Classic 1K card, or a writable MIFARE Ultralight/NTAG card.",
    )
  }

  /**
   * Tries all three erase methods and succeeds if any one of them erased something; errors are
   * reported only when none did, using the first collected message.
   */
  private fun erasePayyerDataFromTag(tag: Tag) {
    var erased = false
    val failures = mutableListOf<String>()

    try {
      if (eraseNdefMessage(tag)) {
        erased = true
      }
    } catch (error: Exception) {
      failures.add(error.message ?: "NDEF erase failed.")
    }

    try {
      if (eraseMifareClassicPayload(tag)) {
        erased = true
      }
    } catch (error: Exception) {
      failures.add(error.message ?: "MIFARE Classic erase failed.")
    }

    try {
      if (eraseMifareUltralightPayload(tag)) {
        erased = true
      }
    } catch (error: Exception) {
      failures.add(error.message ?: "MIFARE Ultralight erase failed.")
    }

    if (!erased) {
      throw IOException(
        failures.firstOrNull()
          ?: "This NFC card is not writable by PAYYER, so its stored tag data could not be erased.",
      )
    }
  }

  /**
   * Replaces the NDEF message with a single empty text record; a read-only tag throws, which
   * erasePayyerDataFromTag records as a failure.
   */
  private fun eraseNdefMessage(tag: Tag): Boolean {
    val ndef = Ndef.get(tag) ?: return false
    try {
      ndef.connect()
      if (!ndef.isWritable) {
        throw IOException("This NFC card is read-only.")
      }
      val emptyMessage = NdefMessage(
        arrayOf(
          NdefRecord.createTextRecord("", ""),
        ),
      )
      ndef.writeNdefMessage(emptyMessage)
      return true
    } finally {
      try {
        ndef.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Zeroes every data block in sectors from 1 upward that open with a known key, leaving sector
   * trailers and so the keys and access bits unchanged; it returns true if any block was written.
   */
  private fun eraseMifareClassicPayload(tag: Tag): Boolean {
    val mifare = MifareClassic.get(tag) ?: return false
    var erased = false
    try {
      mifare.connect()
      mifare.timeout = 3000

      for (sector in 1 until mifare.sectorCount) {
        if (!authenticateMifareClassicSector(mifare, sector)) continue
        mifareClassicDataBlocks(mifare, sector).forEach { block ->
          mifare.writeBlock(block, ByteArray(MifareClassic.BLOCK_SIZE))
          erased = true
        }
      }
    } finally {
      try {
        mifare.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
    return erased
  }

  /**
   * Zeroes pages 4 through 39, 36 pages of 4 bytes, stopping at the first failed write, so smaller
   * cards end early; true means at least one page was cleared.
   */
  private fun eraseMifareUltralightPayload(tag: Tag): Boolean {
    val ultralight = MifareUltralight.get(tag) ?: return false
    var erased = false
    try {
      ultralight.connect()
      var page = 4
      while (page < 40) {
        try {
          ultralight.writePage(page, ByteArray(MifareUltralight.PAGE_SIZE))
          erased = true
        } catch (_: Exception) {
          break
        }
        page += 1
      }
    } finally {
      try {
        ultralight.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
    return erased
  }

  /**
   * Stores the magic prefix plus the base64 of the payload's UTF-8 bytes across the data blocks of
   * every sector that opens, zero-padding the rest; it returns false only when the tag is not
   * MifareClassic.
   */
  private fun writeMifareClassicPayloadToTag(tag: Tag, payload: String): Boolean {
    val mifare = MifareClassic.get(tag) ?: return false
    try {
      mifare.connect()
      mifare.timeout = 3000

      val authenticatedBlocks = mutableListOf<Pair<Int, List<Int>>>()
      for (sector in 1 until mifare.sectorCount) {
        if (authenticateMifareClassicSector(mifare, sector)) {
          authenticatedBlocks.add(sector to mifareClassicDataBlocks(mifare, sector))
        }
      }

      if (authenticatedBlocks.isEmpty()) {
        throw IOException("This MIFARE Classic card is locked. Use a blank/default-key MIFARE Classic 1K card or an NTAG213/215/216 card.")
      }

      // Base64 keeps the stored text ASCII, so any payload survives the reader's UTF-8 decode and
      // trimming.
      val encodedPayload = Base64.encodeToString(
        payload.toByteArray(StandardCharsets.UTF_8),
        Base64.NO_WRAP,
      )
      val payloadBytes = "$mifareClassicMagic$encodedPayload".toByteArray(StandardCharsets.UTF_8)
      val totalCapacity = authenticatedBlocks.sumOf { (_, blocks) -> blocks.size * MifareClassic.BLOCK_SIZE }
      if (payloadBytes.size > totalCapacity) {
        throw IOException("This MIFARE Classic card does not have enough space for PAYYER data.")
      }

      // The buffer covers the full capacity, so every open data block is rewritten and old data
      // past the payload becomes zeros. With 720 bytes of capacity, a 100-byte payload fills 6
      // blocks, puts 4 bytes in the 7th and zeroes the other 38.
      val blockBuffer = ByteArray(totalCapacity)
      payloadBytes.copyInto(blockBuffer)

      var offset = 0
      authenticatedBlocks.forEach { (sector, blocks) ->
        if (!authenticateMifareClassicSector(mifare, sector)) {
          throw IOException("This MIFARE Classic card could not be authenticated while writing.")
        }
        blocks.forEach { block ->
          val chunkLength = min(MifareClassic.BLOCK_SIZE, max(blockBuffer.size - offset, 0))
          val blockBytes = ByteArray(MifareClassic.BLOCK_SIZE)
          if (chunkLength > 0) {
            System.arraycopy(blockBuffer, offset, blockBytes, 0, chunkLength)
          }
          mifare.writeBlock(block, blockBytes)
          offset += chunkLength
        }
      }

      return true
    } finally {
      try {
        mifare.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Tries three public keys from the MifareClassic API, each first as key A and then as key B; any
   * exception counts as failure, and the first success leaves the sector open.
   */
  private fun authenticateMifareClassicSector(
    mifare: MifareClassic,
    sector: Int,
  ): Boolean {
    val keys = listOf(
      MifareClassic.KEY_DEFAULT,
      MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY,
      MifareClassic.KEY_NFC_FORUM,
    )
    return keys.any { key ->
      try {
        mifare.authenticateSectorWithKeyA(sector, key)
      } catch (_: Exception) {
        false
      } || try {
        mifare.authenticateSectorWithKeyB(sector, key)
      } catch (_: Exception) {
        false
      }
    }
  }

  // All blocks of the sector except the trailing key block.
  private fun mifareClassicDataBlocks(
    mifare: MifareClassic,
    sector: Int,
  ): List<Int> {
    // Sector numbers map to absolute block numbers: on a 1K card sector 2 starts at block 8 with 4
    // blocks, giving blocks 8, 9 and 10.
    val firstBlock = mifare.sectorToBlock(sector)
    val blockCount = mifare.getBlockCountInSector(sector)
    return (0 until blockCount - 1).map { firstBlock + it }
  }

  /**
   * Writes the magic prefix and the raw UTF-8 payload, without base64, into 4-byte pages from page
   * 4, and throws if any page write fails. It then clears up to eight further pages so the reader
   * sees a zero after the payload.
   */
  private fun writeMifareUltralightPayloadToTag(tag: Tag, payload: String): Boolean {
    val ultralight = MifareUltralight.get(tag) ?: return false
    try {
      ultralight.connect()
      // For payload abcd the 18 bytes fill pages 4 to 8, the last holding 2 bytes and 2 zeros;
      // pages 9 to 16 are then cleared.
      val payloadBytes = "$mifareUltralightMagic$payload".toByteArray(StandardCharsets.UTF_8)
      val pages = payloadBytes.toList().chunked(MifareUltralight.PAGE_SIZE)
      if (pages.isEmpty()) return false

      pages.forEachIndexed { index, pageBytes ->
        val page = 4 + index
        val pageData = ByteArray(MifareUltralight.PAGE_SIZE)
        pageBytes.indices.forEach { pageData[it] = pageBytes[it] }
        try {
          ultralight.writePage(page, pageData)
        } catch (_: Exception) {
          throw IOException("This MIFARE Ultralight/NTAG card is locked or does not have enough writable space for PAYYER data.")
        }
      }

      // A failed clear stops the loop without failing the write, since the end of the card can
      // come before the eighth page.
      for (page in (4 + pages.size)..(11 + pages.size)) {
        try {
          ultralight.writePage(page, ByteArray(MifareUltralight.PAGE_SIZE))
        } catch (_: Exception) {
          break
        }
      }
      return true
    } finally {
      try {
        ultralight.close()
      } catch (_: Exception) {
        // Ignore close errors.
      }
    }
  }

  /**
   * Trims whitespace, control characters and zeros, requires the magic, and for a JSON object
   * keeps text only through the last closing brace, so {"a":1} followed by a zero and xyz gives
   * {"a":1}. Other payloads come back whole if not blank.
   */
  private fun decodeRawPayyerPayload(bytes: ByteArray, magic: String): String? {
    if (bytes.isEmpty()) return null
    val decoded = String(bytes, StandardCharsets.UTF_8)
      .trim { it.code <= 32 || it == '\u0000' }
    if (!decoded.startsWith(magic)) return null
    val payload = decoded.removePrefix(magic)
      .trim { it.code <= 32 || it == '\u0000' }
    if (payload.startsWith("{")) {
      val end = payload.lastIndexOf('}')
      if (end > 0) return payload.substring(0, end + 1)
    }
    return payload.takeIf { it.isNotBlank() }
  }

  /**
   * Synchronized because onTagDiscovered and onPause can both finish the same write; taking and
   * clearing the field inside the lock makes the second caller return without replying.
   */
  @Synchronized
  private fun finishPendingNfcWrite(errorCode: String?, errorMessage: String?) {
    val result = pendingNfcWriteResult ?: return
    pendingNfcWriteResult = null
    pendingNfcWritePayload = null
    try {
      // Reader mode is switched off before replying, so the same tag cannot start a second action.
      nfcAdapter?.disableReaderMode(this)
    } catch (_: Exception) {
      // Ignore reader-mode cleanup errors.
    }

    runOnUiThread {
      if (errorCode == null) {
        result.success(true)
      } else {
        result.error(errorCode, errorMessage ?: "NFC card writing failed.", null)
      }
    }
  }

  @Synchronized
  private fun finishPendingNfcErase(errorCode: String?, errorMessage: String?) {
    val result = pendingNfcEraseResult ?: return
    pendingNfcEraseResult = null
    try {
      nfcAdapter?.disableReaderMode(this)
    } catch (_: Exception) {
      // Ignore reader-mode cleanup errors.
    }

    runOnUiThread {
      if (errorCode == null) {
        result.success(true)
      } else {
        result.error(errorCode, errorMessage ?: "NFC card erase failed.", null)
      }
    }
  }

  /**
   * Same guard as the write finisher; success sends the payload, or an empty string when it is
   * null.
   */
  @Synchronized
  private fun finishPendingNfcRead(errorCode: String?, errorMessage: String?, payload: String?) {
    val result = pendingNfcReadResult ?: return
    pendingNfcReadResult = null
    try {
      nfcAdapter?.disableReaderMode(this)
    } catch (_: Exception) {
      // Ignore reader-mode cleanup errors.
    }

    runOnUiThread {
      if (errorCode == null) {
        result.success(payload ?: "")
      } else {
        result.error(errorCode, errorMessage ?: "NFC card reading failed.", null)
      }
    }
  }

  /**
   * Payload text that starts like JSON or with payyer_ is returned as is; otherwise the bytes are
   * read as a text record. A status byte above 63 means the record is not treated as text and the
   * raw text is returned.
   */
  private fun decodeNdefPayload(payload: ByteArray): String? {
    val direct = String(payload, Charsets.UTF_8).trim { it.code <= 32 || it == '\u0000' }
    if (direct.startsWith("{") || direct.startsWith("payyer_", ignoreCase = true)) {
      return direct
    }

    // Text record: the status byte holds the language code length in its low six bits.
    val statusByte = payload.first().toInt() and 0xff
    if (statusByte > 63) return direct.ifBlank { null }
    // For a status byte of 2 with language en, the text starts at byte 3, so 02 e n t o k gives
    // tok; a payload no longer than the header gives null.
    val textStart = (statusByte and 0x3f) + 1
    if (payload.size <= textStart) return null
    val decoded = String(payload.copyOfRange(textStart, payload.size), Charsets.UTF_8)
      .trim { it.code <= 32 || it == '\u0000' }
    return decoded.ifBlank { direct.ifBlank { null } }
  }

  /**
   * Tokens go out as success strings and errors as nfc_error; with no listener both are dropped.
   */
  private fun sendEvent(payload: Map<String, String>) {
    runOnUiThread {
      if (payload["type"] == "token") {
        eventSink?.success(payload["payload"] ?: "")
      } else {
        eventSink?.error("nfc_error", payload["message"] ?: "", null)
      }
    }
  }

  /**
   * Retry messages are success events that carry retryPrefix, so the listener must check the
   * prefix before treating a string as a token.
   */
  private fun sendRetry(message: String) {
    runOnUiThread {
      eventSink?.success("$retryPrefix$message")
    }
  }

  /**
   * Blank links are ignored; with no listener only the newest link is kept, replacing any earlier
   * one in pendingDeepLink.
   */
  private fun emitDeepLink(link: String?) {
    if (link.isNullOrBlank()) return
    runOnUiThread {
      if (deepLinkSink != null) {
        deepLinkSink?.success(link)
      } else {
        pendingDeepLink = link
      }
    }
  }

  /**
   * Only reports findings, as enforcement_mode says; nothing here blocks the app. Root or hooking
   * signals give high risk; otherwise emulator or debugger signals give medium. For example
   * emulator signals alone give medium.
   */
  private fun deviceSecurityStatus(): Map<String, Any> {
    val emulatorSignals = emulatorSignals()
    val rootSignals = rootSignals()
    val hookingSignals = hookSignals()
    val debuggerAttached = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    val debuggerSignals = if (debuggerAttached) listOf("debugger_attached") else emptyList()
    val highRisk = rootSignals.isNotEmpty() || hookingSignals.isNotEmpty()
    val mediumRisk = emulatorSignals.isNotEmpty() || debuggerAttached
    return mapOf(
      "is_emulator" to emulatorSignals.isNotEmpty(),
      "is_rooted" to rootSignals.isNotEmpty(),
      "is_hooking_suspected" to hookingSignals.isNotEmpty(),
      "is_debugger_attached" to debuggerAttached,
      "risk_level" to if (highRisk) "high" else if (mediumRisk) "medium" else "",
      "enforcement_mode" to "report_only",
      "signals" to mapOf(
        "emulator" to emulatorSignals,
        "root" to rootSignals,
        "hooking" to hookingSignals,
        "debugger" to debuggerSignals,
      ),
    )
  }

  /**
   * Each rule that matches adds one entry naming the build field and its lowercased value;
   * distinct removes repeats.
   */
  private fun emulatorSignals(): List<String> {
    val signals = mutableListOf<String>()
    val fingerprint = Build.FINGERPRINT.lowercase(Locale.US)
    val model = Build.MODEL.lowercase(Locale.US)
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
    val brand = Build.BRAND.lowercase(Locale.US)
    val device = Build.DEVICE.lowercase(Locale.US)
    val product = Build.PRODUCT.lowercase(Locale.US)
    val hardware = Build.HARDWARE.lowercase(Locale.US)
    if (fingerprint.startsWith("generic") ||
      fingerprint.contains("") ||
      fingerprint.contains("test-keys")
    ) signals.add("fingerprint:$fingerprint")
    if (model.contains("emulator") ||
      model.contains("android sdk built for") ||
      model.contains("google_sdk")
    ) signals.add("model:$model")
    if (manufacturer.contains("genymotion")) signals.add("manufacturer:$manufacturer")
    if (brand.startsWith("generic") && device.startsWith("generic")) {
      signals.add("brand_device:$brand/$device")
    }
    if (product.contains("sdk") || product.contains("emulator") || product.contains("")) {
      signals.add("product:$product")
    }
    if (hardware.contains("goldfish") ||
      hardware.contains("ranchu") ||
      hardware.contains("") ||
      hardware.contains("")
    ) signals.add("hardware:$hardware")
    return signals.distinct()
  }

  private fun rootSignals(): List<String> {
    val signals = mutableListOf<String>()
    // Build tags containing test-keys count as a root sign; missing tags read as empty.
    if ((Build.TAGS ?: "").contains("test-keys")) signals.add("build_tags_test_keys")
    val suPaths = listOf(
      "/system/app/Superuser.apk",
      "/sbin/su",
      "/system/bin/su",
      "/system/xbin/su",
      "/system/bin/.ext/.su",
      "/system/usr/we-need-root/su",
      "/vendor/bin/su",
      "/su/bin/su",
    )
    // Each listed su path that exists adds one signal; paths that cannot be checked are skipped.
    suPaths.forEach { path ->
      try {
        if (File(path).exists()) signals.add("root_path:$path")
      } catch (_: Exception) {
        // Ignore inaccessible paths.
      }
    }
    val rootPackages = listOf(
      "",
      "eu.chainfire.supersu",
      "com.noshufou.android.su",
      "com.koushikdutta.superuser",
      "com.thirdparty.superuser",
    )
    rootPackages.forEach { packageNameToCheck ->
      try {
        // getPackageInfo throws when the package is absent; on Android 11 and later, packages not
        // declared for visibility also look absent.
        packageManager.getPackageInfo(packageNameToCheck, 0)
        signals.add("root_package:$packageNameToCheck")
      } catch (_: Exception) {
        // Package not installed.
      }
    }
    return signals.distinct()
  }

  private fun hookSignals(): List<String> {
    val signals = mutableListOf<String>()
    val hookPackages = listOf(
      "de.robv.android.xposed.installer",
      "org.lsposed.manager",
      "com.saurik.substrate",
      "re.frida.server",
    )
    hookPackages.forEach { packageNameToCheck ->
      try {
        packageManager.getPackageInfo(packageNameToCheck, 0)
        signals.add("hook_package:$packageNameToCheck")
      } catch (_: Exception) {
        // Package not installed.
      }
    }
    val memoryIndicators = listOf("frida", "xposed", "substrate", "edxp", "lsposed")
    // Scans at most the first 4000 lines of the process memory map, matching case-insensitively;
    // each line adds at most one indicator, and distinct collapses repeats.
    try {
      File("/proc/self/maps").useLines { lines ->
        lines.take(4000).forEach { line ->
          val lower = line.lowercase(Locale.US)
          memoryIndicators.firstOrNull { lower.contains(it) }?.let { needle ->
            signals.add("memory_map:$needle")
          }
        }
      }
    } catch (_: Exception) {
      // Ignore an unreadable memory map.
    }
    return signals.distinct()
  }

  /**
   * Parses pairs of hex digits into bytes, so A4 gives 164, stored as byte -92; a non-hex digit
   * throws NumberFormatException.
   */
  private fun hex(value: String): ByteArray =
    value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  /**
   * Built when the activity object is constructed; readIsoDepToken sends the first command and
   * falls back to the second.
   */
  private val selectPayyerAid = hex("00A4040007F050415959455200")
  private val selectPayyerAidWithoutLe = hex("00A4040007F0504159594552")
  private val androidKeyStore = "AndroidKeyStore"
  /**
   * Changing the alias hides existing keys, so every device would need to enroll again.
   */
  private val biometricKeyAlias = "payyer_biometric_payment_key_v1"
  /**
   * Main-thread handler used for delayed audio releases and the speech timeout; those callbacks
   * run on the UI thread.
   */
  val mainHandler = Handler(Looper.getMainLooper())
}

/**
 * Sets the shared flag before replying, so of the timeout, the error path and any other holder of
 * the same BooleanRef, only the first answers the Result.
 */
internal fun speakWithPreparedVoiceFinishSuccess(
  completed: Ref.BooleanRef,
  result: MethodChannel.Result,
  value: Boolean,
) {
  if (completed.element) return
  completed.element = true
  result.success(value)
}

/**
 * Error counterpart of the success helper, using the same flag, so a late success after an error,
 * or the reverse, is ignored.
 */
internal fun speakWithPreparedVoiceFinishError(
  completed: Ref.BooleanRef,
  result: MethodChannel.Result,
  code: String,
  message: String,
) {
  if (completed.element) return
  completed.element = true
  result.error(code, message, null)
}
