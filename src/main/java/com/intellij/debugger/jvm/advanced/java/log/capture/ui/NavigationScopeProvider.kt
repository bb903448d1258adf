/*
 * Project-level service that supplies the coroutine scope used for hyperlink navigation.
 */
package com.intellij.debugger.jvm.advanced.java.log.capture.ui

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
internal class NavigationScopeProvider(val cs: CoroutineScope)
