package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

internal val LOG: Logger = logger<NavigationHyperlinkInfo>()

// Strings, characters and comments in the order they start, so that a quote inside one of them is not taken
// for a string.
private val literalOrComment = Regex(""""(?:[^"\\]|\\.)*"|'(?:[^'\\]|\\.)*'|//.*|/\*.*?\*/""")

/** The frame's source line holds a Java string literal. */
internal fun hasStringLiteralOnSourceLine(frame: OfflineStackFrame): Boolean {
  val position = frame.sourcePosition ?: return false
  // position.line is 0-based, like the index into lines(). A line past the end gives false.
  val line = String(position.file.contentsToByteArray()).lines().getOrNull(position.line) ?: return false
  // Only a match that starts with a double quote counts. A quote inside a comment or a char
  // literal, as in '"', does not.
  return literalOrComment.findAll(line).any { it.value.startsWith('"') }
}

/**
 * Each prefix ends with a dot, so only these packages and their subpackages match.
 */
private val outputImplementationPackages =
  listOf("java.io.", "java.util.logging.", "kotlin.io.", "org.slf4j.", "ch.qos.logback.", "org.apache.logging.log4j.", "org.apache.log4j.")

/** The frame is inside printing or logging machinery. */
internal fun isOutputImplementationFrame(frame: OfflineStackFrame): Boolean =
  outputImplementationPackages.any { frame.className.startsWith(it) }
