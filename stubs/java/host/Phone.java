/*
 * Stand-in for the phone's settings, given to MicroEmulator with --impl: grants the five
 * permissions that the MIDlet checks at start ("Always allowed"; -Dpixota.permissions=ask leaves
 * them out), sets fileconn.dir.private and registers the JSR-75 file system on the folder fs/ of
 * the phone folder (-Dpixota.phone, default target/phone). Its roots are phone/ (phone memory)
 * and card/ (memory card); on a new phone folder they get the photos of host/photos/.
 */
package host;

import java.io.*;
import java.util.HashMap;
import java.util.Map;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplementationInitialization;

public class Phone implements ImplementationInitialization {
	static final String[] PERMISSIONS = { "javax.microedition.io.Connector.file.read",
			"javax.microedition.io.Connector.file.write", "javax.microedition.io.Connector.http",
			"javax.microedition.pim.ContactList.read", "javax.microedition.pim.ContactList.write" };
	static final String[] PHOTOS = { "phone/Images/sunset.jpg", "phone/Images/harbour.jpg",
			"card/Images/mountain.jpg", "card/Images/garden.jpg", "card/Images/Holiday/lake.jpg" };

	public static File dir() {
		return new File(System.getProperty("pixota.phone", "target/phone"));
	}

	public void registerImplementation(Map params) {
		if (!"ask".equals(System.getProperty("pixota.permissions"))) {
			for (int i = 0; i < PERMISSIONS.length; i++) {
				MIDletSystemProperties.setPermission(PERMISSIONS[i], 1);
			}
		}
		File fs = new File(dir(), "fs");
		try {
			new File(fs, "phone/private").mkdirs();
			for (int i = 0; i < PHOTOS.length; i++) {
				File photo = new File(fs, PHOTOS[i]);
				if (!photo.getParentFile().exists()) {
					photo.getParentFile().mkdirs();
				}
				if (!photo.exists()) {
					copy(Phone.class.getResourceAsStream("/host/photos/" + PHOTOS[i]), photo);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot set up the phone folder " + fs + ": " + e);
		}
		MIDletSystemProperties.setProperty("fileconn.dir.private", "file:///phone/private/");
		Map fileSystem = new HashMap();
		fileSystem.put("fsRoot", fs.getAbsolutePath() + File.separator);
		new FileSystem().registerImplementation(fileSystem);
	}

	static void copy(InputStream in, File target) throws IOException {
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
