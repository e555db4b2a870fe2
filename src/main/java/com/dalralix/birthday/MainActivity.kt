/*
 * Opens the app on a screen titled with today's date and a list of wish categories from
 * WishesCategory.categories. Before building the list, it starts an asynchronous ad-consent check
 * and copies the bundled "wishesDb" database from assets if no database file exists yet. The
 * consent callback decides whether to build, load and show the consent form. Outside the EEA it
 * records personalized consent directly.
 */
package com.dalralix.birthday

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.dalralix.birthday.adapters.MainMenuAdapter
import com.dalralix.birthday.models.WishesCategory
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: RecyclerView.Adapter<*>
    lateinit var layoutManager: RecyclerView.LayoutManager
    private var form: ConsentForm? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The pattern gives the full month name, a two-digit day and a four-digit year, in the
        // device's default locale.
        val sdf = SimpleDateFormat("MMMM dd, yyyy")
        val currentDate = sdf.format(Date())
        title = currentDate

        // The request only starts here, and its listener runs later, so the rest of onCreate does
        // not wait for consent.
        requestConsent()

        // Runs on the main thread before the menu is built, so the copy finishes before any screen
        // can open the database.
        fileUploadFromAssets()

        recyclerView = findViewById(R.id.rv_main_menu)
        layoutManager = LinearLayoutManager(this)

        adapter = MainMenuAdapter(this, WishesCategory.categories)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
    }

    // Copies the bundled database from assets on first launch
    private fun fileUploadFromAssets() {
        // The copy happens only when no file exists at the database path, so later launches keep
        // the existing file.
        val isDbExists = applicationContext.getDatabasePath("wishesDb").exists()

        if (!isDbExists) {
            val inputStream = applicationContext.assets.open("wishesDb")
            // Asking for a database named " " and trimming the result gives the databases
            // directory path, which is created if missing.
            File(applicationContext.getDatabasePath(" ")
                    .toString().trim()).mkdir()

            val outputFile = File(applicationContext.getDatabasePath(" ")
                    .toString().trim(), "wishesDb")
            val outputStream = FileOutputStream(outputFile)

            try {
                // Copies in 1024-byte chunks, and the finally block closes both streams even if
                // the copy throws.
                inputStream.copyTo(outputStream, 1024)
            } finally {
                inputStream.close()
                outputStream.flush()
                outputStream.close()
            }
        }
    }


    private fun formBuilder() {
        val privacyUrl = URL("https://consent-form.example/bc.html")
        // The form is stored in the field before load is called, so the loaded callback can reach
        // it through form.
        form = ConsentForm.Builder(this, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Skips showing the dialog when the activity is already closing.
                        if (!isFinishing) {
                            form?.show()
                        }
                    }

                    override fun onConsentFormOpened() {
                    }

                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                    }

                    override fun onConsentFormError(errorDescription: String?) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()
        form?.load()
    }

    private fun requestConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("pub-XXXXXXXXXXXXXXXX")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // Inside the EEA, or when the location is unknown, the form is built only if no
                // consent has been recorded yet; a known status leaves everything unchanged.
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    if (consentStatus === ConsentStatus.UNKNOWN) {
                        formBuilder()
                    }
                } else ConsentInformation.getInstance(this@MainActivity).consentStatus =
                        ConsentStatus.PERSONALIZED
            }

            // On failure, no form is shown and the stored status is left as it was.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
            }
        })
    }
}
