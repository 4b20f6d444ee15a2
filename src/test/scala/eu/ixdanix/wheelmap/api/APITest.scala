/*
 * Tests each API call against a local HTTP server that startStandIn starts once on a free loopback
 * port with the key "test-key". It points the endpoint and key settings at that server through
 * system properties. ConfigFactory.invalidateCaches makes later config loads read the new
 * properties, and withSettings uses the same mechanism to override settings for one block and then
 * restore them. API calls return CompletionStages: await blocks on the result, and failure returns
 * the exception the stage failed with. The proxy test also runs an external tinyproxy process and
 * reads its log.
 */
package eu.ixdanix.wheelmap.api

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.{ServerSocket, Socket}
import java.nio.file.Files
import java.util.Optional
import java.util.concurrent.{CompletionStage, ExecutionException, TimeUnit}

import scala.collection.JavaConverters._

import com.sun.net.httpserver.HttpServer
import com.typesafe.config.{ConfigException, ConfigFactory}
import eu.ixdanix.wheelmap.api.RequestModel.{BoundingBox, CategoryFilter, NodeFilter, NodeTypeFilter}
import eu.ixdanix.wheelmap.stub.StubServer
import io.circe.DecodingFailure
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/** Each call through API, as the examples make it, against the stand-in server in stubs/. */
class APITest {
  import APITest._

  @Test def nodesAreSearchedInTheBoxWithWheelchairLevelAndCategory(): Unit = {
    val berlin = BoundingBox(13.3417453687, 52.505599556059, 13.434635631302, 52.523390178425)
    val response = await(API.nodes(new NodeFilter().withBoundingBox(berlin).withWheelchair(Wheelchair.Yes)
      .withSearchQuery("Fernsehturm").withCategory(1L)))
    // categories/1/nodes/search: other categories, levels, places outside the box or not matching are left out
    assertEquals(Seq(411855495L, 100000003L), response.nodes.asScala.map(_.id))
    // The server echoes the bbox parameter back as text, so this passes only if the decoder parses
    // that text into a BoundingBox equal to berlin.
    assertEquals(Optional.of(berlin), response.conditions.boundingBox)
    assertEquals(Optional.of("Fernsehturm"), response.conditions.search)
  }

  @Test def nodesOfANodeType(): Unit = {
    val response = await(API.nodes(new NodeFilter().withNodeType(5L)))
    assertEquals(Seq(100000009L, 100000010L), response.nodes.asScala.map(_.id))
    // No q parameter was sent, so the server writes no search key, and the Optional decoder turns
    // the absent key into Optional.empty.
    assertEquals(Optional.empty(), response.conditions.search)
  }

  @Test def nodeIsUnwrappedFromItsContainer(): Unit = {
    // The server answers {"node": {...}}, and API.node must return the inner object, not the
    // wrapper.
    val node = await(API.node(411855495L))
    assertEquals(Optional.of("Fernsehturm Berlin"), node.name)
    assertEquals(Wheelchair.Yes, node.wheelchair)
    assertEquals(1L, node.nodeType.id)
    assertEquals(Optional.empty(), node.website)
  }

  @Test def categoriesWithLocaleAndPage(): Unit = {
    val response = await(API.categories(new CategoryFilter().withLocale("en").withPage(2).withPerPage(2)))
    assertEquals("en", response.conditions.locale)
    assertEquals(Seq(3L), response.categories.asScala.map(_.id))
    // Three categories with per_page 2 give num_pages (3 + 2 - 1) / 2 = 2, and page 2 holds index
    // 2 only, so item_count is 1 and item_count_total is 3.
    assertEquals(ResponseModel.Meta(2, 2, 3, 1), response.meta)
  }

  @Test def nodeTypesOfACategory(): Unit = {
    val response = await(API.nodeTypes(new NodeTypeFilter().withCategory(2L)))
    assertEquals(Seq("restaurant", "cafe"), response.nodeTypes.asScala.map(_.identifier))
  }

  @Test def failedCallsFailTheStage(): Unit = {
    // With the wrong key the server answers 401 and the plain-text body, and the stage's exception
    // message must carry that text.
    withSettings("wheelmap.api-key" -> "wrong") {
      assertTrue(failure(API.node(411855495L)).getMessage.contains("Unauthorized: a valid api_key is required"))
    }
    assertTrue(failure(API.node(1L)).getMessage.contains("Node 1 not found"))
    // a wheelchair level the model does not know
    assertTrue(failure(API.node(100000013L)).isInstanceOf[DecodingFailure])
  }

  @Test def requestUriIsLoggedWithoutTheKey(): Unit = {
    val err = System.err
    val captured = new ByteArrayOutputStream
    // The PrintStream flushes on each write, and the finally restores System.err even if the call
    // fails.
    System.setErr(new PrintStream(captured, true))
    try await(API.node(411855495L)) finally System.setErr(err)
    assertTrue(captured.toString.contains(s"Request URI: http://127.0.0.1:${server.getAddress.getPort}/api/nodes/411855495"))
    // The query holds api_key, so this checks that the key value never reaches the logged line.
    assertFalse(captured.toString.contains("test-key"))
  }

  /**
   * The annotation only sees exceptions thrown by the call itself, so the bad proxy.port must fail
   * while API.node builds the request, not inside the returned stage.
   */
  @Test(expected = classOf[ConfigException]) def mistypedSettingThrowsBeforeAStageIsReturned(): Unit =
    withSettings("proxy.port" -> "not-a-number")(API.node(411855495L))

  @Test def callsGoThroughTheHttpsProxyWithCredentials(): Unit = {
    val folder = Files.createTempDirectory("tinyproxy")
    // Binding port 0 and closing the socket at once yields a free port number for tinyproxy to
    // listen on.
    val proxyPort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    // BasicAuth sets user wheel with password chair, ConnectPort allows CONNECT only to the
    // server's port, and LogLevel Connect writes the CONNECT lines the assertion below looks for.
    val config = Files.write(folder.resolve("tinyproxy.conf"), Seq(s"Port $proxyPort", "Listen 127.0.0.1",
      "Allow 127.0.0.1", "BasicAuth wheel chair", s"ConnectPort ${server.getAddress.getPort}", "LogLevel Connect").asJava)
    val log = folder.resolve("tinyproxy.log").toFile
    // -d keeps tinyproxy in the foreground so that destroy() stops it, and its output goes to the
    // log file.
    val proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString).redirectErrorStream(true).redirectOutput(log).start()
    try {
      // Polls every 100 ms, for up to 10 seconds, until tinyproxy accepts a connection.
      val deadline = System.currentTimeMillis + 10000
      while (scala.util.Try(new Socket("127.0.0.1", proxyPort).close()).isFailure && System.currentTimeMillis < deadline)
        Thread.sleep(100)
      withSettings("proxy.host" -> "127.0.0.1", "proxy.port" -> proxyPort.toString, "proxy.user" -> "wheel",
        "proxy.password" -> "chair") {
        assertEquals(411855495L, await(API.node(411855495L)).id)
        // A CONNECT line for the server's port shows that the request was tunnelled through the
        // proxy rather than sent directly.
        assertTrue(new String(Files.readAllBytes(log.toPath)).contains(s"CONNECT 127.0.0.1:${server.getAddress.getPort}"))
        withSettings("proxy.password" -> "wrong") {
          assertTrue(failure(API.node(411855495L)).getMessage.contains("proxy rejected"))
        }
      }
    } finally proxy.destroy()
  }
}

object APITest {
  /**
   * Set by startStandIn before any test runs; tests read its port to build the expected URIs.
   */
  private var server: HttpServer = _

  @BeforeClass def startStandIn(): Unit = {
    server = StubServer.start(0, "test-key")
    System.setProperty("wheelmap.endpoint", s"http://127.0.0.1:${server.getAddress.getPort}/api")
    System.setProperty("wheelmap.api-key", "test-key")
    ConfigFactory.invalidateCaches()
  }

  @AfterClass def stopStandIn(): Unit = server.stop(0)

  def withSettings[T](settings: (String, String)*)(body: => T): T = {
    // System.setProperty returns the previous value, or null if none was set, and this is kept so
    // the finally block can restore it.
    val before = settings.map { case (key, value) => key -> System.setProperty(key, value) }
    ConfigFactory.invalidateCaches()
    try body finally {
      before.foreach {
        // A key that had no value before is cleared, not set, so later config loads do not see an
        // empty setting.
        case (key, null) => System.clearProperty(key)
        case (key, value) => System.setProperty(key, value)
      }
      ConfigFactory.invalidateCaches()
    }
  }

  /**
   * Waits at most 60 seconds, and a stage that fails throws ExecutionException wrapping its cause.
   */
  def await[T](stage: CompletionStage[T]): T = stage.toCompletableFuture.get(60, TimeUnit.SECONDS)

  def failure(stage: CompletionStage[_]): Throwable =
    // The AssertionError is not an ExecutionException, so it escapes the catch when the stage
    // succeeds.
    try { await(stage); throw new AssertionError("the stage did not fail") }
    catch { case e: ExecutionException => e.getCause }
}
