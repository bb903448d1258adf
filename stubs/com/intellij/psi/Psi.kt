// Stand-in for the IDE's Java PSI: elements over a JavaParser syntax tree; expression types come from
// JavaParser's symbol solver.
package com.intellij.psi

import com.github.javaparser.JavaParser
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.CallableDeclaration
import com.github.javaparser.ast.body.TypeDeclaration
import com.github.javaparser.ast.body.VariableDeclarator
import com.github.javaparser.ast.expr.Expression
import com.github.javaparser.ast.expr.FieldAccessExpr
import com.github.javaparser.ast.expr.MethodCallExpr
import com.github.javaparser.ast.expr.NameExpr
import com.github.javaparser.ast.expr.ObjectCreationExpr
import com.github.javaparser.ast.expr.VariableDeclarationExpr
import com.github.javaparser.ast.nodeTypes.NodeWithArguments
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName
import com.github.javaparser.ast.stmt.ExpressionStmt
import com.github.javaparser.ast.stmt.Statement
import com.github.javaparser.symbolsolver.JavaSymbolSolver
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.source.tree.java.PsiReferenceExpressionImpl

private val parserConfiguration = ParserConfiguration()
  .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)
  .setSymbolResolver(JavaSymbolSolver(ReflectionTypeSolver()))

/** A new parser each time: a JavaParser instance is not safe to share between threads. */
internal val javaParser: JavaParser get() = JavaParser(parserConfiguration)

/**
 * A declarator of a field, not of a local variable, becomes a plain PsiElement in this stub, where
 * the IDE gives a PsiField.
 */
internal fun psi(node: Node, project: Project): PsiElement = when (node) {
  is TypeDeclaration<*> -> PsiClass(node, project)
  is CallableDeclaration<*> -> PsiMethod(node, project)
  is ExpressionStmt -> if (node.expression is VariableDeclarationExpr) PsiStatement(node, project) else PsiExpressionStatement(node, project)
  is Statement -> PsiStatement(node, project)
  is MethodCallExpr -> PsiMethodCallExpression(node, project)
  is ObjectCreationExpr -> PsiNewExpression(node, project)
  is NameExpr, is FieldAccessExpr -> PsiReferenceExpressionImpl(node, project)
  is Expression -> PsiExpression(node, project)
  is VariableDeclarator -> if (node.parentNode.orElse(null) is VariableDeclarationExpr) PsiLocalVariable(node, project) else PsiElement(node, project)
  else -> PsiElement(node, project)
}

open class PsiElement(val node: Node, val project: Project) {
  /**
   * Each call wraps the parent node in a new object, and PsiElement keeps identity equality, so
   * two reads of a parent are never equal, unlike the IDE, which returns the same PSI element for
   * a node.
   */
  val parent: PsiElement? get() = node.parentNode.orElse(null)?.let { psi(it, project) }
  val children: Array<PsiElement> get() = node.childNodes.map { psi(it, project) }.toTypedArray()
  val text: String get() = node.tokenRange.map { it.toString() }.orElse(node.toString())
  val isValid: Boolean get() = node.findCompilationUnit().isPresent
}

class PsiClass(node: TypeDeclaration<*>, project: Project) : PsiElement(node, project)

class PsiMethod(node: CallableDeclaration<*>, project: Project) : PsiElement(node, project) {
  val name: String get() = (node as CallableDeclaration<*>).nameAsString
}

open class PsiStatement(node: Statement, project: Project) : PsiElement(node, project)

class PsiExpressionStatement(node: ExpressionStmt, project: Project) : PsiStatement(node, project) {
  val expression: PsiExpression get() = psi((node as ExpressionStmt).expression, project) as PsiExpression
}

data class PsiType(val canonicalText: String)

object PsiTypes {
  fun voidType(): PsiType = PsiType("void")
}

open class PsiExpression(node: Node, project: Project) : PsiElement(node, project) {
  /** Null when the symbol solver cannot tell. */
  val type: PsiType?
    get() = try {
      PsiType((node as Expression).calculateResolvedType().describe())
    }
    catch (e: RuntimeException) {
      null
    }
}

class PsiExpressionList(node: Node, project: Project) : PsiElement(node, project) {
  val expressions: List<PsiExpression> get() = (node as NodeWithArguments<*>).arguments.map { psi(it, project) as PsiExpression }
}

class PsiMethodCallExpression(node: MethodCallExpr, project: Project) : PsiExpression(node, project) {
  /**
   * This wraps the whole call node, so its text includes the arguments, unlike the IDE, whose
   * method expression ends before the argument list.
   */
  val methodExpression: PsiReferenceExpression get() = PsiReferenceExpressionImpl(node, project)
  val argumentList: PsiExpressionList get() = PsiExpressionList(node, project)
}

class PsiNewExpression(node: ObjectCreationExpr, project: Project) : PsiExpression(node, project) {
  val argumentList: PsiExpressionList? get() = PsiExpressionList(node, project)
}

/** A name, a field access, or the method part of a call; its qualifier is the scope before the name. */
open class PsiReferenceExpression(node: Node, project: Project) : PsiExpression(node, project) {
  val referenceName: String? get() = (node as? NodeWithSimpleName<*>)?.nameAsString
  val referenceNameElement: PsiElement? get() = (node as? NodeWithSimpleName<*>)?.name?.let { PsiElement(it, project) }
  val qualifierExpression: PsiExpression?
    get() = when (val node = node) {
      is FieldAccessExpr -> node.scope
      is MethodCallExpr -> node.scope.orElse(null)
      else -> null
    }?.let { psi(it, project) as PsiExpression }
}

class PsiLocalVariable(node: VariableDeclarator, project: Project) : PsiElement(node, project) {
  val name: String get() = (node as VariableDeclarator).nameAsString
  val initializer: PsiExpression? get() = (node as VariableDeclarator).initializer.orElse(null)?.let { psi(it, project) as PsiExpression }
}
