/*
 * Lists the causes that can trigger a sync.
 */
package io.github.quatetix.calendar

enum class SyncReason {
    Manual,
    Change,
    Foreground,
    Background,
}
