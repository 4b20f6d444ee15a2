/*
 * Requests one node by its numeric id and prints it, or prints the stack trace when none arrives.
 */
package eu.ixdanix.wheelmap.examples;

import eu.ixdanix.wheelmap.api.API;

public class NodeExample {
	public static void main(String[] args) {
		API.node(411855495L).whenComplete((node, e) -> {
			if (node != null) {
				System.out.println(node);
			} else {
				e.printStackTrace();
			}
		});
	}
}
