// Stand-in for the IDE's debug process: a debuggee launched with JDI's launching connector and driven through
// JDI, with its suspend context, request manager and JDI helpers.
package com.intellij.debugger.engine

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.requests.Requestor
import com.intellij.xdebugger.XSourcePosition
import com.sun.jdi.Bootstrap
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassObjectReference
import com.sun.jdi.ClassType
import com.sun.jdi.Field
import com.sun.jdi.InvocationException
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StackFrame
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.VMDeathEvent
import com.sun.jdi.event.VMDisconnectEvent
import java.util.concurrent.ConcurrentHashMap

interface SuspendContext

class SuspendContextImpl(val debugProcess: DebugProcessImpl, val thread: ThreadReference) : SuspendContext {
  val virtualMachineProxy: VirtualMachine get() = debugProcess.virtualMachine
  val frame: StackFrame get() = thread.frame(0)
}

class RequestManagerImpl {
  val instrumentationInfos: MutableMap<Requestor, Any> = ConcurrentHashMap()

  fun addInstrumentationInfo(requestor: Requestor, info: Any) {
    instrumentationInfos[requestor] = info
  }
}

class DebugProcessImpl private constructor(val virtualMachine: VirtualMachine) {
  val requestsManager: RequestManagerImpl = RequestManagerImpl()

  /** Runs the debuggee until a thread reaches the 0-based line of the position's file. */
  fun stopAt(position: XSourcePosition): SuspendContextImpl {
    virtualMachine.eventRequestManager().createClassPrepareRequest().apply { addSourceNameFilter(position.file.name); enable() }
    while (true) {
      val events = virtualMachine.eventQueue().remove()
      for (event in events) {
        when (event) {
          is ClassPrepareEvent -> createBreakpointRequests(event.referenceType(), position.line)
          is BreakpointEvent -> return SuspendContextImpl(this, event.thread())
          is VMDeathEvent, is VMDisconnectEvent -> error("The debuggee ended before it reached $position")
        }
      }
      events.resume()
    }
  }

  fun createBreakpointRequests(type: ReferenceType, line: Int) {
    for (location in type.locationsOfLine(line + 1)) virtualMachine.eventRequestManager().createBreakpointRequest(location).enable()
  }

  /** A prepared class, else the class loaded in the debuggee through `Class.forName`; null when there is none. */
  fun findClass(context: EvaluationContextImpl, name: String, classLoader: ClassLoaderReference?): ReferenceType? {
    virtualMachine.classesByName(name).firstOrNull { classLoader == null || it.classLoader() == classLoader }?.let { return it }
    val classType = virtualMachine.classesByName("java.lang.Class").single() as ClassType
    val forName = DebuggerUtils.findMethod(classType, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;")!!
    // An array of objects, such as `java.lang.String[][]`, is asked for as `[[Ljava.lang.String;`.
    val elementName = name.substringBefore("[]")
    val dimensions = (name.length - elementName.length) / 2
    val binaryName = if (dimensions == 0) name else "[".repeat(dimensions) + "L$elementName;"
    return try {
      val arguments = listOf(virtualMachine.mirrorOf(binaryName), virtualMachine.mirrorOf(true), classLoader ?: context.classLoader)
      (invokeMethod(context, classType, forName, arguments) as? ClassObjectReference)?.reflectedType()
    }
    catch (e: InvocationException) {
      null
    }
  }

  fun invokeMethod(context: EvaluationContextImpl, type: ClassType, method: Method, arguments: List<Value?>): Value? =
    type.invokeMethod(context.thread, method, arguments, ObjectReference.INVOKE_SINGLE_THREADED)

  fun findLoadedClasses(suspendContext: SuspendContextImpl, className: String): List<ReferenceType> = virtualMachine.classesByName(className)

  fun stop() = virtualMachine.exit(0)

  companion object {
    /** Launches the main class on this process's class path, suspended at its start. */
    fun launch(mainClass: String): DebugProcessImpl {
      val connector = Bootstrap.virtualMachineManager().defaultConnector()
      val arguments = connector.defaultArguments()
      arguments.getValue("main").setValue(mainClass)
      arguments.getValue("options").setValue("-cp ${System.getProperty("java.class.path")}")
      val virtualMachine = connector.launch(arguments)
      for (output in listOf(virtualMachine.process().inputStream, virtualMachine.process().errorStream)) {
        Thread { output.transferTo(System.out) }.apply { isDaemon = true }.start()
      }
      return DebugProcessImpl(virtualMachine)
    }
  }
}

object DebuggerUtils {
  fun findMethod(type: ReferenceType, name: String, signature: String?): Method? =
    type.methodsByName(name).firstOrNull { signature == null || it.signature() == signature }

  fun findField(type: ReferenceType, name: String): Field? = type.fieldByName(name)
}
