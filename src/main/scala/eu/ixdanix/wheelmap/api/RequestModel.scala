package eu.ixdanix.wheelmap.api

/**
 * Contains all case classes used as input data for API requests.
 */

object RequestModel {


  /**
   * Defines a bounding box to filter nodes.
   */
  case class BoundingBox(west: Double, south: Double, east: Double, north: Double) {
    /**
     * Coordinates are joined in west, south, east, north order with no spaces, e.g.
     * BoundingBox(13.3, 52.4, 13.5, 52.6) gives "13.3,52.4,13.5,52.6"; `toMap` sends this string
     * as "bbox", so reordering changes the request.
     */
    override def toString(): String = {
      (west :: south :: east :: north :: Nil) mkString ","
    }
  }

  /**
   * Filter for searching nodes.
   *
   * @constructor create a new instance of `NodeFilter`
   * @param	searchQuery query to restrict the search to nodes with matching name, housenumber and street
   * @param boundingBox bounding box to restrict the search to nodes inside the box
   * @param wheelchair only return nodes with given `Wheelchair` value
   * @param categoryId only return nodes in this category
   * @param nodeTypeId only return nodes with this node type
   * @param page choose page to be retrieved
   * @param perPage define how many nodes are returned per page
   */
  case class NodeFilter private[wheelmap](private[wheelmap] val searchQuery: Option[String] = None,
                                          private[wheelmap] val boundingBox: Option[BoundingBox] = None,
                                          private[wheelmap] val wheelchair: Option[Wheelchair] = None,
                                          private[wheelmap] val categoryId: Option[Long] = None,
                                          private[wheelmap] val nodeTypeId: Option[Long] = None,
                                          page: Int = 1,
                                          perPage: Int = 200) {

    /**
     * This public constructor repeats the parameter defaults; keep both sets in step or the two
     * ways of creating a filter will differ.
     */
    def this() = this(None, None, None, None, None, 1, 200)

    /**
     * Set the search query.
     *
     * @param query name, housenumber or street of POIs
     * @return a new `NodeFilter` instance with given `query`
     */
    def withSearchQuery(query: String): NodeFilter = {
      // `copy` returns a new filter and leaves this one unchanged, so a base filter can be shared
      // and extended.
      copy(searchQuery = Some(query))
    }

    /**
     * Set the bounding box.
     *
     * @param boundingBox only return nodes inside this `BoundingBox`
     * @return a new `NodeFilter` instance with given `boundingBox`
     */
    def withBoundingBox(boundingBox: BoundingBox): NodeFilter = {
      copy(boundingBox = Some(boundingBox))
    }

    /**
     * Set the wheelchair value.
     *
     * @param wheelchair only return nodes with the given wheelchair value
     * @return a new `NodeFilter` instance with given `wheelchair` restriction
     */
    def withWheelchair(wheelchair: Wheelchair): NodeFilter = {
      copy(wheelchair = Some(wheelchair))
    }

    /**
     * Set the category ID.
     *
     * @param categoryId only return nodes with the given category id
     * @return a new `NodeFilter` instance with given `categoryId` restriction
     */
    def withCategory(categoryId: Long): NodeFilter = {
      // Category and node type are mutually exclusive here: setting one clears the other, so
      // `withNodeType(3).withCategory(2)` keeps only category 2.
      copy(categoryId = Some(categoryId), nodeTypeId = None)
    }

    /**
     * Set the node type ID.
     *
     * @param nodeTypeId only return nodes with the given node type id
     * @return a new `NodeFilter` instance with given `nodeTypeId` restriction
     */
    def withNodeType(nodeTypeId: Long): NodeFilter = {
      // Clears `categoryId` for the same reason, so the last of the two calls wins.
      copy(nodeTypeId = Some(nodeTypeId), categoryId = None)
    }

    /**
     * Set the page to be retrieved.
     *
     * @param page number of the page to retrieve
     * @return a new `NodeFilter` instance with given `page` number
     */
    def withPage(page: Int): NodeFilter = {
      // No range check: zero, negative or oversized values are passed through as given.
      copy(page = page)
    }

    /**
     * Set number of nodes to be retrieved per page.
     *
     * @param perPage number of nodes per page
     * @return a new `NodeFilter` instance with given nodes per page `perPage`
     */
    def withPerPage(perPage: Int): NodeFilter = {
      copy(perPage = perPage)
    }

    private[wheelmap] def toMap: Map[String,String] = {
      // "page" and "per_page" are always present; each optional field adds its key only when it is
      // `Some`, so unset filters send no parameter at all.
      Map("page" -> page.toString, "per_page" -> perPage.toString) ++
        searchQuery.map("q" -> _) ++
        boundingBox.map("bbox" -> _.toString) ++
        wheelchair.map("wheelchair" -> _.value)
    }

  }

  /**
   * Filter for retrieving categories
   *
   * @constructor create a new instance of `CategoryFilter`
   * @param locale language of the result, as ISO 639-1 entity (e.g. "en", "de", "fr")
   * @param page page to retrieve
   * @param perPage number of categories per page
   */
  case class CategoryFilter private[wheelmap]
    (locale: String = "de",
     page: Int = 1,
     perPage: Int = 200) {

    /**
     * Repeats the defaults of the parameter list; change both together.
     */
    def this() = this("de", 1, 200)

    /**
     * Set the language of the result, as ISO 639-1 entity (e.g. "en", "de", "fr").
     *
     * @param locale language locale
     * @return a new `CategoryFilter` instance with given locale
     */
    def withLocale(locale: String): CategoryFilter = {
      // The locale string is not checked against ISO 639-1 and is sent as given.
      copy(locale = locale)
    }

    /**
     * Set the page to retrieve
     *
     * @param page number of page to retrieve
     * @return a new `CategoryFilter` instance with given page
     */
    def withPage(page: Int): CategoryFilter = {
      copy(page = page)
    }

    /**
     * Set number of categories to be retrieved per page.
     *
     * @param perPage number of categories per page
     * @return a new `CategoryFilter` instance with given categories per page `perPage`
     */
    def withPerPage(perPage: Int): CategoryFilter = {
      copy(perPage = perPage)
    }

    private[wheelmap] def toMap: Map[String, String] = {
      // All three keys are always present, since none of the fields is optional.
      Map("locale" -> locale, "page" -> page.toString, "per_page" -> perPage.toString)
    }

  }

  /**
   * Filter to retrieve NodeTypes
   *
   * @constructor create a new instance of `NodeTypeFilter`
   * @param locale language of the result, as ISO 639-1 entity (e.g. "en", "de", "fr")
   * @param categoryId only return node types of this category
   * @param page page to retrieve
   * @param perPage number of node types per page
   */
  case class NodeTypeFilter private[wheelmap]
    (locale: String = "de",
     private[wheelmap] val categoryId: Option[Long] = None,
     page: Int = 1,
     perPage: Int = 200) {

    /**
     * Repeats the defaults of the parameter list; change both together.
     */
    def this() = this("de", None, 1, 200)

    /**
     * Set the language of the result, as ISO 639-1 entity (e.g. "en", "de", "fr").
     *
     * @param locale language locale
     * @return a new `NodeTypeFilter` instance with given locale
     */
    def withLocale(locale: String): NodeTypeFilter = {
      copy(locale = locale)
    }

    /**
     * Set the category ID
     *
     * @param categoryId only return node types of this category
     * @return a new `NodeTypeFilter` instance with given category id
     */
    def withCategory(categoryId: Long): NodeTypeFilter = {
      // A later call replaces the earlier category instead of adding to it.
      copy(categoryId = Some(categoryId))
    }

    /**
     * Set the page to retrieve
     *
     * @param page number of page to retrieve
     * @return a new `NodeTypeFilter` instance with given page
     */
    def withPage(page: Int): NodeTypeFilter = {
      copy(page = page)
    }

    /**
     * Set number of node types to be retrieved per page.
     *
     * @param perPage number of node types per page
     * @return a new `NodeTypeFilter` instance with given node types per page `perPage`
     */
    def withPerPage(perPage: Int): NodeTypeFilter = {
      copy(perPage = perPage)
    }

    private[wheelmap] def toMap: Map[String, String] = {
      Map("locale" -> locale, "page" -> page.toString, "per_page" -> perPage.toString)
    }
  }

}
