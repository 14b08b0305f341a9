/*
 * Checks single classes of the MIDlet through Emulator's reflective helpers, with one start before
 * all tests. The covered code reads resources, with or without LZSS packing, and parses a
 * hand-built GameData byte stream. It also steps SpriteAnimator frames, skips GraphicsUtil regions
 * that overrun their image, wraps text in FlightChessCanvas, maps keys, turns MenuDialog pages and
 * replaces ShopScreen placeholders.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite data, text wrapping, keys, dialog pages and fee texts, through the MIDlet's class loader. */
public class SpriteAndTextRulesTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	/**
	 * Reads a whole resource byte by byte, so a file can be compared with what readResource
	 * returns.
	 */
	static byte[] read(String name) throws Exception {
		InputStream in = SpriteAndTextRulesTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void readResourceReturnsAPlainFileAsItIsAndUnpacksLzss() throws Exception {
		// A plain file comes back unchanged, the packed file unpacks to twelve characters, and a
		// missing file gives null.
		assertArrayEquals(read("/res_320_240/x.crd"), (byte[]) call("unnamed.SpriteAnimator", "readResource", "/res_320_240/x.crd", null));
		assertEquals("ABCABCABCABC", new String((byte[]) call("unnamed.SpriteAnimator", "readResource", "/packed.bin", null), "ISO-8859-1"));
		assertNull(call("unnamed.SpriteAnimator", "readResource", "/missing.crd", null));
	}

	/** One group of two rects; three frames of one part each; animations [0 1 2] and [2]. */
	static Object spriteData() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One group holding two rects, each written as left and top shorts, then width and height
		// bytes. The second rect, 10 0 6 8, is the one checked later.
		out.writeByte(1);
		out.writeShort(2);
		out.writeShort(0); out.writeShort(0); out.writeByte(10); out.writeByte(10);
		out.writeShort(10); out.writeShort(0); out.writeByte(6); out.writeByte(8);
		out.writeShort(3);
		for (int frame = 0; frame < 3; frame++) {
			out.writeByte(1);
			// The values 2, -5, 1 and 7 reappear in the test as the transform, x offset, region
			// column and y offset of a frame's part.
			out.writeByte(2); out.writeShort(-5); out.writeByte(0); out.writeShort(1); out.writeShort(7);
			// Only frame 0 sets the flag, and it carries eight shorts while the others carry four.
			// These counts must match what GameData reads after the flag, or every later field
			// shifts.
			out.writeBoolean(frame == 0);
			for (int i = 0; i < (frame == 0 ? 8 : 4); i++) {
				out.writeShort(99);
			}
		}
		out.writeByte(0); out.writeByte(0);
		// Two animations. The first lists three frames, 0 1 2, with its flag true. The second
		// lists frame 2 alone, with its flag false.
		out.writeShort(2);
		out.writeByte(3); out.writeShort(0); out.writeShort(1); out.writeShort(2); out.writeByte(1); out.writeBoolean(true);
		out.writeByte(1); out.writeShort(2); out.writeByte(0); out.writeBoolean(false);
		// Builds the object through the MIDlet's class loader from the assembled bytes.
		return type("unnamed.GameData").getConstructor(byte[].class).newInstance(bytes.toByteArray());
	}

	@Test
	public void gameDataReadsGroupsFramesAndAnimations() throws Exception {
		Object data = spriteData();
		Object rect = ((Object[]) ((Object[]) get(data, "groups"))[0])[1];
		assertArrayEquals(new short[] { 10, 0, 6, 8 }, new short[] { (Short) get(rect, "left"), (Short) get(rect, "top"), (Short) get(rect, "width"), (Short) get(rect, "height") });
		Object[] frames = (Object[]) get(data, "frames");
		assertEquals(3, frames.length);
		assertEquals(1, ((byte[]) get(frames[2], "regionCols"))[0]);
		assertEquals(-5, ((short[]) get(frames[2], "offsetsX"))[0]);
		assertEquals(7, ((short[]) get(frames[2], "offsetsY"))[0]);
		assertEquals(2, ((byte[]) get(frames[2], "transforms"))[0]);
		Object[] animations = (Object[]) get(data, "animations");
		assertEquals(2, animations.length);
		assertArrayEquals(new short[] { 0, 1, 2 }, (short[]) get(animations[0], "frames"));
		assertTrue((Boolean) get(animations[0], "flag"));
		assertEquals(2, ((short[]) get(animations[1], "frames"))[0]);
	}

	/**
	 * Each entry is read after an update, so the first update on fresh data already shows frame 0.
	 */
	int[] frames(Object sprite, int updates) throws Exception {
		int[] shown = new int[updates];
		for (int i = 0; i < updates; i++) {
			call(sprite, "update");
			shown[i] = (Integer) get(sprite, "currentFrame");
		}
		return shown;
	}

	@Test
	public void animationLoopsOrStopsOnItsLastFrameAndFallsBackToTheFirst() throws Exception {
		// The file names do not exist; the data is applied directly instead.
		Object sprite = type("unnamed.SpriteAnimator").getConstructor(String.class, String.class).newInstance("/none.png", "/none.crd");
		call(sprite, "applyData", spriteData());
		assertArrayEquals(new int[] { 0, 1, 2, 0, 1 }, frames(sprite, 5));
		call(sprite, "restart");
		call(sprite, "setLooping", false);
		// Without looping, the sprite stays on the last frame, 2, instead of going back to 0.
		assertArrayEquals(new int[] { 0, 1, 2, 2, 2 }, frames(sprite, 5));
		call(sprite, "setAnimation", 1);
		assertEquals((byte) 1, get(sprite, "animIndex"));
		// Only two animations exist, so index 2 falls back to 0.
		call(sprite, "setAnimation", 2); // out of range
		assertEquals((byte) 0, get(sprite, "animIndex"));
	}

	@Test
	public void aRegionInsideTheImageIsDrawnAndOnePastItsEdgeIsSkipped() throws Exception {
		Object red = call("javax.microedition.lcdui.Image", "createImage", 10, 10);
		Object redGraphics = call(red, "getGraphics");
		call(redGraphics, "setColor", 0xFF0000);
		call(redGraphics, "fillRect", 0, 0, 10, 10);
		Object target = call("javax.microedition.lcdui.Image", "createImage", 10, 10);
		Object g = call(target, "getGraphics");
		// A source at x 5 with width 6 would reach column 11 of a 10-wide image, so nothing is
		// drawn. Width 5 ends exactly at column 10 and fits.
		call("unnamed.GraphicsUtil", "drawRegionIfFits", g, red, 5, 5, 6, 5, 0, 0, 0, 0); // one column too wide
		call("unnamed.GraphicsUtil", "drawRegionIfFits", g, red, 5, 5, 5, 4, 0, 0, 0, 0);
		int[] pixels = new int[10];
		// Row 0 shows the second call's region: columns 0 to 4 are red, and column 5 stays white
		// because the first call drew nothing.
		call(target, "getRGB", pixels, 0, 10, 0, 0, 10, 1);
		assertEquals(0xFF0000, pixels[4] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixels[5] & 0xFFFFFF);
	}

	@Test
	public void wrapTextAndFindLineBreakCutAtTheWidthAndAtLineBreaks() throws Exception {
		int width = ((Font) get("unnamed.FlightChessCanvas", "font")).charWidth('一');
		// A width of three characters plus 1 pixel holds "一二三", the rest "四五" goes on the next
		// line, and the newline puts "六" on its own line.
		assertArrayEquals(new String[] { "一二三", "四五", "六" }, (String[]) call("unnamed.FlightChessCanvas", "wrapText", "一二三四五\n六", 3 * width + 1));
		// With one pixel less than three characters, only two fit, so the break falls at 2. A
		// newline gives its own index, 1. Text that fits whole gives 0.
		assertEquals(2, call("unnamed.FlightChessCanvas", "findLineBreak", "一二三四", 3 * width - 1));
		assertEquals(1, call("unnamed.FlightChessCanvas", "findLineBreak", "一\n二", 100 * width));
		assertEquals(0, call("unnamed.FlightChessCanvas", "findLineBreak", "一二", 100 * width));
	}

	@Test
	public void normalizeKeyMapsLettersToTheirKeypadDigits() throws Exception {
		assertEquals(35, call("unnamed.FlightChessCanvas", "normalizeKey", 106));
		assertEquals(48, call("unnamed.FlightChessCanvas", "normalizeKey", 77));
		assertEquals(53, call("unnamed.FlightChessCanvas", "normalizeKey", 71));
		// A negative code is returned as given.
		assertEquals(-6, call("unnamed.FlightChessCanvas", "normalizeKey", -6));
	}

	@Test
	public void dialogPagesTurnWithinTheirBounds() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int line = 0; line < 30; line++) {
			text.append("line ").append(line).append('\n');
		}
		// Thirty newline-ended lines make 31 lines, the last one empty, so the page count is 31
		// divided by lines per page, rounded up.
		Object dialog = type("unnamed.MenuDialog").getConstructors()[0].newInstance(null, text.toString(), 0, 0, 320, 220);
		int perPage = (Byte) get(dialog, "linesPerPage");
		int pages = (Byte) get(dialog, "pageCount");
		assertEquals((31 + perPage - 1) / perPage, pages);
		// Pressing past the end keeps the page at the last one. The presses back keep it at 0.
		for (int i = 0; i < pages + 2; i++) {
			call(dialog, "handleKey", 4);
		}
		assertEquals((byte) (pages - 1), get(dialog, "currentPage"));
		for (int i = 0; i < pages + 2; i++) {
			call(dialog, "handleKey", 52);
		}
		assertEquals((byte) 0, get(dialog, "currentPage"));
		// In mode 1 the keys move between two buttons: 54 selects button 1, and 3 goes back to
		// button 0.
		call(dialog, "setMode", (byte) 1);
		call(dialog, "handleKey", 54);
		assertEquals((byte) 1, get(dialog, "selectedButton"));
		call(dialog, "handleKey", 3);
		assertEquals((byte) 0, get(dialog, "selectedButton"));
	}

	@Test
	public void replacePlaceholderReplacesTheFirstKeyAndFailsWithoutOne() throws Exception {
		// Only the first "XXX" is replaced; the second stays.
		assertEquals("a1b-XXX", call("unnamed.ShopScreen", "replacePlaceholder", "aXXXb-XXX", "XXX", "1"));
		String fee = (String) get("unnamed.Assets", "templateText");
		for (String key : new String[] { "YYY", "XXX", "AAA" }) {
			// Fills the fee template's three keys in turn with lowercase text. Afterwards no "XXX"
			// remains.
			fee = (String) call("unnamed.ShopScreen", "replacePlaceholder", fee, key, key.toLowerCase());
		}
		assertFalse(fee.contains("XXX"));
		try {
			call("unnamed.ShopScreen", "replacePlaceholder", "no key", "XXX", "1");
			fail("a text without its key cannot be filled");
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Reflection wraps the exception thrown for a missing key, so the test checks its
			// cause.
			assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
		}
	}
}
