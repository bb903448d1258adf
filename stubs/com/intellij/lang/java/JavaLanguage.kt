// Stand-in for the IDE's Java language.
package com.intellij.lang.java

import com.intellij.lang.Language

class JavaLanguage private constructor() : Language("JAVA") {
  companion object {
    val INSTANCE: JavaLanguage = JavaLanguage()
  }
}
