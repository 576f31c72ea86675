/*
 * Rebuilds a multi-frame message from its frames. Each push parses one frame with BaseParserV5.
 * The first legal frame fixes cmd, sn and frames, and each later frame's payload is appended while
 * seq rises by one. A frame that does not match clears the state and is tried once more as a fresh
 * start. getRawData packs the collected payload back into a single frame.
 */
package com.gizwits.smart.sdk.bluetooth.parserV5

class BasePackParserV5 {

    var cmd: Int? = null
    var sn: UInt? = null
    var payload = byteArrayOf()
    var currentSeq: Int = -1
    var isDone = false
    var frames: Int? = null

    internal fun getRawData(): ByteArray {
        if (sn != null && cmd != null && payload.isNotEmpty() && frames != null) {
            // The rebuilt frame always carries seq 1 together with the stored frames count.
            return BaseParserV5().packUnit(sn!!.toByte(), cmd!!.toByte(), payload, 1, frames!!)
        }
        return byteArrayOf()
    }

    var rawData: ByteArray = byteArrayOf()
    fun push(data: ByteArray, isRetry: Boolean? = false): BasePackParserV5 {
        rawData = data
        val parser = BaseParserV5().parse(data)
        if (!parser.isLegal) {
            return this
        }
        if (frames == null) {
            frames = parser.frames
        }
        if (cmd == null) {
            cmd = parser.cmd
        }
        if (sn == null) {
            sn = parser.sn
        }
        // Because currentSeq starts at -1, the first frame must have seq 0, and after seq 1 only
        // seq 2 is accepted.
        if (cmd != parser.cmd || frames != parser.frames || parser.seq - currentSeq != 1) {
            clean()
            return if (isRetry == true) {
                this
            } else {
                push(data, true)
            }
        }
        payload += parser.payload
        currentSeq = parser.seq
        // frames holds the last index rather than a count: pack sends three chunks with frames 2,
        // so the message is done at seq 2.
        if (currentSeq >= frames!!) isDone = true
        return this
    }

    fun clean() {
        cmd = null
        payload = byteArrayOf()
        isDone = false
        currentSeq = -1
        frames = null
        sn = null
    }
}
