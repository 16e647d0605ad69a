/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	void close() throws PIMException;

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

	int stringArraySize(int stringArrayField);
}
