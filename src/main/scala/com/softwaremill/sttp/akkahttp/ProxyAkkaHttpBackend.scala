package com.softwaremill.sttp.akkahttp

import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.stream.scaladsl.Source
import akka.util.ByteString
import com.softwaremill.sttp.SttpBackend

import scala.concurrent.Future

/** The sttp Future backend of akka-http, sending with the given connection pool settings (they carry
  * the proxy transport), or with the default ones when None.
  */
object ProxyAkkaHttpBackend {

  def apply(settings: Option[ConnectionPoolSettings]): SttpBackend[Future, Source[ByteString, Any]] =
    AkkaHttpBackend(customConnectionPoolSettings = settings)

}
