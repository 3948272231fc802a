/*
 * Provides small helpers for building and reading Gson JSON, OkHttp request bodies and strings.
 * The readers check the element's kind before converting it. They return null or the given default
 * for a missing key or a value of the wrong kind, rather than failing. The writers skip null
 * values, empty collections and false conditions, so callers can add optional fields without
 * checks of their own.
 */
package com.sendbird.android.auth.internal.utils

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

internal fun <T> StringBuilder.appendIfNotNull(value: T?, transform: (T) -> String) {
    if (value != null) append(transform(value))
}

/**
 * Unzips gzip data into a UTF-8 string; null when the data is not valid gzip.
 */
internal fun ByteArray.gunzip(): String? = try {
    // Reads the whole stream into memory; any failure, such as a missing gzip header, lands in the
    // catch below.
    GZIPInputStream(ByteArrayInputStream(this)).use { String(it.readBytes(), Charsets.UTF_8) }
} catch (e: Exception) {
    null
}

/**
 * This is form encoding, so a space becomes + rather than %20.
 */
internal fun String.urlEncodeUtf8(): String = URLEncoder.encode(this, "UTF-8")

internal fun JsonObject.toRequestBody(): RequestBody =
    toString().toRequestBody("application/json; charset=utf-8".toMediaType())

internal fun <T> JsonObject.addIf(key: String, value: T, condition: () -> Boolean) {
    // The condition is checked first, and a null value is still skipped when it holds.
    if (condition()) addIfNonNull(key, value)
}

internal fun JsonObject.addIfNotEmpty(key: String, values: Collection<String>) {
    // Writes an array of strings, or nothing at all for an empty collection.
    if (values.isNotEmpty()) add(key, JsonArray().apply { values.forEach { add(it) } })
}

internal fun JsonObject.addIfNonNull(key: String, value: Any?) {
    // Each case picks the matching addProperty overload, so numbers and booleans stay JSON
    // primitives of their kind. Anything else is stored as its toString() text; for example, a
    // list of a and b becomes the string [a, b].
    when (value) {
        null -> return
        is JsonElement -> add(key, value)
        is Number -> addProperty(key, value)
        is Boolean -> addProperty(key, value)
        is Char -> addProperty(key, value)
        else -> addProperty(key, value.toString())
    }
}

internal fun Collection<JsonObject>.toJsonArray(): JsonArray = JsonArray().also { array -> forEach { array.add(it) } }

/**
 * Returns null when the key is missing or holds an object, an array or JSON null.
 */
private fun JsonObject.primitiveOrNull(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

internal fun JsonObject.getStringOrNull(key: String): String? = primitiveOrNull(key)?.asString

internal fun JsonObject.getStringOrDefault(key: String, default: String): String = getStringOrNull(key) ?: default

internal fun JsonObject.getLongOrNull(key: String): Long? = try {
    // A numeric string such as "42" parses to 42; text such as "abc" throws NumberFormatException,
    // which is caught and gives null.
    primitiveOrNull(key)?.asLong
} catch (e: NumberFormatException) {
    null
}

internal fun JsonObject.getBooleanOrDefault(key: String, default: Boolean): Boolean =
    primitiveOrNull(key)?.takeIf { it.isBoolean }?.asBoolean ?: default

internal fun JsonObject.getAsJsonObjectList(key: String, default: List<JsonObject>): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: default

internal fun JsonObject.getAsStringList(key: String, default: List<String>): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString } ?: default
