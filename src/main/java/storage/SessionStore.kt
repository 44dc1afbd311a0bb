package storage

import io.heap.core.common.proto.TrackProtos
import java.util.Date

/**
 * Holds in memory, per environment and user, the identity and the user properties, the time each
 * session was last refreshed, and every message sent, under an id of its own.
 */
class SessionStore private constructor() {
    data class StoredMessage(
        val id: Long,
        val envId: String,
        val userId: String,
        val sessionId: String,
        val date: Date,
        val message: TrackProtos.Message
    )

    private val identities = mutableMapOf<Pair<String, String>, String?>()
    private val userProperties = mutableMapOf<Pair<String, String>, MutableMap<String, String>>()
    private val sessionRefreshes = mutableMapOf<String, Date>()
    private val messages = mutableListOf<StoredMessage>()
    private var nextId = 1L

    @Synchronized
    fun writeIdentity(envId: String, userId: String, identity: String?) {
        identities[envId to userId] = identity
    }

    @Synchronized
    fun writeProperty(envId: String, userId: String, key: String, value: String) {
        userProperties.getOrPut(envId to userId) { mutableMapOf() }[key] = value
    }

    @Synchronized
    fun refreshSession(sessionId: String, date: Date) {
        sessionRefreshes[sessionId] = date
    }

    @Synchronized
    fun insertMessage(envId: String, userId: String, sessionId: String, date: Date, message: TrackProtos.Message) {
        messages += StoredMessage(nextId++, envId, userId, sessionId, date, message)
    }

    /**
     * The user's messages sent from `from` to `to`, both included, with their ids. Those of the
     * session given, which is live, are left out.
     */
    @Synchronized
    fun eventsBetween(envId: String, userId: String, sessionId: String, from: Date, to: Date) =
        messages.filter { it.envId == envId && it.userId == userId && it.sessionId != sessionId && it.date in from..to }
            .map { it.message to it.id }

    @Synchronized
    fun delete(id: Long) {
        messages.removeAll { it.id == id }
    }

    @Synchronized
    fun identity(envId: String, userId: String) = identities[envId to userId]

    @Synchronized
    fun userProperties(envId: String, userId: String) = userProperties[envId to userId].orEmpty().toMap()

    @Synchronized
    fun sessionRefreshedAt(sessionId: String) = sessionRefreshes[sessionId]

    @Synchronized
    fun messages() = messages.toList()

    class Builder {
        fun build() = SessionStore()
    }
}
