/*
 * Stand-in for the JSR-75 PIM API (no registry serves it): the members ContactAccessor calls,
 * with the constant values of the JSR-75 specification. host.AddressBook is the store behind it.
 */
package javax.microedition.pim;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	/**
	 * Always the host.AddressBook store here, never a platform one.
	 */
	public static synchronized PIM getInstance() {
		if (instance == null) {
			try {
				instance = (PIM) Class.forName("host.AddressBook").newInstance();
			} catch (Exception e) {
				throw new SecurityException("no address book: " + e);
			}
		}
		return instance;
	}

	public abstract String[] listPIMLists(int pimListType);

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

	public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;
}
