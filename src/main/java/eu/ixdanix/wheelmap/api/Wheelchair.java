/*
 * Maps each wheelchair access level to its lowercase string in value.
 */
package eu.ixdanix.wheelmap.api;

public enum Wheelchair {
	Yes("yes"), No("no"), Limited("limited"), Unknown("unknown");
	public final String value;

	private Wheelchair(String value) {
		this.value = value;
	}
}
