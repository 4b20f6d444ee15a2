/*
 * Requests the categories with locale "de" and prints the response once the future completes, or
 * prints the exception's stack trace when no response arrives.
 */
package eu.ixdanix.wheelmap.examples;

import eu.ixdanix.wheelmap.api.API;
import eu.ixdanix.wheelmap.api.RequestModel;

public class CategoriesExample {
	public static void main(String[] args) {
		API.categories(new RequestModel.CategoryFilter().withLocale("de")).whenComplete((response, e) -> { 
			if (response != null) {
				System.out.println(response);
			} else {
				e.printStackTrace();
			}
		});
	}
}
