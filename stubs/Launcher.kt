/*
 * Stand-in for Android's start of the app (a device's launcher and system server): Robolectric hosts
 * MainActivity, as README's start command runs it (mvn -q test -Dtest=Launcher):
 *   -Dprops="key=value ..."  device system properties, set before the start
 *   -Dtaps="name ..."        views tapped in turn by id name; "positive" taps the shown dialog's positive button
 * It prints the texts that the screen shows, the switch's state, each dialog shown in turn and a reboot.
 */
package com.sellenex.logsettings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        for (prop in System.getProperty("props", "").split(" ").filter { it.contains("=") }) {
            SystemProperty().set(prop.substringBefore("="), prop.substringAfter("="))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (tap in System.getProperty("taps", "").split(" ").filter { it.isNotEmpty() }) {
            if (tap == "positive") {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            } else {
                activity.findViewById<View>(activity.resources.getIdentifier(tap, "id", activity.packageName)).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        val screen = activity.findViewById<ViewGroup>(R.id.main)
        for (i in 0 until screen.childCount) {
            val view = screen.getChildAt(i) as TextView
            val state = if (view is CompoundButton) if (view.isChecked) " (on)" else " (off)" else ""
            println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}$state")
        }
        for (dialog in ShadowDialog.getShownDialogs()) {
            println("dialog: ${shadowOf(dialog as AlertDialog).title} / ${shadowOf(dialog).message}")
        }
        // Under Robolectric a reboot request is only recorded by the PowerManager shadow and
        // printed here, whereas a device would restart.
        if (shadowOf(activity.getSystemService(PowerManager::class.java)).rebootReasons.isNotEmpty()) println("rebooted")
    }
}
