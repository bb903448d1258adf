/*
 * Runs the Sample debuggee and stops it at the given line. It then takes one breakpoint through
 * the whole host-side path and prints each stage. The single registered provider names the class
 * to instrument and prepares a compiled fragment for it. The agent's state for that class is read,
 * given the new call, and read again. Both states then go to the HotSwap install. The rewritten
 * entry method is invoked in the debuggee with the frame's current variables. Finally an offline
 * stack trace of the thread is built and shown in a console through two kinds of navigation info.
 * The debuggee is stopped in every case, including the early returns.
 */
package sample

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.jvm.advanced.java.instrumentation.JvmBreakpointInstrumentationProvider
import com.intellij.debugger.jvm.advanced.java.instrumentation.asAgentBreakpointInstrumentationCall
import com.intellij.debugger.jvm.advanced.java.instrumentation.getInstrumentationBreakpointManager
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.HotSwapInstrumentationTransactionStatePerClass
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.getAgentInstrumentationState
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.installHotSwapInstrumentation
import com.intellij.debugger.jvm.advanced.java.instrumentation.hotswap.setAgentBreakpointInstrumentationCalls
import com.intellij.debugger.jvm.advanced.java.log.capture.BreakpointNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.CapturedStackTraceNavigationInfo
import com.intellij.debugger.jvm.advanced.java.log.capture.LogCapturingConsole
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackFrame
import com.intellij.debugger.jvm.advanced.java.log.capture.OfflineStackTrace
import com.intellij.debugger.jvm.advanced.java.log.capture.ui.NavigationHyperlinkInfo
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.sun.jdi.ClassType
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

/**
 * Does the host's part for one Java line breakpoint in Sample.java. Arguments: the line, the condition and the log
 * expression; a blank argument is none, and a log makes the breakpoint non-suspending.
 */
fun main(args: Array<String>) {
  // The argument is a 1-based line, but the position takes a 0-based index, so "16" becomes 15.
  val position = XSourcePosition(VirtualFile(Path.of("example/sample/Sample.java")), args[0].toInt() - 1)
  // A missing argument becomes an empty string, which the ifBlank calls below turn into no
  // expression.
  val condition = args.getOrElse(1) { "" }
  val log = args.getOrElse(2) { "" }
  // A non-blank log makes the policy NONE, so the breakpoint logs without suspending; with no log
  // it suspends all threads.
  val xBreakpoint = XBreakpoint<Nothing>(JavaLineBreakpointType(), position, condition.ifBlank { null }?.let(::XExpression),
                                         if (log.isBlank()) SuspendPolicy.ALL else SuspendPolicy.NONE, log.ifBlank { null }?.let(::XExpression))
  // single() throws unless exactly one provider is registered.
  val provider = JvmBreakpointInstrumentationProvider.EP_NAME.extensionList.single()
  val project = Project()
  val debugProcess = DebugProcessImpl.launch("sample.Sample")
  try {
    // The suspend context is needed for both the preparation and the evaluations below, so the
    // debuggee must already be stopped here.
    val suspendContext = debugProcess.stopAt(position)
    val classNameResult = provider.getInstrumentationClassName(project, xBreakpoint)
    println("Class to instrument: $classNameResult")
    // A null result and a fail result (null className, failDetails set) both end the run here; the
    // finally block still stops the debuggee.
    val className = classNameResult?.className ?: return
    val result = provider.prepareForInstrumentation(project, xBreakpoint, className, suspendContext, null)
    // Null when there is nothing to instrument, for example a breakpoint with neither condition
    // nor log.
    if (result == null) {
      println("Nothing was prepared")
      return
    }
    val info = result.instrumentationParameters.info
    val call = result.instrumentationParameters.asAgentBreakpointInstrumentationCall()
    println("Kind: ${result.compilationData.instrumentationKind}; entry: ${info.fragmentEntryMethodDescriptor} ${info.fragmentEntryArgumentNames}")
    println("Agent row: ${call.asStringList()}")

    // Set before the install, so that resolveHotSwapInstallationStatus can link the installed
    // state to this breakpoint in the requests manager.
    result.compilationData.originalRequestor = Breakpoint(xBreakpoint)
    val context = EvaluationContextImpl(suspendContext)
    // Read before the new call is set, because the transaction needs the agent's previous state;
    // !! throws when the agent reports none.
    val previousAgentState = getAgentInstrumentationState(debugProcess, context, className)!!
    println("Agent state before: $previousAgentState")
    setAgentBreakpointInstrumentationCalls(debugProcess, context, className, listOf(call))
    // Read again so the install gets what the agent now holds, including which ids it reports as
    // installed.
    val agentState = getAgentInstrumentationState(debugProcess, context, className)!!
    println("Agent state after: $agentState")
    installHotSwapInstrumentation(debugProcess, suspendContext, className,
                                  HotSwapInstrumentationTransactionStatePerClass(listOf(result), emptyMap(), previousAgentState), agentState)
    println("Installed states: ${debugProcess.getInstrumentationBreakpointManager().installedStates.values}")
    val fragmentClass = debugProcess.findClass(context, info.fragmentClassName, context.classLoader) as ClassType
    val entry = DebuggerUtils.findMethod(fragmentClass, info.fragmentEntryMethodName, info.fragmentEntryMethodDescriptor)!!
    // Values are read in the order of fragmentEntryArgumentNames, so they line up with the entry
    // descriptor; a condition on i gives names [i] and descriptor (I)Z.
    val values = info.fragmentEntryArgumentNames.map { suspendContext.frame.getValue(suspendContext.frame.visibleVariableByName(it)) }
    println("Entry value: ${debugProcess.invokeMethod(context, fragmentClass, entry, values)}")

    // The thread's frames come top first, which matches the order OfflineStackTrace expects.
    val frames = OfflineStackTrace(suspendContext.thread.frames().map {
      val location = it.location()
      // sourceName() can throw for a location without source information; runCatching turns that
      // into null, so the frame counts as outside Sample.
      val inSample = runCatching { location.sourceName() }.getOrNull() == position.file.name
      OfflineStackFrame(location.declaringType().name(), location.method().name(), location.lineNumber(),
                        if (inSample) XSourcePosition(position.file, location.lineNumber() - 1) else null)
    })
    val console = LogCapturingConsole()
    for (navigationInfo in listOf(CapturedStackTraceNavigationInfo(frames), BreakpointNavigationInfo(xBreakpoint, position, frames))) {
      NavigationHyperlinkInfo(console, navigationInfo).navigate(project)
      // Waits for every job that is a child of the project's scope at this moment, so the console
      // is read only after those jobs finish.
      runBlocking { project.coroutineScope.coroutineContext.job.children.toList().joinAll() }
      val shown = (0 until console.frameList.model.size).map { console.frameList.model.getElementAt(it) }
      // A hidden panel prints "no stack trace" instead of the frame list.
      println("Console shows: ${if (console.stackTracePanel.isVisible) "$shown, selected ${console.frameList.selectedValue}" else "no stack trace"}")
    }
  }
  finally {
    // Runs on the early returns too, so the launched debuggee never outlives main.
    debugProcess.stop()
  }
}
