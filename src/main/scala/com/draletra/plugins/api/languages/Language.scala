/*
 * Declares the closed set of languages a tool can name; only Java exists.
 */
package com.draletra.plugins.api.languages

sealed trait Language

object Languages {
  case object Java extends Language
}
