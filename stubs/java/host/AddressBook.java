/*
 * Stand-in for the phone's address book behind the JSR-75 PIM API: two contact lists, "Phone" and
 * "SIM", with the fields FORMATTED_NAME, NAME, ADDR (all elements) and ORG. The contacts are kept
 * in the file contacts.db of the phone folder (host.Phone), seeded from host/contacts.txt.
 */
package host;

import java.io.*;
import java.util.*;

import javax.microedition.pim.*;

public class AddressBook extends PIM {
	static final String[] LISTS = { "Phone", "SIM" };
	static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.NAME, Contact.ADDR, Contact.ORG };

	/** All contacts of both lists, in the order they were committed. */
	final List<Item> contacts = new ArrayList<Item>();
	private final File file = new File(Phone.dir(), "contacts.db");

	public AddressBook() throws IOException {
		if (file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				for (int n = in.readInt(); n > 0; n--) {
					Item item = new Item(in.readUTF());
					for (int f = in.readInt(); f > 0; f--) {
						int field = in.readInt();
						for (int v = in.readInt(); v > 0; v--) {
							String[] value = new String[in.readInt()];
							for (int i = 0; i < value.length; i++) value[i] = in.readBoolean() ? in.readUTF() : null;
							item.values(field).add(value);
						}
					}
					contacts.add(item);
				}
			} finally {
				in.close();
			}
		} else {
			// list|formatted name|street element|postal code|city|country
			BufferedReader seed = new BufferedReader(new InputStreamReader(
					AddressBook.class.getResourceAsStream("/host/contacts.txt"), "UTF-8"));
			for (String line; (line = seed.readLine()) != null;) {
				String[] p = line.split("\\|", -1);
				if (p.length < 6) continue;
				Item item = new Item(p[0]);
				item.addString(Contact.FORMATTED_NAME, 0, p[1]);
				if (p[2].length() > 0) item.addStringArray(Contact.ADDR, Contact.ATTR_HOME,
						new String[] { null, null, p[2], p[4], null, p[3], p[5] });
				contacts.add(item);
			}
			seed.close();
			save();
		}
	}

	synchronized void save() throws IOException {
		file.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(contacts.size());
			for (Item item : contacts) {
				out.writeUTF(item.list);
				out.writeInt(item.fields.size());
				for (Map.Entry<Integer, List<String[]>> e : item.fields.entrySet()) {
					out.writeInt(e.getKey());
					out.writeInt(e.getValue().size());
					for (String[] value : e.getValue()) {
						out.writeInt(value.length);
						for (String s : value) {
							out.writeBoolean(s != null);
							if (s != null) out.writeUTF(s);
						}
					}
				}
			}
		} finally {
			out.close();
		}
	}

	public String[] listPIMLists(int pimListType) {
		return pimListType == CONTACT_LIST ? (String[]) LISTS.clone() : new String[0];
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		return openPIMList(pimListType, mode, LISTS[0]);
	}

	/**
	 * The mode is ignored in this stub; in JSR-75 a list opened READ_ONLY makes commit throw
	 * SecurityException.
	 */
	public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
		if (pimListType != CONTACT_LIST || !Arrays.asList(LISTS).contains(name)) {
			throw new PIMException("no such list: " + name);
		}
		return new Book(name);
	}

	/** One contact list view on the store. */
	class Book implements ContactList {
		final String name;

		Book(String name) {
			this.name = name;
		}

		public Contact createContact() {
			return new Item(name);
		}

		public Enumeration items() {
			Vector<Item> items = new Vector<Item>();
			synchronized (AddressBook.this) {
				for (Item item : contacts) if (item.list.equals(name)) items.add(item);
			}
			return items.elements();
		}

		public boolean isSupportedField(int field) {
			for (int f : FIELDS) if (f == field) return true;
			return false;
		}

		public boolean isSupportedArrayElement(int field, int element) {
			return element >= 0 && element < stringArraySize(field);
		}

		public int stringArraySize(int field) {
			if (field == Contact.NAME) return 5;
			if (field == Contact.ADDR) return 7;
			throw new UnsupportedFieldException("not a string array: " + field);
		}

		/**
		 * Closing does nothing in this stub, whereas in JSR-75 further operations on a closed list
		 * throw PIMException.
		 */
		public void close() {
		}
	}

	/** A contact: each field holds a list of values, a string being a one-element array. */
	class Item implements Contact {
		final String list;
		final Map<Integer, List<String[]>> fields = new LinkedHashMap<Integer, List<String[]>>();

		Item(String list) {
			this.list = list;
		}

		List<String[]> values(int field) {
			List<String[]> v = fields.get(field);
			if (v == null) fields.put(field, v = new ArrayList<String[]>());
			return v;
		}

		/**
		 * The attributes argument is dropped in this stub, unlike JSR-75 items, which keep
		 * attributes for each value.
		 */
		public void addString(int field, int attributes, String value) {
			values(field).add(new String[] { value });
		}

		public void addStringArray(int field, int attributes, String[] value) {
			values(field).add((String[]) value.clone());
		}

		public String getString(int field, int index) {
			List<String[]> v = fields.get(field);
			if (v == null || index >= v.size()) throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
			return v.get(index)[0];
		}

		public String[] getStringArray(int field, int index) {
			List<String[]> v = fields.get(field);
			if (v == null || index >= v.size()) throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
			return (String[]) v.get(index).clone();
		}

		public int countValues(int field) {
			List<String[]> v = fields.get(field);
			return v == null ? 0 : v.size();
		}

		public void commit() throws PIMException {
			synchronized (AddressBook.this) {
				if (!contacts.contains(this)) contacts.add(this);
				try {
					save();
				} catch (IOException e) {
					throw new PIMException("cannot store the contact: " + e);
				}
			}
		}
	}
}
