/*
 * Checks that SyncEngine.cancel ends a sync that is stuck waiting on a server. It first stalls an
 * account on the Radicale stub, then stalls a subscription whose HTTP handler blocks on `gate` and
 * never answers. Each run must return false within ten seconds and leave the engine inactive with
 * the cancel message. stop() counts the latch down before closing both servers so that the blocked
 * handler thread can exit.
 */
package io.github.quatetix.calendar

import android.app.Application
import com.sun.net.httpserver.HttpServer
import io.github.quatetix.stubs.host.Host
import io.github.quatetix.stubs.host.Radicale
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncStopTest {
    private val engine = SyncEngine(Host.setUp() as Application)
    private val server = Radicale().work()
    private val gate = CountDownLatch(1)
    /**
     * Every path waits on `gate` and then returns without sending a response.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { gate.await() }; start() }

    @After fun stop() { gate.countDown(); web.stop(0); server.close() }

    /** Stop during a request the server never answers ends the run at once, inactive; during subscriptions too. */
    @Test fun stopEndsAStalledSync() = runBlocking {
        engine.connect("Work", "", server.url, "alice", "secret".toByteArray())
        // Returns the elapsed milliseconds of one cancelled synchronise call.
        suspend fun stop(): Long {
            val start = System.currentTimeMillis()
            // Dispatchers.Unconfined runs the body at once on the current thread up to its first
            // suspension, so the watcher is already collecting `state` when synchronise starts. It
            // cancels 500 ms after the engine reports active.
            launch(Dispatchers.Unconfined) { engine.state.first { it.active }; delay(500); engine.cancel() }
            assertFalse(engine.synchronise(SyncReason.Manual))
            assertEquals("Sync cancelled · Cached events kept", engine.state.value.message)
            assertFalse(engine.state.value.active)
            return System.currentTimeMillis() - start
        }
        server.stall(true)
        assertTrue(stop() < 10_000)
        server.stall(false)
        // Setting `stall` back to false leaves only the subscription's request unanswered in the
        // second run.
        engine.repository.execute(command("subscribe", "name" to "Slow", "url" to "http://127.0.0.1:${web.address.port}/", "minutes" to 60))
        val receipts = engine.state.value.receipts.toString()
        assertTrue(stop() < 10_000)
        // Receipts recorded before the second run must be unchanged after it is cancelled.
        assertEquals(receipts, engine.state.value.receipts.toString())
    }
}
