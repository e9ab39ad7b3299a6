package com.draletra.plugins.utils

/**
 * Strips control characters from log text, keeping newline, carriage return and tab.
 */
object Sanitize {
  def apply(text: String): String =
    text.filter(c => !Character.isISOControl(c) || c == '\n' || c == '\r' || c == '\t')
}
