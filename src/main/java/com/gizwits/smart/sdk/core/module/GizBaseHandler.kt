/*
 * Base for SDK handlers: initialize(context) sets up the application context and a coroutine
 * scope, runs the subclass hook, then registers deregister with GizSDKManagerImpl.
 */
package com.gizwits.smart.sdk.core.module

import android.content.Context
import com.gizwits.smart.sdk.GizSDKManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class GizBaseHandler {

    protected lateinit var applicationContext: Context
    protected lateinit var factoryJob: Job
    protected lateinit var factoryScope: CoroutineScope

    protected abstract fun initialize()
    abstract fun deregister()

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        // As a child of rootJob, this scope is cancelled when rootJob is cancelled. Being a
        // SupervisorJob, one failed child coroutine doesn't cancel the others.
        factoryJob = SupervisorJob(GizSDKManagerImpl.rootJob)
        factoryScope = CoroutineScope(factoryJob)
        initialize()
        GizSDKManagerImpl.onDeregister { deregister() }
    }
}
