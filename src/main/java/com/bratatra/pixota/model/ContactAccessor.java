package com.bratatra.pixota.model;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

/**
 * Helper class for accessing contacts on the J2ME phone. 
 */
public final class ContactAccessor {
	
	/** The logger */
	private Logger logger;

	
	/**
	 * Creates a new instance of ContactAccessor.
	 */
	public ContactAccessor() {
		logger = Logger.getLogger("JSR75ContactAccess");
		logger.setLevel(LogConfig.DEFAULT_LEVEL);
	}
	
	   
	/**
	 * Adds the address as a new contact. If requested and available, the
	 * second contact list is used, otherwise the default one.
	 */
    public final void addContact(Address address, boolean useSIMCard) throws SecurityException
    {
    	// Stays null unless a second list was opened, so the fallback below also covers "SIM card
    	// requested but only one list exists".
    	ContactList contactList = null;
    	try {
	    	if (useSIMCard == true) {
	    		// The second entry of the platform's contact list names is taken as the SIM card
	    		// list; index 1 is only read when at least two lists exist.
	    		String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
	        	if (pimLists.length > 1) {
	        		contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, pimLists[1]);
	        	}
	    	}
	    	
	    	if (contactList == null) {
	    		contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE); 
	    	}   		
	    	
    		// Every exit from here on passes through the finally block, which closes whichever
    		// list was opened.
    		PIMItem contact = contactList.createContact();
    		
    		if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
    			contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, address.getName());
    		}
    		if (contactList.isSupportedField(Contact.NAME)) {
    			// The array is sized by the list, not by a constant, so NAME_GIVEN is assumed to
    			// fall inside it; every other name element stays null.
    			String[] names = new String[contactList.stringArraySize(Contact.NAME)];
    			names[Contact.NAME_GIVEN] = address.getName(); 
    			contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, names);
    		}
    		
    		if (contactList.isSupportedField(Contact.ADDR)) {
    			// Elements not set below stay null, which the PIM API treats as absent values.
    			int count = contactList.stringArraySize(Contact.ADDR);
        		String[] addrs = new String[count];
        		
        		// Without a postal code element the whole address goes into the street element
        		if (
        			(!contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE)) &&
        			(contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_STREET))
        		) {
        			// Every missing part gets a bracketed marker, so the street element always
        			// holds five comma-separated parts, in the order parseAddress reads them back.
        			// For example, an empty city gives "Rose Cottage, High St, [CITY], AB1 2CD,
        			// UK".
        			StringBuffer buffer = new StringBuffer(100);	
        			String tmpStr;
        			
        			tmpStr = address.getHouseName();
        			if (tmpStr.equals("")) {
                		tmpStr = "[HOUSENAME]";
            		}
        			
        			buffer.append(tmpStr);
        			buffer.append(", ");
        			tmpStr = address.getStreet();
        			if (tmpStr.equals("")) {
                		tmpStr = "[STREET]";
            		}
        			buffer.append(tmpStr);
        			buffer.append(", ");
        			tmpStr = address.getCity();
        			if (tmpStr.equals("")) {
                		tmpStr = "[CITY]";
            		}
        			buffer.append(tmpStr);
        			buffer.append(", ");
        			tmpStr = address.getPostalCode();
        			if (tmpStr.equals("")) {
                		tmpStr = "[POSTALCODE]";
            		}
        			buffer.append(tmpStr);
        			buffer.append(", ");
        			tmpStr = address.getCountry();
        			if (tmpStr.equals("")) {
                		tmpStr = "[COUNTRY]";
            		}
        			buffer.append(tmpStr);
        			logger.debug("addContact(), addString=" + buffer.toString());
        			addrs[Contact.ADDR_STREET] = buffer.toString();
        		}
        		else {
        			// The house name and street are joined by one space; getContactInfo splits at
        			// the first space, so a house name that contains a space comes back split in
        			// the wrong place.
        			addrs[Contact.ADDR_STREET] = address.getHouseName() + " " + address.getStreet(); 
        			addrs[Contact.ADDR_POSTALCODE] = address.getPostalCode();
        			addrs[Contact.ADDR_LOCALITY] = address.getCity();
        			addrs[Contact.ADDR_COUNTRY] = address.getCountry();
        		}
        		contact.addStringArray(Contact.ADDR, Contact.ATTR_HOME, addrs);
    		}    	
    		// Nothing is stored in the list until commit; a PIMException here is logged and the
    		// contact is dropped without the caller being told.
    		contact.commit();
    	} catch (PIMException pe) {
    		String msg = pe.getMessage();
    		logger.error("addContact(), PIMException: " + msg);
    	} catch (UnsupportedFieldException ufe) {
    		logger.error("addContact(), UnsupportedFieldException e");
    	}
    	finally {
        	try {
                if (contactList != null) {
    	    	contactList.close();
                }
        	}
        	catch (PIMException pe) {
        		logger.error("addContact(), PIMException: " + pe);
        	}
    	}
    }
    
    
    /**
     * Returns the names of all contacts with an address, sorted alphabetically.
     */
    public final Vector listContactNames() throws SecurityException {
    	// Items are kept in order as they are inserted, so the result needs no final sort.
    	// Duplicate names from different lists are kept.
    	Vector contacts = new Vector(30);
    	String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
    	
		for (int i = 0; i < pimLists.length; i++) {
			String contactListName = pimLists[i];
			PIMList contactList = null;
			try { 
		    	// Iterate through each address book in the system.
			    contactList = PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
			            										  PIM.READ_ONLY,
			            										  contactListName);

			    // Only get names from address books supporting the formatted name.
			    if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
			    	// step through
			    	Enumeration elems = contactList.items();
			    	// A contact counts only if it has a formatted name (or an ORG value as a
			    	// fallback) and, where the list supports addresses, at least one address.
			    	while (elems.hasMoreElements()) { 
			            Contact c = (Contact)elems.nextElement();
			            String temp = null;
			            try 
			        	{
			                temp = c.getString(Contact.FORMATTED_NAME, 0);					
			        	    if (contactList.isSupportedField(Contact.ADDR)) {
			        	    	// Setting temp to null drops the contact. The ORG fallback is only
			        	    	// tried when the formatted name is missing, so an organisation
			        	    	// name is listed without this address check.
			        	    	if (c.countValues(Contact.ADDR) < 1) {
			        	    		logger.debug("no address");
			        	    		temp = null;
			        	    	}
			        		}	
				        }
			            catch (IndexOutOfBoundsException e) {
			        		logger.error("getContactNames(), #1 IndexOutOfBoundsException: " + e);
			                try {
			                    temp = c.getString(Contact.ORG, 0);
			                }
			                catch (IndexOutOfBoundsException e2) {
			                	logger.error("getContactNames(), #2 IndexOutOfBoundsException: " + e2);
			                	temp = null;
			                }
			            }
			            // insert in the alphabetically correct order
			            // technically O(n^2), but it's small...
			            if (temp != null && (!temp.equals(""))) {
			            	// The comparison ignores case, but the original spelling is what gets
			            	// stored. An equal name goes before existing equal entries because the
			            	// scan stops at the first one that does not compare greater.
			            	String str = temp.toLowerCase();
			            	int j = 0;
			            	while (j < contacts.size() && str.compareTo(((String)contacts.elementAt(j)).toLowerCase()) > 0) {
			            		j++;
			            	}
			            	contacts.insertElementAt(temp, j);
			            }
			         }
			    }
			} catch (PIMException e) {
				logger.error("getContactNames(), PIMException: " + e);
			} finally {
				try {
					if (contactList != null) {
						contactList.close();
					}
				} catch (PIMException e) {
					// A failed close is printed, not logged, and the loop goes on with the next
					// list.
					e.printStackTrace();
				}
			}
		}
		return contacts;
    }


	/**
	 * Gets the information of the contact item.
	 */
	public final Address getContactInfo(String name) throws SecurityException {
		// An empty Address is returned for a null name or for no match, so callers never receive
		// null.
		Address address = new Address();
		ContactList contactList = null;

		if (name == null) {
			return address;
		}

		String[] pimLists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
		for (int i = 0; i < pimLists.length; i++) {
			try {
				String contactlistName = pimLists[i];
				// Opened read-write although nothing is written; the finally block closes it.
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
						PIM.READ_WRITE, contactlistName);

				if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
					// step through
					Enumeration elems = contactList.items();
					while (elems.hasMoreElements()) {
						Contact c = (Contact) elems.nextElement();
						String temp = null;
						try {
							temp = c.getString(Contact.FORMATTED_NAME, 0);
						}
						catch (IndexOutOfBoundsException e) {
							logger.error("getContactInfo(), IndexOutOfBoundsException: " + e);
							try {
								temp = c.getString(Contact.ORG, 0);
							}
							catch (IndexOutOfBoundsException ex) {
								logger.error("getContactInfo(),IndexOutOfBoundsException: " + ex);
							}
						}
						// Unlike listContactNames, the match is exact and case-sensitive. Every
						// matching contact in every list is applied, so the last match wins.
						if (temp == null || ! temp.equals(name)) {
							continue;
						}
						else {
							address.setName(name);
						}

						if (contactList.isSupportedField(Contact.ADDR)) {
							int addrCount = c.countValues(Contact.ADDR);
							// With several addresses, each non-null element overwrites the one
							// before, so the last address's values win field by field.
							for (int j = 0; j < addrCount; j++) {
								String[] addrs = c.getStringArray(Contact.ADDR, j);
								if (addrs[Contact.ADDR_POSTALCODE] != null) {
									address.setPostalCode(addrs[Contact.ADDR_POSTALCODE]);
								}
								if (addrs[Contact.ADDR_LOCALITY] != null) {
									address.setCity(addrs[Contact.ADDR_LOCALITY]);
								}
								if (addrs[Contact.ADDR_COUNTRY] != null) {
									address.setCountry(addrs[Contact.ADDR_COUNTRY]);
								}
								if (addrs[Contact.ADDR_STREET] != null
										&& contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE)) {
									// This undoes the "house name + space + street" layout written
									// by addContact. With no space, idx is -1 and the whole value
									// becomes the street.
									int idx = addrs[Contact.ADDR_STREET].indexOf(" ");
									if (idx != -1) {
										address.setHouseName(addrs[Contact.ADDR_STREET]
												.substring(0, idx));
									}
									address.setStreet(addrs[Contact.ADDR_STREET].substring(
											idx + 1,
											addrs[Contact.ADDR_STREET].length()
									));
								}
								else if (addrs[Contact.ADDR_STREET] != null) {
									// Without a postal code element addContact wrote the comma layout.
									parseAddress(addrs[Contact.ADDR_STREET], address);
								}
							}
						}
					}
				}
			}
			catch (PIMException e) {
				logger.error("getContactInfo(), PIMException: " + e);
			} finally {
				try {
					if (contactList != null) {
						contactList.close();
						contactList = null;
					}
				} catch (PIMException e) {
					logger.error("getContactInfo(), PIMException: " + e);
				}
			}
		}
		return address;
	}


	/**
	 * Reads the "house, street, city, postcode, country" layout that addContact writes when there
	 * is no postal code element. Parsing stops at the first missing comma, so only the leading
	 * fields are set; for example "A, B" sets the house name only, to "A". Bracketed markers are
	 * kept as they are.
	 */
	private static void parseAddress(String addr, Address address) {
		int startIdx;
		int endIdx;
		addr = addr.trim();
		
		// parse the housename
		startIdx = 0;
		if ((endIdx = addr.indexOf(",")) == -1) {
			return;
		}
		address.setHouseName(addr.substring(startIdx, endIdx).trim());
		
		// parse the street
		startIdx = endIdx + 1;
		if ((endIdx = addr.indexOf(",", startIdx)) == -1) {
			return;
		}
		address.setStreet(addr.substring(startIdx, endIdx).trim());
		
		// parse the city
		startIdx = endIdx + 1;
		if ((endIdx = addr.indexOf(",", startIdx)) == -1) {
			return;
		}
		address.setCity(addr.substring(startIdx, endIdx).trim());
		
		// parse the postalcode
		startIdx = endIdx + 1;
		if ((endIdx = addr.indexOf(",", startIdx)) == -1) {
			return;
		}
		address.setPostalCode(addr.substring(startIdx, endIdx).trim());
		
		// extract the country
		startIdx = endIdx + 1;
		// Everything after the fourth comma, extra commas included, becomes the country.
		address.setCountry(addr.substring(startIdx, addr.length()).trim());
	}

}
