package eu.ixdanix.wheelmap.converter

import java.util.Optional

import scala.collection.JavaConverters._
import scala.util.Try

import eu.ixdanix.wheelmap.api.Wheelchair
import eu.ixdanix.wheelmap.api.RequestModel.BoundingBox
import io.circe.Decoder
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.decoding.ConfiguredDecoder
import shapeless.Lazy

/** Decoders for what the response model holds and generic derivation alone can't read: Java
  * collections, Java enums, the bounding box text, and the server's snake_case keys.
  */
object JsonDecoder {

  /** Case classes are read from the server's snake_case keys (per_page, num_pages, node_type, ...). */
  trait SnakeCaseDecoders {
    implicit val configuration: Configuration = Configuration.default.withSnakeCaseMemberNames

    implicit def snakeCaseDecoder[A](implicit decoder: Lazy[ConfiguredDecoder[A]]): Decoder[A] = decoder.value
  }

  /** Imported beside io.circe.generic.auto._; the decoders below take precedence over the derived ones. */
  object auto extends SnakeCaseDecoders {

    implicit def javaListDecoder[A: Decoder]: Decoder[java.util.List[A]] =
      Decoder.decodeList[A].map(_.asJava)

    /** An absent key or a null gives an empty Optional. */
    implicit def optionalDecoder[A: Decoder]: Decoder[Optional[A]] =
      Decoder.decodeOption[A].map(_.fold(Optional.empty[A]())(Optional.of(_)))

    implicit val wheelchairDecoder: Decoder[Wheelchair] = Decoder.decodeString.emap { value =>
      Wheelchair.values.find(_.value == value).toRight(s"Unknown wheelchair value: $value")
    }

    /** Reads the "west,south,east,north" text that BoundingBox.toString writes. */
    implicit val boundingBoxDecoder: Decoder[BoundingBox] = Decoder.decodeString.emap { value =>
      Try {
        val Array(west, south, east, north) = value.split(",").map(_.trim.toDouble)
        BoundingBox(west, south, east, north)
      }.toOption.toRight(s"Invalid bounding box: $value")
    }
  }

}
