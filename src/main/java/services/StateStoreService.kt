package services

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

interface StateStoreService {
    /**
     * Null when no environment of this ID was saved.
     */
    fun loadEnvironment(environmentId: String): EnvironmentState?

    fun save(environment: EnvironmentState)

    fun removeEnvironment(environmentId: String)
}
