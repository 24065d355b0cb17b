/*
 * JUnit tests for RpcCodegen. Each builds agents through a helper with defaults, runs the
 * generator, requires every emitted file to parse as Scala 2.13 with scalameta, and then checks
 * substrings of the output. They cover file paths per package, skipping agents whose client object
 * exists, remote method wrappers, constructor variants by mode and config, and stripping one
 * Future from a type.
 */
package golem.codegen.rpc

import golem.codegen.discovery.SourceDiscovery.ExistingObject
import golem.codegen.ir.AgentSurfaceIR._
import org.junit.Assert._
import org.junit.Test

import scala.meta._

class RpcCodegenTest {

  /**
   * The fully qualified name joins package and name with a dot unless the package is empty.
   * typeName is the lowercased name, so ("a.b", "Shop") gives a.b.Shop and "shop".
   */
  private def agent(
    pkg: String,
    name: String,
    ctor: List[ParamSurface] = Nil,
    mode: String = "durable",
    methods: List[MethodSurface] = List(MethodSurface("ping", Nil, Nil, "Future[Unit]")),
    config: List[ConfigFieldSurface] = Nil
  ): AgentSurface =
    AgentSurface(
      if (pkg.isEmpty) name else s"$pkg.$name",
      pkg,
      name,
      name.toLowerCase,
      ConstructorSurface(ctor),
      AgentMetadataSurface(mode),
      methods,
      config
    )

  // Generates the agents' clients and checks that each one parses as Scala.
  private def generate(agents: List[AgentSurface], existing: Seq[ExistingObject] = Nil): RpcCodegen.Result = {
    val result = RpcCodegen.generate(agents, existing)
    // get throws on a parse failure, so a malformed file fails the test before any content check
    // runs.
    result.files.foreach(f => dialects.Scala213(f.content).parse[Source].get)
    result
  }

  private def contentOf(agents: AgentSurface*): String =
    // Joining all files lets assertions search every file at once, though they cannot then tell
    // which file holds a match.
    generate(agents.toList).files.map(_.content).mkString("\n")

  private def assertHas(content: String, parts: String*): Unit =
    parts.foreach(p => assertTrue(s"missing: $p", content.contains(p)))

  private def assertLacks(content: String, parts: String*): Unit =
    parts.foreach(p => assertFalse(s"unexpected: $p", content.contains(p)))

  @Test def writesOneClientFilePerAgent(): Unit = {
    val result = generate(List(
      agent("a.b", "Shop", List(ParamSurface("id", "String"))),
      agent("", "Root"),
      agent("a", "Pair", List(ParamSurface("x", "Int"), ParamSurface("y", "Long")))
    ))
    assertEquals(List("a/b/ShopClient.scala", "RootClient.scala", "a/PairClient.scala"), result.files.map(_.relativePath))
    assertTrue(result.warnings.isEmpty)
    // The destructuring throws a MatchError unless exactly three files come back, in the same
    // order as the agents.
    val List(shop, root, pair) = result.files.map(_.content)
    assertHas(shop, "package a.b\n", "object ShopClient ", "private type Id = String\n", "val typeName: _root_.scala.Predef.String = \"shop\"",
      "lazy val agentType: _root_.golem.runtime.AgentType[Shop, Id]")
    assertLacks(root, "package ")
    // With no constructor parameters, the id type falls back to Unit.
    assertHas(root, "object RootClient ", "private type Id = _root_.scala.Unit\n")
    // Two constructor parameters become a tuple id, and the same pair is passed along with
    // agentType.
    assertHas(pair, "private type Id = (Int, Long)\n", "(agentType, (x, y))")
  }

  @Test def skipsAgentsWhoseClientExists(): Unit = {
    val result = generate(
      List(agent("a", "Old"), agent("", "Bare"), agent("a", "New")),
      Seq(ExistingObject("a", "OldClient"), ExistingObject("", "BareClient"), ExistingObject("b", "NewClient"))
    )
    // Bare in the empty package matches ExistingObject("", "BareClient"). NewClient is listed
    // under package b, so it does not cover a.New, which is the only agent generated.
    assertEquals(List("a/NewClient.scala"), result.files.map(_.relativePath))
    assertEquals(2, result.warnings.size)
    assertTrue(result.warnings.head.message.contains("for a.Old: object a.OldClient already exists"))
    assertTrue(result.warnings(1).message.contains("for Bare: object BareClient already exists"))
  }

  @Test def generatesRemoteMethods(): Unit = {
    val p = ParamSurface("p", "Principal")
    // Principal-flagged parameters are dropped from generated signatures. reset keeps none, so its
    // input type is Unit; move keeps x and y, which are packed into Vector[Any]. broken has one
    // parameter but an empty flag list, and it appears nowhere.
    val content = contentOf(agent("a", "Svc", methods = List(
      MethodSurface("reset", List(p), List(true), "scala.concurrent.Future[Unit]"),
      MethodSurface("add", List(ParamSurface("n", "Int")), List(false), "Future[Long]"),
      MethodSurface("move", List(ParamSurface("x", "Int"), p, ParamSurface("y", "String")), List(false, true, false), "Option[Int]"),
      MethodSurface("broken", List(ParamSurface("z", "Int")), Nil, "Int")
    )))
    assertHas(content,
      "AbstractRemoteMethod[Svc, _root_.scala.Unit, Unit](resolved, \"reset\")",
      "def apply(): _root_.scala.concurrent.Future[Unit] =\n      awaitWith(())",
      "AbstractRemoteMethod[Svc, Int, Long](resolved, \"add\")",
      "def trigger(n: Int): _root_.scala.concurrent.Future[_root_.scala.Unit] =\n      triggerWith(n)",
      "AbstractRemoteMethod[Svc, _root_.scala.collection.immutable.Vector[_root_.scala.Any], Option[Int]](resolved, \"move\")",
      "def scheduleAt(x: Int, y: String, when: _root_.golem.Datetime)",
      "scheduleWith(_root_.scala.Vector[_root_.scala.Any](x, y), when)",
      "trait SvcRemote {\n    val reset: ResetRemoteMethod\n    val add: AddRemoteMethod\n    val move: MoveRemoteMethod\n  }",
      "val move = new MoveRemoteMethod(resolved)"
    )
    assertLacks(content, "p: Principal", "broken", "Broken")
  }

  @Test def emitsConstructorsByModeAndConfig(): Unit = {
    val ctor = List(ParamSurface("id", "String"))
    val config = List(ConfigFieldSurface(List("db", "host"), "String"), ConfigFieldSurface(List("port"), "Int"))
    // The config path List("db", "host") becomes an Option parameter named dbHost with a default
    // of None. Each override carries the original path.
    val durable = contentOf(agent("a", "D", ctor, "durable", config = config))
    assertHas(durable,
      "def get(id: String): DRemote",
      "def getWithConfig(id: String, dbHost: _root_.scala.Option[String] = _root_.scala.None, port: _root_.scala.Option[Int] = _root_.scala.None)",
      "ConfigOverride[String](_root_.scala.List(\"db\", \"host\"), v)",
      "def getPhantom(id: String, phantom: _root_.golem.Uuid): DRemote",
      "def newPhantom(id: String): DRemote",
      "def getPhantomWithConfig(id: String, phantom: _root_.golem.Uuid, dbHost: ",
      "getPhantomWithConfig(id, _root_.golem.HostApi.generateIdempotencyKey(), dbHost = dbHost, port = port)"
    )
    // An empty mode still produces the plain get method.
    assertHas(contentOf(agent("a", "U", mode = "")), "def get(): URemote")
    val ephemeral = contentOf(agent("a", "E", mode = "ephemeral"))
    assertHas(ephemeral, "def getPhantom(phantom: _root_.golem.Uuid): ERemote", "def newPhantom(): ERemote")
    // Ephemeral agents get only the phantom constructors, with no get and no config variants.
    assertLacks(ephemeral, "def get(", "WithConfig")
  }

  @Test def unwrapsOnlyASingleFuture(): Unit = {
    assertEquals("Int", RpcCodegen.unwrapFutureType("Future[Int]"))
    assertEquals("List[String]", RpcCodegen.unwrapFutureType("_root_.scala.concurrent.Future[List[String]]"))
    // The type lambda inside the brackets comes back intact, so only the outer Future is removed.
    assertEquals("[X] =>> List[X]", RpcCodegen.unwrapFutureType("Future[[X] =>> List[X]]"))
    // Types not wrapped in Future are returned unchanged.
    assertEquals("Option[Int]", RpcCodegen.unwrapFutureType("Option[Int]"))
    assertEquals("Either[String, Int]", RpcCodegen.unwrapFutureType("Either[String, Int]"))
    // Input with no closing bracket is returned as given.
    assertEquals("Future[", RpcCodegen.unwrapFutureType("Future["))
  }
}
