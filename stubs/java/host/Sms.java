/*
 * Stand-in for the phone's SMS network (JSR-120 "sms" scheme) and its push registry, given to
 * MicroEmulator with --impl. The phone's own number is -Dpixota.msisdn: a text sent to it arrives
 * at the listening sms://:<port> connection from sms://+<own number>. Texts to other numbers leave
 * the phone and are recorded in sms-sent.txt of the phone folder. The billing number is a billing
 * service that answers unpaid, i.e. never; only a test's own call of billingReply makes it reply.
 * A text waiting for port 6000 (see main) makes PushRegistry.listConnections(true) list
 * sms://:6000 at the next start. -Dpixota.sms=off takes the network away: no connection opens.
 */
package host;

import java.io.*;
import java.util.*;

import javax.microedition.io.Connection;
import javax.wireless.messaging.*;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class Sms extends ConnectorAdapter implements ImplementationInitialization, PushRegistryDelegate {
	static final String PUSH = "sms://:6000";

	/** Messages delivered to a port and not yet received, by port. */
	static final Map<String, LinkedList<Text>> inbox = new HashMap<String, LinkedList<Text>>();

	public static String ownNumber() {
		return System.getProperty("pixota.msisdn", "447700900123");
	}

	static File waitingPush() {
		return new File(Phone.dir(), "sms-waiting-6000.txt");
	}

	/** Leaves a text waiting for port 6000: java -cp pixota-stubs.jar host.Sms "text" */
	public static void main(String[] args) throws IOException {
		waitingPush().getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(waitingPush()), "UTF-8");
		out.write(args.length > 0 ? args[0] : "update");
		out.close();
	}

	/** The billing service's reply to the phone; called by a test only. */
	public static void billingReply(String billingNumber, String port, String text) {
		deliver(port, new Text("sms://+" + billingNumber, text));
	}

	static void deliver(String port, Text message) {
		synchronized (inbox) {
			LinkedList<Text> queue = inbox.get(port);
			if (queue == null) inbox.put(port, queue = new LinkedList<Text>());
			queue.add(message);
			inbox.notifyAll();
		}
	}

	public void registerImplementation(Map params) {
		ImplFactory.registerGCF("sms", this);
		ImplFactory.register(PushRegistryDelegate.class, this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if ("off".equals(System.getProperty("pixota.sms"))) {
			throw new IOException("no network: " + name);
		}
		return new Link(name);
	}

	/** sms://:port listens on a port, sms://+number[:port] sends. */
	class Link implements MessageConnection {
		final String address;
		volatile boolean closed;

		Link(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address.startsWith("sms://:") ? null : address);
		}

		public Message newMessage(String type, String to) {
			if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("text messages only");
			return new Text(to, null);
		}

		/**
		 * This stub always reports one segment, whatever the length. JSR-120 counts the segments
		 * the payload needs.
		 */
		public int numberOfSegments(Message message) {
			return 1;
		}

		public void send(Message message) throws IOException {
			String to = message.getAddress();
			String text = ((TextMessage) message).getPayloadText();
			if (to == null || !to.startsWith("sms://+")) throw new IOException("no destination: " + to);
			String number = to.substring(7);
			String port = "";
			if (number.indexOf(':') != -1) {
				port = number.substring(number.indexOf(':'));
				number = number.substring(0, number.indexOf(':'));
			}
			if (number.equals(ownNumber())) {
				if (port.equals(":6000")) {
					main(new String[] { text });
				} else {
					deliver(port, new Text("sms://+" + ownNumber(), text));
				}
			} else {
				File sent = new File(Phone.dir(), "sms-sent.txt");
				sent.getParentFile().mkdirs();
				Writer out = new OutputStreamWriter(new FileOutputStream(sent, true), "UTF-8");
				out.write(to + "\t" + text + "\n");
				out.close();
			}
		}

		public Message receive() throws IOException {
			if (!address.startsWith("sms://:")) throw new IOException("not a server connection: " + address);
			String port = address.substring(6);
			synchronized (inbox) {
				while (true) {
					if (closed) throw new InterruptedIOException("connection closed");
					LinkedList<Text> queue = inbox.get(port);
					if (queue != null && !queue.isEmpty()) return queue.removeFirst();
					try {
						inbox.wait(500);
					} catch (InterruptedException e) {
						throw new InterruptedIOException("interrupted");
					}
				}
			}
		}

		/**
		 * The listener is dropped, so it is never told of arrivals as JSR-120 would tell it;
		 * receive is the only way in.
		 */
		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
			closed = true;
		}
	}

	static class Text implements TextMessage {
		String address;
		String payload;
		final Date timestamp = new Date();

		Text(String address, String payload) {
			this.address = address;
			this.payload = payload;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}

	// push registry: the JAD's MIDlet-Push-1 connection; a waiting text is taken by the start
	public String[] listConnections(boolean available) {
		if (!available) return new String[] { PUSH };
		if (waitingPush().delete()) return new String[] { PUSH };
		return new String[0];
	}

	public void registerConnection(String connection, String midlet, String filter) {
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String getMIDlet(String connection) {
		return PUSH.equals(connection) ? "com.bratatra.pixota.ui.PixotaMIDlet" : null;
	}

	public String getFilter(String connection) {
		return PUSH.equals(connection) ? "*" : null;
	}

	public long registerAlarm(String midlet, long time) {
		return 0;
	}
}
