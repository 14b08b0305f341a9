package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** BrowserPage loading a page from a server on this machine, and the pak of its images (ImageBank). */
public class BrowserPageTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test(timeout = 20000)
	public void aPageSentWithoutALengthLoadsWholeAndGoesIntoTheHistory() throws Exception {
		StringBuffer longLine = new StringBuffer();
		for (int i = 0; i < 600; i++) {
			longLine.append('棋');
		}
		String content = "2#" + longLine + "\u0007end\u0007";
		byte[] body = ("\uFEFF" + content).getBytes("UTF-8"); // the first char is not part of the page
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked, no content length
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Object page = type("unnamed.BrowserPage").getConstructor().newInstance();
			set(page, "viewWidth", 300);
			call(page, "fetch", "http://127.0.0.1:" + server.getAddress().getPort() + "/page");
			String[][] lines = (String[][]) get(page, "lines");
			assertEquals(2, lines.length);
			assertEquals("end", lines[1][0]);
			assertEquals(1, get(page, "historySize"));
			assertEquals(content, ((String[]) get(page, "historyContents"))[0]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aPakThatArrivesInShortReadsIsReadWhole() throws Exception {
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pak);
		byte[] index = { 0, 0, 0, 3, 'a', '.', 'p', 'n', 'g', 13 };
		out.writeInt(12 + index.length + 3);
		out.writeInt(index.length);
		out.writeInt(1);
		out.write(index);
		out.write(new byte[] { 7, 8, 9 });
		ByteArrayInputStream stream = new ByteArrayInputStream(pak.toByteArray()) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		};
		Object bank = type("unnamed.ImageBank").getConstructor(String.class).newInstance("/missing.pak");
		call(bank, "readStream", stream);
		assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) get(bank, "data"));
		assertEquals(0, call(bank, "indexOf", "/a.png"));
	}
}
