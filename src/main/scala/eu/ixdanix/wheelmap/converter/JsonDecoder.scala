package eu.ixdanix.wheelmap.converter

import java.util.Optional

import scala.collection.JavaConverters._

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
      Decoder.decodeOption[A].map(value => Optional.ofNullable(value.getOrElse(null.asInstanceOf[A])))

    implicit val wheelchairDecoder: Decoder[Wheelchair] = Decoder.decodeString.emap { value =>
      Wheelchair.values.find(_.value == value).toRight(s"Unknown wheelchair value: $value")
    }

    /** Reads the "west,south,east,north" text that BoundingBox.toString writes. */
    implicit val boundingBoxDecoder: Decoder[BoundingBox] = Decoder.decodeString.emap { value =>
      value.split(",").map(_.trim) match {
        case Array(west, south, east, north) =>
          scala.util.Try(BoundingBox(west.toDouble, south.toDouble, east.toDouble, north.toDouble)).toOption
            .toRight(s"Invalid bounding box: $value")
        case _ => Left(s"Invalid bounding box: $value")
      }
    }
  }

}
