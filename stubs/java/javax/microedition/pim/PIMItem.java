/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	void addString(int field, int attributes, String value);

	void addStringArray(int field, int attributes, String[] value);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);

	int countValues(int field);

	void commit() throws PIMException;
}
