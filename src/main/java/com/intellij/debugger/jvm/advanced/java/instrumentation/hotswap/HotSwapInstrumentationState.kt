package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.jvm.advanced.java.instrumentation.AgentBreakpointInstrumentationCall
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.requests.Requestor

/** What the debugger agent holds for one class. */
data class AgentClassInstrumentationState(
  val instrumentationCalls: List<AgentBreakpointInstrumentationCall>,
  val successfullyInstalled: List<Int>,
  val failureReport: String?,
  val failedInstrumentationIds: List<Int>,
  val failedResultBytecode: List<Byte>?,
)

/** One class's part of a HotSwap: what is prepared for it, and what the IDE and the agent held before. */
class HotSwapInstrumentationTransactionStatePerClass(
  val preparedResults: List<PrepareInstrumentationResult>,
  val previousIdeStates: Map<Requestor, InstrumentationBreakpointStateImpl>,
  val previousAgentState: AgentClassInstrumentationState,
)

/** A previous state is kept when it was made from the same instrumentation parameters. */
internal fun shouldReusePreviousInstrumentationStateAfterHotSwap(
  previousState: InstrumentationBreakpointStateImpl, result: PrepareInstrumentationResult,
): Boolean = previousState.parameters == result.instrumentationParameters
