// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

/**
 * An info/query stanza: {@code <iq id to from type>} + getChildElementXML() + error + {@code </iq>}.
 * The type defaults to GET. appStoreUrl is a plain property that subclasses fill from their reply
 * (it is never written to the wire here).
 */
public abstract class IQ extends Packet {

	private Type type = Type.GET;
	private String appStoreUrl;

	public IQ() {
		super();
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.GET : type;
	}

	public String getAppStoreUrl() {
		return appStoreUrl;
	}

	public void setAppStoreUrl(String url) {
		this.appStoreUrl = url;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<iq");
		buf.append(addressAttributes());
		buf.append(" type=\"").append(getType()).append("\">");
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}
		buf.append("</iq>");
		return buf.toString();
	}

	public abstract String getChildElementXML();

	/**
	 * An empty result addressed back to the sender of a GET or SET, with the same id.
	 */
	public static IQ createResultIQ(final IQ request) {
		if (!(request.getType() == Type.GET || request.getType() == Type.SET)) {
			throw new IllegalArgumentException("IQ must be of type 'set' or 'get'. Original IQ: " + request.toXML());
		}
		IQ result = new IQ() {
			@Override
			public String getChildElementXML() {
				return null;
			}
		};
		result.setType(Type.RESULT);
		result.setPacketID(request.getPacketID());
		result.setFrom(request.getTo());
		result.setTo(request.getFrom());
		return result;
	}

	/** An error reply to a GET or SET, with the same id and the request's child. */
	public static IQ createErrorResponse(final IQ request, final XMPPError error) {
		final String child = request.getChildElementXML();
		IQ result = new IQ() {
			@Override
			public String getChildElementXML() {
				return child;
			}
		};
		result.setType(Type.ERROR);
		result.setPacketID(request.getPacketID());
		result.setFrom(request.getTo());
		result.setTo(request.getFrom());
		result.setError(error);
		return result;
	}

	/**
	 * The four IQ types; compared with == and equals.
	 */
	public static class Type {

		public static final Type GET = new Type("get");
		public static final Type SET = new Type("set");
		public static final Type RESULT = new Type("result");
		public static final Type ERROR = new Type("error");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		public static Type fromString(String type) {
			if (type == null) {
				return null;
			}
			type = type.toLowerCase();
			if (GET.value.equals(type)) {
				return GET;
			} else if (SET.value.equals(type)) {
				return SET;
			} else if (ERROR.value.equals(type)) {
				return ERROR;
			} else if (RESULT.value.equals(type)) {
				return RESULT;
			}
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

}
