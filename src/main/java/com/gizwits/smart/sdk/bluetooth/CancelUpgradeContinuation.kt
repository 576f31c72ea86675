/*
 * Resumes GizBleDeviceHandler.cancelUpgrade after a suspension by saving the delivered result,
 * setting the sign bit of label and re-entering cancelUpgrade with this object as its
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.gizwits.smart.sdk.bluetooth

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CancelUpgradeContinuation(val handler: GizBleDeviceHandler, completion: Continuation<Any?>?): ContinuationImpl(completion) {

	var label: Int = 0

	var result: kotlin.Result<Any?>? = null

	public override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
	        this.result = result
	        // Sign bit marks a resumption of the suspended call
	        this.label = this.label or Int.MIN_VALUE
        	@Suppress("UNCHECKED_CAST")
        	val tmp = (handler::cancelUpgrade as (Continuation<Any?>) -> Any?)(this)
        	// COROUTINE_SUSPENDED goes back up as is, so the caller keeps waiting; any other value
        	// becomes a successful Result.
        	if (tmp == COROUTINE_SUSPENDED) return tmp
        	return kotlin.Result.success<Any?>(tmp)
    	}
}
