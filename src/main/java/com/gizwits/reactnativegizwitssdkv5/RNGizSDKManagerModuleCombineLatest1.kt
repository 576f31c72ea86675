package com.gizwits.reactnativegizwitssdkv5

import kotlin.Triple

/**
 * Bundles three values into one Triple in argument order, nulls included.
 */
internal suspend fun RNGizSDKManagerModuleCombineLatest1(first: Any?, second: Any?, third: Any?): Triple<Any?, Any?, Any?> {
    return Triple(first,second,third)
}
