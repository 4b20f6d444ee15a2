/*
 * Searches for nodes that match a bounding box, wheelchair value Yes, a search text and category
 * 1, then prints the result or the exception's stack trace.
 */
package eu.ixdanix.wheelmap.examples;

import eu.ixdanix.wheelmap.api.API;
import eu.ixdanix.wheelmap.api.RequestModel;
import eu.ixdanix.wheelmap.api.ResponseModel;
import eu.ixdanix.wheelmap.api.Wheelchair;

public class NodesExample {
	public static void main(String[] args) {
		API.nodes(new RequestModel.NodeFilter()
				.withBoundingBox(new RequestModel.BoundingBox(13.3417453687, 52.505599556059, 13.434635631302, 52.523390178425))
				.withWheelchair(Wheelchair.Yes)
				.withSearchQuery("Fernsehturm")
				.withCategory(1L))
			.whenComplete((response, e) -> {
				if (response != null) {
					// Prints the returned nodes one per line, in the order the response lists
					// them.
					for (ResponseModel.Node node : response.nodes()) {
						System.out.println(node);
					}
				} else {
					e.printStackTrace();
				}
			});
	}
}
