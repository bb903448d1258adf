// Stand-in for the IDE's debugger utilities, source positions and expressions: the context element of a
// position is found in the file's JavaParser tree.
package com.intellij.xdebugger

import com.github.javaparser.ast.Node
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.javaParser
import com.intellij.psi.psi

/** A 0-based line of a file. */
class XSourcePosition(val file: VirtualFile, val line: Int) {
  val offset: Int get() = String(file.contentsToByteArray()).lineSequence().take(line).sumOf { it.length + 1 }

  override fun toString(): String = "${file.name}:${line + 1}"
}

class XExpression(val expression: String)

object XDebuggerUtil {
  fun getInstance(): XDebuggerUtil = this

  /** The outermost element that starts first on the offset's line. */
  fun findContextElement(file: VirtualFile, offset: Int, project: Project, checkXml: Boolean): PsiElement? {
    val text = String(file.contentsToByteArray())
    val line = text.take(offset).count { it == '\n' } + 1
    val unit = javaParser.parse(text).result.orElse(null) ?: return null
    return unit.findAll(Node::class.java).filter { it.begin.map { begin -> begin.line == line }.orElse(false) }
      .minByOrNull { it.begin.get().column }?.let { psi(it, project) }
  }
}
