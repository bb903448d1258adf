// Stand-in for the IDE's debugger utilities: Java code fragment factories and string mirrors.
package com.intellij.debugger.impl

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.JavaCodeFragmentFactory
import com.intellij.psi.PsiElement
import com.sun.jdi.StringReference

object DebuggerUtilsEx {
  /**
   * This stub ignores its arguments and always gives the Java factory; the IDE chooses a factory
   * by context and file type.
   */
  fun getCodeFragmentFactory(context: PsiElement?, fileType: LanguageFileType?): JavaCodeFragmentFactory = JavaCodeFragmentFactory

  fun findAppropriateCodeFragmentFactory(text: TextWithImports, context: PsiElement): JavaCodeFragmentFactory = JavaCodeFragmentFactory

  fun mirrorOfString(value: String, context: EvaluationContextImpl): StringReference = context.thread.virtualMachine().mirrorOf(value)
}
