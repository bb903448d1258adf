// Stand-in for the IDE's Java SDK version: the feature release number of a JVM version string.
package com.intellij.openapi.projectRoots

data class JavaSdkVersion(val feature: Int) {
  companion object {
    fun fromVersionString(version: String): JavaSdkVersion? =
      version.removePrefix("1.").takeWhile { it.isDigit() }.toIntOrNull()?.let(::JavaSdkVersion)
  }
}
