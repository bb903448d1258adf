/*
 * Holds the target class, method, line and fragment info for one breakpoint instrumentation.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

data class BreakpointInstrumentationParameters(
    val classFqn: String,
    val methodName: String,
    val line: Int,
    val info: InstrumentationFragmentInfo,
)
