package com.dalralix.estimatemyapp

import android.app.Dialog
import android.content.Context
import android.view.View
import com.dalralix.birthday.launchApp
import com.dalralix.birthday.logs
import com.dalralix.birthday.openCategory
import com.dalralix.estimatemyapp.EstimateMyApp.Companion.APP_OPENS
import com.dalralix.estimatemyapp.EstimateMyApp.Companion.DO_NOT_ASK_AGAIN
import com.dalralix.estimatemyapp.EstimateMyApp.Companion.ESTIMATE
import com.dalralix.estimatemyapp.EstimateMyApp.Companion.WAIT_DURATION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EstimateMyAppTest {
    /**
     * Read and seeded directly: WAIT_DURATION holds a due time in epoch seconds as a string, and
     * APP_OPENS holds an int.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ESTIMATE, Context.MODE_PRIVATE)

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /**
     * Advances the main looper's clock by millis, running every task due by then.
     */
    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Shows the prompt through testShow on the launched app. */
    private fun prompt(): Dialog {
        // Even at zero delay the show is queued on the looper, hence idle(0) before reading the
        // dialog.
        EstimateMyApp(launchApp()).init().testShow(0)
        idle(0)
        return ShadowDialog.getLatestDialog()
    }

    private fun analytics() = logs("FirebaseAnalytics")

    @Test
    fun firstOpenSchedulesAWeekAheadThenPromptShowsAfterDelay() {
        openCategory(0)
        idle(5000)
        assertNull(ShadowDialog.getLatestDialog())
        val scheduled = prefs.getString(WAIT_DURATION, null)!!.toLong() - nowSeconds()
        // A week ahead is 604800 s, with 5 s of slack for time passing since the write.
        assertTrue(scheduled in 7 * 24 * 3600 - 5..7 * 24 * 3600)

        // A due time already past and 5 stored opens: this open makes 6, enough to show.
        prefs.edit().putString(WAIT_DURATION, (nowSeconds() - 1).toString()).putInt(APP_OPENS, 5).apply()
        openCategory(0)
        // Nothing at 4.9 s and the dialog at 5 s, because the show is posted 5000 ms after the
        // open.
        idle(4900)
        assertNull(ShadowDialog.getLatestDialog())
        idle(100)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(analytics().any { it.startsWith("ea_window_was_shown") })
    }

    @Test
    fun promptWaitsForMoreOpensThanEnterCountAndSkipsAFinishingActivity() {
        // With 4 stored opens, this open reaches 5, one short of showing.
        prefs.edit().putString(WAIT_DURATION, (nowSeconds() - 1).toString()).putInt(APP_OPENS, 4).apply()
        openCategory(0)
        idle(5000)
        assertNull(ShadowDialog.getLatestDialog())

        // The next open reaches 6, but the activity is finishing when the delay ends, so nothing
        // shows.
        openCategory(0).finish()
        idle(5000)
        assertNull(ShadowDialog.getLatestDialog())
        // Both opens are counted, the finished one included.
        assertEquals(6, prefs.getInt(APP_OPENS, 0))
    }

    @Test
    fun testShowShowsThePromptAfterDelay() {
        EstimateMyApp(launchApp()).testShow(2000)
        idle(1999)
        assertNull(ShadowDialog.getLatestDialog())
        idle(1)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun highRatingFillsStarsAndConfirmOpensTheStore() {
        val dialog = prompt()
        dialog.findViewById<View>(R.id.iv_star_four).performClick()
        val fills = listOf(R.id.iv_star_one_fill, R.id.iv_star_two_fill, R.id.iv_star_three_fill,
                R.id.iv_star_four_fill, R.id.iv_star_five_fill).map { dialog.findViewById<View>(it) }
        // Four stars tapped: fills one to four are animated and the fifth is not.
        assertEquals(listOf(true, true, true, true, false), fills.map { it.animation != null })
        assertTrue(analytics().any { it.contains("ea_four_stars") })

        // The outcome follows 2 s after the tap.
        idle(2000)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.ll_thanks_text).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.ll_stars).visibility)
        val confirm = dialog.findViewById<View>(R.id.btn_confirm)
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()

        assertFalse(dialog.isShowing)
        assertTrue(prefs.getBoolean(DO_NOT_ASK_AGAIN, false))
        // The Play Store app, opened on this app's details page.
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.dalralix.birthday", store.dataString)
        assertTrue(analytics().any { it.startsWith("select_content") && it.contains("ea_confirm_rate") })
    }

    @Test
    fun lowRatingClosesThePromptForGood() {
        val dialog = prompt()
        dialog.findViewById<View>(R.id.iv_star_two).performClick()
        // Two stars: after the same 2 s the dialog closes without offering the store.
        idle(2000)
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_confirm).visibility)
        assertTrue(prefs.getBoolean(DO_NOT_ASK_AGAIN, false))
    }

    @Test
    fun askLaterMovesThePromptAndDontAskAgainStopsIt() {
        var dialog = prompt()
        dialog.findViewById<View>(R.id.btn_ask_later).performClick()
        assertFalse(dialog.isShowing)
        val later = prefs.getString(WAIT_DURATION, null)!!.toLong() - nowSeconds()
        // 28 hours ahead is 100800 s, with 5 s of slack.
        assertTrue(later in Duration.ofHours(28).seconds - 5..Duration.ofHours(28).seconds)
        assertFalse(prefs.getBoolean(DO_NOT_ASK_AGAIN, false))

        // A second prompt even though the due time is now 28 hours away, because testShow ignores
        // the schedule.
        dialog = prompt()
        dialog.findViewById<View>(R.id.btn_dont_show_again).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(prefs.getBoolean(DO_NOT_ASK_AGAIN, false))
        assertTrue(analytics().any { it.contains("ea_ask_later") })
        assertTrue(analytics().any { it.contains("ea_do_not_ask_again") })
    }
}
