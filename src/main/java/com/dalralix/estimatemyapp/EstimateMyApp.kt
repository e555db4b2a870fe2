/*
 * Decides when to show a star-rating dialog and runs it, keeping its schedule in persistent
 * storage through SharedPreff under the ESTIMATE name. init counts launches and, once a stored
 * time in seconds has passed and enough launches have built up, posts a delayed call to show;
 * testShow posts that call without these checks. show builds the dialog and wires the star and
 * button listeners. The shared star animation's end listener then reads showConfirm, which starSet
 * sets, to either offer the store button or close the dialog. Each exit path writes either a new
 * wait time or the DO_NOT_ASK_AGAIN flag, which init reads on later launches.
 */
package com.dalralix.estimatemyapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The context must be an Activity, because init casts it, and the dialog and startActivity use it
 * directly. The lateinit view fields exist only after show has run.
 */
class EstimateMyApp (val context: Context) {
    private lateinit var filterDialog: Dialog
    private lateinit var btnAskLater: Button
    private lateinit var btnConfirm: Button
    private lateinit var btnDontAskAgain: Button
    private lateinit var starOne: ImageView
    private lateinit var starTwo: ImageView
    private lateinit var starThree: ImageView
    private lateinit var starFour: ImageView
    private lateinit var starFive: ImageView
    private lateinit var starOneFill: ImageView
    private lateinit var starTwoFill: ImageView
    private lateinit var starThreeFill: ImageView
    private lateinit var starFourFill: ImageView
    private lateinit var starFiveFill: ImageView
    private lateinit var llStars: LinearLayout
    private lateinit var tvAppRate: TextView
    private lateinit var llThanksText: LinearLayout
    /**
     * One Animation instance is shared by all five fill views, so the single listener set in show
     * drives the thanks sequence.
     */
    private lateinit var animShowStar: Animation
    /**
     * Only a four- or five-star tap sets this to true. It is read when the fill animation ends to
     * choose between the store button and closing the dialog.
     */
    private var showConfirm = false
    private val testTime = WEEK_TIME


    fun init(delay: Long = 15000, enterCount: Int = 5): EstimateMyApp {
        SharedPreff.init(context, ESTIMATE)
        // The launch counter is incremented and stored on every call, including calls that go on
        // to show nothing.
        var openCount = SharedPreff.getInt(APP_OPENS)
        openCount++
        SharedPreff.putInt(APP_OPENS, openCount)
        val askLaterTime = SharedPreff.get(WAIT_DURATION)
        if (!SharedPreff.getBoolean(DO_NOT_ASK_AGAIN, false)){
            // The stored value is compared with the string "false". Any other value must parse as
            // a Long, which is the seconds value written here or by askLater.
            if (askLaterTime == "false"){
                // First launch: schedule the earliest prompt time (in seconds) one week ahead
                SharedPreff.put(WAIT_DURATION, ((System.currentTimeMillis() + WEEK_TIME) / 1000).toString())
            } else {
                // Both conditions must hold: the stored seconds are earlier than the current
                // seconds, and there are more launches than enterCount. With the default of 5, the
                // sixth call is the first that can qualify. For example, a stored 1,000,604,800
                // against a current 1,000,700,000 counts as passed.
                if ((askLaterTime!!.toLong()  < System.currentTimeMillis() / 1000) && openCount > enterCount) {
                    // Handler() binds to the calling thread's Looper, so init must run on a thread
                    // that has one, such as the main thread. show then runs on that thread after
                    // delay ms.
                    Handler().postDelayed(object : Runnable{
                        override fun run() {
                            // The dialog is skipped if the Activity is finishing by the time the
                            // delay elapses, because showing a dialog on a finishing window would
                            // fail.
                            if (!(context as Activity).isFinishing) {
                                show()
                            }
                        }
                    }, delay)
                }
            }
        }
        return this
    }

    /**
     * Shows the dialog after delay ms, whatever the launch count, stored time or DO_NOT_ASK_AGAIN
     * flag.
     */
    fun testShow(delay: Long = 2000){
        Handler().postDelayed(object : Runnable{
            override fun run() {
                show()
            }
        }, delay)
    }

    private fun show(){
        val bundle = Bundle()
        bundle.putString("ea_window_shown", context.packageName)
        FirebaseAnalytics.getInstance(context).logEvent("ea_window_was_shown", bundle)
        filterDialog = Dialog(context)
        filterDialog.setContentView(R.layout.pop_up)
        // The dialog is not cancelable, so the back key does nothing. It closes only through the
        // three buttons or the low-rating path below.
        filterDialog.setCancelable(false)
        filterDialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        filterDialog.window?.setGravity(Gravity.CENTER_HORIZONTAL)
        filterDialog.window?.setWindowAnimations(R.style.Animation_Design_BottomSheetDialog)
        filterDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The view lookups below work after show because setContentView has already inflated the
        // layout into the dialog.
        filterDialog.show()
        starOne = filterDialog.findViewById(R.id.iv_star_one)
        starTwo = filterDialog.findViewById(R.id.iv_star_two)
        starThree = filterDialog.findViewById(R.id.iv_star_three)
        starFour = filterDialog.findViewById(R.id.iv_star_four)
        starFive = filterDialog.findViewById(R.id.iv_star_five)
        btnAskLater = filterDialog.findViewById(R.id.btn_ask_later)
        btnConfirm = filterDialog.findViewById(R.id.btn_confirm)
        btnDontAskAgain = filterDialog.findViewById(R.id.btn_dont_show_again)
        starOneFill = filterDialog.findViewById(R.id.iv_star_one_fill)
        starTwoFill = filterDialog.findViewById(R.id.iv_star_two_fill)
        starThreeFill = filterDialog.findViewById(R.id.iv_star_three_fill)
        starFourFill = filterDialog.findViewById(R.id.iv_star_four_fill)
        starFiveFill = filterDialog.findViewById(R.id.iv_star_five_fill)
        llStars = filterDialog.findViewById(R.id.ll_stars)
        llThanksText = filterDialog.findViewById(R.id.ll_thanks_text)
        tvAppRate = filterDialog.findViewById(R.id.tv_app_rate)
        animShowStar = AnimationUtils.loadAnimation(context, R.anim.show_element_estimate)
        // Only the five outline stars get click listeners; starSet animates the separate fill
        // views.
        imageListener(starOne)
        imageListener(starTwo)
        imageListener(starThree)
        imageListener(starFour)
        imageListener(starFive)

        animShowStar.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {}
            // A 500 ms pause after the fill animation ends keeps the filled stars on screen before
            // the stars and title give way to the thanks text.
            override fun onAnimationEnd(animation: Animation) {
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        tvAppRate.visibility = View.GONE
                        llStars.visibility = View.GONE
                        llThanksText.visibility = View.VISIBLE
                        llThanksText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.show_element_estimate))
                        // For four or five stars, the confirm button replaces don't-ask-again and
                        // shakes, while ask later stays. The dialog then waits for a button press.
                        if (showConfirm){
                            btnDontAskAgain.visibility = View.GONE
                            btnConfirm.visibility = View.VISIBLE
                            btnConfirm.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_estimate))
                        } else {
                            // Low rating: close the dialog and never ask again
                            Handler().postDelayed(object : Runnable {
                                override fun run() {
                                    filterDialog.hide()
                                    filterDialog.dismiss()
                                    SharedPreff.putBoolean(DO_NOT_ASK_AGAIN, true)
                                }
                            }, 500)
                        }
                    }
                }, 500)
            }
        }
        )


        // Confirm writes DO_NOT_ASK_AGAIN before closing and opening the store, so the prompt
        // never returns even if the store fails to open.
        btnConfirm.setOnClickListener {
            analytic("ea_confirm_rate")
            SharedPreff.putBoolean(DO_NOT_ASK_AGAIN, true)
            filterDialog.hide()
            filterDialog.dismiss()
            goToPlayMarket()
        }

        // Ask later moves the next eligible time forward rather than setting the flag. The launch
        // count is not reset, so the first qualifying init after that time shows the dialog again.
        btnAskLater.setOnClickListener {
            analytic("ea_ask_later")
            askLater()
            filterDialog.hide()
            filterDialog.dismiss()
        }

        btnDontAskAgain.setOnClickListener {
            filterDialog.hide()
            filterDialog.dismiss()
            analytic("ea_do_not_ask_again")
            SharedPreff.putBoolean(DO_NOT_ASK_AGAIN, true)
        }

    }

    /**
     * WEEK_TIME / 6 is 100,800,000 ms, or 28 hours, so the prompt becomes eligible again 28 hours
     * after the press. The time is stored in seconds, as in init.
     */
    private fun askLater(){
        SharedPreff.put(WAIT_DURATION, ((System.currentTimeMillis() + (WEEK_TIME / 6)) / 1000).toString())
    }

    /**
     * The tapped view's resource id is turned into a star count.
     */
    private fun imageListener(star: ImageView){
        star.setOnClickListener {
            // Extract the view's entry name from its full resource name
            val numberPattern = "id/(.*?)$".toRegex()
            // getResourceName returns "package:type/entry". For example,
            // "com.dalralix.estimatemyapp:id/iv_star_three" gives "iv_star_three", which maps to
            // 3. An id whose name matches no branch does nothing.
            val starName = numberPattern.find(context.resources.getResourceName(it.id))
            when(starName!!.groupValues[1]){
                "iv_star_one" -> starSet(1)
                "iv_star_two" -> starSet(2)
                "iv_star_three" -> starSet(3)
                "iv_star_four" -> starSet(4)
                "iv_star_five" -> starSet(5)
            }
        }
    }

    /**
     * Logs the select_content event; contentType names the action and itemId defaults to
     * "button_pressed".
     */
    private fun analytic(contentType: String, itemId: String = "button_pressed"){
        val bundle = Bundle()
        bundle.putString("content_type", contentType)
        bundle.putString("item_id", itemId)
        FirebaseAnalytics.getInstance(context).logEvent("select_content", bundle)
    }


    /**
     * Opens the app's store page with an ACTION_VIEW intent that setPackage limits to the Play
     * Store app. If that app is missing, startActivity throws, the catch below swallows the
     * exception, and nothing opens.
     */
    private fun goToPlayMarket(){
        try {
            val urlStore = "https://play.google.com/store/apps/details?id=" + context.packageName
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(urlStore)
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (e: Exception) {


        }
    }

    /**
     * Logs the rating and starts the shared animation on fills one through count. For example, a
     * count of 3 logs ea_three_stars, animates three fills and leaves showConfirm false, so the
     * dialog closes and DO_NOT_ASK_AGAIN is written. Counts outside 1 to 5 do nothing.
     */
    private fun starSet(count: Int){
        when(count){

            1 -> {
                analytic("ea_one_star")
                starOneFill.startAnimation(animShowStar)
            }

            2 ->{
                analytic("ea_two_stars")
                starOneFill.startAnimation(animShowStar)
                starTwoFill.startAnimation(animShowStar)
            }

            3 ->{
                analytic("ea_three_stars")
                starOneFill.startAnimation(animShowStar)
                starTwoFill.startAnimation(animShowStar)
                starThreeFill.startAnimation(animShowStar)
            }

            // Four and five set showConfirm before animating, so the flag is already in place when
            // the animation end listener reads it.
            4 ->{
                analytic("ea_four_stars")
                showConfirm = true
                starOneFill.startAnimation(animShowStar)
                starTwoFill.startAnimation(animShowStar)
                starThreeFill.startAnimation(animShowStar)
                starFourFill.startAnimation(animShowStar)
            }

            5 ->{
                analytic("ea_five_stars")
                showConfirm = true
                starOneFill.startAnimation(animShowStar)
                starTwoFill.startAnimation(animShowStar)
                starThreeFill.startAnimation(animShowStar)
                starFourFill.startAnimation(animShowStar)
                starFiveFill.startAnimation(animShowStar)
            }
        }

    }


    /**
     * The storage name and keys used with SharedPreff.
     */
    companion object{
        const val ESTIMATE = "estimate"
        const val APP_OPENS = "app_opens"
        const val DO_NOT_ASK_AGAIN = "do_not_ask_again"
        const val WAIT_DURATION = "wait_duration"
        /**
         * Milliseconds in a week, 604,800,000, which fits in Int range. init and askLater add it
         * to the Long millisecond clock.
         */
        const val WEEK_TIME = 1000 * 60 * 60 * 24 * 7
    }
}
