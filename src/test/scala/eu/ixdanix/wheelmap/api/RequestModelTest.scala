/*
 * Checks NodeFilter: setting a category drops the node type and the reverse, and toMap always
 * sends page 1 and per_page 200 plus only the filters that were set.
 */
package eu.ixdanix.wheelmap.api

import eu.ixdanix.wheelmap.api.RequestModel.NodeFilter
import org.junit.Assert._
import org.junit.Test

class RequestModelTest {

  @Test def categoryAndNodeTypeClearEachOther(): Unit = {
    val byCategory = new NodeFilter().withNodeType(3L).withCategory(2L)
    assertEquals((Some(2L), None), (byCategory.categoryId, byCategory.nodeTypeId))
    val byNodeType = byCategory.withNodeType(3L)
    assertEquals((None, Some(3L)), (byNodeType.categoryId, byNodeType.nodeTypeId))
  }

  @Test def unsetFiltersSendNoParameter(): Unit = {
    // withCategory adds no entry to the map.
    assertEquals(Map("page" -> "1", "per_page" -> "200"), new NodeFilter().withCategory(2L).toMap)
    assertEquals(Map("page" -> "1", "per_page" -> "200", "wheelchair" -> "limited"),
      new NodeFilter().withWheelchair(Wheelchair.Limited).toMap)
  }
}
