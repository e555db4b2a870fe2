package com.dalralix.birthday

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalralix.birthday.adapters.WishesAdapter
import com.dalralix.birthday.data.DbWishes
import com.dalralix.birthday.models.Wish
import com.dalralix.birthday.models.WishesCategory
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

/** A tall screen, so that every row of a category is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class CategoryActivityTest {
    private val category = WishesCategory.categories[1]

    /**
     * Keeps the wish rows and drops the ad row, which has no wish_one_item view; only children
     * that RecyclerView has laid out are seen.
     */
    private fun wishRows(activity: CategoryActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_wishes)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .filter { it.findViewById<View>(R.id.wish_one_item) != null }
    }

    private fun wishRow(activity: CategoryActivity) = wishRows(activity)[0]

    @Test
    fun tappedRowOpensItsWishesWithAnAdRow() {
        val activity = openCategory(1)
        // Read straight from the database, so the expected order comes from _id and not from the
        // adapter.
        val wishes = DbWishes(activity).getWishesByCategory(category).map { it.message }

        assertEquals(category, activity.intent.getStringExtra("category"))
        assertEquals(category, activity.title)
        // Six wishes plus one ad row give the seven adapter items checked next.
        assertEquals(6, wishes.size)
        val list = activity.findViewById<RecyclerView>(R.id.rv_wishes)
        assertEquals(wishes.size + 1, list.adapter!!.itemCount)
        val shown = wishRows(activity).map { it.findViewById<TextView>(R.id.wish_one_item).text }
        assertEquals(wishes, shown)
        // The ad row sits among the wish rows: of seven children, it must be at index 2 to 5.
        val adRow = (0 until list.childCount).indexOfFirst {
            list.getChildAt(it).id == R.id.fb_ads_wrapper
        }
        assertTrue(adRow in 2..5)

        // The up arrow arrives as android.R.id.home and must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun copyPutsTheWishOnTheClipboard() {
        val activity = openCategory(1)
        val row = wishRow(activity)
        row.findViewById<View>(R.id.iv_copy).performClick()

        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(row.findViewById<TextView>(R.id.wish_one_item).text,
                clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to buffer", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareOpensAChooserForTheWish() {
        val activity = openCategory(1)
        val row = wishRow(activity)
        row.findViewById<View>(R.id.iv_share).performClick()

        // Robolectric records the chooser instead of starting it, so the test reads the intent
        // back.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/html", send.type)
        assertEquals(row.findViewById<TextView>(R.id.wish_one_item).text,
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim())
    }

    /** Taps SMS and answers Dexter's permission screen as the user would. */
    private fun tapSms(activity: CategoryActivity, granted: Boolean): String {
        val row = wishRow(activity)
        row.findViewById<View>(R.id.iv_share_sms).performClick()
        // Building Dexter's activity from the recorded intent lets it make its permission request.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java,
                shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Drained so that the next read of started activities sees the app's own intent.
        shadowOf(activity).nextStartedActivity // the system's permission screen
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Grants before the callback, so a later permission check by the app agrees with the
        // result delivered next.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Two results, one for each permission Dexter asked for, as checked below.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(result, result))
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE),
                request.requestedPermissions.sorted())
        return row.findViewById<TextView>(R.id.wish_one_item).text.toString()
    }

    /** Taps SMS on a wish, picks data row [row] of the contacts; returns the wish and the SMS screen. */
    private fun smsTo(row: Int): Pair<String, Intent> {
        // Queries on the contacts authority now reach the Contacts provider below.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", Contacts())
        val activity = openCategory(1)
        val wish = tapSms(activity, granted = true)

        val pick = shadowOf(activity).nextStartedActivityForResult
        // The contact pick goes out for a result with code 333 over phone data rows.
        assertEquals(333, pick.requestCode)
        assertEquals(Phone.CONTENT_URI, pick.intent.data)

        // Hands back data row 7 or 8 as the picked contact, which the app then looks up through
        // the fake provider.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://com.android.contacts/data/$row")))
        return wish to shadowOf(activity).nextStartedActivity
    }

    @Test
    fun smsPicksAContactAndOpensAnSmsWithTheWish() {
        val (wish, sms) = smsTo(7)
        assertEquals(Intent.ACTION_VIEW, sms.action)
        // The picked number travels in the MIME type, after the mms-sms prefix.
        assertEquals("vnd.android-dir/mms-sms:+15550107", sms.type)
        assertEquals(wish, sms.getStringExtra("sms_body"))
    }

    @Test
    fun smsGoesToAPickedHomeNumber() {
        // Row 8 is a home number, so a lookup that accepted mobile numbers alone would find
        // nothing here.
        assertEquals("vnd.android-dir/mms-sms:+15550108", smsTo(8).second.type)
    }

    @Test
    fun deniedPermissionDoesNothing() {
        val activity = openCategory(1)
        tapSms(activity, granted = false)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** The phone's contacts: data row 7 is a mobile number, row 8 a home number. */
    class Contacts : ContentProvider() {
        /**
         * Each data row id maps to its number and its type code, kept as a string so it compares
         * with the selection arguments.
         */
        private val rows = mapOf("7" to listOf("+15550107", Phone.TYPE_MOBILE.toString()),
                "8" to listOf("+15550108", Phone.TYPE_HOME.toString()))

        override fun onCreate() = true
        /** Answers the selection `_id = ?`, or `_id = ? and data2 = ?` with the type as well. */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           args: Array<String>?, sortOrder: String?) =
                MatrixCursor(arrayOf(Phone.NUMBER)).apply {
                    // args[0] is the row id, and a second arg must equal that row's type: _id 8
                    // with data2 2 (TYPE_MOBILE) returns no row, since row 8 is TYPE_HOME (1).
                    val row = rows[args!![0]]
                    if (row != null && args.drop(1).all { it == row[1] }) addRow(arrayOf(row[0]))
                }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun adRowShowsOneNativeAdPerAdapter() {
        // Personalized consent is stored before opening, so the ad request carries no npa extra.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).consentStatus =
                ConsentStatus.PERSONALIZED
        val activity = openCategory(1)
        val wrapper = activity.findViewById<View>(R.id.fb_ads_wrapper)
        assertEquals(View.VISIBLE, wrapper.visibility)
        assertEquals("Test ad", activity.findViewById<TextView>(R.id.ads).text)

        val list = activity.findViewById<RecyclerView>(R.id.rv_wishes)
        // Rebinding every row must not fetch again: with one ad per adapter, the loader log keeps
        // one entry.
        list.adapter!!.notifyDataSetChanged()
        shadowOf(activity.mainLooper).idle()
        val loads = logs("AdLoader")
        assertEquals(1, loads.size)
        assertTrue(!loads[0].contains("npa"))
    }

    @Test
    fun consentNotGivenAsksForNonPersonalizedAds() {
        openCategory(1) // the status is still UNKNOWN
        assertTrue(logs("AdLoader").single().contains("npa=1"))

        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).consentStatus =
                ConsentStatus.NON_PERSONALIZED
        // Logs build up within a test, so last() is the request from this second open.
        openCategory(1)
        assertTrue(logs("AdLoader").last().contains("npa=1"))
    }

    @Test
    fun failedAdLoadIsLoggedToAnalytics() {
        val activity = openCategory(1)
        // A context whose ad unit id is blank, which the ads service refuses.
        val base = activity.resources
        val context = object : android.content.ContextWrapper(activity) {
            override fun getResources() = object : Resources(base.assets, base.displayMetrics,
                    base.configuration) {
                override fun getString(id: Int) = ""
            }
        }
        // A wish and a blank Wish: creating view type 1 and binding position 1 builds the ad row
        // with no RecyclerView involved.
        val adapter = WishesAdapter(context, arrayListOf(Wish("a"), Wish()), {}, 1)
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 1)
        adapter.onBindViewHolder(holder, 1)

        assertTrue(logs("FirebaseAnalytics").contains("ad_native_load_error_1 null"))
        // The failed load hides the ad wrapper.
        assertEquals(View.GONE, holder.fbAdsWrapper!!.visibility)
    }
}
