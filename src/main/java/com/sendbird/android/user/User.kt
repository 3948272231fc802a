package com.sendbird.android.user

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sendbird.android.auth.GsonHolder.gson
import com.sendbird.android.auth.internal.utils.getStringOrNull

/**
 * A user; it serializes itself as JSON tagged with its class, and two users are equal when their
 * JSON is.
 */
open class User {
    /**
     * The fields are written only inside this module, through Gson or [updateProperties].
     */
    var userId: String = ""
        internal set
    var nickname: String = ""
        internal set
    var plainProfileImageUrl: String = ""
        internal set
    var requireAuth: Boolean = false
        internal set

    /**
     * Changes whenever the serialized content does; the cache compares it to skip same versions.
     */
    internal val _dbHash: Int
        get() = toJson().hashCode()

    /**
     * Takes the profile of [user], e.g. a member's from the sender of a newer message.
     */
    internal fun updateProperties(user: User) {
        // Only the profile fields are taken; userId and requireAuth keep their current values.
        nickname = user.nickname
        plainProfileImageUrl = user.plainProfileImageUrl
    }

    /**
     * Round-trips through JSON with the runtime class, so a Member clones as a Member and not as a
     * plain User.
     */
    fun clone(): User = gson.fromJson(toJson(), javaClass)

    internal fun toJson(): JsonObject =
        gson.toJsonTree(this).asJsonObject.apply { addProperty(KEY_TYPE, this@User.javaClass.simpleName) }

    internal fun serialize(): ByteArray = toJson().toString().toByteArray()

    /**
     * The JSON carries the class tag, so a Sender and a Member with the same fields are never
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is User && other.javaClass == javaClass && other.toJson() == toJson()

    override fun hashCode(): Int = toJson().hashCode()

    override fun toString(): String = "${javaClass.simpleName}${toJson()}"

    companion object {
        private const val KEY_TYPE = "type"
        /**
         * Keyed by the simple name that toJson writes under KEY_TYPE. A subclass missing here
         * cannot be read back.
         */
        private val types = listOf(
            User::class.java, Sender::class.java, Member::class.java, RestrictedUser::class.java
        ).associateBy { it.simpleName }

        /**
         * Returns null instead of throwing on bad bytes, non-object JSON, or a missing or unknown
         * type tag.
         */
        internal fun buildFromSerializedData(data: ByteArray): User? = runCatching {
            val obj = JsonParser.parseString(String(data)).asJsonObject
            types[obj.getStringOrNull(KEY_TYPE)]?.let { gson.fromJson(obj, it) }
        }.getOrNull()
    }
}

class Sender : User()

class Member : User()

class RestrictedUser : User()

/**
 * [value] is what the cache stores in the member_state column.
 */
enum class MemberState(val value: String) {
    NONE("none"),
    INVITED("invited"),
    JOINED("joined"),
}
