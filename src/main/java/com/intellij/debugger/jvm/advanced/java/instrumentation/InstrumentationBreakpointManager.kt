/*
 * Keeps the bookkeeping of installed instrumentations for each debug process. Each process gets
 * one manager from a weak map. The manager hands out ids from a counter and keeps installed states
 * keyed by id. resolveHotSwapInstallationStatus defines the compiled fragment classes in the
 * debuggee through JDI calls to ClassLoader.defineClass. Only then does it record states for the
 * ids the caller reports as installed. restoreClassicBreakpointRequest undoes such a record and
 * recreates the classic request. mirrorStringTable builds a String[][] in the debuggee.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.DebuggerUtils
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.requests.Requestor
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.sun.jdi.ArrayReference
import com.sun.jdi.ArrayType
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ObjectReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** An instrumentation installed in the debuggee, in place of its requestor's classic request. */
data class InstrumentationBreakpointStateImpl(
  val instrumentationId: Int,
  val requestor: Requestor?,
  val parameters: BreakpointInstrumentationParameters,
)

/** The instrumentations of one debug process. */
class InstrumentationBreakpointManager internal constructor() {
  /**
   * Starts at 0 and is only incremented, so the first id is 1 and no id is handed out twice by one
   * manager.
   */
  private val lastInstrumentationId = AtomicInteger()
  /**
   * Keyed by instrumentationId; a state with an id already present replaces the old one.
   */
  val installedStates: MutableMap<Int, InstrumentationBreakpointStateImpl> = ConcurrentHashMap()

  fun requestInstrumentationId(): Int = lastInstrumentationId.incrementAndGet()

  fun addInstalledInstrumentationState(state: InstrumentationBreakpointStateImpl) {
    installedStates[state.instrumentationId] = state
  }

  /**
   * Defines the compiled fragment classes of [results] in [classLoader] of the debuggee, then records an installed
   * state for each result whose id is in [installedIds].
   */
  fun resolveHotSwapInstallationStatus(
    suspendContext: SuspendContextImpl, results: List<PrepareInstrumentationResult>, installedIds: List<Int>,
    classLoader: ClassLoaderReference,
  ) {
    val debugProcess = suspendContext.debugProcess
    val context = EvaluationContextImpl(suspendContext)
    val vm = debugProcess.virtualMachine
    // The method taking a name, a byte array, an offset and a length; !! throws when the loader's
    // type has none.
    val defineClass = DebuggerUtils.findMethod(classLoader.referenceType(), "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;")!!
    // Looked up with a null class loader.
    val byteArrayType = debugProcess.findClass(context, "byte[]", null) as ArrayType
    for (result in results) {
      for (classObject in result.compilationData.classObjects.orEmpty()) {
        // A class object without content is skipped, and a null collection defines nothing.
        val bytes = classObject.content ?: continue
        val bytesMirror = byteArrayType.newInstance(bytes.size).apply { disableCollection() }
        // Each byte becomes its own JDI mirror value.
        bytesMirror.values = bytes.map { vm.mirrorOf(it) }
        // Offset 0 and the full length, so the whole array is defined as the class.
        val arguments = listOf(DebuggerUtilsEx.mirrorOfString(classObject.className, context), bytesMirror, vm.mirrorOf(0), vm.mirrorOf(bytes.size))
        // INVOKE_SINGLE_THREADED resumes only the suspend context's thread while the call runs.
        classLoader.invokeMethod(suspendContext.thread, defineClass, arguments, ObjectReference.INVOKE_SINGLE_THREADED)
        bytesMirror.enableCollection()
      }
      val data = result.compilationData
      // Classes are defined for every result, but a state is recorded only for ids in
      // installedIds.
      if (data.instrumentationId !in installedIds) continue
      val state = InstrumentationBreakpointStateImpl(data.instrumentationId, data.originalRequestor, result.instrumentationParameters)
      addInstalledInstrumentationState(state)
      // Without an original requestor the state is recorded here, but the requests manager is not
      // told of it.
      data.originalRequestor?.let { debugProcess.requestsManager.addInstrumentationInfo(it, state) }
    }
  }
}

/**
 * Weak keys let an entry go once its debug process is no longer strongly referenced. WeakHashMap
 * is not synchronized itself, so every access goes through the lock below.
 */
private val managers = WeakHashMap<DebugProcessImpl, InstrumentationBreakpointManager>()

/**
 * The first call for a process creates its manager, and later calls return the same one.
 */
fun DebugProcessImpl.getInstrumentationBreakpointManager(): InstrumentationBreakpointManager =
  synchronized(managers) { managers.getOrPut(this) { InstrumentationBreakpointManager() } }

/** Drops the installed state and gives the breakpoint its classic JDI request again. */
internal fun DebugProcessImpl.restoreClassicBreakpointRequest(breakpoint: Breakpoint, entryState: InstrumentationBreakpointStateImpl) {
  // The state leaves the manager and the requests manager before the classic request is created.
  getInstrumentationBreakpointManager().installedStates.remove(entryState.instrumentationId)
  requestsManager.instrumentationInfos.remove(breakpoint)
  breakpoint.createRequest(this)
}

/** A `String[][]` in the debuggee, or null when its array types cannot be had there. */
internal fun mirrorStringTable(debugProcess: DebugProcessImpl, evaluationContext: EvaluationContextImpl, table: List<List<String>>): ArrayReference? {
  // Either array type may not be obtainable in the debuggee, and then no table is made.
  val tableType = debugProcess.findClass(evaluationContext, "java.lang.String[][]", null) as? ArrayType ?: return null
  val rowType = debugProcess.findClass(evaluationContext, "java.lang.String[]", null) as? ArrayType ?: return null
  // For [["a","b"],["c"]] the outer array has length 2, and the rows have lengths 2 and 1.
  val tableMirror = tableType.newInstance(table.size)
  table.forEachIndexed { index, row ->
    val rowMirror = rowType.newInstance(row.size)
    rowMirror.values = row.map { DebuggerUtilsEx.mirrorOfString(it, evaluationContext) }
    tableMirror.setValue(index, rowMirror)
  }
  return tableMirror
}
