/*
 * Calls com.X's static helpers and the methods of its instance inside the MIDlet started once
 * before all tests. The tests cover record store save, load, check and delete, string fields, int
 * packing and XTEA padding. Each test uses its own store names, so their order does not matter.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** com.X's record store helpers, called through the running MIDlet's class loader. */
public class RecordStoreTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void job16_recordStoreHelpersRoundTrip() throws Exception {
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		// Stores ten bytes under "scores", and load gives them back as a stream.
		call("com.X", "store", "scores", data);
		DataInputStream in = load("scores");
		byte[] loaded = new byte[data.length];
		in.readFully(loaded);
		assertArrayEquals(data, loaded);
		// check is true after a store, false for a name never used and false again after the
		// delete.
		assertTrue((Boolean) call("com.X", "check", "scores"));
		assertFalse((Boolean) call("com.X", "check", "no such store"));
		call("com.X", "deleteRecordStore", "scores");
		assertFalse((Boolean) call("com.X", "check", "scores"));

		// saveString produces bytes that readString turns back into the same text, non-ASCII
		// characters included.
		byte[] text = (byte[]) call("com.X", "saveString", "飞行棋 ok");
		assertEquals("飞行棋 ok", call("com.X", "readString", new ByteArrayInputStream(text)));
		StringBuffer longText = new StringBuffer(); // 300 bytes in UTF-8, then one more field
		for (int i = 0; i < 100; i++) {
			longText.append('棋');
		}
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		// The two fields only read back in order if readString takes exactly one field's bytes. A
		// 300-byte string is more than one unsigned byte can count.
		fields.write((byte[]) call("com.X", "saveString", longText.toString()));
		fields.write((byte[]) call("com.X", "saveString", "next"));
		DataInputStream read = new DataInputStream(new ByteArrayInputStream(fields.toByteArray()));
		assertEquals(longText.toString(), call("com.X", "readString", read));
		assertEquals("next", call("com.X", "readString", read));
		// The int helpers belong to the instance, so they are called on the object held in the
		// static field.
		Object midlet = get("com.X", "instance");
		byte[] buffer = new byte[6];
		// Writes the int into bytes 2 to 5, the last four of the buffer. A negative value checks
		// that the sign survives the round trip.
		call(midlet, "saveIntToArray", buffer, 2, -123456789);
		assertEquals(-123456789, call(midlet, "getIntFromArray", buffer, 2));
	}

	@Test
	public void xteaPadsToWholeBlocksAndDecryptsBack() throws Exception {
		// Thirteen bytes are padded to sixteen, the next multiple of XTEA's 8-byte block.
		byte[] data = "thirteen byte".getBytes("UTF-8");
		byte[] sealed = (byte[]) call("com.X", "xteaEncrypt", data);
		assertEquals(16, sealed.length);
		// ISO-8859-1 maps each byte to one char, so the sealed bytes can be checked for the plain
		// prefix.
		assertFalse(new String(sealed, "ISO-8859-1").startsWith("thirteen"));
		byte[] opened = (byte[]) call("com.X", "xteaDecrypt", sealed);
		// Decrypting keeps the padding, so the result is the thirteen bytes followed by three
		// zeros.
		byte[] expected = new byte[16];
		System.arraycopy(data, 0, expected, 0, data.length);
		assertArrayEquals(expected, opened);
	}

	@Test
	public void loadOfAMissingStoreIsNull() throws Exception {
		// A store that was never saved loads as null.
		assertNull(load("never stored"));
		assertFalse((Boolean) call("com.X", "check", "never stored")); // and looking did not create it
	}
}
