// Part of the host stand-in: the start's lines carry arguments and show replies as JSON.
package host

import org.json.JSONArray
import org.json.JSONObject

fun json(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> JSONObject(value).toString()
    is List<*> -> JSONArray(value).toString()
    is String -> JSONObject.quote(value)
    else -> value.toString()
}

fun parseArguments(text: String): Map<String, Any?> = toMap(JSONObject(text))

private fun toMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { plain(json.get(it)) }

private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> toMap(value)
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    else -> value
}
