/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
