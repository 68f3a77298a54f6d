// The host's part that a device would play and Robolectric skips, shared by the start and the tests:
// the stand-ins of stubs/ installed and WorkManager initialised for the app's Application.
package io.github.quatetix.stubs.host

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.github.quatetix.stubs.keystore.AndroidKeystore

object Host {
    /** Call before the app's first use in each test or run. */
    fun setUp(): Context {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AndroidKeystore.install()
        // A device's window manager sizes a wrap-content window (a dialog) as measured; Robolectric
        // gives it the screen's width unless told, so each layout pass measured it at two widths.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        // The platform creates the manifest's androidx.startup provider at process start; WorkManager
        // is a JVM-wide singleton here, so each run gets a fresh instance bound to its Application.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return context
    }

    /** The texts a user sees, in tree order. */
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            node.children.flatMap(::texts)
}
