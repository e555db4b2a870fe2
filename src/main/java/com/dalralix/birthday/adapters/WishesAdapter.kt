/*
 * Lists wishes as rows with copy, share and SMS buttons, and turns the row at adPosition into a
 * native ad slot. getItemViewType returns the position so that onCreateViewHolder can give that
 * one position the ad layout. onBindViewHolder then starts Mobile Ads, builds an AdLoader that
 * fills the holder's template, and sends a personalized or non-personalized request depending on
 * the consent status. initialLayoutComplete limits the request to once per adapter. The SMS button
 * stores the message through setMessage, then asks for contacts and phone-state permissions and
 * opens a phone contact picker with request code 333.
 */
package com.dalralix.birthday.adapters

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.dalralix.birthday.R
import com.dalralix.birthday.models.Wish

class WishesAdapter(
    var context: Context,
    private var wishes: ArrayList<Wish>,
    var setMessage: (String) -> Unit,
    private val adPosition: Int
) : RecyclerView.Adapter<WishesAdapter.Holder>() {

    /**
     * Set by whichever show*Ads call runs first; after that, later binds of the ad row still
     * rebuild adLoader but send no new request.
     */
    private var initialLayoutComplete = false
    /**
     * Null until the first Mobile Ads initialization callback assigns it.
     */
    private var adLoader: AdLoader? = null

    /**
     * Logs an event under the given name with no parameters; here it is used only for ad load
     * failures.
     */
    private fun analyticLog(message: String){
        FirebaseAnalytics.getInstance(context).logEvent(message, null)
    }

    override fun getItemCount(): Int {
        return wishes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {

        // The view type equals the position because getItemViewType returns the position, so
        // only the row at adPosition gets the ad layout.
        return if (viewType == adPosition) {
            val myOneItemLayoutAds =
                LayoutInflater.from(context).inflate(R.layout.wish_one_item_ads, parent, false)
            Holder(myOneItemLayoutAds, context)

        } else {
            val myOneItemLayout =
                LayoutInflater.from(context).inflate(R.layout.wish_one_item, parent, false)
            Holder(myOneItemLayout, context)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        // The ad branch never reads wishes, so the wish stored at adPosition is not shown; the ad
        // replaces it rather than being inserted.
        if (adPosition == position) {
            // The loader is built inside the initialization callback, so no request is made before
            // the SDK reports it has started; the holder captured here is the one that receives
            // the ad.
            MobileAds.initialize(context) { status ->
                adLoader = AdLoader.Builder(context, context.getString(R.string.native_ad_unit_id))
                    .forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
                        val styles = NativeTemplateStyle.Builder().build()
                        // Only the ad layout has these views, and this branch runs only for that
                        // row; the wrapper becomes visible only after an ad arrives.
                        val adTemplate = holder.adTemplate!!
                        adTemplate.setStyles(styles)
                        adTemplate.setNativeAd(unifiedNativeAd)
                        holder.fbAdsWrapper!!.visibility = View.VISIBLE

                    }
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(errorCode: Int) {
                            // The code is appended to the event name, so code 3 logs
                            // "ad_native_load_error_3".
                            analyticLog("ad_native_load_error_$errorCode")
                        }
                    })
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                // If reading consent throws, the request still goes out non-personalized and the
                // exception is recorded.
                try {
                    val consentInformation = ConsentInformation.getInstance(context)
                    // Any status other than the two known ones, such as unknown, is served
                    // non-personalized ads until the user consents.
                    when (consentInformation.consentStatus) {
                        ConsentStatus.PERSONALIZED -> {
                            showPersonalizedAds()
                        }
                        ConsentStatus.NON_PERSONALIZED -> {
                            showNonPersonalizedAds()
                        }
                        else -> {
                            showNonPersonalizedAds()
                        }
                    }
                } catch (e: Exception) {
                    showNonPersonalizedAds()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        } else {
            val myWish = wishes[position]
            // Wish rows use the layout that has these views; listeners are reassigned on every
            // bind, so a recycled row acts on its current wish.
            holder.titleOneItemTextView!!.text = myWish.message

            holder.ivCopy!!.setOnClickListener {
                sendToBuffer(myWish.message)
            }

            holder.ivShared!!.setOnClickListener {

                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The message is wrapped in a paragraph and parsed as HTML, so markup inside
                    // it is interpreted and the extra is a styled CharSequence.
                    putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>${myWish.message}</p>"))
                    type = "text/html"
                }

                val shareIntent = Intent.createChooser(sendIntent, "Share using")
                ContextCompat.startActivity(context, shareIntent, null)
            }

            holder.ivSms!!.setOnClickListener {
                // The message is handed over before the permission check, so it is stored even if
                // permission is later denied.
                setMessage(myWish.message)
                myCheckPermissions()
            }
        }
    }

    private fun sendToBuffer(message: String) {
        Toast.makeText(context, "Copied to buffer", Toast.LENGTH_LONG).show()

        val clipboard =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip gets an empty label; only the message text matters.
        val clip = ClipData.newPlainText("", message)
        clipboard.setPrimaryClip(clip)
    }

    private fun myCheckPermissions() {

        // Both permissions must be granted; if either is denied, nothing further happens.
        Dexter.withContext(context)
            .withPermissions(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        try {
                            // Pick a phone contact; the result is handled by the hosting activity
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                            )
                            (context as Activity).startActivityForResult(intent, 333)
                        } catch (a: ActivityNotFoundException) {
                            Toast.makeText(context, a.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continuing the request prompts again without showing any rationale.
                    token?.continuePermissionRequest()
                }

            })
            .check()
    }

    /**
     * One holder type serves both layouts; each lookup stays null when the inflated layout lacks
     * that id, so the layout decides which fields are set.
     */
    class Holder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var ivCopy: ImageView? = null
        var ivShared: ImageView? = null
        var ivSms: ImageView? = null
        var titleOneItemTextView: TextView? = null

        var fbAdsWrapper: FlexboxLayout? = null
        var adTemplate: TemplateView? = null

        init {
            ivShared = itemView.findViewById(R.id.iv_share)
            ivSms = itemView.findViewById(R.id.iv_share_sms)
            ivCopy = itemView.findViewById(R.id.iv_copy)

            fbAdsWrapper = itemView.findViewById(R.id.fb_ads_wrapper)
            adTemplate = itemView.findViewById(R.id.ads)

            // The ads layout lacks this view, so there it stays null.
            titleOneItemTextView = itemView.findViewById(R.id.wish_one_item)
            itemView.setOnClickListener(this)
        }

        /**
         * Clicks on the row itself do nothing; only the buttons have actions.
         */
        override fun onClick(v: View?) {
        }
    }

    internal fun showPersonalizedAds() {
        if (!initialLayoutComplete) {
            initialLayoutComplete = true
            // A plain request with no extras, used when consent allows personalized ads.
            adLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    internal fun showNonPersonalizedAds() {
        if (!initialLayoutComplete) {
            initialLayoutComplete = true
            val extras = Bundle()
            // The "npa" extra set to "1" and passed to AdMobAdapter asks AdMob for
            // non-personalized ads.
            extras.putString("npa", "1")
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
            adLoader?.loadAd(adRequest)
        }
    }

    // Every position gets its own view type, so the ad slot can use a separate layout
    override fun getItemViewType(position: Int): Int {
        // With adPosition 3, only position 3 matches in onCreateViewHolder. Because every position
        // is its own type, RecyclerView reuses a holder only for the same position.
        return position
    }
}
