/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {
	public UnsupportedFieldException(String message) {
		super(message);
	}
}
