// Stand-in for the phone's SMS and the activation service behind its short codes: MicroEmulator has
// no sms: protocol, and Connector.open finds this class by the protocol's name. It never answers
// with a code: like a licence server stand-in, send always refuses.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			String payload;

			public void setPayloadText(String data) {
				payload = data;
			}

			public String toString() {
				return payload;
			}
		};
	}

	public void send(Message message) throws IOException {
		throw new IOException("activation service stand-in refused \"" + message + "\" to " + address);
	}

	public void close() {
	}
}
