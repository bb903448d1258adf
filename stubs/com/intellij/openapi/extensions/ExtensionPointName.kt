// Stand-in for the IDE's extension points: the extensions that each META-INF/plugin.xml on the class path
// registers, plus those registered at run time.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  private val registered = CopyOnWriteArrayList<T>()

  private val declared: List<T> by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val extensions = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        .getElementsByTagName("extensions")
      (0 until extensions.length).map { extensions.item(it) as Element }.flatMap { group ->
        val children = group.childNodes
        (0 until children.length).map { children.item(it) }.filterIsInstance<Element>()
          .filter { "${group.getAttribute("defaultExtensionNs")}.${it.tagName}" == name }
      }
    }.map {
      @Suppress("UNCHECKED_CAST")
      Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T
    }
  }

  val extensionList: List<T> get() = declared + registered

  fun registerExtension(extension: T) {
    registered += extension
  }
}
