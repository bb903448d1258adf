// Stand-in for the IDE's Java PSI implementation classes that the code checks for.
package com.intellij.psi.impl.source.tree.java

import com.github.javaparser.ast.expr.SimpleName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceExpression
import com.github.javaparser.ast.Node

class PsiIdentifierImpl(node: SimpleName, project: Project) : PsiElement(node, project)

class PsiReferenceExpressionImpl(node: Node, project: Project) : PsiReferenceExpression(node, project) {
  val classNameText: String get() = text
}
