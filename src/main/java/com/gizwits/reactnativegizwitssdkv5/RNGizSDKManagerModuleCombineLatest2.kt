package com.gizwits.reactnativegizwitssdkv5

import kotlin.Triple

/**
 * Unpacks the triple positionally, so the order must match how it was built.
 */
internal suspend fun RNGizSDKManagerModuleCombineLatest2(transform: suspend (first: Any?, second: Any?, third: Any?) -> Any?, triple: Triple<Any?,Any?,Any?>): Any? {
    return transform(triple.first,triple.second,triple.third)
}
