/*
 * Immutable case classes describing category, node and node-type responses, where each list
 * response pairs a conditions record, the shared Meta paging record and a java.util.List of items.
 * Fields that may be absent use java.util.Optional rather than Scala's Option.
 */
package eu.ixdanix.wheelmap.api

import java.util.{List, Optional}

import eu.ixdanix.wheelmap.api.RequestModel.BoundingBox

object ResponseModel {
  case class Category(id: Long, identifier: String)
  case class LocalizedCategory(id: Long, identifier: String, localizedName: String)
  case class CategoryResponseConditions(format: String, page: Long, perPage: Long, locale: String)
  case class CategoryResponse(conditions: CategoryResponseConditions, meta: Meta, categories: List[Category])

  /**
   * Reuses the request-side BoundingBox type; the box and the search term are each Optional, so
   * either, both or neither may be present.
   */
  case class NodesResponseConditions(page: Long, perPage: Long, format: String, boundingBox: Optional[BoundingBox], search: Optional[String])
  case class Meta(page: Long, numPages: Long, itemCountTotal: Long, itemCount: Long)
  case class NodesResponse(conditions: NodesResponseConditions, meta: Meta, nodes: List[Node])

  case class NodeType(id: Long, identifier: String)
  case class LocalizedNodeType(id: Long, identifier: String, categoryId: Long, category: Category, icon: String, localizedName: String)
  case class NodeTypeResponseConditions(format: String, page: Long, perPage: Long, locale: String)
  case class NodeTypeResponse(conditions: NodeTypeResponseConditions, meta: Meta, nodeTypes: List[NodeType])

  /**
   * Visible only inside the wheelmap package; wraps exactly one Node, unlike NodesResponse, which
   * carries a list.
   */
  private[wheelmap] case class NodeContainer(node: Node)
  /**
   * Only id, coordinates, type, category and wheelchair are required; name, description, address
   * and contact fields are Optional.
   */
  case class Node(id: Long, lat: Double, lon: Double, nodeType: NodeType, category: Category,
      name: Optional[String], wheelchair: Wheelchair, wheelChairDescription: Optional[String], street: Optional[String],
      housenumber: Optional[String], city: Optional[String], postcode: Optional[String], phone: Optional[String],
      website: Optional[String])
}
