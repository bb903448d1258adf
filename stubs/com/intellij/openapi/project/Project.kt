// Stand-in for the IDE's project: a coroutine scope and a container that creates project services on first use.
package com.intellij.openapi.project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

class Project {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * Creates unregistered classes too, unlike the IDE.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val constructor = serviceClass.declaredConstructors.single()
    constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) this else coroutineScope }.toTypedArray())
  })
}
