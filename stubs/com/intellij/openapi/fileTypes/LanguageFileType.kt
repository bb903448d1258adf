// Stand-in for the IDE's file type of a language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

open class LanguageFileType(val language: Language)
