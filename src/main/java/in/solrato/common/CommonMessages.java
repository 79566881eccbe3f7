/*
 * Serializable holder for a raw List, so the whole list can be passed or stored as one object.
 */
package in.solrato.common;

import java.io.Serializable;
import java.util.List;

public class CommonMessages implements Serializable {
	private List _messages;

	public List getMessages() {
		return _messages;
	}

	public void setMessages(List messages) {
		this._messages = messages;
	}

}
