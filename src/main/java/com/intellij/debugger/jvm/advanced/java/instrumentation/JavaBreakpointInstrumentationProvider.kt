/*
 * Turns a Java line breakpoint that has a condition, or a log expression on a breakpoint that does
 * not suspend, into a compiled code fragment plus rewritten bytecode for in-VM instrumentation.
 * getInstrumentationClassName names the JVM class to instrument. prepareForInstrumentation reads
 * the breakpoint's PSI data under a non-blocking read action, compiles the fragment with no read
 * lock held, then inspects the generated call code under a second read action to patch the main
 * fragment class and collect its entry argument names. Each failure is either logged to the
 * statistics collector or reported as a problem, and the caller gets null back.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.compiler.CompilerManagerImpl
import com.intellij.debugger.engine.SuspendContext
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.debugger.engine.evaluation.CodeFragmentKind
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.debugger.impl.DebuggerUtilsEx
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.debugger.ui.impl.watch.CompilingEvaluator
import com.intellij.debugger.ui.impl.watch.CompilingEvaluatorImpl
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.compiler.ClassObject
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.JavaCodeFragmentFactory
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiExpressionList
import com.intellij.psi.PsiExpressionStatement
import com.intellij.psi.PsiLocalVariable
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiNewExpression
import com.intellij.psi.PsiReferenceExpression
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiTypes
import com.intellij.psi.impl.source.tree.java.PsiReferenceExpressionImpl
import com.intellij.psi.util.ClassUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresReadLockAbsence
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpoint

/**
 * Both public entry points return null for any breakpoint this provider does not handle. The
 * private steps pass PSI data down a fixed chain: prepareBreakpointData, then
 * prepareInstrumentationBreakpoint, then compileCodeFragment, then finishCodeFragmentCompilation.
 */
internal class JavaBreakpointInstrumentationProvider : JvmBreakpointInstrumentationProvider {
  private fun XBreakpoint<*>.canHandle() : Boolean {
    // Only the exact JavaLineBreakpointType is handled, not its subtypes.
    return type.javaClass == JavaLineBreakpointType::class.java
  }

  /**
   * The result comes from the innermost PsiClass around the breakpoint offset, mapped through
   * ClassUtil.getJVMClassName, so a nested class yields its binary name, for example Outer$Inner.
   */
  override fun getInstrumentationClassName(project: Project, xBreakpoint: XBreakpoint<*>): InstrumentationClassNameOrFailResult? {
    if (!xBreakpoint.canHandle()) return null
    val sourcePos = xBreakpoint.sourcePosition ?: return getAsFailResult(BreakpointInstrumentationFailDetails.NO_SOURCE_POSITION)
    val contextElement = XDebuggerUtil.getInstance().findContextElement(sourcePos.file, sourcePos.offset, project, false) ?:
                         return getAsFailResult(BreakpointInstrumentationFailDetails.NO_CONTEXT_ELEMENT)
    // A missing enclosing class and a null JVM name both end in the same NO_CONTEXT_FROM_SUPPORTER
    // result.
    return PsiTreeUtil.getParentOfType(contextElement, PsiClass::class.java)?.let(ClassUtil::getJVMClassName)
             ?.let { classNameResult(it) }
           ?: getAsFailResult(BreakpointInstrumentationFailDetails.NO_CONTEXT_FROM_SUPPORTER)
  }

  /**
   * Must be called without a read lock, because compileCodeFragment asserts that none is held
   * before it runs the compiler. All PSI access here is wrapped in separate read actions instead.
   */
  @RequiresReadLockAbsence
  override fun prepareForInstrumentation(
    project: Project, xBreakpoint: XBreakpoint<*>, restrictToClass: String, suspendContext: SuspendContext,
    instrumentationId: Int?,
  ): PrepareInstrumentationResult? {
    if (!xBreakpoint.canHandle()) return null
    // A non-blocking read action can be cancelled and restarted by pending write actions;
    // executeSynchronously waits for a completed run.
    val breakpointData = ReadAction.nonBlocking<JavaBreakpointData?> {
                                    prepareBreakpointData(project, xBreakpoint, restrictToClass)
                                  }
                                    .executeSynchronously()
                         ?: return null
    // Null here means compilation failed or was rejected; the reason has already been logged or
    // reported further down.
    val instrData = prepareInstrumentationBreakpoint(breakpointData, suspendContext, instrumentationId) ?: return null
    val instrumentationParameters = BreakpointInstrumentationParameters(breakpointData.className,
                                                                        breakpointData.methodName, breakpointData.line,
                                                                        instrData.fragmentInfo)
    return PrepareInstrumentationResult(instrumentationParameters, instrData.compilationData)
  }

  /**
   * Returns null when the breakpoint has no position, lies outside any method (for example in a
   * field initializer), belongs to a class other than restrictToClass, or has neither a condition
   * nor an applicable log expression.
   */
  @RequiresReadLock
  private fun prepareBreakpointData(project: Project, xBreakpoint: XBreakpoint<*>, restrictToClass: String?): JavaBreakpointData? {
    val sourcePos = xBreakpoint.sourcePosition ?: return null
    val contextElement = XDebuggerUtil.getInstance().findContextElement(sourcePos.file, sourcePos.offset, project, false) ?: return null
    val containingClass = PsiTreeUtil.getParentOfType(contextElement, PsiClass::class.java) ?: return null

    val containingMethod = PsiTreeUtil.getParentOfType(contextElement, PsiMethod::class.java) ?: return null
    val methodName = containingMethod.name
    val className = ClassUtil.getJVMClassName(containingClass) ?: return null

    // Only a breakpoint located in the class currently being instrumented produces data.
    if (className != restrictToClass) return null

    val conditionExpression = xBreakpoint.conditionExpression
    // A log expression is used only when the breakpoint does not suspend. A suspending breakpoint
    // that has a log expression but no condition therefore returns null below.
    val logExpression =
      when (xBreakpoint.suspendPolicy) {
        SuspendPolicy.NONE -> xBreakpoint.logExpressionObject
        else -> null
      }
    val conditionText = TextWithImportsImpl.fromXExpression(conditionExpression)
    val logText = TextWithImportsImpl.fromXExpression(logExpression)
    // For example, condition "x > 0" together with a non-suspending log "x" gives
    // CONDITIONAL_LOGGING, while condition "x > 0" alone gives CONDITIONAL.
    val instrKind =
      when {
        conditionText != null && logText != null -> BreakpointInstrumentationKind.CONDITIONAL_LOGGING
        conditionText != null -> BreakpointInstrumentationKind.CONDITIONAL
        logText != null -> BreakpointInstrumentationKind.LOGGING
        else -> return null
      }
    val text =
      when (instrKind) {
        // The kind chosen above fixes which of the two texts is non-null, and that is what the !!
        // operators rely on.
        BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> createConditionalLoggingText(conditionText!!, logText!!, contextElement)
        BreakpointInstrumentationKind.CONDITIONAL -> conditionText!!
        BreakpointInstrumentationKind.LOGGING -> logText!!
      }
    return JavaBreakpointData(
      contextElement,
      instrumentationKind = instrKind,
      text = text,
      className = className,
      methodName = methodName,
      line = sourcePos.line + 1,
      breakpointExpressions =
        when (instrKind) {
          // text holds the merged code block for CONDITIONAL_LOGGING, so the original condition
          // and log texts are kept here as separate entries.
          BreakpointInstrumentationKind.CONDITIONAL_LOGGING -> listOf(conditionText!!, logText!!)
          else -> listOf(text)
        },
    )
  }

  /**
   * Parses the log text as a code block in the breakpoint's context, so that a trailing non-void
   * expression can be split off as the logged value, and then builds the combined block.
   */
  private fun createConditionalLoggingText(
    conditionText: TextWithImports,
    logText: TextWithImports,
    contextElement: PsiElement,
  ): TextWithImports {
    // A trailing semicolon is added so that a bare expression parses as a statement: "x" becomes
    // "x;", while "foo();  " is kept as is.
    val logTextWithSemicolon =
      if (logText.text.trimEnd().endsWith(';')) {
        logText.text
      }
      else {
        logText.text + ";"
      }

    // Parsing against contextElement lets names in the log text resolve, which the type check on
    // the last expression below depends on.
    val logCodeBlock = JavaCodeFragmentFactory.getInstance(contextElement.project).createCodeBlockCodeFragment(logTextWithSemicolon, contextElement, true)
    if (logText.imports.isNotEmpty()) {
      logCodeBlock.addImportsFromString(logText.imports)
    }

    val logStatements = logCodeBlock.children.filterIsInstance<PsiStatement>()
    // Only a final expression statement can supply the value. For example, "log(a); a + b" gives
    // result "a + b" and keeps "log(a);" as a statement before it.
    val resultExpression = (logStatements.lastOrNull() as? PsiExpressionStatement)?.expression
    // A void last expression, such as a println call, is not used as the value. It stays among the
    // statements, and "void" is logged instead.
    val resultExpressionText = resultExpression?.takeIf { it.type != PsiTypes.voidType() }?.text
    val statementsBeforeResult = if (resultExpressionText != null) logStatements.dropLast(1) else logStatements
    val resultVariableName = createUniqueConditionalLoggingResultName(conditionText.text, logText.text)

    return createConditionalLoggingText(
      conditionText = conditionText,
      logText = logText,
      statementsBeforeResult = statementsBeforeResult,
      resultExpressionText = resultExpressionText,
      resultVariableName = resultVariableName)
  }

  /**
   * The generated block declares a String variable as null, sets it only inside the if on the
   * condition, and ends with the bare variable name, so the block evaluates to null when the
   * condition is false. For condition "x > 0" and log "x", with variable r, it is:
   * java.lang.String r = null; if (x > 0) { r = java.lang.String.valueOf(x); } r
   */
  private fun createConditionalLoggingText(
    conditionText: TextWithImports,
    logText: TextWithImports,
    statementsBeforeResult: List<PsiStatement>,
    resultExpressionText: String?,
    resultVariableName: String,
  ): TextWithImports {
    // Mapping a void log to the literal "void" gives a true condition a non-null result even when
    // nothing is printed.
    val resultValueText = if (resultExpressionText != null) "java.lang.String.valueOf($resultExpressionText)" else "\"void\""
    val code = buildString {
      appendLine("java.lang.String $resultVariableName = null;")
      append("if (").append(conditionText.text).append(") {\n")
      for (statement in statementsBeforeResult) {
        appendLine(statement.text)
      }
      appendLine("$resultVariableName = $resultValueText;")
      appendLine("}")
      append(resultVariableName)
    }
    // The file type prefers the log text's and falls back to the condition's.
    return TextWithImportsImpl(
      CodeFragmentKind.CODE_BLOCK,
      code,
      mergeImports(conditionText, logText),
      logText.fileType ?: conditionText.fileType
    )
  }

  /**
   * The method descriptor and parameter names read with !! are filled in by compileCodeFragment
   * from a successful finishCodeFragmentCompilation.
   */
  private fun prepareInstrumentationBreakpoint(breakpointData: JavaBreakpointData,
                                               suspendContext: SuspendContext,
                                               instrumentationId: Int?): PrepareInstrumentationCompilationResult? {
    val compilationData = compileCodeFragment(breakpointData, suspendContext, instrumentationId)
      ?: return null
    val fragmentInfo = InstrumentationFragmentInfo(
      fragmentClassName = compilationData.className,
      fragmentEntryMethodName = getFragmentEntryMethodName(),
      fragmentEntryMethodDescriptor = compilationData.methodDescriptor!!,
      fragmentEntryArgumentNames = compilationData.parameterNames!!,
    )
    return PrepareInstrumentationCompilationResult(fragmentInfo, compilationData)
  }

  /**
   * Compiles the breakpoint text into class objects and records them, together with the entry
   * descriptor and argument names, on a JavaInstrumentationCompilationData. Returns null after
   * reporting or logging any failure.
   */
  @RequiresReadLockAbsence
  private fun compileCodeFragment(breakpointData: JavaBreakpointData,
                                  suspendContext: SuspendContext,
                                  reusedInstrumentationId: Int?): JavaInstrumentationCompilationData? {
    val suspendContextImpl = suspendContext as SuspendContextImpl
    val contextElement = breakpointData.contextElement
    val textWithImports = breakpointData.text
    val instrumentationKind = breakpointData.instrumentationKind
    val project = contextElement.project
    // Falls back to Java when the text has no language of its own
    val language = textWithImports.languageFromTextWithImports() ?: JavaLanguage.INSTANCE
    val diagnosticWithPtr = diagnosticsInstrumentationDataWithPtr(language, textWithImports, project, instrumentationKind, contextElement)
    // A given id is reused; otherwise a fresh id is requested from the debug process's
    // instrumentation breakpoint manager.
    val instrumentationId = reusedInstrumentationId ?:
                            suspendContextImpl.debugProcess.getInstrumentationBreakpointManager().requestInstrumentationId()
    val compilationData = JavaInstrumentationCompilationData(instrumentationId, diagnosticWithPtr, instrumentationKind,
                                                             textWithImports,
                                                             breakpointData.breakpointExpressions)
    // When the data already holds class objects compiled for this exact text, it is returned
    // without compiling again.
    if (compilationData.classObjects != null && compilationData.instrumentedExpression == textWithImports) {
      return compilationData
    }

    // Class objects are cleared before compiling, so a failed attempt leaves no stale classes
    // attached to the new text.
    compilationData.instrumentedExpression = textWithImports
    compilationData.classObjects = null

    val generatedClassName = compilationData.className
    // Returns null when the context element has become invalid, for example after an edit, and
    // that case is reported as an unavailable evaluator.
    val compilingEvaluator = ReadAction.nonBlocking<CompilingEvaluator?> {
      if (!contextElement.isValid) {
        return@nonBlocking null
      }

      val factory = DebuggerUtilsEx.getCodeFragmentFactory(contextElement, null)
      CompilingEvaluatorImpl.create(project, contextElement, generatedClassName) { _ -> factory.createPsiCodeFragment(textWithImports, contextElement, project) }
    }.executeSynchronously()

    if (compilingEvaluator == null) {
      reportProblem(language, textWithImports, project, instrumentationKind, contextElement,
                    "No Java expression evaluator found",
                    BreakpointInstrumentationFailDetails.JAVA_COMPILING_EVALUATOR_UNAVAILABLE)
      return null
    }
    // A fragment that assigns to local variables of the breakpoint's method is rejected. This is
    // logged as statistics only and is not reported as a problem.
    if (compilingEvaluator.lightMethodObjectExtractedData.hasOutputVariables()) {
      BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(project, instrumentationKind, BreakpointInstrumentationFailDetails.BREAKPOINT_CHANGES_LOCAL_VARIABLES, language)
      return null
    }

    ThreadingAssertions.assertNoReadAccess()
    val classObjects = try {
      val vm = suspendContextImpl.virtualMachineProxy
      // Compiling for the debuggee VM's version keeps the generated bytecode loadable there.
      val vmVersion = JavaSdkVersion.fromVersionString(vm.version())
      compilingEvaluator.compile(vmVersion)!!
    } catch (e: Throwable) {
      // Control-flow exceptions such as cancellation propagate. Any other throwable, including the
      // one raised by !! when compile returns null, is handled below.
      rethrowControlFlowException(e)
      val data = localDiagnosticInstrumentationData(language, textWithImports, project, instrumentationKind, contextElement)
      // Errors in the user's code are only counted. Every other throwable is reported with its
      // exception as an internal compiler error.
      if (e is IncorrectCodeFragmentException) {
        BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(data.project, data.instrumentationKind, BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE, data.language)
      } else {
        reportInstrumentationProblem(
          Logger.getInstance(JavaBreakpointInstrumentationProvider::class.java),
          "Internal compiler error",
          e,
          listOf(data),
          BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR,
          null,
        )
      }
      return null
    }

    // A null result means the evaluator's anchor became invalid; this returns null without
    // reporting anything.
    val compilationRes = ReadAction
      .nonBlocking<FinishCompilationResult?> {
        finishCodeFragmentCompilation(compilingEvaluator, project, classObjects, generatedClassName, instrumentationId, instrumentationKind)
      }
      .executeSynchronously()
      ?: return null

    when (compilationRes) {
      is FinishCompilationResult.Failure -> {
        reportProblem(
          language,
          textWithImports,
          project,
          instrumentationKind,
          contextElement,
          compilationRes.message,
          compilationRes.details)
        return null
      }

      is FinishCompilationResult.Success -> {
        compilationData.classObjects = compilationRes.classObjects
        compilationData.methodDescriptor = compilationRes.methodDescriptor
        compilationData.parameterNames = compilationRes.parameterNames
      }
    }
    return compilationData
  }


  /**
   * Parses the evaluator's generated call code to find how the fragment class is invoked. It
   * expects one local named "result", initialized either by an invoke call or by a getter on
   * another local that holds the invoke call. It then rewrites the main class bytes and lists the
   * entry argument names in call order.
   */
  @RequiresReadLock
  private fun finishCodeFragmentCompilation(
    compilingEvaluator: CompilingEvaluator,
    project: Project,
    classObjects: Collection<ClassObject>,
    generatedClassName: String,
    instrumentationId: Int,
    instrumentationKind: BreakpointInstrumentationKind,
  ): FinishCompilationResult? {
    fun failure(message: String, details: BreakpointInstrumentationFailDetails): FinishCompilationResult.Failure =
      FinishCompilationResult.Failure(message, details)

    val code = compilingEvaluator.callCode
    val copyContext = compilingEvaluator.lightMethodObjectExtractedData.anchor

    if (!copyContext.isValid) {
      return null
    }

    val codeFragment = DebuggerUtilsEx.findAppropriateCodeFragmentFactory(code, copyContext).createPsiCodeFragment(code, copyContext, project)
    val localVars = PsiTreeUtil.findChildrenOfType(codeFragment, PsiLocalVariable::class.java)
    // singleOrNull fails both when no local is named "result" and when more than one is.
    val localVariable = localVars.singleOrNull { it.name == "result" }
                        ?: return failure("Expected only one local variable in the generated code fragment", BreakpointInstrumentationFailDetails.RESULT_VALUE_IS_MISSING_IN_FRAGMENT_PSI)
    val localVariableInitializer = localVariable.initializer as? PsiMethodCallExpression
                                   ?: return failure("Expected local variable initializer to be a method call", BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)

    // For example, "result = new Gen(a).invoke(b)" gives no getter, while "result =
    // tmp.getValue()" with "tmp = new Gen(a).invoke(b)" gives resultGetter "getValue" and takes
    // the call from tmp.
    val resultGetter: String?
    val callExpression =
      if (localVariableInitializer.methodExpression.referenceName == "invoke") {
        resultGetter = null
        localVariableInitializer
      } else {
        resultGetter = localVariableInitializer.methodExpression.referenceName
        val getterCallQualifier = localVariableInitializer.methodExpression.qualifierExpression as? PsiReferenceExpression
        // The qualifier is matched by name against the same local variables; a qualifier that is
        // not a plain reference finds no match and fails.
        val qualifierVariableDecl = localVars.singleOrNull { it.name == getterCallQualifier?.referenceName }
                                    ?: return failure("Expected local variable initializer to be a method call", BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)
        (qualifierVariableDecl.initializer as? PsiMethodCallExpression)
        ?: return failure("Expected local variable initializer to be a method call", BreakpointInstrumentationFailDetails.RESULT_INIT_IS_NOT_METHOD_CALL)
      }

    val methodExpression = callExpression.methodExpression
    if (methodExpression.referenceName != "invoke") {
      return failure("Expected method call name to be 'invoke', but got '${methodExpression.referenceName}'",
                     BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
    }
    val invokeArgumentList = callExpression.argumentList

    val constructorCallReceiver = methodExpression.qualifierExpression
    val constructorArgumentList: PsiExpressionList?

    val mainFragmentClassObject = classObjects.singleOrNull { it.className == generatedClassName }
                                  ?: return failure("Cannot find class object for $generatedClassName", BreakpointInstrumentationFailDetails.MAIN_FRAGMENT_CLASS_OBJECT_MISSING)
    val oldBytes = mainFragmentClassObject.content ?:
                   return failure("Cannot find class object content for $generatedClassName", BreakpointInstrumentationFailDetails.CLASS_BINARY_CODE_MISSING)

    // A new-expression receiver needs the constructor-and-call adjustment. A static call on the
    // generated class needs only the call adjustment and has no constructor arguments.
    val (newBytes, generatedDescriptor) = when {
      constructorCallReceiver is PsiNewExpression -> {
        constructorArgumentList = constructorCallReceiver.argumentList ?:
                                  return failure("Expected argument list in ${methodExpression.text}", BreakpointInstrumentationFailDetails.FRAGMENT_CLASS_CTOR_ARGS_MISSING)
        adjustClassForInstrumentationConstructorAndCall(instrumentationId, oldBytes, "invoke", instrumentationKind, resultGetter)
      }
      constructorCallReceiver is PsiReferenceExpressionImpl
        && constructorCallReceiver.classNameText == generatedClassName -> {
          constructorArgumentList = null
          val referenceName = methodExpression.referenceNameElement
          if (referenceName?.text != "invoke") {
            return failure("Unexpected method call with name '${methodExpression.referenceName}'", BreakpointInstrumentationFailDetails.WRONG_INVOCATION_METHOD_NAME)
          }
          adjustClassForInstrumentation(instrumentationId, oldBytes, "invoke", instrumentationKind, resultGetter)
        }
      else -> return failure("Expected new expression or static call", BreakpointInstrumentationFailDetails.UNEXPECTED_FRAGMENT_CALL_SHAPE)
    }

    // Constructor arguments come before invoke arguments, so "new Gen(a).invoke(b, c)" gives [a,
    // b, c]. Any argument that is not a plain reference, such as a literal, fails the whole step.
    val allArgumentNames = (constructorArgumentList?.expressions.orEmpty() + invokeArgumentList.expressions).map {
      (it as? PsiReferenceExpression)?.referenceName ?: return failure("Expected reference name", BreakpointInstrumentationFailDetails.MISSING_ARGUMENT_REFERENCE_NAME) }
    // Only the main fragment class gets the new bytes and goes first in the list; the other class
    // objects are passed on unchanged.
    val allClassObjects = CompilerManagerImpl.CompiledClass(mainFragmentClassObject.path, mainFragmentClassObject.className, newBytes).let { newClassObject ->
      listOf(newClassObject) + classObjects.filter { it != mainFragmentClassObject }
    }
    return FinishCompilationResult.Success(allClassObjects, generatedDescriptor, allArgumentNames)
  }

  /**
   * Wraps the breakpoint's diagnostic data and reports the message with no exception attached.
   */
  private fun reportProblem(
    language: Language,
    textWithImports: TextWithImports,
    project: Project,
    instrumentationKind: BreakpointInstrumentationKind,
    contextElement: PsiElement,
    message: String,
    details: BreakpointInstrumentationFailDetails,
  ) {
    val breakpointData = localDiagnosticInstrumentationData(language, textWithImports, project, instrumentationKind, contextElement)
    val logger = Logger.getInstance(JavaBreakpointInstrumentationProvider::class.java)
    reportInstrumentationProblem(logger, message, null, listOfNotNull(breakpointData), details, null)
  }
}
