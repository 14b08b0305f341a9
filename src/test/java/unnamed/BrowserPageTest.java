package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pak of BrowserPage's images (ImageBank). */
public class BrowserPageTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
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
