// The start: Android (Robolectric) launches MainActivity and the lines of a file play the Flutter
// side and the host's events; every reply and event is printed when it comes.
package host

import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import device.BiometricSensor
import device.Card
import device.ClassicCard
import device.NdefCard
import device.PhoneCard
import device.UltralightCard
import device.hexToBytes
import device.toHex
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
    System.setProperty("start.script", args.firstOrNull() ?: "example/calls.txt")
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println("start failed: ${it.exception}") }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val lines = File(System.getProperty("start.script")).readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
        val phone = Phone()
        val waiting = mutableListOf<Pair<String, Reply>>()
        fun printAnswered() {
            waiting.filter { it.second.answered }.forEach { (call, reply) -> println("$call -> ${shortened(reply.toString())}") }
            waiting.removeAll { it.second.answered }
        }
        val notifications = shadowOf(phone.activity.getSystemService(NotificationManager::class.java))
        var shown = listOf<Notification>()
        fun printNotifications() {
            val now = notifications.allNotifications
            shown.filter { old -> now.none { it === old } }.forEach { println("notification removed: ${described(it)}") }
            now.filter { new -> shown.none { it === new } }.forEach { println("notification shown: ${described(it)}") }
            shown = now
        }
        for (line in lines) {
            val words = line.split(Regex("\\s+"), limit = 3)
            try {
                play(phone, words, line, waiting)
            } catch (error: Exception) {
                println("$line: $error")
            }
            phone.run(20)
            printAnswered()
            printNotifications()
        }
        phone.runUntil { waiting.all { it.second.answered } }
        printAnswered()
        printNotifications()
        waiting.forEach { (call, _) -> println("$call -> no reply") }
    }

    private val cards = mutableMapOf<String, Card>()
    private var viewIds = 0

    /** A notification as the shade shows it: its title and text. */
    private fun described(notification: Notification) = notification.extras.let {
        "\"${it.getCharSequence(Notification.EXTRA_TITLE)}\" ${it.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    /** The Flutter side creates a view of the type that MainActivity registers (""), with [arguments]. */
    private fun view(phone: Phone, arguments: String): String {
        val args = arguments.takeIf { it.isNotEmpty() }?.let { parseArguments(it) }
        val view = phone.activity.flutterEngine.platformViewsController.registry
            .createView("", phone.activity, ++viewIds, args)?.getView() ?: return "no view could be created"
        val url = (view as? WebView)?.let { shadowOf(it).lastLoadedUrl }
        return view.javaClass.name + (url?.let { " on $it" } ?: " with no URL loaded")
    }

    /** Long strings, such as a recorded clip, are shown by their start and length. */
    private fun shortened(reply: String) =
        reply.replace(Regex("\"([^\"]{60})[^\"]{200,}\"")) { "\"${it.groupValues[1]}... (${it.value.length - 2} characters)\"" }

    private fun card(name: String, phone: Phone): Card = when (name) {
        "ndef" -> NdefCard()
        "ndef-readonly" -> NdefCard(writable = false)
        "ultralight" -> UltralightCard()
        "classic" -> ClassicCard()
        "phone" -> PhoneCard(phone.nfcService)
        else -> throw IllegalArgumentException("no card $name")
    }

    private fun play(phone: Phone, words: List<String>, line: String, waiting: MutableList<Pair<String, Reply>>) {
        when (words[0]) {
            "listen" -> phone.listen(words[1]).onEvent = { println("${words[1]} event: $it") }
            "grant", "deny" -> if (!phone.answerPermissions(words[0] == "grant")) println("$line: no permission request waits")
            "link" -> phone.link(words[1])
            "wait" -> phone.run(words[1].toLong())
            "apdu" -> println("$line -> ${phone.nfcService.transceive(words[1].hexToBytes())?.toHex() ?: "no answer"}")
            "deactivate" -> phone.nfcService.deactivate()
            "finger" -> if (!BiometricSensor.answer(words[1] == "ok")) println("$line: no biometric prompt waits")
            "nearby-peer" -> println("$line -> ${phone.nearbyPeer(words[1], words[2])}")
            "pick" -> phone.pick(words.getOrNull(1)?.let { File(it) })
            "view" -> println("$line -> ${view(phone, line.removePrefix("view").trim())}")
            "tap" -> phone.tap(cards.getOrPut(words[1]) { card(words[1], phone) })
            else -> {
                val arguments = words.getOrNull(2)?.let { parseArguments(it) }
                val call = "${words[0]} ${words[1]}"
                waiting.add(call to phone.call(words[0], words[1], arguments))
            }
        }
    }
}
