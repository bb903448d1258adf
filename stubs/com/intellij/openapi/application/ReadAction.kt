// Stand-in for the IDE's read actions and UI dispatcher: a read action runs in place, marking the thread as
// reading; the EDT is the Swing event thread.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

object ReadAction {
  internal val readAccess: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

  fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)

  class NonBlockingReadAction<T>(private val task: Callable<T>) {
    fun executeSynchronously(): T {
      readAccess.set(true)
      try {
        return task.call()
      }
      finally {
        readAccess.set(false)
      }
    }
  }
}

private val edtDispatcher = Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineContext get() = edtDispatcher
