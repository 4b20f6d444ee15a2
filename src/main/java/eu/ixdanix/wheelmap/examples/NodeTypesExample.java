/*
 * Requests the node types for category 1 with locale "de" and prints the response, or prints the
 * exception's stack trace when no response arrives.
 */
package eu.ixdanix.wheelmap.examples;

import eu.ixdanix.wheelmap.api.API;
import eu.ixdanix.wheelmap.api.RequestModel;

public class NodeTypesExample {
	public static void main(String[] args) {
		API.nodeTypes(new RequestModel.NodeTypeFilter().withLocale("de").withCategory(1L)).whenComplete((response, e) -> { 
			if (response != null) {
				System.out.println(response);
			} else {
				e.printStackTrace();
			}
		});
	}
}
