// Stand-in for the IDE's PSI tree and class utilities.
package com.intellij.psi.util

import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.TypeDeclaration
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.psi

object PsiTreeUtil {
  fun <T : PsiElement> getParentOfType(element: PsiElement?, parentClass: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(parentClass).firstOrNull()

  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, childClass: Class<T>): Collection<T> =
    element?.node?.findAll(Node::class.java).orEmpty().drop(1).map { psi(it, element!!.project) }.filterIsInstance(childClass)
}

object ClassUtil {
  /** `pkg.Outer$Inner` for a nested class. */
  fun getJVMClassName(psiClass: PsiClass): String? {
    val names = generateSequence(psiClass.node) { it.parentNode.orElse(null) }.filterIsInstance<TypeDeclaration<*>>()
      .map { it.nameAsString }.toList().asReversed()
    val packagePrefix = psiClass.node.findCompilationUnit().flatMap { it.packageDeclaration }.map { it.nameAsString + "." }.orElse("")
    return packagePrefix + names.joinToString("$")
  }
}
