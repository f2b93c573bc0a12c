// Stand-in for the host of the start and the tests: Android (Robolectric) launches MainActivity on a
// phone with NFC and host card emulation, and the Flutter side's calls and subscriptions go through
// the engine's messenger. The clock and real time run together, as on a device.
package host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.example.finpay.MainActivity
import com.example.finpay.PayyerNearbyBridge
import device.AndroidKeyStore
import device.Card
import device.Documents
import device.NfcService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import wallet.WalletServer

class Phone(link: String? = null, nfc: Boolean = true, private val speechEngineStarts: Boolean = true) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val nfcService by lazy { NfcService() }
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null
    private val speechEngines = mutableSetOf<TextToSpeech>()
    private var documentsReady = false

    init {
        WalletServer.start()
        AndroidKeyStore.install()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC, nfc)
        packageManager.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, nfc)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private val messenger get() = activity.flutterEngine.dartExecutor.binaryMessenger

    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        check(messenger.invokeMethod(channel, method, arguments, reply)) { "No method handler on $channel" }
        // An engine gets onInit here only once, after the call that made it, with success or error
        // as the phone was built, whereas Android calls onInit when the engine has bound.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { speechEngines.add(it) }?.let { engine ->
            shadowOf(engine).onInitListener.onInit(if (speechEngineStarts) TextToSpeech.SUCCESS else TextToSpeech.ERROR)
        }
        run(0)
        return reply
    }

    fun listen(channel: String): Events {
        val events = Events()
        check(messenger.listen(channel, events)) { "No stream handler on $channel" }
        return events
    }

    /** Answers the permission request that is waiting, as the user would in the dialog. */
    fun answerPermissions(grant: Boolean): Boolean {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answeredRequest) return false
        answeredRequest = request
        val permissions = request.requestedPermissions
        // Every requested permission gets the same answer, while Android's dialog lets the user
        // answer each one.
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { answer })
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, data)
        )
        run(0)
        return true
    }

    /** Android's NFC stack hands the card's Tag to the reader callback, on a thread of its own. */
    fun tap(card: Card) {
        val tag = card.tag()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        val stack = Thread { adapter.dispatchTagDiscovered(tag) }
        stack.start()
        runUntil { !stack.isAlive }
        run(0)
    }

    /**
     * A phone near this one, running the same app with its permissions granted, that advertises
     * [token] under [name] through its own Nearby bridge.
     */
    fun nearbyPeer(name: String, token: String): Reply {
        val peer = Robolectric.buildActivity(Activity::class.java).setup().get()
        val application = shadowOf(activity.application)
        val missing = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty().filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        application.grantPermissions(*missing.toTypedArray())
        val reply = Reply()
        PayyerNearbyBridge(peer).handle(MethodCall("startAdvertising", mapOf("temporary_token" to token, "name" to name)), reply)
        application.denyPermissions(*missing.toTypedArray())
        run(0)
        return reply
    }

    /** The user picks [file] in the open document picker, or cancels it when [file] is null. */
    fun pick(file: File?, named: Boolean = true) {
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No document picker is open" }
        if (file == null) {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        } else {
            if (!documentsReady) Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
            documentsReady = true
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Documents.add(file, named)))
        }
        run(0)
    }

    fun link(uri: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        run(0)
    }

    /** Runs the clock and real time together for [ms] milliseconds. */
    fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        looper.idle()
        while (left > 0) {
            val step = minOf(left, 10L)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Runs until [done] holds, at most [limitMs] milliseconds. */
    fun runUntil(limitMs: Long = 8000, done: () -> Boolean): Boolean {
        var waited = 0L
        run(0)
        while (!done() && waited < limitMs) {
            run(10)
            waited += 10
        }
        return done()
    }
}

/** One call's reply, as the Flutter side receives it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        this.errorDetails = errorDetails
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }

    override fun toString(): String = when {
        !answered -> "(waiting)"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage" + (errorDetails?.let { " (${json(it)})" } ?: "")
        else -> json(value)
    }
}

/** The events and errors of one event channel, as the Flutter side receives them. */
class Events : EventChannel.EventSink {
    val received = mutableListOf<String>()
    var onEvent: (String) -> Unit = {}

    override fun success(event: Any?) = add(json(event))

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        add("error $errorCode: $errorMessage")

    override fun endOfStream() = add("end of stream")

    private fun add(text: String) {
        received.add(text)
        onEvent(text)
    }
}
