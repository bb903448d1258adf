// Stand-in for the debugger agent's breakpoint instrumentation in the debuggee: it keeps each class's table of
// rows and reports which it takes. A row is installed when its class was added and declares the row's method;
// otherwise its id fails with a report. It rewrites no bytecode.
package com.intellij.rt.debugger.agent;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

public final class InstrumentationBreakpointTransformer {
  private static final Set<String> breakpointClasses = ConcurrentHashMap.newKeySet();
  private static final Map<String, ClassInstrumentationState> states = new ConcurrentHashMap<>();

  public static void addBreakpointClass(String className) {
    breakpointClasses.add(className);
  }

  /** Rows: class, method, line, fragment class (ending in its id), entry method, descriptor, argument names. */
  public static void setInstrumentationState(String className, String[][] table) {
    ClassInstrumentationState state = new ClassInstrumentationState();
    state.instrumentationInfoTable = table;
    StringBuilder report = new StringBuilder();
    for (String[] row : table) {
      String id = row.length > 3 ? row[3].replaceAll("^.*?(\\d*)$", "$1") : "";
      if (id.isEmpty()) continue;
      if (breakpointClasses.contains(className) && declaresMethod(row[0], row[1])) {
        state.successfullyInstalled = IntStream.concat(IntStream.of(state.successfullyInstalled), IntStream.of(Integer.parseInt(id))).toArray();
      }
      else {
        state.failedInstrumentationIds = IntStream.concat(IntStream.of(state.failedInstrumentationIds), IntStream.of(Integer.parseInt(id))).toArray();
        report.append("No method ").append(row[1]).append(" in an added class ").append(row[0]).append('\n');
      }
    }
    state.failureReport = report.length() == 0 ? null : report.toString();
    states.put(className, state);
  }

  public static ClassInstrumentationState getInstrumentationState(String className) {
    return states.getOrDefault(className, new ClassInstrumentationState());
  }

  private static boolean declaresMethod(String internalName, String methodName) {
    try {
      for (Method method : Class.forName(internalName.replace('/', '.'), false, InstrumentationBreakpointTransformer.class.getClassLoader()).getDeclaredMethods()) {
        if (method.getName().equals(methodName)) return true;
      }
    }
    catch (ClassNotFoundException ignored) {
    }
    return false;
  }

  public static final class ClassInstrumentationState {
    public String[][] instrumentationInfoTable = new String[0][];
    public int[] successfullyInstalled = new int[0];
    public String failureReport;
    public int[] failedInstrumentationIds = new int[0];
    public byte[] failedResultBytecode;
  }
}
