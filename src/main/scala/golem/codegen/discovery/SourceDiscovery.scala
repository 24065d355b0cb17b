/*
 * Names an object by its package and simple name.
 */
package golem.codegen.discovery

object SourceDiscovery {

  final case class ExistingObject(pkg: String, name: String)
}
