// The start: launches MainActivity under Robolectric (the host) with the stand-ins in place, prints
// the texts of the screen's semantics tree and saves a PNG of it to target/start.png.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package io.github.quatetix.stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import io.github.quatetix.calendar.MainActivity
import io.github.quatetix.stubs.tasks.TasksProvider
import io.github.quatetix.stubs.weather.OpenMeteo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val caldav = Radicale()

    init {
        TasksProvider.install(Host.setUp())
        OpenMeteo.start()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("=== MainActivity shows ===")
        Host.texts(root).forEach(::println)
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("=== saved target/start.png ===")
        println("=== CalDAV server for Accounts & sync: ${caldav.url} (user ${caldav.user}, password secret) ===")
        caldav.close()
    }
}
