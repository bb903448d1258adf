// Stand-in for the IDE's Java PSI implementation class that the code checks for.
package com.intellij.psi.impl.source.tree.java

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReferenceExpression
import com.github.javaparser.ast.Node

class PsiReferenceExpressionImpl(node: Node, project: Project) : PsiReferenceExpression(node, project) {
  val classNameText: String get() = text
}
