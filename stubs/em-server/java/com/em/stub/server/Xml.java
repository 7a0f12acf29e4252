/*
 * Stand-in for the company's IM server (test and development use only).
 * A small XML element tree with a lenient streaming reader: an end tag closes every element
 * still open below the element it names, because one client packet is sent with an unclosed
 * <query> inside its <iq>.
 */
package com.em.stub.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Xml {
	public final String name;
	public final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	public final List<Object> kids = new ArrayList<Object>();
	public Xml parent;

	public Xml(String name) {
		this.name = name;
	}

	public static Xml el(String name) {
		return new Xml(name);
	}

	public static Xml el(String name, String ns) {
		return new Xml(name).a("xmlns", ns);
	}

	/** Sets an attribute; a null value removes it. */
	public Xml a(String k, Object v) {
		if (v == null) {
			attrs.remove(k);
		} else {
			attrs.put(k, String.valueOf(v));
		}
		return this;
	}

	public String attr(String k) {
		return attrs.get(k);
	}

	public Xml add(Xml c) {
		if (c != null) {
			c.parent = this;
			kids.add(c);
		}
		return this;
	}

	/** Adds a child element holding text (written even when the text is empty). */
	public Xml add(String childName, Object text) {
		Xml c = new Xml(childName);
		if (text != null) {
			c.text(String.valueOf(text));
		}
		return add(c);
	}

	public Xml text(String t) {
		if (t != null) {
			kids.add(t);
		}
		return this;
	}

	public String ns() {
		for (Xml e = this; e != null; e = e.parent) {
			String n = e.attrs.get("xmlns");
			if (n != null) {
				return n;
			}
		}
		return "jabber:client";
	}

	public List<Xml> elements() {
		List<Xml> l = new ArrayList<Xml>();
		for (Object o : kids) {
			if (o instanceof Xml) {
				l.add((Xml) o);
			}
		}
		return l;
	}

	public List<Xml> all(String n) {
		List<Xml> l = new ArrayList<Xml>();
		for (Xml e : elements()) {
			if (e.name.equals(n)) {
				l.add(e);
			}
		}
		return l;
	}

	public Xml child(String n) {
		for (Xml e : elements()) {
			if (e.name.equals(n)) {
				return e;
			}
		}
		return null;
	}

	/** First child element, any name. */
	public Xml first() {
		List<Xml> l = elements();
		return l.isEmpty() ? null : l.get(0);
	}

	/** First descendant (depth first) with this name. */
	public Xml find(String n) {
		for (Xml e : elements()) {
			if (e.name.equals(n)) {
				return e;
			}
			Xml f = e.find(n);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	public String text() {
		StringBuilder b = new StringBuilder();
		for (Object o : kids) {
			if (o instanceof String) {
				b.append((String) o);
			}
		}
		return b.toString();
	}

	/** Text of the first child with this name, or null. */
	public String childText(String n) {
		Xml c = child(n);
		return c == null ? null : c.text();
	}

	public Xml copy() {
		Xml c = new Xml(name);
		c.attrs.putAll(attrs);
		for (Object o : kids) {
			if (o instanceof Xml) {
				c.add(((Xml) o).copy());
			} else {
				c.kids.add(o);
			}
		}
		return c;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		write(b);
		return b.toString();
	}

	void write(StringBuilder b) {
		b.append('<').append(name);
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			b.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
		}
		if (kids.isEmpty()) {
			b.append("/>");
			return;
		}
		b.append('>');
		for (Object o : kids) {
			if (o instanceof Xml) {
				((Xml) o).write(b);
			} else {
				b.append(esc((String) o));
			}
		}
		b.append("</").append(name).append('>');
	}

	public static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	static String unesc(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			// An & with no ; within ten characters, an unknown entity name or a character
			// reference that fails to parse is kept as literal text, where an XML 1.0 parser stops
			// with a well-formedness error; for example "a & b" comes back unchanged.
			if (semi < 0 || semi - i > 10) {
				b.append(c);
				i++;
				continue;
			}
			String ent = s.substring(i + 1, semi);
			String r = null;
			if (ent.equals("lt")) r = "<";
			else if (ent.equals("gt")) r = ">";
			else if (ent.equals("amp")) r = "&";
			else if (ent.equals("quot")) r = "\"";
			else if (ent.equals("apos")) r = "'";
			else if (ent.startsWith("#")) {
				try {
					int cp = ent.startsWith("#x") || ent.startsWith("#X") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
					r = new String(Character.toChars(cp));
				} catch (RuntimeException ex) {
					r = null;
				}
			}
			if (r == null) {
				b.append(c);
				i++;
			} else {
				b.append(r);
				i = semi + 1;
			}
		}
		return b.toString();
	}

	/** Parses one complete document (lenient). */
	public static Xml parse(String s) throws IOException {
		Tokens t = new Tokens(new java.io.StringReader(s));
		Builder bld = new Builder();
		while (true) {
			Token k = t.next();
			if (k == null) {
				// A fresh builder sets done only in the same call that hands back the closed root,
				// so input that ends before its root closes gives null here rather than the error
				// a conforming XML parser reports.
				return bld.done;
			}
			Xml root = bld.take(k);
			if (root != null) {
				return root;
			}
		}
	}

	/** Builds stanza trees from tokens; take() returns a tree when its root closes. */
	public static final class Builder {
		Xml cur;
		Xml done;

		public Xml take(Token k) {
			if (k.kind == Token.START) {
				Xml e = new Xml(k.name);
				e.attrs.putAll(k.attrs);
				if (cur != null) {
					cur.add(e);
				}
				if (k.selfClosing) {
					if (cur == null) {
						return e;
					}
				} else {
					cur = e;
				}
			} else if (k.kind == Token.END) {
				Xml e = cur;
				while (e != null && !e.name.equals(k.name)) {
					e = e.parent;
				}
				// An end tag that names no open element is ignored, where XML 1.0 treats a
				// mismatched end tag as a fatal error.
				if (e == null) {
					return null;
				}
				cur = e.parent;
				if (cur == null) {
					done = e;
					return e;
				}
			} else if (k.kind == Token.TEXT && cur != null) {
				cur.kids.add(k.text);
			}
			return null;
		}

		public boolean inside() {
			return cur != null;
		}
	}

	public static final class Token {
		static final int START = 1, END = 2, TEXT = 3;
		public int kind;
		public String name;
		public String text;
		public boolean selfClosing;
		public LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	}

	/** Pull tokenizer over a character stream; next() returns null at the end of input. */
	public static final class Tokens {
		private final Reader in;
		private int pushed = -2;

		public Tokens(Reader in) {
			this.in = in;
		}

		private int read() throws IOException {
			if (pushed != -2) {
				int c = pushed;
				pushed = -2;
				return c;
			}
			return in.read();
		}

		private void back(int c) {
			pushed = c;
		}

		public Token next() throws IOException {
			int c = read();
			if (c < 0) {
				return null;
			}
			if (c != '<') {
				StringBuilder b = new StringBuilder();
				while (c >= 0 && c != '<') {
					b.append((char) c);
					c = read();
				}
				if (c == '<') {
					back(c);
				}
				Token t = new Token();
				t.kind = Token.TEXT;
				t.text = unesc(b.toString());
				return t;
			}
			c = read();
			if (c == '?') {
				skipUntil("?>");
				return next();
			}
			if (c == '!') {
				StringBuilder b = new StringBuilder();
				while (b.length() < 7) {
					int d = read();
					if (d < 0) return null;
					b.append((char) d);
					if (b.toString().equals("--")) {
						skipUntil("-->");
						return next();
					}
				}
				if (b.toString().equals("[CDATA[")) {
					Token t = new Token();
					t.kind = Token.TEXT;
					t.text = readUntil("]]>");
					return t;
				}
				skipUntil(">");
				return next();
			}
			Token t = new Token();
			if (c == '/') {
				t.kind = Token.END;
				StringBuilder b = new StringBuilder();
				while ((c = read()) >= 0 && c != '>') {
					if (!Character.isWhitespace(c)) b.append((char) c);
				}
				t.name = b.toString();
				return t;
			}
			t.kind = Token.START;
			StringBuilder b = new StringBuilder();
			while (c >= 0 && c != '>' && c != '/' && !Character.isWhitespace(c)) {
				b.append((char) c);
				c = read();
			}
			t.name = b.toString();
			while (true) {
				while (c >= 0 && Character.isWhitespace(c)) c = read();
				if (c < 0) return t;
				if (c == '>') return t;
				if (c == '/') {
					t.selfClosing = true;
					c = read();
					continue;
				}
				StringBuilder an = new StringBuilder();
				while (c >= 0 && c != '=' && c != '>' && c != '/' && !Character.isWhitespace(c)) {
					an.append((char) c);
					c = read();
				}
				while (c >= 0 && Character.isWhitespace(c)) c = read();
				// An attribute name with no = is kept with an empty value, where XML 1.0 requires
				// every attribute to have a value.
				if (c != '=') {
					t.attrs.put(an.toString(), "");
					continue;
				}
				c = read();
				while (c >= 0 && Character.isWhitespace(c)) c = read();
				int q = c;
				StringBuilder av = new StringBuilder();
				if (q == '"' || q == '\'') {
					while ((c = read()) >= 0 && c != q) av.append((char) c);
					c = read();
				} else {
					// Unquoted values are read up to whitespace or >, though XML 1.0 requires
					// attribute values in quotes.
					while (c >= 0 && c != '>' && !Character.isWhitespace(c)) {
						av.append((char) c);
						c = read();
					}
				}
				// A repeated attribute name keeps its last value, where XML 1.0 forbids the
				// repeat.
				t.attrs.put(an.toString(), unesc(av.toString()));
			}
		}

		private void skipUntil(String end) throws IOException {
			readUntil(end);
		}

		private String readUntil(String end) throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = read()) >= 0) {
				b.append((char) c);
				if (b.length() >= end.length() && b.substring(b.length() - end.length()).equals(end)) {
					return b.substring(0, b.length() - end.length());
				}
			}
			return b.toString();
		}
	}
}
