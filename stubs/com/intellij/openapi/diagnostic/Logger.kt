// Stand-in for the IDE's logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles
import java.util.logging.Level
import kotlin.coroutines.cancellation.CancellationException

class Logger(private val delegate: java.util.logging.Logger) {
  fun info(message: String) = delegate.info(message)

  fun warn(message: String) = delegate.warning(message)

  fun error(message: String, throwable: Throwable? = null) = delegate.log(Level.SEVERE, message, throwable)

  companion object {
    fun getInstance(owner: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException) throw e
}
