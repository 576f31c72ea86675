package com.gizwits.reactnativegizwitssdkv5

/**
 * Calls transform with first then second, keeping the pair's order.
 */
internal suspend fun RNGizSDKManagerModuleCombineLatest4(transform: suspend (first: Any?, second: Any?) -> Any?,it: Pair<Any?,Any?>): Any? {
    return transform(it.first,it.second)
}
