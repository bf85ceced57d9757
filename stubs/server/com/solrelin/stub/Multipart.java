/*
 * Part of the stand-in backend (see StubServer): reads a multipart/form-data body, text parts into
 * the call's fields and file parts into its files.
 */
package com.solrelin.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Multipart {

	static void parse(byte[] body, String ctype, StubServer.Req req) {
		String boundary = ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "").trim();
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, sep, start);
			if (next < 0) {
				break;
			}
			byte[] part = Arrays.copyOfRange(body, start + 2, next - 2);
			int headEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			String head = new String(part, 0, headEnd, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(part, headEnd + 4, part.length);
			String name = attr(head, "name");
			if (head.contains("filename=")) {
				req.files.put(name, content);
			} else {
				req.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + key + "=\"");
		}
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
