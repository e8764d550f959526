/*
 * Shows the steps and blessings for putting on tefillin. They appear as a scrolling right-to-left
 * column of gold titles and cream bodies, with a back button at the end. The shown flag follows
 * onResume and onPause, so other code can tell when this screen is in front. It is volatile, so a
 * read on another thread sees the latest value.
 */
package com.callera.tefillin

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The order of putting on tefillin and its blessings. LockService hides a strict overlay while
 *  this screen is shown. */
class NusachActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Base padding in pixels, set on the column; the scroll view's inset padding is added
        // outside it.
        val pad = 40
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(pad, pad, pad, pad)
        }
        // Each call both creates a text view and appends it to col, so the order of calls sets the
        // order on screen.
        fun text(s: String, size: Float, color: Int, bold: Boolean = false) = col.addView(TextView(this).apply {
            text = s; textSize = size; setTextColor(getColor(color)); gravity = Gravity.START
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 10, 0, 10)
        })
        text("📖 סדר הנחת תפילין", 24f, R.color.gold, bold = true)
        // Each pair is a title and its body; the \n in a body puts each blessing on its own line.
        STEPS.forEach { (title, body) ->
            text(title, 17f, R.color.gold, bold = true)
            text(body, 19f, R.color.cream)
        }
        col.addView(Button(this, null, 0, R.style.Ghost).apply { text = "→ חזרה"; setOnClickListener { finish() } })
        // The scroll view holds the whole column, so every step can be reached even when the text
        // is taller than the screen.
        val root = ScrollView(this).apply { setBackgroundColor(getColor(R.color.bg)); addView(col) }
        setContentView(root)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener { v, ins ->
                val st = ins.getInsets(WindowInsets.Type.systemBars())
                // Only the bar insets go on the scroll view, because the 40 px base padding
                // already sits on the column.
                v.setPadding(st.left, st.top, st.right, st.bottom); ins
            }
        }
    }

    /**
     * Set on resume and cleared on pause, so the flag is false once any other screen covers this
     * one.
     */
    override fun onResume() { super.onResume(); shown = true }
    override fun onPause()  { super.onPause();  shown = false }

    companion object {
        /** True while the screen is in the foreground. */
        @Volatile var shown = false

        /**
         * Five steps, in display order, as title-to-body pairs.
         */
        private val STEPS = listOf(
            "1. תפילין של יד" to "מניחים על הזרוע השמאלית (איטר – על הימנית), מול הלב. לפני ההידוק מברכים:\n" +
                "בָּרוּךְ אַתָּה ה' אֱלֹהֵינוּ מֶלֶךְ הָעוֹלָם, אֲשֶׁר קִדְּשָׁנוּ בְּמִצְוֹתָיו וְצִוָּנוּ לְהָנִיחַ תְּפִלִּין.\n" +
                "מהדקים וכורכים שבע כריכות על הזרוע.",
            "2. תפילין של ראש" to "מניחים מעל המצח, במקום שבו מתחילים השערות, והקשר מאחורי הראש. מברכים (נוסח אשכנז):\n" +
                "בָּרוּךְ אַתָּה ה' אֱלֹהֵינוּ מֶלֶךְ הָעוֹלָם, אֲשֶׁר קִדְּשָׁנוּ בְּמִצְוֹתָיו וְצִוָּנוּ עַל מִצְוַת תְּפִלִּין.",
            "3. אחרי ההידוק אומרים" to "בָּרוּךְ שֵׁם כְּבוֹד מַלְכוּתוֹ לְעוֹלָם וָעֶד.",
            "4. כריכה על האצבעות" to "כורכים את הרצועה שלוש פעמים על האצבע האמצעית ואומרים:\n" +
                "וְאֵרַשְׂתִּיךְ לִי לְעוֹלָם, וְאֵרַשְׂתִּיךְ לִי בְּצֶדֶק וּבְמִשְׁפָּט וּבְחֶסֶד וּבְרַחֲמִים, " +
                "וְאֵרַשְׂתִּיךְ לִי בֶּאֱמוּנָה, וְיָדַעַתְּ אֶת ה'.",
            "5. קריאת שמע" to "שְׁמַע יִשְׂרָאֵל, ה' אֱלֹהֵינוּ, ה' אֶחָד.\nבָּרוּךְ שֵׁם כְּבוֹד מַלְכוּתוֹ לְעוֹלָם וָעֶד.")
    }
}
