/*
 * Robolectric tests that drive the three BatteryOptimizationHelper entry points against a KonyMain
 * built for each test, and check which settings intent is started and what the script callback
 * receives. answer feeds a result code back to the started activity and idles the main looper,
 * where the stub's Lua handler runs the callback. Each test compares the whole calls list, so a
 * second answer that wrongly fires the callback again would fail it.
 */
package app.battery

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_FIRST_USER
import android.app.Activity.RESULT_OK
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import com.konylabs.vm.LuaNil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryOptimizationHelperTest {
    /**
     * Each entry is one callback run's arguments; listOf(listOf(2111)) means one run with the
     * single argument 2111.
     */
    private val calls = mutableListOf<List<Any?>>()
    private val callback = Function { calls.add(it.toList()) }
    /**
     * setup() runs onCreate, so the stub's static live and appContext point at this activity.
     */
    private val activity = Robolectric.buildActivity(KonyMain::class.java).setup().get()
    /**
     * A getter, so it is evaluated on each use; peek leaves the intent queued, so repeated answers
     * all go to the same started request.
     */
    private val started get() = shadowOf(activity).peekNextStartedActivityForResult().intent

    private fun answer(resultCode: Int) {
        shadowOf(activity).receiveResult(started, resultCode, null)
        // The callback is posted to the main looper rather than run inline, so without idle calls
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun isIgnoringBatteryOptimizations2AnswersWhatPowerManagerSays() {
        val pm = shadowOf(activity.getSystemService(PowerManager::class.java))
        // Checking both values shows the result follows the shadow PowerManager's setting rather
        // than a fixed answer.
        for (exempt in listOf(true, false)) {
            pm.setIgnoringBatteryOptimizations(activity.packageName, exempt)
            assertEquals(exempt, BatteryOptimizationHelper.isIgnoringBatteryOptimizations2(arrayOf())[0])
        }
    }

    @Test
    fun requestOpensTheListAndCallsBackOnceOnReturn() {
        BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(arrayOf(callback))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.action)
        // With cancel then OK, the test expects exactly one run with no arguments, so a repeated
        // answer must add nothing.
        answer(RESULT_CANCELED)
        answer(RESULT_OK)
        assertEquals(listOf(listOf<Any?>()), calls)
    }

    @Test
    fun requestWithoutAFunctionCallsNothing() {
        // A nil value, a string that is not a Function, and a null argument array must all be
        // answered without any callback.
        for (args in listOf(arrayOf<Any?>(LuaNil.nil), arrayOf<Any?>("f"), null)) {
            BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(args)
            answer(RESULT_OK)
        }
        assertEquals(listOf<List<Any?>>(), calls)
    }

    @Test
    fun withNoLiveActivityRequestCallsBackAtOnceAndOpenDoesNothing() {
        // This second activity becomes live in onCreate, and its destroy clears live, so
        // getActivityContext() gives null while the field activity is still alive.
        Robolectric.buildActivity(KonyMain::class.java).setup().destroy()
        BatteryOptimizationHelper.openBatteryOptimizationSettings(arrayOf(callback))
        BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(arrayOf(callback))
        shadowOf(Looper.getMainLooper()).idle()
        // open adds no entry here, and request adds only one entry with no arguments.
        assertEquals(listOf(listOf<Any?>()), calls)
    }

    @Test
    fun openRequestsExemptionAndAnswersAllowOnce() {
        BatteryOptimizationHelper.openBatteryOptimizationSettings(arrayOf(callback))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        assertEquals("package:" + activity.packageName, started.dataString)
        answer(RESULT_OK)
        answer(RESULT_OK)
        // Two OK answers must give a single run with 2111.
        assertEquals(listOf(listOf<Any?>(2111)), calls)
    }

    @Test
    fun openAnswersDenyOnCancelAndNothingOnOtherResults() {
        BatteryOptimizationHelper.openBatteryOptimizationSettings(arrayOf(callback))
        answer(RESULT_CANCELED)
        BatteryOptimizationHelper.openBatteryOptimizationSettings(arrayOf(callback))
        answer(RESULT_FIRST_USER)
        answer(RESULT_CANCELED)
        // Only the first open's cancel gives 2112; the later RESULT_FIRST_USER and cancel answers
        // add no entry.
        assertEquals(listOf(listOf<Any?>(2112)), calls)
    }
}
