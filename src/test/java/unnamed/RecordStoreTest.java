package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayInputStream;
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
		call("com.X", "store", "scores", data);
		DataInputStream in = load("scores");
		byte[] loaded = new byte[data.length];
		in.readFully(loaded);
		assertArrayEquals(data, loaded);
		assertTrue((Boolean) call("com.X", "check", "scores"));
		assertFalse((Boolean) call("com.X", "check", "no such store"));
		call("com.X", "deleteRecordStore", "scores");
		assertFalse((Boolean) call("com.X", "check", "scores"));

		byte[] text = (byte[]) call("com.X", "saveString", "飞行棋 ok");
		assertEquals("飞行棋 ok", call("com.X", "readString", new ByteArrayInputStream(text)));
		Object midlet = get("com.X", "instance");
		byte[] buffer = new byte[6];
		call(midlet, "saveIntToArray", buffer, 2, -123456789);
		assertEquals(-123456789, call(midlet, "getIntFromArray", buffer, 2));
	}
}
