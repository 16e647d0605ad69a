/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int ADDR = 100;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int ORG = 109;

	int ATTR_HOME = 8;

	int NAME_FAMILY = 0;
	int NAME_GIVEN = 1;

	int ADDR_POBOX = 0;
	int ADDR_EXTRA = 1;
	int ADDR_STREET = 2;
	int ADDR_LOCALITY = 3;
	int ADDR_REGION = 4;
	int ADDR_POSTALCODE = 5;
	int ADDR_COUNTRY = 6;
}
