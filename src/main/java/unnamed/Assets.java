/*
 * Holds the game's texts, links and SMS fee settings as public static fields, and reads packaged
 * resources into byte arrays and text lines. init fills aboutText from the second line of a
 * resource, and each fee-point check passes the point on to SmsBilling.charge and returns its
 * answer.
 */
package unnamed;

import billing.SmsBilling;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

// 游戏文本、网址、资费文本和资源读取
public class Assets {
	public static boolean simpleLayout = true;
	public static boolean hideHelp = false;
	public static String appName = "3D玩具飞行棋";
	public static String downloadUrl = "http://wap.gamechannel.example";
	public static String homepageUrl = "http://wap.gamechannel.example";
	public static String smsCode = "10660000";
	public static String serviceCode = "XXX需发送短信到YYY,资费2元/条(不含通信费).AAA";
	public static String templateText = "YYY:XXX,资费2元/条(不含通信费),共需发送2条短信.AAA";
	public static String aboutText = "";

	// 关于界面的文本是res.pak的第二行
	public static void init() {
		String[] lines = readLines(readBytes("/gjia/res.pak"));
		// A resource with one line or none, or one that could not be read, leaves aboutText at its
		// initial value.
		if (lines != null && lines.length > 1) {
			aboutText = lines[1];
		}
	}

	public static byte[] readBytes(String name) {
		return SpriteAnimator.readResource(name, null);
	}

	/**
	 * Splits on '\n' only: "a\n\nb" gives ["a", "", "b"], a trailing newline adds no empty last
	 * line, and empty data gives an empty array.
	 */
	public static String[] readLines(byte[] data) {
		if (data == null) {
			return null;
		}
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default charset.
			text = new String(data);
		}
		Vector lines = new Vector();
		int start = 0;
		for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// 计费点: 由短信计费服务确认
	public static boolean isEnabled(int feePoint) {
		return SmsBilling.charge(feePoint);
	}

	public static boolean checkPurchase(int feePoint) {
		return SmsBilling.charge(feePoint);
	}
}
