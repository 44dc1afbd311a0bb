/*
 * Passes identity, message and session-refresh calls through to one SessionStore.
 */
package storage

import io.heap.core.common.proto.TrackProtos
import java.util.Date
import tasks.Task

/**
 * Writes identities, sessions and messages to the session store.
 */
class SessionProvider private constructor(private val store: SessionStore) {

    /**
     * identify and updateIdentity both call writeIdentity; only identify accepts a null identity.
     */
    fun identify(envId: String, userId: String, identity: String?) =
        store.writeIdentity(envId, userId, identity)

    fun updateIdentity(envId: String, userId: String, identity: String) =
        store.writeIdentity(envId, userId, identity)

    /**
     * The callback runs once the message is stored.
     */
    fun sendMessage(
        envId: String,
        userId: String,
        sessionId: String,
        date: Date,
        message: TrackProtos.Message.Builder,
        callback: Task
    ) {
        // The message is built here and stored before the callback runs, all on the caller's
        // thread.
        store.insertMessage(envId, userId, sessionId, date, message.build())
        callback()
    }

    /**
     * The refresh time is the current time, not one the caller gives.
     */
    fun refresh(sessionId: String) = store.refreshSession(sessionId, Date())

    class Builder(private val store: SessionStore) {
        fun build() = SessionProvider(store)
    }
}
