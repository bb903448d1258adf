// Stand-in for the IDE's threading assertions.
package com.intellij.util.concurrency

import com.intellij.openapi.application.ReadAction

object ThreadingAssertions {
  fun assertNoReadAccess() = check(!ReadAction.readAccess.get()) { "Must not be called inside a read action" }
}
