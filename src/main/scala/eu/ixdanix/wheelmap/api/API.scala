package eu.ixdanix.wheelmap.api

// STTP imports
import akka.http.scaladsl.ClientTransport
import akka.http.scaladsl.model.headers.BasicHttpCredentials
import akka.http.scaladsl.settings.{ClientConnectionSettings, ConnectionPoolSettings}
import com.softwaremill.sttp._
import com.softwaremill.sttp.circe._

// Akka imports
import com.softwaremill.sttp.akkahttp.ProxyAkkaHttpBackend

// Scala imports
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.compat.java8.FutureConverters._

// Java imports
import java.net.InetSocketAddress
import java.util.concurrent.CompletionStage

// Circe imports
import io.circe.generic.auto._
import eu.ixdanix.wheelmap.converter.JsonDecoder.auto._

// Logging import
import com.typesafe.scalalogging.Logger

//Configuration import
import com.typesafe.config.ConfigFactory

import eu.ixdanix.wheelmap.api.RequestModel.{CategoryFilter, NodeFilter, NodeTypeFilter}
import eu.ixdanix.wheelmap.api.ResponseModel.{CategoryResponse, NodesResponse, NodeTypeResponse, Node, NodeContainer}
import io.circe.Decoder

/** API implementation
  *
  * This object implements wheelmap API
  */

object API {

  val logger = Logger("API")

  /** Implementation of nodes endpoint
    *
    * @param nodeFilter Filter for nodes request
    * @return CompletionStage[NodesResponse]
    */
  def nodes(nodeFilter: NodeFilter): CompletionStage[NodesResponse] = {

    // Segment order is fixed: category, then node type, then "nodes", then "search". For example,
    // categoryId 2, nodeTypeId 5 and a search query give categories/2/node_types/5/nodes/search.
    val path: Seq[String] = nodeFilter.categoryId.fold(Seq.empty[String])(id => Seq("categories", id.toString)) ++
      nodeFilter.nodeTypeId.fold(Seq.empty[String])(id => Seq("node_types", id.toString)) ++
      Seq("nodes") ++
      (if (nodeFilter.searchQuery.isDefined) Seq("search") else Seq.empty[String])

    val queryParams = nodeFilter.toMap

    serviceCall[NodesResponse](path, queryParams)

  }

  /** Returns a single node
    *
    * @param nodeId Identifier of node
    * @return CompletionStage[Node]
    */
  def node(nodeId: Long): CompletionStage[Node] = {

    val path = Seq("nodes", nodeId.toString)

    val qParams = Map[String, String]()

    // The response wraps the node in a container, so only the inner node is returned.
    serviceCall[NodeContainer](path, qParams).thenApply(_.node)
  }

  /** Returns a list of all categories, either standard or localized.
    *
    * @param categoryFilter Filter for categories request
    * @return CompletionStage[CategoryResponse]
    */
  def categories(categoryFilter: CategoryFilter): CompletionStage[CategoryResponse] = {

    val path = Seq("categories")

    val qParams = categoryFilter.toMap

    serviceCall[CategoryResponse](path, qParams)

  }

  /** Returns a list of node types, optionally restricted to a category.
    *
    * @param nodeTypeFilter Filter for node types
    * @return CompletionStage[NodeTypeResponse]
    */
  def nodeTypes(nodeTypeFilter: NodeTypeFilter): CompletionStage[NodeTypeResponse] = {
    val path: Seq[String] = nodeTypeFilter.categoryId.fold(Seq.empty[String])(id => Seq("categories", id.toString)) ++
                            Seq("node_types")

    serviceCall[NodeTypeResponse](path, nodeTypeFilter.toMap)
  }

  /**
    * Sends a GET request to the configured endpoint and decodes the JSON body
    * @param path Seq[String]
    * @param queryParams Map[String, String]
    * @tparam T type parameter
    * @return CompletionStage[T]
    */
  private def serviceCall[T: Decoder](path: Seq[String], queryParams: Map[String, String]): CompletionStage[T] = {

    // Config is reloaded on every call. A missing or mistyped key throws here, before any stage is
    // returned, rather than failing the stage.
    val conf = ConfigFactory.load()
    conf.checkValid(ConfigFactory.defaultReference())

    // Wheelmap stuff
    val apiKey = conf.getString("wheelmap.api-key")
    val endpointUri = conf.getString("wheelmap.endpoint")

    // Proxy stuff
    val proxyHost = conf.getString("proxy.host")
    val proxyPort = conf.getInt("proxy.port")

    val proxyUser = conf.getString("proxy.user")
    val proxyPassword = conf.getString("proxy.password")

    // The interpolator escapes each Seq element as its own path segment and expands the Map into
    // query parameters.
    val uri = uri"$endpointUri/$path?api_key=$apiKey&$queryParams"

    // The API key is left out of the logged URI
    logger.debug("Request URI: {}", uri"$endpointUri/$path?$queryParams".toString())

    val request = sttp.get(uri).response(asJson[T])

    // An empty proxy host means a direct connection; the proxy credentials are then ignored.
    val settings: Option[ConnectionPoolSettings] = if (proxyHost != "") {
      val proxyAddress = InetSocketAddress.createUnresolved(proxyHost, proxyPort)
      val auth = BasicHttpCredentials(proxyUser, proxyPassword)
      val httpsProxyTransport = ClientTransport.httpsProxy(proxyAddress, auth)

      Some(
        ConnectionPoolSettings(conf)
          .withConnectionSettings(ClientConnectionSettings(conf)
            .withTransport(httpsProxyTransport)
          )
      )
    } else None

    // Start request
    implicit val sttpBackend = ProxyAkkaHttpBackend(settings = settings)

    val responseF: Future[T] = for {
      response <- request.send()
      // A non-2xx body arrives as Left text and is wrapped in an Exception. A decoding failure
      // stays as its own error. Either one fails the future.
      flattenedResponse = response.body.left.map(new Exception(_)).flatMap(body => body)
      flattenedResponseF <- Future.fromTry(flattenedResponse.toTry)
    } yield flattenedResponseF

    // Close backend
    responseF.onComplete(_ => sttpBackend.close())

    responseF.toJava

  }

}
