/*
 * Prints a walk through the helper to be read rather than asserted: the exemption state, a request
 * answered OK, then an open answered OK and another answered cancel. userReturns plays the user's
 * part for each started settings screen.
 */
package app.battery

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.os.Looper
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: does the host framework's part, on Robolectric and the stand-in in stubs/.
@RunWith(RobolectricTestRunner::class)
class Example {
    private val main = Robolectric.buildActivity(KonyMain::class.java).setup().get()

    private fun userReturns(resultCode: Int) {
        // Unlike peek in the test, this removes the intent from the queue, so each call answers
        // the next started request in order.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        println("started " + started.action)
        shadowOf(main).receiveResult(started, resultCode, null)
        // Runs the posted callback now, so its line prints before the next step's output.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val callback = Function { println("callback " + it.toList()) }
        println("isIgnoringBatteryOptimizations2 " + BatteryOptimizationHelper.isIgnoringBatteryOptimizations2(arrayOf()).toList())
        BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(arrayOf(callback))
        userReturns(RESULT_OK)
        for (resultCode in listOf(RESULT_OK, RESULT_CANCELED)) {
            BatteryOptimizationHelper.openBatteryOptimizationSettings(arrayOf(callback))
            userReturns(resultCode)
        }
    }
}
