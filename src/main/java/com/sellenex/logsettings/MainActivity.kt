/*
 * Shows whether four persistent logd/logcatd system properties hold the expected values, and lets
 * the user write or clear them through confirm dialogs that end in a device reboot. It can also
 * copy the log directory to shared storage. onCreate reads the properties once, and only when all
 * four match does it create cmd, register its result callback and start the periodic size query.
 * The polling runnable and that callback share cmd and usedValue. The export button creates cmd if
 * needed, and onDestroy stops polling and releases cmd only if it exists.
 */
package com.sellenex.logsettings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.ralvidor.cputils.CPCmd
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class MainActivity : AppCompatActivity() {

    /**
     * Reflection wrapper used for the one-time read at startup and, through the dialogs, for
     * writes.
     */
    private val systemProperty = SystemProperty()
    /**
     * lateinit because it is assigned only when all properties match or on the first export;
     * onDestroy and the export button check isInitialized before using it.
     */
    private lateinit var cmd: CPCmd
    private lateinit var title0Value: TextView
    private lateinit var persist0Value: TextView
    private lateinit var persist1Value: TextView
    private lateinit var persist2Value: TextView
    private lateinit var persist3Value: TextView
    private lateinit var enableSwitch: MaterialSwitch
    private lateinit var supportValue: TextView
    private lateinit var usedValue: TextView
    private lateinit var exportButton: Button

    /**
     * Bound to the main looper, so the runnable and its re-posts run on the UI thread; the same
     * instance cancels them in onDestroy.
     */
    private val getUsedHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 3000 ms on the main looper until onDestroy. The size is not read here:
     * the output arrives through the setOnResult callback registered in onCreate.
     */
    private val getUsedRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                // The second argument is the timeout handed to execute: 1000 here, against 30000
                // for the export commands.
                cmd.execute("du -sh /data/misc/logd",1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            getUsedHandler.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system-bar insets so that edge-to-edge content is not drawn
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        title0Value = findViewById(R.id.title0Value)
        persist0Value = findViewById(R.id.persist0Value)
        persist1Value = findViewById(R.id.persist1Value)
        persist2Value = findViewById(R.id.persist2Value)
        persist3Value = findViewById(R.id.persist3Value)
        enableSwitch = findViewById(R.id.enableSwitch)
        supportValue = findViewById(R.id.supportValue)
        usedValue = findViewById(R.id.usedValue)
        exportButton = findViewById(R.id.exportButton)

        // "null" is the fallback returned when a property is unset or reflection fails, so it can
        // appear literally in the UI below.
        val persist0 = systemProperty.get("persist.logd.logpersistd.size", "null")
        val persist1 = systemProperty.get("persist.logd.logpersistd.buffer", "null")
        val persist2 = systemProperty.get("persist.logd.logpersistd", "null")
        val persist3 = systemProperty.get("persist.hw.cpcmd.server", "null")
        Log.i("MainActivity", "persist0: $persist0 persist1: $persist1 persist2: $persist2 persist3: $persist3")

        // All four values must match exactly, including the order of the buffer list; for example
        // "main,system,crash,kernel,radio" fails the check and the switch starts unchecked.
        if (persist0 == "256" && persist1 == "main,system,crash,radio,kernel" && persist2 == "logcatd" && persist3 == "enable") {
            Log.d("MainActivity", "Log Settings OK!")
            //初始化CPCmd服务
            try {
                cmd = CPCmd()
            } catch (e: Exception) {
                e.printStackTrace()
                showMessageDialog("错误", "无法启动 CPCMD 服务")
                Log.e("MainActivity", "CPCMD Failed.")
            }

            // The switch is set here before its listener is attached further down, so this initial
            // state does not open the enable or disable dialog.
            this@MainActivity.runOnUiThread {
                title0Value.text = "日志记录已打开"
                enableSwitch.isChecked = true
                enableSwitch.text = "已打开"
            }
            //获取用量
            try {
                // Output arrives through this callback rather than from execute, and only text
                // containing the log path is treated as du output. du prints the size, a tab, then
                // the path, so "12M\t/data/misc/logd" yields "12M".
                cmd.setOnResult { msg, _ ->
                    if (msg!!.contains("/data/misc/logd")) {
                        val used = msg.split("\t")[0]
                        Log.i("Used", used)
                        // The callback is not assumed to run on the main thread, so the view
                        // update is posted to the UI thread.
                        this@MainActivity.runOnUiThread { usedValue.text = used }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //开启获取用量
            getUsedHandler.post(getUsedRunnable)
        } else {
            Log.d("MainActivity", "Log Settings Close!")
            this@MainActivity.runOnUiThread {
                title0Value.text = "初始化配置未完成"
                enableSwitch.isChecked = false
                enableSwitch.text = "已关闭"
            }
        }

        // Shows the raw property values whichever branch ran, including the "null" fallback.
        this@MainActivity.runOnUiThread {
            persist0Value.text = persist0
            persist1Value.text = persist1
            persist2Value.text = persist2
            persist3Value.text = persist3
        }

        // Toggling only opens a confirm dialog; the properties are written only when its positive
        // button is pressed.
        enableSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                showEnableDialog(systemProperty)
                Log.d("MainActivity", "Log Settings Enable!")
            } else {
                showDisableDialog(systemProperty)
                Log.d("MainActivity", "Log Settings Disable!")
            }
        }

        // Support is judged by comparing the MD5 of this init script with a fixed digest; a
        // missing file gives null and so counts as unsupported.
        val logcatdRC = File("/system/etc/init/logcatd.rc")
        val md5 = getFileMD5(logcatdRC)
        Log.i("getFile", "logcatd.rc MD5: $md5")
        val targetMD5 = "566b3edc111ee4a10daa13c59f83ce26"
        if (md5 == targetMD5) {
            Log.i("getFile", "logcatd.rc MD5 OK!")
            this@MainActivity.runOnUiThread { supportValue.text = "支持" }
        } else {
            showMessageDialog("警告", "该设备可能不支持自动日志记录")
            this@MainActivity.runOnUiThread { supportValue.text = "不支持" }
        }

        exportButton.setOnClickListener {
            // Uses persist3 as read at startup, so a value written through the switch is not seen
            // until the activity is created again.
            if (persist3 == "enable") {
                try {
                    // cmd is created at start only when all four properties match.
                    if (!::cmd.isInitialized) cmd = CPCmd()
                    // Removes any earlier export so no stale files mix with the new copy. The
                    // result of rm is ignored, and only the copy's Boolean result picks the
                    // message.
                    cmd.execute("rm -rf /sdcard/logd",30000)
                    if (cmd.execute("cp -r /data/misc/logd /sdcard/",30000)) showMessageDialog("提示","导出完成")
                    else showMessageDialog("错误","导出失败")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                showMessageDialog("警告", "请先打开日志记录")
            }
        }

    }

    override fun onDestroy() {
        // Callbacks are removed before release so that a pending tick does not call execute on a
        // released cmd.
        getUsedHandler.removeCallbacks(getUsedRunnable)
        if (::cmd.isInitialized) cmd.release()
        super.onDestroy()
    }

    /**
     * Writes the same four values that onCreate checks, so after the reboot the activity starts in
     * the enabled state.
     */
    private fun showEnableDialog(sp: SystemProperty) {
        AlertDialog.Builder(this).setTitle("提示")
            .setMessage("需要重启设备，是否立即打开？")
            .setPositiveButton("确定") { _: DialogInterface?, _: Int ->
                sp.set("persist.logd.logpersistd.size", "256")
                sp.set("persist.logd.logpersistd.buffer", "main,system,crash,radio,kernel")
                sp.set("persist.logd.logpersistd", "logcatd")
                sp.set("persist.hw.cpcmd.server", "enable")
                showRestartDialog()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Writes "none" to the three logpersistd properties but leaves persist.hw.cpcmd.server as it
     * is, so export stays allowed after the reboot while the startup check fails.
     */
    private fun showDisableDialog(sp: SystemProperty) {
        AlertDialog.Builder(this).setTitle("提示")
            .setMessage("需要重启设备，是否立即关闭？")
            .setPositiveButton("确定") { _: DialogInterface?, _: Int ->
                sp.set("persist.logd.logpersistd.size", "none")
                sp.set("persist.logd.logpersistd.buffer", "none")
                sp.set("persist.logd.logpersistd", "none")
                showRestartDialog()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showRestartDialog() {
        AlertDialog.Builder(this).setTitle("提示")
            .setMessage("设置已更新，点击确认重启设备")
            .setPositiveButton("确定") { _: DialogInterface?, _: Int -> rebootDevice() }
            .show()
    }

    private fun showExportDialog(title: String, msg: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).show()
    }

    private fun showMessageDialog(title: String, msg: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton("确定", null).show()
    }

    /**
     * PowerManager.reboot requires the REBOOT permission, which is normally granted only to system
     * apps; a SecurityException is caught and the device keeps running.
     */
    private fun rebootDevice() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            pm.reboot(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Streams the file in 10 KiB chunks so it is never loaded whole, then formats each digest byte
     * as two lowercase hex digits, giving a 32-character string to compare with the constant in
     * onCreate.
     */
    private fun getFileMD5(file: File): String? {
        if (!file.exists()) return null
        val buffer = ByteArray(1024 * 10)
        val digest = MessageDigest.getInstance("MD5")
        var size: Int
        FileInputStream(file).use { fio ->
            while (fio.read(buffer).also { size = it } != -1) {
                digest.update(buffer, 0, size)
            }
        }
        val bytes = digest.digest()
        return bytes.joinToString("") { String.format("%02x", it) }
    }

}
