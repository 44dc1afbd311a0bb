/*
 * Persists environment states for StateStoreService as files under the app's files directory, so
 * they outlive the process and a later instance can load them.
 */
package environment

import android.content.Context
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.io.File
import services.StateStoreService

/**
 * Keeps each environment in a file of its own, named by its ID, holding the proto's bytes.
 */
class EnvironmentStore private constructor(private val directory: File) : StateStoreService {

    /**
     * A missing file gives null. An existing file is parsed whole, and parseFrom throws on bytes
     * that are not a valid EnvironmentState.
     */
    override fun loadEnvironment(environmentId: String): EnvironmentState? =
        file(environmentId).takeIf { it.exists() }?.let { EnvironmentState.parseFrom(it.readBytes()) }

    override fun save(environment: EnvironmentState) {
        // mkdirs runs on every save, so the first save creates the directory; writeBytes replaces
        // any earlier file for the ID.
        directory.mkdirs()
        file(environment.envId).writeBytes(environment.toByteArray())
    }

    override fun removeEnvironment(environmentId: String) {
        file(environmentId).delete()
    }

    private fun file(environmentId: String) = File(directory, environmentId)

    class Builder(private val context: Context) {
        fun build() = EnvironmentStore(File(context.filesDir, "environments"))
    }
}
