// Stand-in for the IDE's Java code fragments: a fragment is parsed as the body of a method whose parameters
// are the variables visible at its context, so that the symbol solver knows their types. A code block may end
// in a bare expression with no semicolon: that expression is the fragment's value.
package com.intellij.psi

import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.CallableDeclaration
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.expr.Expression
import com.github.javaparser.ast.expr.VariableDeclarationExpr
import com.github.javaparser.ast.stmt.BlockStmt
import com.github.javaparser.ast.stmt.ExpressionStmt
import com.github.javaparser.ast.stmt.ForStmt
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.openapi.project.Project

class JavaCodeFragment internal constructor(
  body: BlockStmt,
  project: Project,
  /** The variables visible at the context, innermost first, as name to declared type. */
  val contextVariables: List<Pair<String, String>>,
  /** The statements before the value, as written. */
  val statementsText: String,
  val valueExpression: PsiExpression?,
  /** The context file's imports, then an import of its package. */
  val contextImports: String,
  val imports: MutableList<String>,
) : PsiElement(body, project) {
  fun addImportsFromString(imports: String) {
    this.imports += imports.split(',').map { it.trim() }.filter { it.isNotEmpty() }
  }
}

object JavaCodeFragmentFactory {
  fun getInstance(project: Project): JavaCodeFragmentFactory = this

  /**
   * isPhysical is ignored here; in the IDE it decides whether the fragment is a physical element.
   */
  fun createCodeBlockCodeFragment(text: String, context: PsiElement, isPhysical: Boolean): JavaCodeFragment =
    createFragment(text, "", context)

  fun createPsiCodeFragment(text: TextWithImports, context: PsiElement, project: Project): JavaCodeFragment =
    createFragment(text.text, text.imports, context)

  private fun createFragment(text: String, imports: String, context: PsiElement): JavaCodeFragment {
    val unit = context.node.findCompilationUnit().get()
    val contextImports = unit.imports.joinToString("") + unit.packageDeclaration.map { "import ${it.nameAsString}.*;\n" }.orElse("")
    val fragmentImports = mutableListOf<String>()
    val variables = visibleVariables(context.node)
    fun fragment(body: BlockStmt, statements: String, value: Expression?) =
      JavaCodeFragment(body, context.project, variables, statements, value?.let { psi(it, context.project) as PsiExpression },
                       contextImports, fragmentImports).apply { addImportsFromString(imports) }

    val header = contextImports + "class Fragment { void fragment(${variables.joinToString { "${it.second} ${it.first}" }}) {\n"
    val trimmed = text.trim()
    // The whole text as statements, else statements followed by a bare expression, split at each ';' or '}'
    // from the end.
    val candidates = sequenceOf(trimmed to "") + (trimmed.length - 1 downTo -1).asSequence()
      .filter { it < 0 || trimmed[it] == ';' || trimmed[it] == '}' }
      .map { trimmed.take(it + 1) to trimmed.drop(it + 1).trim().removeSuffix(";") }
      .filter { it.second.isNotBlank() }
    for ((statements, valueText) in candidates) {
      val parsed = javaParser.parse("$header$statements\n}}")
      if (!parsed.isSuccessful) continue
      val value = if (valueText.isEmpty()) null else javaParser.parseExpression<Expression>(valueText).takeIf { it.isSuccessful }?.result?.get() ?: continue
      val body = parsed.result.get().findFirst(BlockStmt::class.java).get()
      value?.let { body.addStatement(ExpressionStmt(it)) }
      return fragment(body, statements, value)
    }
    // Text that does not parse is kept as it is, for the compiler to report.
    return fragment(javaParser.parse("class Fragment { void fragment() {} }").result.get().findFirst(BlockStmt::class.java).get(), trimmed, null)
  }

  private fun visibleVariables(node: Node): List<Pair<String, String>> {
    val variables = mutableListOf<Pair<String, String>>()
    var child = node
    for (parent in generateSequence(node.parentNode.orElse(null)) { it.parentNode.orElse(null) }) {
      if (parent is TypeDeclaration<*>) break
      when (parent) {
        is BlockStmt -> parent.statements.takeWhile { it !== child }
          .mapNotNull { (it as? ExpressionStmt)?.expression as? VariableDeclarationExpr }.flatMap { it.variables }
        is ForStmt -> parent.initialization.filterIsInstance<VariableDeclarationExpr>().flatMap { it.variables }
        else -> emptyList()
      }.forEach { variables += it.nameAsString to it.typeAsString }
      if (parent is CallableDeclaration<*>) parent.parameters.forEach { variables += it.nameAsString to it.typeAsString + if (it.isVarArgs) "[]" else "" }
      child = parent
    }
    return variables.distinctBy { it.first }
  }
}
