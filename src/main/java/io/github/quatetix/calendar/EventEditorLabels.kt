/*
 * Supplies fixed English text slots for an event editor as composable lambdas, each emitting a
 * single Text when invoked. Action captions carry a RowScope receiver, so they can only be called
 * inside a row scope such as Material 3 button content, while labels, hints and dialog titles are
 * plain composables.
 */
package io.github.quatetix.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each value is created once when the object initializes and never reassigned, so the same lambda
 * instance is reused across recompositions.
 */
internal object EventEditorLabels {
  val cancelAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel",
        )
  }

  /**
   * Bold weight sets Save apart from the other action captions here, which use default weight.
   */
  val saveAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Save",
          fontWeight = FontWeight.Bold,
        )
  }

  val titleLabel: @Composable () -> Unit = {
        Text(
          text = "Title",
        )
  }

  val timezoneLabel: @Composable () -> Unit = {
        Text(
          text = "Timezone",
        )
  }

  /**
   * The hint only names the accepted timezone forms; nothing here checks input against them.
   */
  val timezoneHint: @Composable () -> Unit = {
        Text(
          text = "IANA timezone, UTC or Floating",
        )
  }

  val locationLabel: @Composable () -> Unit = {
        Text(
          text = "Location or video link",
        )
  }

  val notesLabel: @Composable () -> Unit = {
        Text(
          text = "Notes",
        )
  }

  val keepMineAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Keep mine",
        )
  }

  val useServerAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Use server",
        )
  }

  /**
   * The error colour is read from MaterialTheme during composition, so it follows whichever colour
   * scheme is active.
   */
  val deleteEventAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Delete event",
          color = MaterialTheme.colorScheme.error,
        )
  }

  val deleteAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Delete",
        )
  }

  /**
   * The text matches cancelAction, but this is a separate value.
   */
  val cancelDeleteAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel",
        )
  }

  val deleteEventTitle: @Composable () -> Unit = {
        Text(
          text = "Delete event?",
        )
  }

  val discardAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Discard",
        )
  }

  val keepEditingAction: @Composable RowScope.() -> Unit = {
        Text(
          text = "Keep editing",
        )
  }

  val discardChangesTitle: @Composable () -> Unit = {
        Text(
          text = "Discard changes?",
        )
  }
}
