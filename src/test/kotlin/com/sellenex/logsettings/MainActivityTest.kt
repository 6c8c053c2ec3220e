/*
 * Robolectric tests for the log-settings screen, which shows logging as on only when four persist
 * properties hold the values in on. Each test seeds properties through SystemProperty, starts the
 * activity, taps views and answers dialogs, draining the main looper after each step so posted
 * work runs. Switching rewrites the properties and then requests a reboot, seen through the
 * PowerManager shadow. Logs live under /data/misc/logd and exports under /sdcard/logd, both wiped
 * after every test.
 */
package com.sellenex.logsettings

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.os.PowerManager
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Insertion order matters: values are compared by position with the four views in values, so
     * the first entry belongs to persist0Value.
     */
    private val on = linkedMapOf(
        "persist.logd.logpersistd.size" to "256",
        "persist.logd.logpersistd.buffer" to "main,system,crash,radio,kernel",
        "persist.logd.logpersistd" to "logcatd",
        "persist.hw.cpcmd.server" to "enable",
    )
    private val values = listOf(R.id.persist0Value, R.id.persist1Value, R.id.persist2Value, R.id.persist3Value)
    private val logd = File("/data/misc/logd")
    private val exported = File("/sdcard/logd")

    @After
    fun removeLogs() {
        logd.deleteRecursively()
        exported.deleteRecursively()
    }

    /**
     * Properties must be set before setup runs the activity through create, start and resume; idle
     * then runs what was posted.
     */
    private fun launch(props: Map<String, String>): ActivityController<MainActivity> {
        props.forEach { (key, value) -> SystemProperty().set(key, value) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    private fun start(props: Map<String, String>) = launch(props).get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.tap(id: Int) = findViewById<TextView>(id).performClick().also { idle() }
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun answer(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }
    /**
     * Unset keys read as the string "null", which is what the assertions below mean by unset.
     */
    private fun property(key: String) = SystemProperty()[key, "null"]
    /**
     * True only after exactly one reboot request was recorded.
     */
    private fun MainActivity.rebooted() = shadowOf(getSystemService(PowerManager::class.java)).rebootReasons.size == 1

    @Test
    fun startShowsOnWhenTheFourPropertiesMatch() {
        val activity = start(on)
        assertEquals(on.values.toList(), values.map { activity.text(it) })
        assertEquals("日志记录已打开", activity.text(R.id.title0Value))
        assertEquals("已打开", activity.text(R.id.enableSwitch))
        assertTrue(activity.findViewById<CompoundButton>(R.id.enableSwitch).isChecked)
    }

    @Test
    fun startShowsOffAndNullWhenOneIsUnset() {
        // Dropping only the cpcmd key is enough to show it as null, change the title and leave the
        // switch off.
        val activity = start(on.filterKeys { it != "persist.hw.cpcmd.server" })
        assertEquals(on.values.take(3) + "null", values.map { activity.text(it) })
        assertEquals("初始化配置未完成", activity.text(R.id.title0Value))
        assertEquals("已关闭", activity.text(R.id.enableSwitch))
        assertFalse(activity.findViewById<CompoundButton>(R.id.enableSwitch).isChecked)
    }

    @Test
    fun usedShowsTheSizeOfTheLogsEvery3SecondsUntilDestroyed() {
        // 100,000 bytes shows with a K suffix; adding 3,000,000 bytes and advancing the paused
        // looper clock 3 s lets the periodic refresh show an M value.
        File(logd, "a").apply { parentFile!!.mkdirs() }.writeBytes(Random.nextBytes(100_000))
        val controller = launch(on)
        val activity = controller.get()
        assertTrue(activity.text(R.id.usedValue).matches(Regex("[\\d.]+K")))
        File(logd, "b").writeBytes(Random.nextBytes(3_000_000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.text(R.id.usedValue).matches(Regex("[\\d.]+M")))
        val used = activity.text(R.id.usedValue)
        // After destroy the refresh stops, so another 3 MB and 3 s leave the text unchanged.
        controller.destroy()
        File(logd, "c").writeBytes(Random.nextBytes(3_000_000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(used, activity.text(R.id.usedValue))
    }

    @Test
    fun withoutTheKnownLogcatdRcTheDeviceIsUnsupported() {
        // With no properties set, the screen shows unsupported and a warning dialog.
        val activity = start(emptyMap())
        assertEquals("不支持", activity.text(R.id.supportValue))
        assertEquals("该设备可能不支持自动日志记录", message())
        // getFileMD5 is private, so it is reached by reflection; "abc" must give the standard MD5
        // as 32 lowercase hex digits.
        val md5 = MainActivity::class.java.getDeclaredMethod("getFileMD5", File::class.java).apply { isAccessible = true }
        val file = File.createTempFile("logcatd", ".rc").apply { writeText("abc") }
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.invoke(activity, file))
    }

    @Test
    fun turningOnWritesTheFourPropertiesAndReboots() {
        val activity = start(emptyMap())
        // The switch first asks to confirm a reboot; the positive answer writes all four on
        // values, and a second positive answer requests the reboot.
        activity.tap(R.id.enableSwitch)
        assertEquals("需要重启设备，是否立即打开？", message())
        answer(BUTTON_POSITIVE)
        assertEquals(on.values.toList(), on.keys.map { property(it) })
        assertEquals("设置已更新，点击确认重启设备", message())
        answer(BUTTON_POSITIVE)
        assertTrue(activity.rebooted())
    }

    @Test
    fun cancelWritesNothing() {
        start(emptyMap()).tap(R.id.enableSwitch)
        // The negative answer leaves all four keys unset.
        answer(BUTTON_NEGATIVE)
        assertEquals(List(4) { "null" }, on.keys.map { property(it) })
    }

    @Test
    fun turningOffResetsThreePropertiesAndReboots() {
        val activity = start(on)
        activity.tap(R.id.enableSwitch)
        assertEquals("需要重启设备，是否立即关闭？", message())
        answer(BUTTON_POSITIVE)
        // Turning off sets the three logd properties to none and keeps the cpcmd server enabled.
        assertEquals(listOf("none", "none", "none", "enable"), on.keys.map { property(it) })
        answer(BUTTON_POSITIVE)
        assertTrue(activity.rebooted())
    }

    @Test
    fun exportCopiesTheLogsWhenOnAndAfterTurningOff() {
        // Runs with logging on and with the state that turning off leaves; both times export
        // copies logcat and removes what the export directory held before.
        for (props in listOf(on, on.mapValues { if (it.value == "enable") "enable" else "none" })) {
            File(logd, "logcat").apply { parentFile!!.mkdirs() }.writeText("log")
            File(exported, "old").apply { parentFile!!.mkdirs() }.writeText("old")
            start(props).tap(R.id.exportButton)
            assertEquals("导出完成", message())
            assertEquals("log", File(exported, "logcat").readText())
            assertFalse(File(exported, "old").exists())
        }
    }

    @Test
    fun exportWarnsWhenOff() {
        start(emptyMap()).tap(R.id.exportButton)
        assertEquals("请先打开日志记录", message())
        // With logging off nothing is exported and the export directory is not even created.
        assertFalse(exported.exists())
    }
}
