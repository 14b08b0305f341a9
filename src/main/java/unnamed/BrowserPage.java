package unnamed;

import com.X;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class BrowserPage extends Thread implements CommandListener {
	public String url;
	ImageBank pakFile;

	public byte[] responseData;
	public byte[] savedData;
	private int dataLength;
	int state;

	int prevState;

	String[][] lines;
	String[] lineLinks;

	String[] historyUrls = new String[10];
	String[] historyContents = new String[10];

	int[] historyLines = new int[10];
	int[] historyOffsets = new int[10];

	int historySize;
	int historyIndex;
	int emoticonIndex;

	String baseUrl;
	public int spid;
	int fid;

	boolean hasSavedData;
	TextBox inputBox;
	int loadAttempts;
	private int selectedLine;

	private int scrollOffset;
	private int savedSelectedLine;
	private int savedScrollOffset;
	private int savedDataLength;
	public static final String[] menuLabels = {
			"4\u952e:\u540e \u9000", "6\u952e:\u524d \u8fdb", "2\u952e:\u4e0a \u7ffb", "8\u952e:\u4e0b \u7ffb",
			"*\u952e:\u5237 \u65b0", "#\u952e:\u5b98 \u7f51", "0\u952e:\u56de\u6e38\u620f"};
	Image cacheImage;
	Image barImage;
	Image emoImage;
	Image spareImage;

	int viewX;

	int viewY;

	int viewWidth;

	int viewHeight;

	static Font font;
	int lineHeight;
	int visibleLines;
	int emoCol;

	int emoRow;

	int cellWidth;

	int cellHeight;
	boolean menuOpen;
	boolean cacheable;

	public int lineAt(int index) {
		int offset = 0;
		for (int i = 0; i < lines.length; i++) {
			offset += lines[i].length;
			if (offset >= index)
				return i;

		}

		return offset;
	}

	public void activate() {
		if (lineLinks == null || lineLinks[selectedLine] == null)
			return;
		String link = lineLinks[selectedLine].substring(0, 2);

		if (link.equals("0#")) {
			startLoad();
		} else if (link.equals("1#")) {
			// 用户输入
			inputBox = new TextBox("\u8BF7\u8F93\u5165\u5185\u5BB9", "",48,0);
			Command cmd1 = new Command("\u8FD4\u56DE", Command.OK, 1);
			Command cmd2 = new Command("\u8868\u60C5", Command.ITEM, 1);
			Command cmd3 = new Command("\u63D0\u4EA4", Command.BACK, 1);
			inputBox.addCommand(cmd1);
			inputBox.addCommand(cmd2);
			inputBox.addCommand(cmd3);
			inputBox.setCommandListener(this);
			X.display.setCurrent(inputBox);
		} else if (link.equals("9#")) {
			reset();
		} else if (link.equals("8#")) {
			popHistory();
		} else if (link.equals("7#")) {
			//外部打开
			X.instance.gotoURL(lineLinks[selectedLine].substring(2,
					lineLinks[selectedLine].length()));
		} else if(link.equals("6#")){
			lineLinks[selectedLine] = null;
		} else {
			load(lineLinks[selectedLine], true);
		}
	}
	public void commandAction(Command command , Displayable d){
		if (command.getLabel().equals("返回") && state == 5) {
			state = prevState;
		}
		if(command.getLabel().equals("提交")){
			String cmdUrl = lineLinks[selectedLine].substring(2,
					lineLinks[selectedLine].length());
			String text = inputBox.getString();
			StringBuffer data = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				if ("&=%+#? ".indexOf(text.charAt(i)) >= 0)
					data.append('%').append(Integer.toHexString(text.charAt(i)));
				else
					data.append(text.charAt(i));
			}
			load(cmdUrl+"&txt="+data,true);
		} else if(command.getLabel().equals("表情")){
			emoCol = emoRow = 0;
			prevState = state;
			state = 5;
		}
		X.display.setCurrent(X.game);
	}

	public void goForward() {
		int i = historySize - 1;
		i++;
		if (i <= historyIndex) {
			historySize++;
			parsePage(historyContents[i]);
			selectedLine = historyLines[i];
			scrollOffset = historyOffsets[i];
		}
	}

	public void goBack() {
		popHistory();
	}

	public void selectNext() {
		if (lines == null)
			return;
		if (selectedLine < lines.length - 1) {
			selectedLine++;
			if (selectedLine - lineAt(scrollOffset + visibleLines) >= 0) {
				scrollOffset += lines[selectedLine].length;
			}
			if (historySize > 0) {
				historyLines[historySize - 1] = selectedLine;
				historyOffsets[historySize - 1] = scrollOffset;
			}
		}
	}

	public void selectPrevious() {
		if (lines == null)
			return;
		if (selectedLine > 0) {
			selectedLine--;
			if (selectedLine <= lineAt(scrollOffset) + 1) {
				scrollOffset -= lines[selectedLine].length;
				if (scrollOffset < 0)
					scrollOffset = 0;
			}
			if (historySize > 0) {
				historyLines[historySize - 1] = selectedLine;
				historyOffsets[historySize - 1] = scrollOffset;
			}
		}
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		int offsetX = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			int index = "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224".indexOf(ch + "");

			if (index != -1) {
				GraphicsUtil.drawRegionClipped(g, emoImage, index * 20, 0, 20, 20, 0, x + offsetX + (cellWidth - 20) / 2, y + (cellHeight - 20) / 2);
			} else {
				g.drawChar(text.charAt(i), x + offsetX, y, anchor);
			}
			offsetX += font.charWidth(text.charAt(i));
		}
	}

	public synchronized void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);

		int o = 0;
		int p = 0;
		int selEnd = -1;
		int selStart = -1;
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				for (int j = 0; j < lines[i].length; j++) {
					if (o < scrollOffset) {
						o++;
						continue;
					}
					if (i == selectedLine) {
						if (j == 0)
							selStart = p;
						if (j == lines[i].length - 1) {
							selEnd = p;
						}
						if (lineLinks[i] != null) {
							g.setColor(0xDB353A);
							g.fillRect(0 + viewX, 2 + viewY + (p)
									* lineHeight - 1, viewWidth, lineHeight);
							g.setColor(0xFFFFFF);
						} else
							g.setColor(0);
					} else {
						if (lineLinks[i] == null)
							g.setColor(0);
						else
							g.setColor(0xFF);
					}
					if (lines[i][j] != null)
						drawText(g, lines[i][j], 5 + viewX, 4 + viewY
								+ p * lineHeight, 0);
					p++;

					if (p >= visibleLines)
						break;
					if (j == lines[i].length - 1) {
						g.setColor(0xCCCCCC);
						// draw line
						g.drawLine(viewX + 2, (2 + viewY + p * lineHeight)
								- 1, (viewX + viewWidth - 4), (2 + viewY + p
								* lineHeight)
								- 1);
					}
					o++;
				}

				if (p >= visibleLines)
					break;
			}

			if (selStart >= 0) {
				if (lineLinks[selectedLine] == null) {
					g.setColor(0);
					g.drawRect(1 + viewX, 2 + viewY + selStart * lineHeight, viewWidth - 3,
							(selEnd - selStart + 1) * lineHeight);
				} else {
					g.setColor(0);
					if (selEnd < selStart)
						selEnd = selStart + lines[selectedLine].length;
					g.drawRect(viewX, (2 + viewY + selStart * lineHeight) - 2, viewWidth - 1,
							(selEnd - selStart + 1) * lineHeight + 2);
					g.setColor(0xFFFFFF);
					g.drawRect(1 + viewX, (2 + viewY + selStart * lineHeight) - 1, viewWidth - 3,
							(selEnd - selStart + 1) * lineHeight);
				}
			}
		}

		if (state == 2) {
			g.setColor(0);
			g.fillRect(viewX, viewY + viewHeight - lineHeight - 4, viewWidth,
					lineHeight + 4);
			g.setColor(0xFFFF00);
			g.drawString("\u52A0\u8F7D\u4E2D...", 10 + viewX, viewY + viewHeight
					- lineHeight - 2, 0);
		}


		g.setClip(viewX, viewY - 18, viewWidth, viewHeight + 36);

		GraphicsUtil.drawRegionClipped(g, barImage, 0, 0, 118, 18, 0, viewX, viewY - 18);
		for (int i = 0; i < (viewWidth - 118) / 40 + 1; i++) {
			GraphicsUtil.drawRegionClipped(g, barImage, 118, 0, 40, 18, 0, viewX + 118 + i * 40, viewY - 18);
		}

		for (int i = 0; i < FlightChessCanvas.screenWidth / 40; i++) {
			GraphicsUtil.drawRegionClipped(g, barImage, 236, 0, 40, 18, 0, viewX + i * 40, viewY + viewHeight);
		}

		g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);

		if (FlightChessCanvas.pageIndex != 5
				&& FlightChessCanvas.pageIndex != 3) {
			GraphicsUtil.drawRegionClipped(g, barImage, 208, 0, 27, 18, 0, viewX, viewY + viewHeight);

			GraphicsUtil.drawRegionClipped(g, barImage, 279, 0, 27, 18, 0, FlightChessCanvas.screenWidth - 27, viewY + viewHeight);
		} else {
			GraphicsUtil.drawRegionClipped(g, barImage, 208, 0, 27, 18, 0, FlightChessCanvas.screenWidth - 27, viewY + viewHeight);

			GraphicsUtil.drawRegionClipped(g, barImage, 279, 0, 27, 18, 0, viewX, viewY + viewHeight);
		}

		// Draw menu
		if (menuOpen) {
			int mh = (font.getHeight() + 4) * 7;
			int mw = X.game.charWidth * 6;

			g.setColor(0);
			g.drawRect(viewX + viewWidth - mw, viewY + viewHeight - mh, mw - 1,
					mh - 1);
			g.drawRect(viewX + viewWidth - mw - 1, viewY + viewHeight - mh - 1,
					mw + 1, mh + 1);

			g.setColor(0xFFFFFF);
			g.fillRect(viewX + viewWidth - mw + 1, viewY + viewHeight - mh + 1, mw - 2,
					mh - 2);

			g.setColor(0);
			for (int i = 0; i < 7; i++) {
				if (emoticonIndex == i) {
					g.setColor(0xDB353A);
					g.fillRect(viewX + viewWidth - mw + 2, viewY + viewHeight - mh + i
							* (font.getHeight() + 4) + 1, mw - 4,
							font.getHeight() + 2);
				}
				g.setColor(0);
				g.drawString(menuLabels[i], viewX + viewWidth - mw + 5,
						viewY + viewHeight - mh + i * (font.getHeight() + 4) + 2, 0);
			}
		}

		if (state == 5) {
			g.setColor(0);
			g.fillRect(viewX, viewY + viewHeight - 80 - 4 - cellHeight - 4,
					viewWidth, 44);
			g.setColor(0xFFFFFF);
			g.fillRect(viewX + 2, viewY + viewHeight - 80 - 2 - cellHeight - 4,
					viewWidth - 4, 44);
			g.setColor(0);
			g.drawString("\u9009\u62e9\u8868\u60c5\uff1a", viewX + 5, viewY + viewHeight
					- 84 - cellHeight - 2, 0);

			g.setColor(0);
			g.fillRect(viewX, viewY + viewHeight - 80 - 4, viewWidth, 84);
			g.setColor(0xFFFFFF);
			g.fillRect(viewX + 2, viewY + viewHeight - 80 - 2, viewWidth - 4, 84);
			for (int i = 0; i < 4; i++) {
				GraphicsUtil.drawRegionClipped(g, emoImage, i * 100, 0, 100, 20, 0, viewX + (viewWidth - 100) / 2, viewY
						+ viewHeight - 80 + 20 * i);
			}
			g.setColor(0);
			g.drawRect(viewX + (viewWidth - 100) / 2 + emoCol * 20 - 1, viewY + viewHeight - 80 + emoRow * 20 - 1, 20, 20);
		}
	}

	public void load(String url, boolean addUrl) {
		if (pakFile == null) {
			pakFile = new ImageBank("/gnet.pak");
			barImage = pakFile.getImage("/gbar.png");
			emoImage = pakFile.getImage("/emo.png");
		}
		menuOpen = false;
		this.url = baseUrl + urlEncode(url);

		startLoad();
	}

	public void clearHistory() {
		for (int i = 0; i < 10; i++) {
			historyUrls[i] = null;
			historyContents[i] = null;
		}
		historyIndex = 0;
		historySize = 0;
	}

	public void backToPrevious() {
		if (historySize > 0) {
			historySize--;
			url = historyUrls[historySize];
			startLoad();
		}
	}

	public void reset() {
		clearHistory();

		cacheImage = null;
		spareImage = null;
		barImage = null;
		emoImage = null;
		pakFile = null;
		System.gc();
		state = 4;
	}

	public void startLoad() {
		state = 0;
		new Thread(this).start();
	}

	public static String urlEncode(String s) {
		char ch[] = new char[s.length()];
		s.getChars(0, s.length(), ch, 0);//将字符串转换成字符数组
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] == 0) break;
			if (ch[i] < 0x80) {//128
				if (ch[i] == 0x20) buff.append("_");
				else buff.append(ch[i]);
			} else if (ch[i] < 0x800) {//2048
				buff.append("%").append(Integer.toHexString((ch[i] >> 6 & 0x1F) | 0xC0));//得到高5位  
				buff.append("%").append(Integer.toHexString((ch[i] & 0x3F) | 0x80));//后6位  
			} else if (ch[i] < 0x10000) {//65536  
				buff.append("%").append(Integer.toHexString((ch[i] >> 12 & 0x0F) | 0xE0));
				buff.append("%").append(Integer.toHexString((ch[i] >> 6 & 0x3F) | 0x80));
				buff.append("%").append(Integer.toHexString((ch[i] & 0x3F) | 0x80));
			} else if (ch[i] < 0x200000) {
				buff.append("%").append(Integer.toHexString((ch[i] >> 18 & 0x07) | 0xF8));
				buff.append("%").append(Integer.toHexString((ch[i] >> 12 & 0x3F) | 0x80));
				buff.append("%").append(Integer.toHexString((ch[i] >> 6 & 0x3F) | 0x80));
				buff.append("%").append(Integer.toHexString((ch[i] & 0x3F) | 0x80));
			}
		}

		return buff.toString();
	}
	public void run() {

		try {
			fetch(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetSelection() {
		selectedLine = 0;
		scrollOffset = 0;
	}

	public void handleKey(int keyCode) {
		if (state == 5) {
			if (keyCode == Canvas.KEY_NUM5 || keyCode == 5 || keyCode == 6) {
				state = 4;
				X.display.setCurrent(inputBox);
				if (inputBox.size() < inputBox.getMaxSize())
					inputBox.insert("\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224"
						.charAt(emoRow * 5 + emoCol) + "", inputBox.getString().length());

			} else {
				if (keyCode == 2 || keyCode == Canvas.KEY_NUM8)
					emoRow++;
				if (keyCode == 1 || keyCode == Canvas.KEY_NUM2)
					emoRow--;
				if (keyCode == 3 || keyCode == Canvas.KEY_NUM4)
					emoCol--;
				if (keyCode == 4 || keyCode == Canvas.KEY_NUM6)
					emoCol++;

				if (emoCol >= 5)
					emoCol = 0;
				if (emoCol < 0)
					emoCol = 4;
				if (emoRow >= 4)
					emoRow = 0;
				if (emoRow < 0)
					emoRow = 3;
			}
		} else {
			if (keyCode == 7) {
				if (state == 2)
					state = 4;
				else
					menuOpen = !menuOpen;
			}
			if (!menuOpen) {
				if (keyCode == 5 || keyCode == Canvas.KEY_NUM5 || keyCode == 6) {
					// 超链接
					activate();
				}
				if (keyCode == 2 || keyCode == Canvas.KEY_NUM8) { // down
					selectNext();
				}
				if (keyCode == 1 || keyCode == Canvas.KEY_NUM2) { // up
					selectPrevious();
				}

				if (keyCode == 3 || keyCode == Canvas.KEY_NUM4) // back
					goBack();
				if (keyCode == 4 || keyCode == Canvas.KEY_NUM6) {
					goForward();
				}

				if (keyCode == Canvas.KEY_NUM0) {
					reset();
				}
				if (keyCode == Canvas.KEY_STAR) {
					backToPrevious();
				}
				if (keyCode == Canvas.KEY_POUND) {
					X.instance.gotoURL(Assets.homepageUrl);
				}
			} else {
				if (keyCode == 2 || keyCode == Canvas.KEY_NUM8)
					emoticonIndex++;
				if (keyCode == 1 || keyCode == Canvas.KEY_NUM2)
					emoticonIndex--;
				if (emoticonIndex < 0)
					emoticonIndex = 6;
				if (emoticonIndex > 6)
					emoticonIndex = 0;

				if (keyCode == 5 || keyCode == Canvas.KEY_NUM5) {
					menuOpen = false;
					switch (emoticonIndex) {
					case 0:
						goBack();
						break;
					case 1:
						goForward();
						break;
					case 2:
						selectPrevious();
						break;
					case 3:
						selectNext();
						break;
					case 4:
						backToPrevious();
						break;
					case 5:
						X.instance.gotoURL(Assets.homepageUrl);
						break;
					case 6:
						reset();
						break;
					}
				}
			}
		}
	}

	public void popHistory() {
		int i = historySize - 1;
		if (i > 0) {
			i--;
			historySize--;
			parsePage(historyContents[i]);
			selectedLine = historyLines[i];
			scrollOffset = historyOffsets[i];
		}
	}

	public synchronized void parsePage(String pageContent) {
		resetSelection();
		cacheable = true;

		int split = pageContent.indexOf("#");
		int count = Integer.parseInt(pageContent.substring(0, split));
		lines = new String[count][1];
		lineLinks = new String[count];
		for (int i = 0; i < count; i++) {
			pageContent = pageContent.substring(split + 1, pageContent.length());
			split = pageContent.indexOf("\u0007");
			String lineContent = pageContent.substring(0, split);
			lines[i] = FlightChessCanvas.wrapText(lineContent, viewWidth - 20);

			int linkStart = lineContent.indexOf("<link=");
			if (linkStart >= 0) {
				lineLinks[i] = lineContent.substring(linkStart + 6, lineContent.length() - 1);
				lines[i] = FlightChessCanvas.wrapText(lineContent.substring(0, linkStart), viewWidth - 15);
				if (lineLinks[i].equals("5#"))
					cacheable = false;
			}
		}
	}

	private synchronized void onLoadFinished(boolean success, boolean addUrl) {
		if (success) {
			String content = ImageBank.decodeString(responseData, 0, dataLength);
			parsePage(content);
			if (cacheable) {
				if (historySize <= 9) {
					historyUrls[historySize] = url;
					historyContents[historySize] = content;
					historySize++;
					historyIndex = historySize - 1;
				} else {
					for (int i = 0; i < 9; i++) {
						historyUrls[i] = historyUrls[i + 1];
						historyContents[i] = historyContents[i + 1];
					}
					historyUrls[historySize - 1] = url;
					historyContents[historySize - 1] = content;
				}
			}
			loadAttempts = 0;
		} else {
			loadAttempts++;
			if (loadAttempts == 1) {
				lines = new String[2][1];
				lineLinks = new String[2];

				lines[0][0] = "\u6B63\u5728\u52A0\u8F7D...";
				lines[1][0] = "[\u8FD4\u56DE\u6E38\u620F]";
				lineLinks[1] = "9#";
				selectedLine = 0;
				scrollOffset = 0;
				startLoad();
			} else {
				lines = new String[3][1];
				lineLinks = new String[3];

				lines[0][0] = "\u52A0\u8F7D\u5931\u8D25\uFF01";
				lines[1][0] = "[\u91CD\u65B0\u52A0\u8F7D]";
				lines[2][0] = "[\u8FD4\u56DE\u6E38\u620F]";
				lineLinks[1] = "0#";
				lineLinks[2] = "9#";
				selectedLine = 1;
				scrollOffset = 0;
			}
		}

		state = 1;
	}

	private void fetch(String url) throws IOException {
		if (responseData != null) {
			savedSelectedLine = selectedLine;
			savedScrollOffset = scrollOffset;
			savedDataLength = dataLength;
			savedData = new byte[responseData.length];
			System.arraycopy(responseData, 0, savedData, 0, savedData.length);
			hasSavedData = true;
		}
		state = 2;
		String myUrl = null;
		if (url.indexOf("?") > 0)
			myUrl = url + "&fid=" + fid + "&spid=" + spid + "&uid=" + FlightChessCanvas.gameMessage;
		else
			myUrl = url + "?fid=" + fid + "&spid=" + spid + "&uid=" + FlightChessCanvas.gameMessage;

		InputStream responseStream = null;
		HttpConnection requestConnection = null;
		int data;
		try {
			requestConnection = (HttpConnection) Connector.open(myUrl, 3);
			requestConnection.setRequestProperty("Connection", "Close");
			requestConnection.setRequestProperty("X-Online-Host", "portal.example:88");
			responseStream = requestConnection.openInputStream();

			int cacheSize = (int) requestConnection.getLength();
			boolean lengthKnown = cacheSize != -1;
			if (cacheSize == -1) {
				cacheSize = 1024;
			}
			responseData = new byte[cacheSize];
			int bytesRead = 0;
			dataLength = 0;
			for (; (data = responseStream.read()) != -1; ) {
				if (requestConnection.getResponseCode() != 200) {
					responseStream.close();
					requestConnection.close();

					responseData = null;
					System.gc();

					onLoadFinished(false, true);
					return;
				}

				dataLength++;
				responseData[bytesRead] = (byte) data;
				bytesRead++;
				if (bytesRead >= cacheSize) {
					if (lengthKnown)
						break;
					// no length given: read on into a buffer twice the size
					byte[] grown = new byte[cacheSize * 2];
					System.arraycopy(responseData, 0, grown, 0, bytesRead);
					responseData = grown;
					cacheSize = grown.length;
				}
			}

			onLoadFinished(true, true);
		} catch (Exception httpException) {
			onLoadFinished(false, true);
			httpException.printStackTrace();
		} finally {
			if (responseStream != null)
				responseStream.close();
			if (requestConnection != null)
				requestConnection.close();
			System.gc();
		}
	}
}
