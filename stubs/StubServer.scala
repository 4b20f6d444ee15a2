/*
 * Serves /api on the loopback address from places.json, which is parsed once at start. Every
 * request whose api_key differs from the given key gets 401 in plain text. Node paths filter by
 * category, node type, case-insensitive q over name, street and housenumber, bbox and wheelchair.
 * Lists are paged with page 1 and per_page 200 as defaults, and other errors while answering
 * become 400.
 */
package eu.ixdanix.wheelmap.stub

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8

import scala.io.Source
import scala.util.Try
import scala.util.control.NonFatal

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

/** Stand-in for the remote wheelmap API server, which can't be reached from here. It answers the GET
  * paths that API.scala composes under /api, from its own data file (places.json), with the
  * filtering, paging and API key check done for real.
  *
  * Start: StubServer PORT API_KEY (PORT 0 takes a free port).
  */
object StubServer {

  def main(args: Array[String]): Unit = {
    val server = start(args(0).toInt, args(1))
    println(s"Stand-in API server on http://127.0.0.1:${server.getAddress.getPort}/api")
  }

  def start(port: Int, apiKey: String): HttpServer = {
    val data = parse(Source.fromResource("places.json", getClass.getClassLoader).mkString).fold(throw _, identity)
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/api", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath.stripPrefix("/api").split("/").filter(_.nonEmpty).toList
      val params = Option(exchange.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map { pair =>
        pair.split("=", 2).map(URLDecoder.decode(_, "UTF-8")) match {
          case Array(key, value) => key -> value
          case Array(key) => key -> ""
        }
      }.toMap
      val (status, body) =
        if (!params.get("api_key").contains(apiKey)) 401 -> "Unauthorized: a valid api_key is required"
        else try answer(data, path, params) catch { case NonFatal(e) => 400 -> s"Bad request: ${e.getMessage}" }
      val bytes = body.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", if (status == 200) "application/json" else "text/plain")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    server
  }

  private object Id {
    def unapply(segment: String): Option[Long] = Try(segment.toLong).toOption
  }

  private def field(json: Json, names: String*): Json =
    names.foldLeft(json)((inner, name) => inner.asObject.flatMap(_(name)).getOrElse(Json.Null))

  private def long(json: Json, names: String*): Long = field(json, names: _*).asNumber.flatMap(_.toLong).get

  private def double(json: Json, name: String): Double = field(json, name).asNumber.get.toDouble

  private def text(json: Json, name: String): String = field(json, name).asString.getOrElse("")

  private def answer(data: Json, path: List[String], params: Map[String, String]): (Int, String) = {
    def list(key: String) = field(data, key).asArray.get
    val nodes = list("nodes")
    path match {
      case List("nodes", Id(id)) =>
        nodes.find(long(_, "id") == id).fold(404 -> s"Node $id not found")(node => 200 -> Json.obj("node" -> node).noSpaces)
      case "nodes" :: search => nodesPage(nodes, search, params)
      case "categories" :: Id(category) :: "nodes" :: search =>
        nodesPage(nodes.filter(long(_, "category", "id") == category), search, params)
      case "node_types" :: Id(nodeType) :: "nodes" :: search =>
        nodesPage(nodes.filter(long(_, "node_type", "id") == nodeType), search, params)
      case List("categories") => localizedPage(list("categories"), "categories", params)
      case List("node_types") => localizedPage(list("node_types"), "node_types", params)
      case List("categories", Id(category), "node_types") =>
        localizedPage(list("node_types").filter(long(_, "category_id") == category), "node_types", params)
      case _ => 404 -> s"Not found: /${path.mkString("/")}"
    }
  }

  private def nodesPage(nodes: Vector[Json], search: List[String], params: Map[String, String]): (Int, String) = {
    val query = search match {
      case Nil => None
      case List("search") => params.get("q").map(_.toLowerCase)
      case _ => return 404 -> s"Not found: ${search.mkString("/")}"
    }
    val boundingBox = params.get("bbox").map(_.split(",").map(_.trim.toDouble))
    val matching = nodes.filter { node =>
      query.forall(q => Seq("name", "street", "housenumber").exists(text(node, _).toLowerCase.contains(q))) &&
        boundingBox.forall { case Array(west, south, east, north) =>
          double(node, "lon") >= west && double(node, "lon") <= east &&
            double(node, "lat") >= south && double(node, "lat") <= north
        } &&
        params.get("wheelchair").forall(_ == text(node, "wheelchair"))
    }
    val conditions = params.get("bbox").map("bounding_box" -> Json.fromString(_)).toSeq ++
      params.get("q").map("search" -> Json.fromString(_))
    page(matching, "nodes", conditions, params)
  }

  private def localizedPage(items: Vector[Json], key: String, params: Map[String, String]): (Int, String) =
    page(items, key, Seq("locale" -> Json.fromString(params.getOrElse("locale", "en"))), params)

  private def page(items: Vector[Json], key: String, conditions: Seq[(String, Json)],
                   params: Map[String, String]): (Int, String) = {
    val page = params.get("page").fold(1)(_.toInt)
    val perPage = params.get("per_page").fold(200)(_.toInt)
    require(page >= 1 && perPage >= 1, "page and per_page must be positive")
    val slice = items.slice((page - 1) * perPage, page * perPage)
    val numbers = Seq("page" -> Json.fromInt(page), "per_page" -> Json.fromInt(perPage))
    200 -> Json.obj(
      "conditions" -> Json.fromFields(numbers ++ Seq("format" -> Json.fromString("json")) ++ conditions),
      "meta" -> Json.obj(
        "page" -> Json.fromInt(page),
        "num_pages" -> Json.fromInt((items.size + perPage - 1) / perPage),
        "item_count_total" -> Json.fromInt(items.size),
        "item_count" -> Json.fromInt(slice.size)),
      key -> Json.fromValues(slice)).noSpaces
  }

}
