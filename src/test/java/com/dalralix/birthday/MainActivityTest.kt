/*
 * Launches the app from the launcher intent and checks how MainActivity starts: today's date as
 * the title in MMMM dd, yyyy form, one menu row per category, the wishes database copied once, and
 * the consent form shown only while the stored status is UNKNOWN.
 */
package com.dalralix.birthday

import androidx.recyclerview.widget.RecyclerView
import com.dalralix.birthday.models.WishesCategory
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsFromLauncherWithDateTitleCategoriesAndDatabase() {
        val main = launchApp()
        val rows = main.findViewById<RecyclerView>(R.id.rv_main_menu).adapter!!.itemCount
        println("Started ${main.javaClass.simpleName}: title \"${main.title}\", $rows categories")

        assertTrue(main is MainActivity)
        assertEquals(SimpleDateFormat("MMMM dd, yyyy").format(Date()), main.title)
        assertEquals(WishesCategory.categories.size, rows)
        assertTrue(main.getDatabasePath("wishesDb").length() > 0)
    }

    @Test
    fun laterLaunchLeavesTheDatabaseAsItIs() {
        launchApp()
        val db = RuntimeEnvironment.getApplication().getDatabasePath("wishesDb")
        // Overwritten so that a second copy from the assets would show in the comparison below.
        db.writeText("kept")
        launchApp()
        assertEquals("kept", db.readText())
    }

    @Test
    fun consentFormShowsOnlyWhileTheStatusIsUnknown() {
        launchApp()
        assertEquals(listOf("consent form shown"), logs("ConsentForm"))

        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).consentStatus =
                ConsentStatus.NON_PERSONALIZED
        launchApp()
        // Still one entry, because the second launch saw a set status.
        assertEquals(1, logs("ConsentForm").size)
    }
}
