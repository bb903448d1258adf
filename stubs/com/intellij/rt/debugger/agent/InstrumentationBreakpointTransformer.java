// Stand-in for the debugger agent's breakpoint instrumentation in the debuggee: it keeps each class's table of
// instrumentation rows and reports which it takes. A row is installed when its class was added and declares the
// row's method; otherwise its id fails with a report. It rewrites no bytecode.
package com.intellij.rt.debugger.agent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InstrumentationBreakpointTransformer {
  private static final Set<String> breakpointClasses = ConcurrentHashMap.newKeySet();
  private static final Map<String, ClassInstrumentationState> states = new ConcurrentHashMap<>();

  public static void addBreakpointClass(String className) {
    breakpointClasses.add(className);
  }

  /** Rows as the IDE writes them: class, method, line, fragment class (ending in its id), entry, descriptor, names. */
  public static void setInstrumentationState(String className, String[][] table) {
    ClassInstrumentationState state = new ClassInstrumentationState();
    state.instrumentationInfoTable = table;
    StringBuilder report = new StringBuilder();
    for (String[] row : table) {
      String digits = row.length > 3 ? row[3].replaceAll("^.*?(\\d*)$", "$1") : "";
      if (digits.isEmpty()) continue;
      int id = Integer.parseInt(digits);
      if (breakpointClasses.contains(className) && declaresMethod(row[0], row[1])) {
        state.successfullyInstalled = append(state.successfullyInstalled, id);
      }
      else {
        state.failedInstrumentationIds = append(state.failedInstrumentationIds, id);
        report.append("No method ").append(row[1]).append(" in an added class ").append(row[0]).append('\n');
      }
    }
    state.failureReport = report.length() == 0 ? null : report.toString();
    states.put(className, state);
  }

  public static ClassInstrumentationState getInstrumentationState(String className) {
    ClassInstrumentationState state = states.get(className);
    return state != null ? state : new ClassInstrumentationState();
  }

  private static boolean declaresMethod(String internalName, String methodName) {
    try {
      Class<?> type = Class.forName(internalName.replace('/', '.'), false, InstrumentationBreakpointTransformer.class.getClassLoader());
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(methodName)) return true;
      }
    }
    catch (ClassNotFoundException ignored) {
    }
    return false;
  }

  private static int[] append(int[] values, int value) {
    int[] result = Arrays.copyOf(values, values.length + 1);
    result[values.length] = value;
    return result;
  }

  public static final class ClassInstrumentationState {
    public String[][] instrumentationInfoTable = new String[0][];
    public int[] successfullyInstalled = new int[0];
    public String failureReport;
    public int[] failedInstrumentationIds = new int[0];
    public byte[] failedResultBytecode;
  }
}
