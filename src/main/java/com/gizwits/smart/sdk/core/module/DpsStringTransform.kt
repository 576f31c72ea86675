package com.gizwits.smart.sdk.core.module

/**
 * 格式化数据点键值对为字符串
 */
internal val DpsStringTransform: (Pair<String, Any>) -> CharSequence = {
    "${it.first}: ${it.second}"
}
