// Stand-in for the IDE's extension points: the extensions that each META-INF/plugin.xml on the class path
// registers, plus those registered at run time.
package com.intellij.openapi.extensions

import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

class ExtensionPointName<T : Any>(val name: String) {
  private val registered = CopyOnWriteArrayList<T>()

  private val declared: List<T> by lazy {
    val implementations = "//extensions[@defaultExtensionNs='${name.substringBeforeLast('.')}']/${name.substringAfterLast('.')}/@implementation"
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val nodes = XPathFactory.newInstance().newXPath().evaluate(implementations, InputSource(url.toString()), XPathConstants.NODESET) as NodeList
      @Suppress("UNCHECKED_CAST")
      (0 until nodes.length).map { Class.forName(nodes.item(it).nodeValue).getDeclaredConstructor().newInstance() as T }
    }
  }

  val extensionList: List<T> get() = declared + registered

  fun registerExtension(extension: T) {
    registered += extension
  }
}
