/*
 * Drives the app for the tests. launchApp resolves the launcher activity through the package
 * manager rather than naming a class, openCategory taps a main-menu row and builds
 * CategoryActivity from the intent the tap started, and logs returns the messages logged under one
 * tag.
 */
package com.dalralix.birthday

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the manifest's launcher activity, as a phone's launcher does. */
fun launchApp(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(launcher, intent).setup().get()
}

/** Taps a row of the main menu and starts the screen that the tap asks for. */
fun openCategory(row: Int): CategoryActivity {
    val main = launchApp()
    main.findViewById<RecyclerView>(R.id.rv_main_menu).findViewHolderForAdapterPosition(row)!!
            .itemView.performClick()
    // Robolectric records started intents without launching them, so the activity is built here.
    return Robolectric.buildActivity(CategoryActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
}

fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
