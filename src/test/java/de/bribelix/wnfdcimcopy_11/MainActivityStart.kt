package de.bribelix.wnfdcimcopy_11

import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Der Start, kein Test: Robolectric als Host startet MainActivity, dann wird ausgegeben, was der
// Bildschirm zeigt. Aufruf: mvn test -Dtest=MainActivityStart
@RunWith(RobolectricTestRunner::class)
class MainActivityStart {

    @Test
    fun start() {
        // setup() runs the full start-up lifecycle, so the fields hold what the screen shows once
        // the app has started.
        val lActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Printed in this order: caption, source, target, then status.
        for (lId in listOf(R.id.la_Caption, R.id.ed_Quelle, R.id.ed_Ziel, R.id.me_Status)) {
            println(lActivity.findViewById<TextView>(lId).text)
        }
    }
}
