/*
 * Runs, against a debuggee stopped in STEPS_CLASS, the hotswap helpers that exchange
 * instrumentation rows with the debuggee's agent and that install, fall back from or restore
 * instrumented breakpoints. Each test prepares a conditional line breakpoint through the single
 * registered JvmBreakpointInstrumentationProvider. The extension properties turn that result into
 * an agent call, an instrumentation id and a breakpoint state. The tests then pass these to the
 * helper under test and check three things: what the agent reports back, the manager's
 * installedStates, and the request manager's instrumentationInfos. All fields come from Debuggee,
 * so every test works on the same process, manager and request manager.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap

import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.jvm.advanced.java.Debuggee
import com.intellij.debugger.jvm.advanced.java.STEPS_CLASS
import com.intellij.debugger.jvm.advanced.java.instrumentation.AgentBreakpointInstrumentationCall
import com.intellij.debugger.jvm.advanced.java.instrumentation.InstrumentationBreakpointStateImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.JvmBreakpointInstrumentationProvider
import com.intellij.debugger.jvm.advanced.java.instrumentation.PrepareInstrumentationResult
import com.intellij.debugger.jvm.advanced.java.instrumentation.asAgentBreakpointInstrumentationCall
import com.intellij.debugger.jvm.advanced.java.instrumentation.getInstrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.mirrorStringTable
import com.intellij.debugger.jvm.advanced.java.lineBreakpoint
import com.intellij.debugger.jvm.advanced.java.output
import com.intellij.debugger.jvm.advanced.java.project
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.sun.jdi.ClassType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AgentInstrumentationRepresentationTest {
  private val process = Debuggee.process
  private val suspendContext = Debuggee.suspendContext
  private val context = Debuggee.context
  /**
   * Holds the installed states by instrumentation id; the install and restore tests read it after
   * each call to see what was recorded.
   */
  private val manager = process.getInstrumentationBreakpointManager()

  /** A prepared condition of the report line, asked for by its breakpoint. */
  private fun prepared(): PrepareInstrumentationResult = lineBreakpoint(condition = "i > 1").let { breakpoint ->
    JvmBreakpointInstrumentationProvider.EP_NAME.extensionList.single().prepareForInstrumentation(project, breakpoint, STEPS_CLASS, suspendContext, null)!!
      .also { it.compilationData.originalRequestor = Breakpoint(breakpoint) }
  }

  /**
   * The agent-side form of the prepared parameters, as sent to the agent and as compared with what
   * it reports back.
   */
  private val PrepareInstrumentationResult.call get() = instrumentationParameters.asAgentBreakpointInstrumentationCall()
  private val PrepareInstrumentationResult.id get() = compilationData.instrumentationId
  /**
   * A new state is built on each read, and the assertions compare it with the stored one, so they
   * rely on these states being equal by value rather than by identity.
   */
  private val PrepareInstrumentationResult.state
    get() = InstrumentationBreakpointStateImpl(id, compilationData.originalRequestor, instrumentationParameters)

  /**
   * Sends the rows for STEPS_CLASS and then asks the agent what it now holds, so the result shows
   * how the agent took the rows, including any it refused.
   */
  private fun sendAndRead(calls: List<AgentBreakpointInstrumentationCall>): AgentClassInstrumentationState? {
    setAgentBreakpointInstrumentationCalls(process, context, STEPS_CLASS, calls)
    return getAgentInstrumentationState(process, context, STEPS_CLASS)
  }

  /**
   * An agent state that lists the given ids as installed and has every other field empty or null;
   * with no ids it stands for an agent that installed nothing.
   */
  private fun installed(vararg ids: Int) = AgentClassInstrumentationState(emptyList(), ids.toList(), null, emptyList(), null)

  /**
   * Installs one prepared result against the given agent state; previous, if given, is the only
   * earlier state, keyed by its requestor.
   */
  private fun install(result: PrepareInstrumentationResult, agentState: AgentClassInstrumentationState, previous: InstrumentationBreakpointStateImpl? = null) =
    installHotSwapInstrumentation(process, suspendContext, STEPS_CLASS, HotSwapInstrumentationTransactionStatePerClass(
      listOf(result), listOfNotNull(previous).associateBy { it.requestor!! }, emptyAgentInstrumentationState()), agentState)

  /** Null unless the fragment class was defined in the debuggee, in the instrumented class's loader. */
  private fun fragmentClassInDebuggee(result: PrepareInstrumentationResult) =
    process.findClass(context, result.compilationData.className, process.findLoadedClasses(suspendContext, STEPS_CLASS).single().classLoader())

  @Test
  fun `agent reads back the rows it was sent, and an empty list clears them`() {
    val result = prepared()
    // A valid row comes back exactly as sent, with its id listed as installed and no failures.
    assertEquals(AgentClassInstrumentationState(listOf(result.call), listOf(result.id), null, emptyList(), null), sendAndRead(listOf(result.call)))
    // STEPS_CLASS has no method of this name, so the agent refuses the row: nothing is installed,
    // the id is listed as failed, and the report names the method.
    val refused = result.call.copy(targetMethodName = "missing")
    val refusedState = sendAndRead(listOf(refused))!!
    assertEquals(listOf(emptyList(), listOf(result.id)), listOf(refusedState.successfullyInstalled, refusedState.failedInstrumentationIds))
    assertTrue(refusedState.failureReport!!.contains("missing"))
    // Sending no rows leaves the agent with the empty state, which also undoes the refused row
    // above.
    assertEquals(emptyAgentInstrumentationState(), sendAndRead(emptyList()))
  }

  @Test
  fun `rows that do not parse are left out`() {
    // The first row has five columns where the second has six, and the second row's third column
    // is not a number, so neither row should parse.
    val table = listOf(listOf("sample/Sample\$Steps", "report", "16", "F1", "entry"), listOf("sample/Sample\$Steps", "report", "x", "F2", "entry", "()Z"))
    // Calls the agent's setInstrumentationState directly with a string table, so the malformed
    // rows reach the agent exactly as written.
    val agent = process.findClass(context, "com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer", null) as ClassType
    process.invokeMethod(context, agent, DebuggerUtils.findMethod(agent, "setInstrumentationState", null)!!,
                         listOf(process.virtualMachine.mirrorOf("sample/Sample\$Steps"), mirrorStringTable(process, context, table)))
    assertEquals(emptyList<Any>(), getAgentInstrumentationState(process, context, STEPS_CLASS)!!.instrumentationCalls)
  }

  @Test
  fun `install defines the fragment in the debuggee and records its state`() {
    val result = prepared()
    // The agent's answer to the sent row, with the id installed, is what install checks its result
    // against.
    install(result, sendAndRead(listOf(result.call))!!)
    // A successful install records the state in the manager under its id and in the request
    // manager under its requestor, and it defines the fragment class in the loader of STEPS_CLASS.
    assertEquals(result.state, manager.installedStates[result.id])
    assertEquals(result.state, process.requestsManager.instrumentationInfos[result.state.requestor])
    assertEquals(result.compilationData.className, fragmentClassInDebuggee(result)?.name())
  }

  @Test
  fun `install reuses a previous state made from the same parameters, and skips unknown ids`() {
    val reused = prepared()
    // The agent reports the id as installed and an equal previous state is passed, so install
    // keeps that state and defines no new fragment class.
    install(reused, installed(reused.id), reused.state)
    assertEquals(reused.state, manager.installedStates[reused.id])
    assertNull(fragmentClassInDebuggee(reused))

    val result = prepared()
    // With no installed ids reported, this install records nothing, as the asserts after the next
    // call show.
    install(result, installed())
    // An id that no prepared result has, here -1, is only reported in the output and changes
    // nothing.
    assertTrue(output { install(result, installed(-1)) }.second.contains("unknown installed instrumentation IDs"))
    assertNull(manager.installedStates[result.id])
    assertNull(fragmentClassInDebuggee(result))
  }

  @Test
  fun `classic requests come back for previous breakpoints that were not installed`() {
    val result = prepared()
    val skipped = Breakpoint(lineBreakpoint(line = 15))
    val previous = mapOf(result.state.requestor!! to result.state, skipped to result.state.copy(requestor = skipped))
    fun requestsAt(line: Int) = process.virtualMachine.eventRequestManager().breakpointRequests().count { it.location().lineNumber() == line }
    // Counts are taken before the call and compared afterwards, so requests already present on the
    // shared VM do not affect the result.
    val before = listOf(requestsAt(15), requestsAt(16))
    restoreClassicBreakpointRequestsForSkippedPreviousStates(
      process, HotSwapInstrumentationTransactionStatePerClass(listOf(result), previous, emptyAgentInstrumentationState()), installed(result.id))
    assertEquals(listOf(before[0] + 1, before[1]), listOf(requestsAt(15), requestsAt(16)))
  }

  @Test
  fun `restore gives the agent its previous rows and registers the previous states again`() {
    val previous = prepared()
    // Clears the agent first, so any rows read back can only come from the restore.
    sendAndRead(emptyList())
    // The agent state handed to the restore carries the previous call as its rows, and the
    // previous state is keyed by its requestor.
    restorePreviousInstrumentation(process, context, STEPS_CLASS, HotSwapInstrumentationTransactionStatePerClass(
      emptyList(), mapOf(previous.state.requestor!! to previous.state), installed().copy(instrumentationCalls = listOf(previous.call))))
    // Restore sends the recorded rows back to the agent and registers the previous state again,
    // both in the manager and in the request manager.
    assertEquals(listOf(previous.call), getAgentInstrumentationState(process, context, STEPS_CLASS)!!.instrumentationCalls)
    assertEquals(previous.state, manager.installedStates[previous.id])
    assertEquals(previous.state, process.requestsManager.instrumentationInfos[previous.state.requestor])
  }
}
