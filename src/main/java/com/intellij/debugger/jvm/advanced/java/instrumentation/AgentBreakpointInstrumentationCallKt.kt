@file:JvmName("AgentBreakpointInstrumentationCallKt")

package com.intellij.debugger.jvm.advanced.java.instrumentation

/**
 * Convert to serializable format for communication with agent.
 */
fun BreakpointInstrumentationParameters.asAgentBreakpointInstrumentationCall(): AgentBreakpointInstrumentationCall =
    AgentBreakpointInstrumentationCall(
        targetClassInternalName = this.classFqn.replace('.', '/'),
        targetMethodName = this.methodName,
        targetLine = this.line,
        fragmentClassName = this.info.fragmentClassName,
        fragmentEntryMethodName = this.info.fragmentEntryMethodName,
        fragmentMethodDescriptor = this.info.fragmentEntryMethodDescriptor,
        parameterNames = this.info.fragmentEntryArgumentNames
    )

/**
 * Convert list of results to serializable format.
 */
fun List<PrepareInstrumentationResult>.asAgentBreakpointInstrumentationCalls(): List<AgentBreakpointInstrumentationCall> =
    this.map { it.instrumentationParameters.asAgentBreakpointInstrumentationCall() }

/**
 * Convenience: produce a list of list<string> representation.
 */
fun List<AgentBreakpointInstrumentationCall>.asStringTable(): List<List<String>> =
    this.map { it.asStringList() }
