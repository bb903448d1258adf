/*
 * Reads and writes per-class breakpoint instrumentation state held by a runtime agent class in the
 * debuggee, over JDI, and brings the IDE's bookkeeping in line with the agent after a HotSwap.
 * Reading invokes the agent's static getInstrumentationState and copies fields of the returned
 * object into an AgentClassInstrumentationState. Writing registers the class with
 * addBreakpointClass when there are calls, then replaces its table with setInstrumentationState.
 * After a HotSwap, the agent's list of installed IDs decides which IDE states are reused, which
 * results are resolved anew, and which breakpoints fall back to classic requests;
 * restorePreviousInstrumentation rolls both the agent and IDE sides back.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.jvm.advanced.java.instrumentation.AgentBreakpointInstrumentationCall
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.asStringTable
import com.intellij.debugger.jvm.advanced.java.instrumentation.getInstrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.mirrorStringTable
import com.intellij.debugger.jvm.advanced.java.instrumentation.restoreClassicBreakpointRequest
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.openapi.diagnostic.fileLogger
import com.sun.jdi.ArrayReference
import com.sun.jdi.ByteValue
import com.sun.jdi.ClassType
import com.sun.jdi.IntegerValue
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import com.sun.jdi.Value

/**
 * Neutral state with no calls, no installed or failed IDs, no failure report and no failed
 * bytecode, passed positionally in constructor order.
 */
internal fun emptyAgentInstrumentationState(): AgentClassInstrumentationState {
  return AgentClassInstrumentationState(emptyList(), emptyList(), null, emptyList(), null)
}

/**
 * Returns null when the agent class is not found or is not a ClassType, when the method with this
 * exact descriptor is absent, or when the call does not return an object.
 */
internal fun getAgentInstrumentationState(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
): AgentClassInstrumentationState? {
  val instrumentationClass = findInstrumentationClass(debugProcess, evaluationContext) ?: return null
  val getStateMethod = DebuggerUtils.findMethod(instrumentationClass, getInstrumentationStateMethodName, getInstrumentationStateDescriptor) ?: return null
  val classNameMirror = DebuggerUtilsEx.mirrorOfString(className.toAgentClassName(), evaluationContext)
  val statePerClass = debugProcess.invokeMethod(evaluationContext, instrumentationClass, getStateMethod, listOf(classNameMirror)) as? ObjectReference
                      ?: return null
  return statePerClass.readAgentInstrumentationState()
}

/**
 * Returns false on any failed lookup or table mirroring; a false result can still follow an
 * addBreakpointClass call that already ran.
 */
internal fun setAgentBreakpointInstrumentationCalls(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
  instrumentationCalls: List<AgentBreakpointInstrumentationCall>,
): Boolean {
  val instrumentationClass = findInstrumentationClass(debugProcess, evaluationContext) ?: return false
  val setInstrumentationStateMethod = DebuggerUtils.findMethod(
    instrumentationClass,
    setInstrumentationStateMethodName,
    setInstrumentationStateDescriptor
  ) ?: return false
  val classNameMirror = DebuggerUtilsEx.mirrorOfString(className.toAgentClassName(), evaluationContext)
  // An empty call list skips class registration but still sends an empty table, which replaces
  // whatever the agent held for this class.
  if (instrumentationCalls.isNotEmpty()) {
    val addBreakpointClassMethod = DebuggerUtils.findMethod(
      instrumentationClass,
      addBreakpointClassMethodName,
      addBreakpointClassDescriptor
    ) ?: return false
    debugProcess.invokeMethod(evaluationContext, instrumentationClass, addBreakpointClassMethod, listOf(classNameMirror))
  }

  // The table is mirrored only after the optional registration, so a null mirror leaves the class
  // registered with its old table.
  val tableMirror = mirrorStringTable(debugProcess, evaluationContext, instrumentationCalls.asStringTable()) ?: return false
  debugProcess.invokeMethod(
    evaluationContext,
    instrumentationClass,
    setInstrumentationStateMethod,
    listOf(classNameMirror, tableMirror),
  )
  return true
}

private fun findInstrumentationClass(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
): ClassType? = debugProcess.findClass(evaluationContext, instrumentedBreakpointTransformerClass, null) as? ClassType

/**
 * Fields missing on the runtime type read as null, so lists come back empty, the report null and
 * the bytecode null; rows that fromStringList rejects are dropped.
 */
private fun ObjectReference.readAgentInstrumentationState(): AgentClassInstrumentationState {
  val instrumentations = readAgentInstrumentationStateFieldValue("instrumentationInfoTable")
    .readStringTable()
    .mapNotNull { AgentBreakpointInstrumentationCall.fromStringList(it) }
  val successfullyInstalled = readAgentInstrumentationStateFieldValue("successfullyInstalled").readIntArray()
  val failureReport = (readAgentInstrumentationStateFieldValue("failureReport") as? StringReference)?.value()
  val failedInstrumentationIds = readAgentInstrumentationStateFieldValue("failedInstrumentationIds").readIntArray()
  val failedResultBytecode = readAgentInstrumentationStateFieldValue("failedResultBytecode").readByteArray()
  return AgentClassInstrumentationState(
    instrumentationCalls = instrumentations,
    successfullyInstalled = successfullyInstalled,
    failureReport = failureReport,
    failedInstrumentationIds = failedInstrumentationIds,
    failedResultBytecode = failedResultBytecode,
  )
}

/**
 * Non-array rows and non-string cells are skipped, e.g. [["a", null], null] becomes [["a"]].
 */
private fun Value?.readStringTable(): List<List<String>> {
  val table = this as? ArrayReference ?: return emptyList()
  return table.values.mapNotNull { value ->
    val row = value as? ArrayReference ?: return@mapNotNull null
    row.values.mapNotNull { it as? StringReference }.mapNotNull { it.value() }
  }
}

private fun Value?.readIntArray(): List<Int> {
  val array = this as? ArrayReference ?: return emptyList()
  return array.values.mapNotNull { it as? IntegerValue }.map { it.value() }
}

/**
 * Returns null rather than an empty list, so an absent bytecode field stays distinct from an empty
 * array.
 */
private fun Value?.readByteArray(): List<Byte>? {
  val array = this as? ArrayReference ?: return null
  return array.values.mapNotNull { it as? ByteValue }.map { it.byteValue() }
}

internal fun installHotSwapInstrumentation(
  debugProcess: DebugProcessImpl,
  suspendContext: SuspendContextImpl,
  className: String,
  state: HotSwapInstrumentationTransactionStatePerClass,
  agentState: AgentClassInstrumentationState,
) {
  val successfullyInstalledIds = agentState.successfullyInstalled.toSet()
  // Nothing was installed; the error is logged only when results were prepared yet the agent gave
  // no failure report.
  if (successfullyInstalledIds.isEmpty()) {
    if (agentState.failureReport == null && state.preparedResults.isNotEmpty()) {
      fileLogger().error("Breakpoint instrumentation HotSwap installed no breakpoints and reported no failure for $className")
    }
    return
  }

  // Only prepared results whose ID the agent reports as installed are handled; IDs the agent lists
  // but nothing prepared are ignored here.
  val installedResults = state.preparedResults.filter {
    it.compilationData.instrumentationId in successfullyInstalledIds
  }
  if (installedResults.isEmpty()) {
    fileLogger().error("Breakpoint instrumentation HotSwap reported unknown installed instrumentation IDs for $className: $successfullyInstalledIds")
    return
  }

  // If two previous states share an instrumentation ID, associateBy keeps the last one.
  val previousStatesByInstrumentationId = state.previousIdeStates.entries.associateBy {
    it.value.instrumentationId
  }
  val resultsToInstall = mutableListOf<PrepareInstrumentationResult>()
  for (result in installedResults) {
    val previousStateEntry = previousStatesByInstrumentationId[result.compilationData.instrumentationId]
    val previousState = previousStateEntry?.value
    // A previous IDE state with the same ID is reused when
    // shouldReusePreviousInstrumentationStateAfterHotSwap accepts it; otherwise the result is
    // queued for fresh resolution.
    if (previousState != null &&
        shouldReusePreviousInstrumentationStateAfterHotSwap(previousState, result)) {
      restoreInstalledInstrumentationState(
        debugProcess,
        previousStateEntry.key,
        previousState,
      )
    }
    else {
      resultsToInstall += result
    }
  }
  if (resultsToInstall.isEmpty()) return

  // Each distinct class loader of the loaded classes with this name is resolved once; classes
  // whose classLoader() is null are skipped.
  for (classLoader in debugProcess.findLoadedClasses(suspendContext, className).mapNotNull { it.classLoader() }.distinct()) {
    debugProcess.getInstrumentationBreakpointManager().resolveHotSwapInstallationStatus(suspendContext, resultsToInstall, resultsToInstall.map { it.compilationData.instrumentationId }, classLoader)
  }
}

/**
 * Previous IDE states whose requestor is not the original requestor of any installed result get a
 * classic breakpoint request back. E.g. installed IDs {3}, prepared results 3 for requestor A and
 * 4 for B, previous states for A and B: only B is restored. Requestors that are not Breakpoint
 * instances are skipped.
 */
internal fun restoreClassicBreakpointRequestsForSkippedPreviousStates(
  debugProcess: DebugProcessImpl,
  state: HotSwapInstrumentationTransactionStatePerClass,
  agentState: AgentClassInstrumentationState,
) {
  val successfullyInstalledIds = agentState.successfullyInstalled.toSet()
  val installedRequestors = state.preparedResults
    .filter { it.compilationData.instrumentationId in successfullyInstalledIds }
    .mapNotNull { it.compilationData.originalRequestor }
    .toSet()
  for ((requestor, entryState) in state.previousIdeStates.entries) {
    if (requestor in installedRequestors) continue
    val breakpoint = requestor as? Breakpoint ?: continue
    debugProcess.restoreClassicBreakpointRequest(breakpoint, entryState)
  }
}

/**
 * Puts the agent table back to the calls captured before the HotSwap; a failure there is only
 * logged, and every previous IDE state is still restored afterwards.
 */
internal fun restorePreviousInstrumentation(
  debugProcess: DebugProcessImpl,
  evaluationContext: EvaluationContextImpl,
  className: String,
  state: HotSwapInstrumentationTransactionStatePerClass,
) {
  if (!setAgentBreakpointInstrumentationCalls(
      debugProcess,
      evaluationContext,
      className,
      state.previousAgentState.instrumentationCalls,
    )
  ) {
    fileLogger().error("Cannot restore breakpoint instrumentation info table after failed HotSwap for $className")
  }

  for ((requestor, entryState) in state.previousIdeStates.entries) {
    restoreInstalledInstrumentationState(debugProcess, requestor, entryState)
  }
}

/**
 * The state is registered with both the instrumentation breakpoint manager and the requests
 * manager, so the two stay in step for this requestor.
 */
private fun restoreInstalledInstrumentationState(
  debugProcess: DebugProcessImpl,
  requestor: Requestor,
  entryState: InstrumentationBreakpointStateImpl,
) {
  debugProcess.getInstrumentationBreakpointManager().addInstalledInstrumentationState(entryState)
  debugProcess.requestsManager.addInstrumentationInfo(requestor, entryState)
}

// The agent expects internal class names with '/' separators
private fun String.toAgentClassName(): String = replace('.', '/')

/**
 * Returns null when the object's runtime type has no field with this name, which the read helpers
 * above map to empty or null values.
 */
private fun ObjectReference.readAgentInstrumentationStateFieldValue(fieldName: String): Value? {
  val field = DebuggerUtils.findField(referenceType(), fieldName) ?: return null
  return getValue(field)
}

/**
 * The method names and descriptors below select exact static overloads on this agent class through
 * DebuggerUtils.findMethod.
 */
private const val instrumentedBreakpointTransformerClass = "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer"
private const val getInstrumentationStateMethodName = "getInstrumentationState"
/**
 * Takes a class name and returns the agent's nested ClassInstrumentationState object.
 */
private const val getInstrumentationStateDescriptor = "(Ljava/lang/String;)Lcom/intellij/rt/debugger/agent/InstrumentationBreakpointTransformer\$ClassInstrumentationState;"
private const val addBreakpointClassMethodName = "addBreakpointClass"
private const val addBreakpointClassDescriptor = "(Ljava/lang/String;)V"
private const val setInstrumentationStateMethodName = "setInstrumentationState"
/**
 * Takes a class name and a String[][] table, one row per instrumentation call.
 */
private const val setInstrumentationStateDescriptor = "(Ljava/lang/String;[[Ljava/lang/String;)V"
