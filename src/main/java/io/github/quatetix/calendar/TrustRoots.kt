/*
 * Adapts AndroidTrust into a function that returns trust.roots() on each call.
 */
package io.github.quatetix.calendar

internal class TrustRoots(private val trust: AndroidTrust) : () -> ByteArray {
    override fun invoke(): ByteArray = trust.roots()
}
