/*
 * Shows one splash image, XOR-decoded from a bundled resource, on a white full-screen canvas, and
 * then hands control back to the owning MIDlet. The constructor loads the image and starts a
 * thread that repaints about once a second. After three passes the thread calls startOriginApp the
 * first time, or destroyOriginApp otherwise. The MIDlet polls isStartScreen to decide whether to
 * show this canvas.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AdvertTorpedoLi extends Canvas implements Runnable{
	private Image m_adv_img;
	private boolean m_havephone;
	private boolean m_isHide = false;
	private boolean m_isGameStart = true;
	private boolean m_isGameOver = false;
	private int m_paintCnt = 0;

	private ExtendTorpedoMidlet m_midlet;
	private static AdvertTorpedoLi canvas_Instance;
	
	private int m_screenWitdh = 0;
	private int m_screenHeight = 0;
	
	/**
	 * Creates one shared canvas on the first call; the midlet passed on later calls is ignored.
	 */
	public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet)
	{
		if(canvas_Instance == null)
			canvas_Instance = new AdvertTorpedoLi(midlet);
		
		return canvas_Instance;
	}
	
	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet)
	{
		super();
		
		m_isHide = true;
		m_midlet = midlet;
		
		InputStream in = null;
		try {
			in = this.getClass().getResourceAsStream("/torpedoAdv/adv.dat");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int readByte = 0;
			while ((readByte = in.read()) != -1)
				bos.write(readByte);
			
			byte[] imgBytes = bos.toByteArray();	
			// Decoding restores the image bytes in the same array before createImage reads them.
			imgBytes = decrypt(imgBytes);
			
			m_adv_img = Image.createImage(imgBytes, 0, imgBytes.length);
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

		
		repaint();
		
		// The timer thread starts as soon as the canvas exists, whether or not it is on screen
		// yet.
		new Thread(this).start();

		m_screenWitdh = this.getWidth();
		m_screenHeight = this.getHeight();
	}
	
	protected void paint(Graphics gc) {
		gc.setColor(0xffffff);
		gc.fillRect(0, 0, getWidth(), getHeight());
		
		Font _font = gc.getFont();
		int _fontHeight = _font.getHeight();
		
		if(m_adv_img == null)
			return;
		
		int _imgHeight = m_adv_img.getHeight();
		
		int _x = (m_screenWitdh - m_adv_img.getWidth()) / 2;
		// The image is centred and then raised by one font height: a 200x100 image on a 240x320
		// screen with a 16-pixel font lands at 20, 94.
		int _y = (m_screenHeight - _imgHeight) / 2 - _fontHeight;
		
		gc.drawImage(m_adv_img, _x, _y,Graphics.LEFT | Graphics.TOP);
	}
	
	protected void hideNotify() {
		m_havephone = true;
	}
	
	protected void showNotify() {
		m_havephone = false;
	}

	protected void keyPressed(int keyCode) {
		// Keys are ignored while the canvas is hidden, as tracked by hideNotify and showNotify.
		if(m_havephone)
		{
			return;
		}

		if(keyCode == Canvas.KEY_STAR)
		{
			try {
				m_midlet.platformRequest("http://games.example");
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isHide() {
		return m_isHide;
	}
	
	public boolean isStartScreen()
	{
		return m_isGameStart;
	}
	
	public boolean isOverScreen()
	{
		return m_isGameOver;
	}

	public void setOverScreen()
	{
		m_isGameOver = true;
	}
	
	public void run() {
		for(;;)
		{
			// m_paintCnt counts 1, 2, 3 with a one-second sleep before each step, so the loop ends
			// after about three seconds and three repaints.
			if(m_paintCnt > 2)
			{
				m_paintCnt = 0;
				break;
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			m_paintCnt++;
			
			repaint();
		}
		
		// m_isGameStart is cleared first, so a later startApp sees isStartScreen as false.
		if(m_isGameStart)
		{
			m_isGameStart = false;
			m_midlet.startOriginApp();
		}
		else
		{
			m_isGameOver = true;
			m_midlet.destroyOriginApp();
		}
	}
	
	/**
	 * XOR is its own inverse, so decrypt both encodes and decodes with this key.
	 */
	static int CRYPTKEY = 190;
	// XORs every byte with CRYPTKEY, in place
	public static byte[] decrypt(byte[] buf)
	{
		
		int bufLen = buf.length;

	
		for (int i = 0; i < bufLen; i++) {
			buf[i] = (byte) (buf[i] ^ CRYPTKEY);
		}

		return buf;
		
	}
}
