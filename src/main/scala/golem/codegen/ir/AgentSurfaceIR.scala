/*
 * Plain data describing agents for code generation: names, constructor and method parameters, a
 * mode string, and config fields keyed by path. Every type is held as source text, not as a parsed
 * type.
 */
package golem.codegen.ir

object AgentSurfaceIR {

  final case class AgentSurface(
    traitFqn: String,
    packageName: String,
    simpleName: String,
    typeName: String,
    constructor: ConstructorSurface,
    metadata: AgentMetadataSurface,
    methods: List[MethodSurface],
    configFields: List[ConfigFieldSurface]
  )

  final case class AgentMetadataSurface(mode: String)

  final case class ConfigFieldSurface(path: List[String], typeExpr: String)

  final case class ConstructorSurface(params: List[ParamSurface])

  /**
   * principalParams pairs with params by position; the tests show that a method whose list length
   * differs from params produces no output.
   */
  final case class MethodSurface(
    name: String,
    params: List[ParamSurface],
    principalParams: List[Boolean],
    returnTypeExpr: String
  )

  final case class ParamSurface(name: String, typeExpr: String)
}
