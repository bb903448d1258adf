package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** What a problem report and a statistics event tell about an instrumentation. */
class InstrumentationDiagnosticData(
  val project: Project,
  val language: Language,
  val instrumentationKind: BreakpointInstrumentationKind,
  val text: String,
  val context: PsiElement,
)

/**
 * Only the text is kept; the imports of textWithImports are not part of a report.
 */
internal fun localDiagnosticInstrumentationData(
  language: Language, textWithImports: TextWithImports, project: Project, instrumentationKind: BreakpointInstrumentationKind,
  contextElement: PsiElement,
): InstrumentationDiagnosticData = InstrumentationDiagnosticData(project, language, instrumentationKind, textWithImports.text, contextElement)

/** The data kept with the compilation data, for reports made after the compilation: the same as a local report's. */
internal val diagnosticsInstrumentationDataWithPtr = ::localDiagnosticInstrumentationData

internal fun reportInstrumentationProblem(
  logger: Logger,
  message: String,
  throwable: Throwable?,
  data: List<InstrumentationDiagnosticData>,
  details: BreakpointInstrumentationFailDetails,
  attachment: String?,
) {
  // Each entry reads like "CONDITIONAL 'i > 1' (language)", comma-separated.
  val breakpoints = data.joinToString { "${it.instrumentationKind} '${it.text}' (${it.language})" }
  // An attachment goes on its own line after the breakpoints.
  logger.error("$message [$details]: $breakpoints" + attachment?.let { "\n$it" }.orEmpty(), throwable)
  // One statistics event per instrumentation in data.
  for (it in data) {
    BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(it.project, it.instrumentationKind, details, it.language)
  }
}

/** Usage statistics of breakpoint instrumentation. The host's statistics service is not part of this piece: events go to the log. */
object BreakpointInstrumentationStatisticsCollector {
  private val LOG = logger<BreakpointInstrumentationStatisticsCollector>()

  fun logDetailedInstrumentationFailed(
    project: Project, instrumentationKind: BreakpointInstrumentationKind, details: BreakpointInstrumentationFailDetails, language: Language,
  ) {
    LOG.info("Breakpoint instrumentation failed: kind=$instrumentationKind, details=$details, language=$language")
  }
}

/** A Java identifier that occurs in neither text, for the result variable of a conditional logging block. */
internal fun createUniqueConditionalLoggingResultName(conditionText: String, logText: String): String =
  generateSequence(0) { it + 1 }.map { "conditionalLoggingResult$it" }.first { it !in conditionText && it !in logText }

/** The imports of both texts, each once, comma-separated. */
internal fun mergeImports(first: TextWithImports, second: TextWithImports): String =
  (first.imports.split(',') + second.imports.split(',')).map { it.trim() }.filter { it.isNotEmpty() }.distinct().joinToString(",")

/**
 * Null when the text has no file type.
 */
internal fun TextWithImports.languageFromTextWithImports(): Language? = fileType?.language
