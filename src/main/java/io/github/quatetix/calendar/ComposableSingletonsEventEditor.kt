package io.github.quatetix.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Every lambda here captures no state, so one shared instance per label is reused instead of a new
 * lambda being allocated on each composition.
 */
internal object `ComposableSingletons$EventEditorKt` {
  /**
   * The RowScope receiver lets this run as the content of a Row-scoped slot. The other RowScope
   * lambdas work the same way.
   */
  val `lambda$-1678668519`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel",
        )
  }

  val `lambda$-1003154430`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Save",
          fontWeight = FontWeight.Bold,
        )
  }

  val `lambda$1725042634`: @Composable () -> Unit = {
        Text(
          text = "Title",
        )
  }

  val `lambda$411684536`: @Composable () -> Unit = {
        Text(
          text = "Timezone",
        )
  }

  /**
   * Lists the three accepted input forms: an IANA zone name, UTC, or Floating.
   */
  val `lambda$1075927563`: @Composable () -> Unit = {
        Text(
          text = "IANA timezone, UTC or Floating",
        )
  }

  val `lambda$-504004813`: @Composable () -> Unit = {
        Text(
          text = "Location or video link",
        )
  }

  val `lambda$-1553376814`: @Composable () -> Unit = {
        Text(
          text = "Notes",
        )
  }

  val `lambda$2021123111`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Keep mine",
        )
  }

  val `lambda$-313363376`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Use server",
        )
  }

  /**
   * The color is read from MaterialTheme at composition, so it follows the active theme's error
   * color.
   */
  val `lambda$-574649198`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Delete event",
          color = MaterialTheme.colorScheme.error,
        )
  }

  val `lambda$-1231606424`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Delete",
        )
  }

  val `lambda$927477670`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Cancel",
        )
  }

  val `lambda$-800761663`: @Composable () -> Unit = {
        Text(
          text = "Delete event?",
        )
  }

  val `lambda$888031007`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Discard",
        )
  }

  val `lambda$1298641373`: @Composable RowScope.() -> Unit = {
        Text(
          text = "Keep editing",
        )
  }

  val `lambda$-1681981384`: @Composable () -> Unit = {
        Text(
          text = "Discard changes?",
        )
  }
}
