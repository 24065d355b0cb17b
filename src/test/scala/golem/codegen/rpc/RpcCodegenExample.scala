/*
 * Builds three agents by hand and passes them to RpcCodegen.generate, along with one client object
 * that already exists. It then prints each generated file's path and content, followed by any
 * warnings. Counter is durable and has a two-parameter constructor, config fields and a
 * principal-flagged parameter. Echo has an empty package and no constructor parameters, and it
 * returns a plain String.
 */
package golem.codegen.rpc

import golem.codegen.discovery.SourceDiscovery.ExistingObject
import golem.codegen.ir.AgentSurfaceIR._

/** Runs the generator as a caller would and prints what it returns. */
object RpcCodegenExample {

  def main(args: Array[String]): Unit = {
    val counter = AgentSurface(
      traitFqn = "demo.agents.Counter",
      packageName = "demo.agents",
      simpleName = "Counter",
      typeName = "counter",
      constructor = ConstructorSurface(List(ParamSurface("name", "String"), ParamSurface("start", "Int"))),
      metadata = AgentMetadataSurface("durable"),
      methods = List(
        MethodSurface("reset", Nil, Nil, "Future[Unit]"),
        MethodSurface("increment", List(ParamSurface("by", "Int")), List(false), "scala.concurrent.Future[Int]"),
        MethodSurface(
          "transfer",
          List(ParamSurface("caller", "Principal"), ParamSurface("to", "String"), ParamSurface("amount", "Int")),
          List(true, false, false),
          "Future[Boolean]"
        )
      ),
      configFields = List(ConfigFieldSurface(List("db", "host"), "String"), ConfigFieldSurface(List("limit"), "Int"))
    )
    val echo = AgentSurface(
      traitFqn = "Echo",
      packageName = "",
      simpleName = "Echo",
      typeName = "echo",
      constructor = ConstructorSurface(Nil),
      metadata = AgentMetadataSurface("ephemeral"),
      methods = List(MethodSurface("echo", List(ParamSurface("text", "String")), List(false), "String")),
      configFields = Nil
    )
    // The copy keeps Echo's methods, mode and typeName "echo" and changes only the names. Because
    // LegacyClient already exists in the same package, this agent is expected to produce a warning
    // instead of a file.
    val legacy = echo.copy(traitFqn = "demo.agents.Legacy", packageName = "demo.agents", simpleName = "Legacy")

    val result = RpcCodegen.generate(
      List(counter, echo, legacy),
      Seq(ExistingObject("demo.agents", "LegacyClient"))
    )
    result.files.foreach { file =>
      println(s"=== ${file.relativePath}")
      println(file.content)
    }
    // Warnings print only after every file, so they appear at the end of the output.
    result.warnings.foreach(w => println(s"warning: ${w.message}"))
  }
}
