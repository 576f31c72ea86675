package com.gizwits.reactnativegizwitssdkv5

/**
 * Two-value counterpart of the Triple packer. Null values pass through unchanged.
 */
internal suspend fun RNGizSDKManagerModuleCombineLatest3(first: Any?,second: Any?): Pair<Any?, Any?>{
    return Pair(first,second)
}
