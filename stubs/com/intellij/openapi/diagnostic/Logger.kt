// Stand-in for the IDE's logger: prints each message, with its level and logger name, to the standard output.
package com.intellij.openapi.diagnostic

import java.lang.invoke.MethodHandles
import kotlin.coroutines.cancellation.CancellationException

class Logger(private val name: String) {
  fun info(message: String) = println("INFO [$name] $message")

  fun warn(message: String) = println("WARN [$name] $message")

  fun error(message: String, throwable: Throwable? = null) {
    println("ERROR [$name] $message")
    throwable?.printStackTrace(System.out)
  }

  companion object {
    fun getInstance(owner: Class<*>): Logger = Logger(owner.name)
  }
}

@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException) throw e
}
