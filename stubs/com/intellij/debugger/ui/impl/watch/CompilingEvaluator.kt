// Stand-in for the IDE's compiling evaluator: a code fragment is extracted into a class with a constructor
// taking the context variables that it reads and `Object invoke()` running it, compiled in memory with
// javax.tools.
package com.intellij.debugger.ui.impl.watch

import com.github.javaparser.ast.expr.AssignExpr
import com.github.javaparser.ast.expr.NameExpr
import com.github.javaparser.ast.expr.UnaryExpr
import com.intellij.compiler.CompilerManagerImpl
import com.intellij.debugger.engine.evaluation.CodeFragmentKind
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.debugger.engine.evaluation.TextWithImportsImpl
import com.intellij.openapi.compiler.ClassObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.psi.JavaCodeFragment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiTypes
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.tools.DiagnosticCollector
import javax.tools.FileObject
import javax.tools.ForwardingJavaFileManager
import javax.tools.JavaFileManager
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.StandardJavaFileManager
import javax.tools.ToolProvider

class CompilingEvaluator internal constructor(
  /** `Object result = new <Name>(<read variables>).invoke();` */
  val callCode: TextWithImports,
  val lightMethodObjectExtractedData: ExtractedData,
  private val className: String,
  private val source: String,
) {
  class ExtractedData(val anchor: PsiElement, private val outputVariables: Boolean) {
    fun hasOutputVariables(): Boolean = outputVariables
  }

  /** Errors in the fragment throw [IncorrectCodeFragmentException]. */
  fun compile(version: JavaSdkVersion?): Collection<ClassObject>? {
    val compiler = ToolProvider.getSystemJavaCompiler()
    val classes = mutableListOf<ClassObject>()
    val fileManager = object : ForwardingJavaFileManager<StandardJavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
      override fun getJavaFileForOutput(location: JavaFileManager.Location, name: String, kind: JavaFileObject.Kind, sibling: FileObject?): JavaFileObject =
        object : SimpleJavaFileObject(URI.create("mem:///$name.class"), kind) {
          override fun openOutputStream() = object : ByteArrayOutputStream() {
            override fun close() {
              classes += CompilerManagerImpl.CompiledClass(name.replace('.', '/') + ".class", name, toByteArray())
            }
          }
        }
    }
    val sourceFile = object : SimpleJavaFileObject(URI.create("string:///$className.java"), JavaFileObject.Kind.SOURCE) {
      override fun getCharContent(ignoreEncodingErrors: Boolean): CharSequence = source
    }
    val diagnostics = DiagnosticCollector<JavaFileObject>()
    val options = listOf("-g", "-classpath", System.getProperty("java.class.path")) + version?.let { listOf("--release", "${it.feature}") }.orEmpty()
    if (!compiler.getTask(null, fileManager, diagnostics, options, null, listOf(sourceFile)).call()) {
      throw IncorrectCodeFragmentException(diagnostics.diagnostics.joinToString("\n") { it.getMessage(null) })
    }
    return classes
  }
}

object CompilingEvaluatorImpl {
  fun create(project: Project, context: PsiElement, className: String, fragmentFactory: (PsiElement) -> JavaCodeFragment): CompilingEvaluator? {
    val fragment = fragmentFactory(context)
    val names = fragment.node.findAll(NameExpr::class.java).map { it.nameAsString }.toSet()
    val inputs = fragment.contextVariables.filter { it.first in names }
    val assigned = fragment.node.findAll(AssignExpr::class.java).map { it.target } +
                   fragment.node.findAll(UnaryExpr::class.java).filter { it.operator.name.endsWith("CREMENT") }.map { it.expression }
    val assignsInput = assigned.any { target -> target is NameExpr && inputs.any { it.first == target.nameAsString } }
    val value = fragment.valueExpression
    // A line break ends the user's text, in case it ends in a line comment.
    val result = when {
      value == null -> "return null;"
      value.type == PsiTypes.voidType() -> "${value.text}\n; return null;"
      else -> "return ${value.text}\n;"
    }
    val source = buildString {
      append(fragment.contextImports)
      fragment.imports.forEach { appendLine("import $it;") }
      appendLine("public class $className {")
      inputs.forEach { appendLine("  private ${it.second} ${it.first};") }
      append("  public $className(${inputs.joinToString { "${it.second} ${it.first}" }}) {")
      inputs.forEach { append(" this.${it.first} = ${it.first};") }
      appendLine(" }")
      appendLine("  public Object invoke() throws Throwable {")
      appendLine(fragment.statementsText)
      appendLine(result)
      appendLine("  }")
      appendLine("}")
    }
    val callCode = TextWithImportsImpl(CodeFragmentKind.CODE_BLOCK, "Object result = new $className(${inputs.joinToString { it.first }}).invoke();")
    // This stub always returns an evaluator, whereas the IDE's create gives null when the fragment
    // cannot be extracted.
    return CompilingEvaluator(callCode, CompilingEvaluator.ExtractedData(context, assignsInput), className, source)
  }
}
