/*
 * Checks that RequestTool.removePadding strips trailing padding given as text pairs, eight "08" or
 * sixteen "10", after sixteen characters.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestToolTest {
    @Test
    fun paddingOfEightAndMorePairsIsRemoved() {
        assertEquals("0123456789abcdef", RequestTool.removePadding(("0123456789abcdef" + "08".repeat(8)).toByteArray()).decodeToString())
        assertEquals("0123456789abcdef", RequestTool.removePadding(("0123456789abcdef" + "10".repeat(16)).toByteArray()).decodeToString())
    }
}
