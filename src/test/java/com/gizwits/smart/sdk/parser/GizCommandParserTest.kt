/*
 * Checks GizCommandParser, which uses the data-point config to turn named values into payload
 * bytes and to decode status payloads back to JSON. It also wraps typed request commands in the
 * same 00000003 frame layout that BaseParser packs, and reads device replies into typed response
 * classes. Replies are built from JSON by NativeCommandParser.encodeCommand, so each response
 * check runs that codec and then decodeResponseCommand. Results come back as Result values, and
 * failures are compared by identity against shared GizCtrlException instances. Robolectric
 * supplies android.util.Base64 on the JVM.
 */
package com.gizwits.smart.sdk.parser

import android.util.Base64
import com.gizwits.smart.sdk.TestSdk
import com.gizwits.smart.sdk.bluetooth.parserV5.WifiConfigParser
import com.gizwits.smart.sdk.core.module.model.BindDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.BindDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkRequestCommand
import com.gizwits.smart.sdk.core.module.model.ConfigureNetworkResponseCommand
import com.gizwits.smart.sdk.core.module.model.DeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.DiscoveryDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceRequestCommand
import com.gizwits.smart.sdk.core.module.model.LoginDeviceResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDataPointResponseCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoRequestCommand
import com.gizwits.smart.sdk.core.module.model.ReadDeviceInfoResponseCommand
import com.gizwits.smart.sdk.core.module.model.WriteDataPointRequestCommand
import com.gizwits.smart.sdk.exception.GizCtrlException
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GizCommandParserTest {
    /**
     * Config shared by every test: write and status payloads lay out power_status, mode, level and
     * payload in that order, level is bit 2 of a bitmap, and reading all points sets six bits.
     */
    private val config = TestSdk.dataPointConfig

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** A frame as the module sends it, made with the codec. */
    private fun deviceFrame(json: String) = NativeCommandParser.encodeCommand(json).encodedCommand!!

    @Test
    fun writeDataPointPacksTheNamedValuesInConfigOrder() {
        // level is passed first but packed third, after the bool and the enum, so bytes follow
        // config order rather than argument order.
        val payload = GizCommandParser.encodeWriteDataPoint(
            config, "level" to 5.0, "power_status" to true, "mode" to 2, "payload" to bytes(1, 2)
        ).getOrThrow()

        // write, bitmap of points 0-3, bool, enum index, raw (5 - -10) / 0.5 = 30, binary length + bytes
        assertArrayEquals(bytes(0x02, 0x0F, 1, 2, 0, 0, 0, 30, 0, 2, 1, 2), payload)
    }

    @Test
    fun statusPayloadDecodesToNamedValuesAlertsAndFaults() {
        // After the leading 0x04 come all points with no bitmap: bool 1, enum 2, level raw 30,
        // payload length 2 with FF 01, then 1 for low_water and 0 for motor_fault.
        val status = bytes(0x04, 1, 2, 0, 0, 0, 30, 0, 2, 0xFF, 0x01, 1, 0)
        // level decodes back as 30 × 0.5 + -10 = 5; sn 7 and cmd 148 go into the JSON as given,
        // and binary stays empty.
        val json = GizCommandParser.decodeDataPoint(config, Base64.encodeToString(status, Base64.NO_WRAP), 7, 148).getOrThrow()

        assertEquals(
            JsonParser.parseString(
                """{"sn":7,"cmd":148,"data":{"power_status":true,"level":5,"mode":2,"payload":[255,1]},
                   "alerts":{"low_water":true},"faults":{"motor_fault":false},"binary":""}"""
            ),
            json
        )
    }

    @Test
    fun entriesWithoutValueAndConfigsWithoutEntitiesKeepAlertsAndFaults() {
        // low_water has no value key and comes out as null; motor_fault's value true is lifted out
        // of its object.
        val decoded = """{"normalData":{"data":{"level":5},"alerts":{"low_water":{}},"faults":{"motor_fault":{"value":true}}}}"""
        val expected = JsonParser.parseString(
            """{"sn":1,"cmd":148,"data":{"level":5},"alerts":{"low_water":null},"faults":{"motor_fault":true},"binary":""}"""
        )
        assertEquals(expected, GizCommandParser.extractDataPoint(config, decoded, 1, 148).getOrThrow())
        // A config whose entities list is empty gives the same JSON, alerts and faults included.
        assertEquals(expected, GizCommandParser.extractDataPoint("""{"entities":[]}""", decoded, 1, 148).getOrThrow())
    }

    @Test
    fun readRequestNamesItsPointsOrAllOfThem() {
        val some = GizCommandParser.encodeReadDataPoint(config, JsonArray().apply { add("level") }).getOrThrow()
        // 0x01 leads a read request; level alone sets only bit 2, giving 0x04.
        assertArrayEquals(bytes(0x01, 0x04), some)
        // A null list asks for every point, so all six bits are set: 0x3F.
        assertArrayEquals(bytes(0x01, 0x3F), GizCommandParser.encodeReadDataPoint(config, null).getOrThrow())
    }

    @Test
    fun requestCommandsBecomeFramesAndResponsesTypedCommands() {
        fun encode(command: DeviceRequestCommand) =
            GizCommandParser.encodeRequestCommand(command).getOrThrow()

        // Commands without a body count seven bytes: flag 00, a two-byte command and serial number
        // 0. Only the command differs here: 3, 6 and 19.
        assertArrayEquals(bytes(0, 0, 0, 3, 7, 0, 0, 3, 0, 0, 0, 0), encode(DiscoveryDeviceRequestCommand))
        assertArrayEquals(bytes(0, 0, 0, 3, 7, 0, 0, 6, 0, 0, 0, 0), encode(BindDeviceRequestCommand))
        assertArrayEquals(bytes(0, 0, 0, 3, 7, 0, 0, 19, 0, 0, 0, 0), encode(ReadDeviceInfoRequestCommand))
        // Login adds a two-byte length and the passcode text, so the count is 7 + 2 + 2 = 11.
        assertArrayEquals(bytes(0, 0, 0, 3, 11, 0, 0, 8, 0, 0, 0, 0, 0, 2, '4'.code, '2'.code), encode(LoginDeviceRequestCommand("42")))
        // The body is the Base64-decoded 02 01 01, so the count is 7 + 3 = 10, under command 147.
        val write = WriteDataPointRequestCommand(Base64.encodeToString(bytes(2, 1, 1), Base64.NO_WRAP))
        val writeFrame = encode(write)
        assertArrayEquals(bytes(0, 0, 0, 3, 10, 0, 0, 147), writeFrame.copyOfRange(0, 8))
        // The serial number comes from the command itself, so it is read back from bytes 8 to 11
        // instead of being fixed.
        assertEquals(write.serialNumber, BaseParser().bytesToInt(writeFrame.copyOfRange(8, 12).toList()))
        assertArrayEquals(bytes(2, 1, 1), writeFrame.copyOfRange(12, writeFrame.size))
        // Network setup frames equal the Wi-Fi config parser's output with 0 as its third
        // argument, even with a non-ASCII password.
        assertArrayEquals(WifiConfigParser().pack("home", "pässword", 0), encode(ConfigureNetworkRequestCommand("home", "pässword")))

        val discovery = GizCommandParser.decodeResponseCommand<DiscoveryDeviceResponseCommand>(
            deviceFrame("""{"cmd":4,"sn":0,"did":"d1","productKey":"pk","mac":"AABB"}"""), DiscoveryDeviceResponseCommand::class.java
        ).getOrThrow()
        assertEquals(listOf(4, "d1", "pk", "AABB"), listOf(discovery.commandCode, discovery.deviceId, discovery.productKey, discovery.mac))
        // Command 5 is read into the discovery response class just as command 4 is.
        val report = GizCommandParser.decodeResponseCommand<DiscoveryDeviceResponseCommand>(
            deviceFrame("""{"cmd":5,"sn":0,"did":"d2","productKey":"pk","mac":"CCDD"}"""), DiscoveryDeviceResponseCommand::class.java
        ).getOrThrow()
        assertEquals("d2", report.deviceId)
        assertEquals("123", GizCommandParser.decodeResponseCommand<BindDeviceResponseCommand>(
            deviceFrame("""{"cmd":7,"sn":0,"passcode":"123"}"""), BindDeviceResponseCommand::class.java
        ).getOrThrow().passcode)
        // loginResult 0 counts as success and 1 as failure.
        assertTrue(GizCommandParser.decodeResponseCommand<LoginDeviceResponseCommand>(
            deviceFrame("""{"cmd":9,"sn":0,"loginResult":0}"""), LoginDeviceResponseCommand::class.java
        ).getOrThrow().isLoginSuccess)
        assertFalse(GizCommandParser.decodeResponseCommand<LoginDeviceResponseCommand>(
            deviceFrame("""{"cmd":9,"sn":0,"loginResult":1}"""), LoginDeviceResponseCommand::class.java
        ).getOrThrow().isLoginSuccess)
        val info = GizCommandParser.decodeResponseCommand<ReadDeviceInfoResponseCommand>(
            deviceFrame("""{"cmd":20,"sn":0,"wifiHardVersion":"wh","wifiSoftVersion":"ws","mcuHardVersion":"mh","mcuSoftVersion":"ms","wifiFirmwareID":"id","wifiFirmwareVersion":"fv"}"""),
            ReadDeviceInfoResponseCommand::class.java
        ).getOrThrow()
        // wifiFirmwareID and wifiFirmwareVersion land in firmwareID and firmwareVersion.
        assertEquals(listOf("wh", "ws", "mh", "ms", "id", "fv"), listOf(info.wifiHardVersion, info.wifiSoftVersion, info.mcuHardVersion, info.mcuSoftVersion, info.firmwareID, info.firmwareVersion))
        val answer = GizCommandParser.decodeResponseCommand<ReadDataPointResponseCommand>(
            deviceFrame("""{"cmd":148,"sn":9,"data":"BAE="}"""), ReadDataPointResponseCommand::class.java
        ).getOrThrow()
        // data stays as Base64 text, the form that decodeDataPoint takes.
        assertEquals(listOf(148, 9, "BAE="), listOf(answer.commandCode, answer.serialNumber, answer.data))
        assertEquals(2, GizCommandParser.decodeResponseCommand<ConfigureNetworkResponseCommand>(
            deviceFrame("""{"cmd":2,"sn":0}"""), ConfigureNetworkResponseCommand::class.java
        ).getOrThrow().commandCode)
    }

    @Test
    fun badPayloadsAndConfigsFailAsUnknownDecode() {
        // The payload stops inside level: only two of its four bytes follow the bool and the enum.
        val truncated = Base64.encodeToString(bytes(0x04, 1, 2, 0, 0), Base64.NO_WRAP)
        assertSame(GizCtrlException.UNKNOWN_DECODE_EXCEPTION, GizCommandParser.decodeDataPoint(config, truncated, 0, 148).exceptionOrNull())
        val status = Base64.encodeToString(bytes(0x04, 1, 2, 0, 0, 0, 30, 0, 0, 0, 0), Base64.NO_WRAP)
        // A complete status payload still fails when the config is an empty object with no
        // entities.
        assertSame(GizCtrlException.UNKNOWN_DECODE_EXCEPTION, GizCommandParser.decodeDataPoint("{}", status, 0, 148).exceptionOrNull())
        // 00000004 is not the frame header, so the reply cannot be decoded.
        assertSame(
            GizCtrlException.UNKNOWN_DECODE_EXCEPTION,
            GizCommandParser.decodeResponseCommand<LoginDeviceResponseCommand>(bytes(0, 0, 0, 4, 1, 0), LoginDeviceResponseCommand::class.java).exceptionOrNull()
        )
    }

    @Test
    fun writeValuesOfAnUnsupportedTypeOrUnknownNameAreRefused() {
        // A String for the bool point is refused with GIZ_SDK_PRODUCTKEY_NOT_IN_SPECIFY, while an
        // unknown name gives the parse failure.
        assertSame(
            GizCtrlException.GIZ_SDK_PRODUCTKEY_NOT_IN_SPECIFY,
            GizCommandParser.encodeWriteDataPoint(config, "power_status" to "on").exceptionOrNull()
        )
        assertSame(
            GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED,
            GizCommandParser.encodeWriteDataPoint(config, "no_such_point" to 1).exceptionOrNull()
        )
        // An enum index past its list.
        assertSame(GizCtrlException.GIZ_SDK_DATAPOINT_PARSE_FAILED, GizCommandParser.encodeWriteDataPoint(config, "mode" to 3).exceptionOrNull())
    }

    @Test
    fun packIntOfSizeZeroKeepsTheBytesPackedAfterIt() {
        // Size 0 writes nothing for 7, yet the chain goes on, so 9 follows 1 directly.
        assertArrayEquals(bytes(1, 9), CommandPacker.packBytes(1).packInt(7, 0).packBytes(9).pack())
        // Size 2 writes 7 as big-endian 00 07.
        assertArrayEquals(bytes(1, 0, 7, 9), CommandPacker.packBytes(1).packInt(7, 2).packBytes(9).pack())
    }
}
