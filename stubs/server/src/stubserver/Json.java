/*
 * Reads JSON text into plain Java values and writes such values back as compact JSON text. Parsing
 * is a recursive descent over one string: parse makes a reader and value picks a branch by the
 * next character. Then object, array, string or number each consume their token and move the
 * shared cursor past it. Malformed input ends in an IllegalArgumentException naming the cursor
 * position, which parseOr turns into returning the raw text. write walks values recursively, with
 * quote escaping strings, and copy deep-copies maps and lists.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the stub server (no outside library).
 * Objects are LinkedHashMap, arrays ArrayList, numbers Long or Double, plus String, Boolean and null.
 */
public class Json {

	private final String s;
	/**
	 * Cursor into s: each reading method starts at its token and leaves i just past it, and error
	 * reports it as the position.
	 */
	private int i;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		p.space();
		Object v = p.value();
		p.space();
		// Only whitespace may follow the value, so "1 2" fails here with trailing text.
		if (p.i != p.s.length()) {
			throw p.error("trailing text");
		}
		return v;
	}

	/** Parses text that should hold JSON; gives the text itself back when it is not JSON. */
	public static Object parseOr(String text) {
		if (text == null) {
			return null;
		}
		try {
			return parse(text);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + i);
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private Object value() {
		if (i >= s.length()) {
			throw error("end of text");
		}
		char c = s.charAt(i);
		if (c == '{') {
			return object();
		} else if (c == '[') {
			return array();
		} else if (c == '"') {
			return string();
		} else if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		} else if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		} else if (s.startsWith("null", i)) {
			i += 4;
			return null;
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			return number();
		}
		throw error("unexpected '" + c + "'");
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		i++;
		space();
		if (i < s.length() && s.charAt(i) == '}') {
			i++;
			return m;
		}
		while (true) {
			space();
			// A comma followed by '}' also lands here, so a trailing comma in an object is
			// rejected.
			if (i >= s.length() || s.charAt(i) != '"') {
				throw error("key expected");
			}
			String key = string();
			space();
			if (i >= s.length() || s.charAt(i) != ':') {
				throw error("':' expected");
			}
			i++;
			space();
			// A repeated key overwrites the earlier value but keeps the key's first position in
			// the map.
			m.put(key, value());
			space();
			if (i < s.length() && s.charAt(i) == ',') {
				i++;
			} else if (i < s.length() && s.charAt(i) == '}') {
				i++;
				return m;
			} else {
				throw error("',' or '}' expected");
			}
		}
	}

	private List<Object> array() {
		List<Object> a = new ArrayList<Object>();
		i++;
		space();
		if (i < s.length() && s.charAt(i) == ']') {
			i++;
			return a;
		}
		while (true) {
			space();
			// After a comma, value() sees ']' and fails, so "[1,]" is rejected.
			a.add(value());
			space();
			if (i < s.length() && s.charAt(i) == ',') {
				i++;
			} else if (i < s.length() && s.charAt(i) == ']') {
				i++;
				return a;
			} else {
				throw error("',' or ']' expected");
			}
		}
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"') {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			// A backslash at the very end leaves the loop and is reported as an unterminated
			// string.
			if (i >= s.length()) {
				break;
			}
			char e = s.charAt(i++);
			switch (e) {
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'u':
				if (i + 4 > s.length()) {
					throw error("bad \\u escape");
				}
				b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 4;
				break;
			// Any other escaped character, such as '/', stands for itself.
			default: b.append(e);
			}
		}
		throw error("unterminated string");
	}

	private Number number() {
		int start = i;
		boolean real = false;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Signs are taken anywhere in the run and checking is left to valueOf below, so "1-2"
			// gives bad number.
			if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
				i++;
			} else if (c == '.' || c == 'e' || c == 'E') {
				// Any '.', 'e' or 'E' makes a Double: "12" gives Long 12, "1e3" gives Double
				// 1000.0.
				real = true;
				i++;
			} else {
				break;
			}
		}
		String n = s.substring(start, i);
		try {
			if (!real) {
				return Long.valueOf(n);
			}
			return Double.valueOf(n);
		} catch (NumberFormatException e) {
			throw error("bad number " + n);
		}
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object v, StringBuilder b) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof String) {
			quote((String) v, b);
		} else if (v instanceof Boolean) {
			b.append(v.toString());
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// Whole doubles below 1e15 drop the fraction: 3.0 is written as 3, 2.5 stays 2.5, and
			// 1e20 gives 1.0E20.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				b.append((long) d);
			} else {
				b.append(Double.toString(d));
			}
		} else if (v instanceof Number) {
			// Integer and Long values pass through longValue unchanged.
			b.append(((Number) v).longValue());
		} else if (v instanceof Map) {
			b.append('{');
			Iterator<Map.Entry<String, Object>> it = ((Map<String, Object>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> e = it.next();
				quote(e.getKey(), b);
				b.append(':');
				write(e.getValue(), b);
				if (it.hasNext()) {
					b.append(',');
				}
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			List<Object> a = (List<Object>) v;
			for (int k = 0; k < a.size(); k++) {
				if (k > 0) {
					b.append(',');
				}
				write(a.get(k), b);
			}
			b.append(']');
		} else {
			quote(v.toString(), b);
		}
	}

	private static void quote(String str, StringBuilder b) {
		b.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		b.append('"');
	}

	/** A deep copy of parsed JSON, so callers can change it without touching the store. */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T v) {
		// Maps come back as LinkedHashMap and lists as ArrayList, whatever type they had on input.
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				m.put(e.getKey(), copy(e.getValue()));
			}
			return (T) m;
		}
		if (v instanceof List) {
			List<Object> a = new ArrayList<Object>();
			for (Object o : (List<Object>) v) {
				a.add(copy(o));
			}
			return (T) a;
		}
		// Leaves such as String, Long, Double and Boolean are immutable, so returning the same
		// object is enough.
		return v;
	}
}
