/*
 * Connects Android battery-optimization checks and settings screens to Kony script code. The check
 * queries PowerManager and returns its answer wrapped in an array. Each settings method takes an
 * optional script Function as its first argument and registers a result listener under its own
 * request code. It then starts a settings activity for result under that same code. When the
 * result arrives, the listener registers null for that code and posts the callback to the Lua
 * handler.
 */
package app.battery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import com.konylabs.android.KonyMain
import com.konylabs.ffi.ActivityResultListener
import com.konylabs.vm.Function
import com.konylabs.vm.LuaNil

object BatteryOptimizationHelper {

    /**
     * Each request code ties a started settings activity to the listener registered under the same
     * code.
     */
    private const val IGNORE_OPTIMIZATION_REQUEST_CODE = 6111
    private const val REQUEST_IGNORE_OPTIMIZATION_REQUEST_CODE = 6112

    /**
     * These values reach the script callback as its first argument. Allow is sent on RESULT_OK,
     * and deny is sent on cancel or when no activity context is left.
     */
    private const val ALLOW_RESULT_CODE = 2111
    private const val DENY_RESULT_CODE = 2112


    @JvmStatic
    fun isIgnoringBatteryOptimizations2(arg: Array<Any>): Array<Any> {
        // Below API 23 (M) there is no per-app optimization check, so the default true is
        // returned.
        var isIgnoring = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName: String = KonyMain.getAppContext().packageName
            val pm = KonyMain.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
            isIgnoring = pm.isIgnoringBatteryOptimizations(packageName)
        }
        return arrayOf(isIgnoring)
    }

    @JvmStatic
    fun requestIgnoreBatteryOptimizations(args: Array<Any?>?) {
        // Only a non-nil Function in the first slot becomes the callback. Anything else yields
        // null, and then no callback is ever posted.
        val finalCallback = if (args != null && args.size >= 1 &&
            args[0] !== LuaNil.nil && (args[0] is Function)
        ) args[0] else null

        // Below API 23 nothing happens at all, not even a callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (finalCallback != null) {
                KonyMain.getActivityContext()?.registerActivityResultListener(IGNORE_OPTIMIZATION_REQUEST_CODE) { requestCode, resultCode, data ->
                    onOpenSettingsResult(finalCallback, requestCode, resultCode, data)
                }
            }
            // The context is read again here. If it is null, the callback is posted at once with
            // no result code.
            if (null != KonyMain.getActivityContext()) {
                val intent = Intent()
                intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                KonyMain.getActivityContext().startActivityForResult(intent, IGNORE_OPTIMIZATION_REQUEST_CODE)
            } else {
                sendCallback(finalCallback)
            }
        }
    }

    @JvmStatic
    fun openBatteryOptimizationSettings(args: Array<Any?>?) {
        val finalCallback = if (args != null && args.size >= 1 &&
            args[0] !== LuaNil.nil && (args[0] is Function)
        ) args[0] else null

        // Below API 23 this method also does nothing, and no callback is posted.
        if (null != KonyMain.getActivityContext() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (finalCallback != null) {
                KonyMain.getActivityContext()?.registerActivityResultListener(REQUEST_IGNORE_OPTIMIZATION_REQUEST_CODE) { requestCode, resultCode, data ->
                    onRequestIgnoreResult(finalCallback, requestCode, resultCode, data)
                }
            }
            if (null != KonyMain.getActivityContext()) {
                val intent = Intent()
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + KonyMain.getAppContext().packageName)
                KonyMain.getActivityContext().startActivityForResult(intent, REQUEST_IGNORE_OPTIMIZATION_REQUEST_CODE)
            } else {
                // This branch runs only if the context became null between the two checks, and the
                // script then receives the deny code.
                sendCallbackWithResult(finalCallback, DENY_RESULT_CODE)
            }
        }
    }




    // Posts the callback to the Lua handler for execution
    fun sendCallback(callback: Any?) {
        if (callback != null) {
            val m = Message.obtain()
            m.what = 7
            m.obj = callback
            KonyMain.getLuaHandler().sendMessage(m)
        }

    }

    // Posts the callback to the Lua handler with the result code as its first argument
    fun sendCallbackWithResult(callback: Any?, resultCode: Int) {
        if (callback != null) {
            val m = Message.obtain()
            m.what = 7
            m.obj = callback

            val b = Bundle()
            b.putSerializable("key0", resultCode)
            b.putSerializable("keepVKBOpen", true)
            m.data = b
            KonyMain.getLuaHandler().sendMessage(m)
        }

    }

    /**
     * The settings screen's result code and data are ignored, and the callback receives no
     * arguments.
     */
    private fun onOpenSettingsResult(finalCallback: Any, requestCode: Int, resultCode: Int, data: Intent?) {
        // Null is registered under the same request code before the callback is posted, as in the
        // other result handler.
        KonyMain.getActivityContext()?.registerActivityResultListener(requestCode, null)
        sendCallback(finalCallback)
    }

    private fun onRequestIgnoreResult(finalCallback: Any, requestCode: Int, resultCode: Int, data: Intent?) {
        KonyMain.getActivityContext()?.registerActivityResultListener(requestCode, null)

        // Only RESULT_OK and RESULT_CANCELED lead to a callback. Any other result code posts
        // nothing.
        when (resultCode) {
            Activity.RESULT_OK ->
                sendCallbackWithResult(finalCallback, ALLOW_RESULT_CODE)
            Activity.RESULT_CANCELED ->
                sendCallbackWithResult(finalCallback, DENY_RESULT_CODE)
        }
    }

}
