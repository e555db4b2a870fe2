/*
 * Shows the wishes stored for one category and lets the user send a chosen wish as a text message
 * to a picked contact. onCreate reads the category from the launching intent, loads its wishes
 * from DbWishes and inserts a blank Wish at a random, clamped position before handing the list to
 * WishesAdapter. The adapter reports the chosen text through setMessage, and that text is kept in
 * the instance state so it survives recreation. When a result for request code 333 arrives, the
 * contact data id is parsed from its URI and resolved to a phone number, and an SMS screen is
 * opened with the stored message.
 */
package com.dalralix.birthday

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalralix.birthday.adapters.WishesAdapter
import com.dalralix.birthday.data.DbWishes
import com.dalralix.birthday.models.Wish
import com.dalralix.estimatemyapp.EstimateMyApp

class CategoryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerView.Adapter<*>
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var titlesArrayList: ArrayList<Wish>
    private var message: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the text chosen before recreation, so a result arriving after a rotation still
        // has the message to send.
        message = savedInstanceState?.getString("message") ?: ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_category)

        EstimateMyApp(this).init(5000)
        // The !! throws if the activity was started without a "category" extra.
        val category = intent.getStringExtra("category")!!
        val db = DbWishes(this)
        title = category
        val wishesTitlesArrayList = db.getWishesByCategory(category)
        titlesArrayList = arrayListOf()

        recyclerView = findViewById(R.id.rv_wishes)

        layoutManager = LinearLayoutManager(this)

        // Empty item inserted at a random position, clamped to the list size
        val randomNumber = (2..5).random()
        // For example, with 3 wishes and a draw of 4 the blank item goes to index 3 (appended),
        // with 10 wishes it goes to index 4, and with an empty list it goes to index 0.
        val position = randomNumber.takeIf { it <= wishesTitlesArrayList.size }
                ?: wishesTitlesArrayList.size

        // Inserting shifts every later wish down by one, so the same position is passed to the
        // adapter.
        wishesTitlesArrayList.add(position, Wish())

        adapter = WishesAdapter(this, wishesTitlesArrayList,
                ::setMessage, position)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setMessage(msg: String?) {
        // The !! throws if the adapter reports a null message.
        message = msg!!
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("message", message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The number id is parsed from the returned intent's data, which must be a contacts data
        // URI or the !! throws.
        if (requestCode == 333 && data != null) {
            val pattern = "content://com.android.contacts/data/(\\d*)".toRegex()
            // find matches the prefix anywhere in the URI, and groupValues[1] holds the digits
            // after "data/", so ".../data/42" yields "42" and then 42L.
            val idMatch = pattern.find(data.data.toString())
            val idNumber = idMatch!!.groupValues[1]
            val contactNumberExtract = getContactPhoneNumber(this, idNumber.toLong())

            try {
                val openSms = Intent(Intent.ACTION_VIEW)
                openSms.putExtra("sms_body", message)
                // The first attempt puts the number into the MIME type; if no activity handles
                // that, the catch retries with an "sms:" URI carrying the number.
                openSms.type = "vnd.android-dir/mms-sms:$contactNumberExtract"
                ContextCompat.startActivity(this, openSms, null)
            } catch (e: ActivityNotFoundException) {
                val openSms = Intent(Intent.ACTION_VIEW)
                openSms.putExtra("sms_body", message)
                openSms.data = Uri.parse("sms:$contactNumberExtract")
                ContextCompat.startActivity(this, openSms, null)
            }
        }
        // super is called for every request code, including ones this method ignores.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns the number of the row whose _id matches, or null when none does; the picked row is the
     * number the user chose, whatever its type (data2).
     */
    private fun getContactPhoneNumber(context: Context, numberId: Long): String? {
        var contactPhoneNumber: String? = null
        val selection = "_id = ?"
        val selectionArgs = arrayOf(numberId.toString())
        Log.d("myLogs", numberId.toString())
        // The query is filtered by the row's _id, so at most one phone row is expected.
        val cursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, selectionArgs, null
        )
        // The !! throws if the provider returns no cursor, and getColumnIndexOrThrow throws if the
        // NUMBER column is absent.
        val index = cursor!!.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
        try {
            // Only the first matching row is read, and the finally block closes the cursor even if
            // reading fails.
            if (cursor.moveToNext()) {
                contactPhoneNumber = cursor.getString(index)
            }
        } finally {
            cursor.close()
        }
        return contactPhoneNumber
    }
}
