// Stand-in for the IDE's threading annotations (documentation only).
package com.intellij.util.concurrency.annotations

annotation class RequiresReadLock

annotation class RequiresReadLockAbsence
