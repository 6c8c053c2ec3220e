/*
 * Robolectric JUnit tests that fix the behaviour of the cpbase and cputils device wrappers as seen
 * on a Linux host. Each test creates a wrapper, drives it through its public calls and asserts on
 * what comes back. Singletons are fetched and released once before use, so the instances checked
 * are ones made after a release. The ADC test also needs a device directory named by the
 * CPDEVICE_DIR environment variable.
 */
package com.ralvidor

import com.ralvidor.cpbase.CPSDKException
import com.ralvidor.cpbase.Gpio
import com.ralvidor.cpbase.Properties
import com.ralvidor.cpbase.RalviDorInfo
import com.ralvidor.cpbase.ServiceLostListener
import com.ralvidor.cputils.AdcReader
import com.ralvidor.cputils.Brightness
import com.ralvidor.cputils.Buzzer
import com.ralvidor.cputils.CPCmd
import com.ralvidor.cputils.CPUtilsConfig
import com.ralvidor.cputils.IAdcReader
import com.ralvidor.cputils.LedBar
import com.ralvidor.cputils.UsbSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    /**
     * Collects every (line, status) pair the callback receives, in order, and checks that execute
     * returns true exactly when status ends up 0.
     */
    private fun run(cmd: CPCmd, command: String, timeout: Int) = mutableListOf<Pair<String, Int>>().also { results ->
        cmd.setOnResult { line, status -> results.add(line to status) }
        val succeeded = cmd.execute(command, timeout)
        assertEquals(cmd.status == 0, succeeded)
    }

    @Test
    fun cpCmdDeliversEachLineWithTheStatus() {
        val cmd = CPCmd()
        assertEquals(listOf("hi" to 0), run(cmd, "echo hi", 1000))
        assertEquals(0, cmd.status)
        // Both lines arrive paired with the exit status 3, so a line carries the command's final
        // status, not a per-line value.
        assertEquals(listOf("a" to 3, "b" to 3), run(cmd, "echo a; echo b; exit 3", 1000))
        assertEquals(3, cmd.status)
    }

    @Test
    fun cpCmdKillsACommandAtItsTimeout() {
        val cmd = CPCmd()
        val start = System.nanoTime()
        // With a 300 ms timeout against sleep 10, the line printed before the kill is still
        // delivered, and both it and status report -1.
        assertEquals(listOf("a" to -1), run(cmd, "echo a; sleep 10", 300))
        assertEquals(-1, cmd.status)
        // 5_000_000_000 ns is 5 s, half the sleep, so passing proves the command was stopped
        // rather than waited out.
        assertTrue(System.nanoTime() - start < 5_000_000_000)
    }

    @Test
    fun ralviDorInfoDescribesThisMachineAfterAReleaseToo() {
        RalviDorInfo.getInstance()
        RalviDorInfo.releaseInstance()
        val info = RalviDorInfo.getInstance()
        // Under Robolectric the chip and device type are unknown and the OS is Linux; cpuId is
        // empty when machine-id is absent.
        assertEquals(RalviDorInfo.UNKOWN_CHIP, info.chipType)
        assertEquals(RalviDorInfo.LINUX_OS, info.osType)
        assertEquals(RalviDorInfo.UNKOWN_DEV, info.deviceType)
        assertEquals(File("/proc/sys/kernel/hostname").readText().trim(), info.deviceName)
        assertEquals(File("/etc/machine-id").let { if (it.exists()) it.readText().trim() else "" }, info.cpuId)
    }

    @Test
    fun gpioSetsAndGetsAtAPathAfterAReleaseToo() {
        Gpio.getInstance()
        Gpio.releaseInstance()
        // A fresh temporary file serves as the GPIO path, and the value set there is what get
        // returns.
        val path = File.createTempFile("gpio", null).path
        Gpio.getInstance().set(path, 1)
        assertEquals(1, Gpio.getInstance().get(path))
        // A path below a regular file cannot exist, and get reports it as -1.
        assertEquals(-1, Gpio.getInstance().get("$path/missing"))
    }

    @Test
    fun propertiesAreSharedAndTyped() {
        // Values written through this instance are read through a new one below, so the store is
        // shared, not held per instance.
        Properties().apply {
            setProperty("sdk.s", "v")
            setProperty("sdk.b", true)
            setProperty("sdk.i", -42)
            // 1L shl 40 is 1099511627776, beyond Int range, so this exercises the 64-bit path.
            setProperty("sdk.l", 1L shl 40)
        }
        val props = Properties()
        assertEquals("v", props.getProperty("sdk.s"))
        assertEquals("v", props.getProperty("sdk.s", "d"))
        assertTrue(props.getboolProperty("sdk.b") && props.getboolProperty("sdk.b", false))
        assertEquals(-42, props.getInt32Property("sdk.i"))
        assertEquals(-42, props.getInt32Property("sdk.i", 7))
        assertEquals(1L shl 40, props.getInt64Property("sdk.l"))
        assertEquals(1L shl 40, props.getInt64Property("sdk.l", 7))
        // An unset key gives "", false, 0 or 0L, unless a default is passed, which then comes back
        // unchanged.
        assertEquals("" to "d", props.getProperty("sdk.unset") to props.getProperty("sdk.unset", "d"))
        assertEquals(false to true, props.getboolProperty("sdk.unset") to props.getboolProperty("sdk.unset", true))
        assertEquals(0 to 7, props.getInt32Property("sdk.unset") to props.getInt32Property("sdk.unset", 7))
        assertEquals(0L to 7L, props.getInt64Property("sdk.unset") to props.getInt64Property("sdk.unset", 7))
    }

    @Test
    fun propertiesParseAsAndroidAndElseGiveTheDefault() {
        val props = Properties()
        // "yes" reads as true and "off" as false whatever the default, while "maybe" is no boolean
        // and yields the passed default.
        props.setProperty("sdk.bool", "yes")
        assertTrue(props.getboolProperty("sdk.bool", false))
        props.setProperty("sdk.bool", "off")
        assertFalse(props.getboolProperty("sdk.bool", true))
        props.setProperty("sdk.bool", "maybe")
        assertTrue(props.getboolProperty("sdk.bool", true))
        // 2^40 does not fit 32 bits, so the 32-bit getter gives 7 rather than truncating; "12x" is
        // no number, so even the 64-bit getter gives 7.
        props.setProperty("sdk.int", 1L shl 40)
        assertEquals(7, props.getInt32Property("sdk.int", 7))
        props.setProperty("sdk.int", "12x")
        assertEquals(7L, props.getInt64Property("sdk.int", 7))
    }

    @Test
    fun ledBarKeepsEachLed() {
        val bar = LedBar()
        // Eight LEDs, so 7 is the last index; LED 6 shows that setting one leaves its neighbour
        // off at brightness 0.
        assertEquals(8, bar.number)
        bar.setStatus(7, true)
        bar.setBrightness(7, 100)
        assertEquals(listOf(true, false), listOf(bar.getStatus(7), bar.getStatus(6)))
        assertEquals(listOf(100, 0), listOf(bar.getBrightness(7), bar.getBrightness(6)))
    }

    @Test
    fun brightnessKeepsTheLevel() {
        val brightness = Brightness()
        brightness.level = 77
        assertEquals(77, brightness.level)
    }

    @Test
    fun buzzerTurnsOnAndOff() {
        // Only proves that on and off complete without throwing.
        Buzzer().run {
            on(50)
            off()
        }
    }

    @Test
    fun usbSwitchChangesRole() {
        val usb = UsbSwitch()
        // A new switch starts as a peripheral; toHost flips both flags and toPeripheral restores
        // the peripheral role.
        assertTrue(usb.isPeripheral && !usb.isHost)
        usb.toHost()
        assertTrue(usb.isHost && !usb.isPeripheral)
        usb.toPeripheral()
        assertTrue(usb.isPeripheral)
    }

    @Test
    fun adcReaderReportsChangedValuesWhileEnabled() {
        // Without CPDEVICE_DIR the File has no parent and !! throws; the test relies on ADC_B
        // reading the float text of adc1 there.
        val file = File(System.getenv("CPDEVICE_DIR"), "adc1").apply { parentFile!!.mkdirs() }
        file.writeText("1.5")
        val adc = AdcReader(IAdcReader.ADC_B)
        assertEquals(IAdcReader.ADC_B to IAdcReader.ADC_MODE_RAW, adc.channel to adc.mode)
        val values = LinkedBlockingQueue<Float>()
        adc.setValueChangedListener { values.add(it) }
        adc.setDelay(10)
        adc.enable(true)
        assertTrue(adc.isActivated)
        assertEquals(1.5f, values.poll(5, SECONDS))
        // Nothing arrives within 100 ms while the file still holds 1.5, so the listener fires on
        // changes only.
        assertNull(values.poll(100, MILLISECONDS))
        file.writeText("2.5")
        assertEquals(2.5f, values.poll(5, SECONDS))
        adc.enable(false)
        assertFalse(adc.isActivated)
        adc.release()
        // A channel past ADC_D is rejected by the constructor with CPSDKException.
        assertThrows(CPSDKException::class.java) { AdcReader(IAdcReader.ADC_D + 1) }
    }

    @Test
    fun cpUtilsConfigTellsItsServicesAndVersion() {
        CPCmd().release() // loads cputils-jni
        assertTrue(CPUtilsConfig.isSupportSensorSerivce() && CPUtilsConfig.isSupportHardwareService())
        assertTrue(CPUtilsConfig.isSupportCPCmdService() && !CPUtilsConfig.isSupportKeyPadService())
        assertTrue(CPUtilsConfig.getLibVersion().isNotEmpty())
    }

    @Test
    fun everyWrapperTakesDebugListenersAndLogLevelAndReleasesTwice() {
        for (wrapper in listOf(CPCmd(), LedBar(), Brightness(), Buzzer(), UsbSwitch(), AdcReader(IAdcReader.ADC_A))) {
            val type = wrapper.javaClass
            wrapper.setDebug(true)
            // These two methods are looked up by reflection on each concrete class, so every
            // wrapper must declare them with exactly ServiceLostListener and primitive int
            // parameters.
            type.getMethod("setOnServiceLostListener", ServiceLostListener::class.java).invoke(wrapper, ServiceLostListener {})
            // A null listener throws nothing; with debug on it is logged under the class's simple
            // name as the tag, which ShadowLog captures.
            type.getMethod("setOnServiceLostListener", ServiceLostListener::class.java).invoke(wrapper, null)
            assertTrue(ShadowLog.getLogsForTag(type.simpleName).any { it.msg == "listener must not be null!!!" })
            type.getMethod("setServiceLogLevel", Int::class.java).invoke(wrapper, 3)
            // A second release must not throw, and afterwards proxyId is 0.
            wrapper.release()
            wrapper.release()
            assertEquals(0L, wrapper.proxyId)
        }
    }
}
