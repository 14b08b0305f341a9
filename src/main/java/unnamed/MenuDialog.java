/*
 * Wraps a title and a message into lines that fit the box width, then splits the message into
 * pages that fit the box height. Each paint draws either the current page or a two-button choice,
 * plus a page counter. The constructor runs wrapText, then layoutPages, then setStyle(0), so width
 * and height must be final before it runs. handleKey changes currentPage, selectedButton or the
 * palette, and the next call to paint, paintScrolled or paintPlain draws that state. All three
 * paint methods advance the shared blinkTick, which animates the selected button, and each ends by
 * setting the clip to the full screen.
 */
package unnamed;

import com.X;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuDialog {
    /**
     * Wrapped message lines. The full constructor stores a single empty line when msg is null, so
     * this is never null after it.
     */
    private String[] messageLines;
    /**
     * Wrapped title lines, or null when no title was given; the paint methods then skip the title.
     */
    private String[] titleLines;
    /**
     * Ceiling of lineCount / linesPerPage, or 0 when not even one line fits. Being a byte, it
     * holds at most 127.
     */
    private byte pageCount;
    /**
     * Zero-based page drawn in mode 0; handleKey keeps it between 0 and pageCount - 1.
     */
    private byte currentPage;
    private byte linesPerPage;
    private byte lineCount;
    private byte lineSpacing;
    /**
     * 0 draws the current message page and 1 draws buttonLabels as a choice; any other value draws
     * neither.
     */
    public byte mode;
    /**
     * Horizontal placement of the page counter: 0 left, 1 centred, 2 right. Any other value leaves
     * the counter at screen x 0.
     */
    public byte textAlign;
    private int x;
    private int y;
    private int width;
    private int height;
    private int padding;
    private int margin;
    private int titleLineCount;
    /**
     * Lines times (lineHeight + lineSpacing), plus margin above and below; it stays 0 when there
     * is no title.
     */
    private int titleHeight;
    private Font font;
    private int lineHeight;
    /**
     * Width of one sample character, used as an inset for the buttons and subtracted from the wrap
     * widths.
     */
    private int sampleCharWidth;
    /**
     * Incremented on every paint call; its value mod 8 scales the selected button's colour.
     */
    private int blinkTick;
    /**
     * Added to the top of the drawn title and page text, and subtracted from the height available
     * for pages.
     */
    private int extraHeight;
   /**
    * These five colours are overwritten from one row of colorPalettes by setStyle.
    */
   public int primaryColor;
   public int secondaryColor;
   public int borderColor;
   public int textColor;
   public int backColor;
    /**
     * Palette row currently applied; KEY_NUM0 cycles it through 0 to 3.
     */
    private int styleIndex;
   /**
    * Four palettes of five RGB values each, in the order setStyle assigns them: primaryColor,
    * secondaryColor, borderColor, textColor, backColor.
    */
   public int[][] colorPalettes = {
       {16736866, 16777215, 16747917, 8847360, 15472004},
       {1318775, 11252991, 2317514, 11252991, 1651187},
       {16757118, 11819776, 16754770, 11819776, 8011008},
       {12156671, 6750388, 11752191, 6750388, 4522106}
   };
   public boolean showCounter;
    /**
     * Labels for mode 1. Index 0 is placed at the left inset and index 1 is right-aligned, so the
     * layout expects exactly two.
     */
    public String[] buttonLabels = {"确认", "退出"};
   public byte selectedButton;
    /**
     * The unwrapped message text, as passed to the constructor.
     */
    public String hint;
    int none = 0;

    /**
     * Builds a paged dialog. width sets both wrap limits and height sets the number of lines per
     * page, so both must be final before this runs.
     */
    public MenuDialog(String title, String msg, int x, int y, int width, int height) {
       this.x = x;
       this.y = y;
       this.width = width;
       this.height = height;
       this.hint = msg;
       this.padding = 5;
       this.margin = 3;
       this.lineSpacing = 2;
       this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
       this.lineHeight = this.font.getHeight();
       this.sampleCharWidth = this.font.stringWidth("宽");
       this.titleLineCount = 0;
       this.styleIndex = 0;
       if (title != null) {
          // The title wraps at width less one padding and one sample character, e.g. 200 - 5 - 12
          // = 183.
          this.titleLines = this.wrapText(title, width - this.padding - this.font.stringWidth("宽"));
          this.titleLineCount = this.titleLines.length;
          // Example: two title lines with lineHeight 16 and lineSpacing 2 give 2 * 18 + 2 * 3 =
          // 42.
          this.titleHeight = this.titleLineCount * (this.lineHeight + this.lineSpacing) + this.margin * 2;
       }

       if (msg != null) {
          // The message wraps two paddings narrower than the title, e.g. 200 - 5 - 12 - 10 = 173.
          this.messageLines = this.wrapText(msg, width - this.padding - this.font.stringWidth("宽") - this.padding * 2);
       } else {
          // One empty line keeps paging and drawing working without a message; computeHeight
          // treats this case as no message.
          this.messageLines = new String[]{""};
       }

       // Pagination needs titleHeight and the wrapped lines, so it must come after the wrapping
       // above.
       this.layoutPages();
       this.textAlign = 1;
       this.showCounter = true;
       this.selectedButton = 0;
       this.setStyle(0);
    }

    /**
     * Leaves every field at its default, including a null font and null messageLines, which
     * wrapText and the paint methods rely on.
     */
    public MenuDialog() {
    }

   /**
    * Resets to the first page and divides the usable height by the line pitch. The usable height
    * is the box height minus one reserved line, the title, extraHeight and both paddings.
    */
   private void layoutPages() {
      this.currentPage = 0;
      this.lineCount = (byte)this.messageLines.length;
      // Example: height 120, lineHeight 16, lineSpacing 2, titleHeight 24, padding 5 give (120 -
      // 16 - 2 - 24 - 0 - 10) / 18 = 68 / 18 = 3 lines per page.
      this.linesPerPage = (byte)((this.height - this.lineHeight - this.lineSpacing - this.titleHeight - this.extraHeight - this.padding * 2) / (this.lineHeight + this.lineSpacing));
      // Guards the division below. With no room, pageCount is 0, and the counter is still drawn,
      // as 1 / 0.
      if (this.linesPerPage == 0) {
          this.pageCount = 0;
      } else {
         // Rounds up: 7 lines at 3 per page give 2 full pages plus a remainder, so 3 pages.
         this.pageCount = (byte)(this.lineCount / this.linesPerPage);
         if (this.lineCount % this.linesPerPage != 0) {
            ++this.pageCount;
         }
      }

   }

   /**
    * Keys 3 and KEY_NUM4 go back, 4 and KEY_NUM6 go forward, and KEY_NUM0 cycles the palette;
    * every other key is ignored.
    */
   public void handleKey(int key) {
       switch (key) {
           default:
               return;
           case 3:
           case Canvas.KEY_NUM4:
               switch (this.mode) {
                   case 0:
                       // Stops at the first page rather than wrapping round.
                       if (this.currentPage > 0) {
                           --this.currentPage;
                       }

                       return;
                   case 1:
                       // Both directions advance the selection by one modulo the label count, so
                       // with two labels either key toggles between 0 and 1.
                       this.selectedButton = (byte)((this.selectedButton + 1) % this.buttonLabels.length);
                       return;
                   default:
                       return;
               }
           case 4:
           case Canvas.KEY_NUM6:
               switch (this.mode) {
                   case 0:
                       // Stops at the last page. With pageCount 0 the test is 0 < -1, so the page
                       // never moves.
                       if (this.currentPage < this.pageCount - 1) {
                           ++this.currentPage;
                       }

                       return;
                   case 1:
                       this.selectedButton = (byte)((this.selectedButton + 1) % this.buttonLabels.length);
                       return;
                   default:
                       return;
               }
           case Canvas.KEY_NUM0:
               // Wraps 3 back to 0, matching the four rows of colorPalettes.
               this.styleIndex = (this.styleIndex + 1) % 4;
               this.setStyle(this.styleIndex);
               return;
       }
   }

   /**
    * Fills a full-screen framed box in backColor. It then draws the title, then the current page
    * (mode 0) or the buttons (mode 1), then the page counter.
    */
   public void paint(Graphics g) {
      ++this.blinkTick;
      // Title and page text are shifted down by extraHeight; the buttons and the counter use y
      // directly.
      int top = this.y + this.extraHeight;
      g.setColor(this.backColor);
      FlightChessCanvas.drawFramedBox(g, 0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
      if (this.titleLines != null) {
         g.setColor(this.textColor);
         g.setColor(16777215);

         // Each title line is centred within width and drawn in white, the last colour set. Lines
         // step by lineHeight + lineSpacing, starting margin + 2 below top.
         for (int line = 0; line < this.titleLines.length; ++line) {
            int lineX = this.x + (this.width - g.getFont().stringWidth(this.titleLines[line])) / 2;
            g.drawString(this.titleLines[line], lineX, top + line * (this.lineHeight + this.lineSpacing) + this.margin + 2, 0);
         }
      }

      g.setColor(this.secondaryColor);
      int row = 0;
       switch (this.mode) {
           case 0:
               for (int line = this.currentPage * this.linesPerPage; line < this.currentPage * this.linesPerPage + this.linesPerPage && line < this.messageLines.length; ++line) {
                   int lineWidth = g.getFont().stringWidth(this.messageLines[line]);
                   // Centres the line within width; a line wider than width starts left of x.
                   int lineX = this.x + (this.width - lineWidth) / 2;
                   g.drawString(this.messageLines[line], lineX, top + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing), 0);
                   ++row;
               }
               break;
           case 1: {
               // The first button sits padding plus half a sample character in from the left. The
               // second is placed so its right edge is the same distance in from the box's right
               // edge.
               int[] buttonX = {this.x + this.padding + this.sampleCharWidth / 2, this.x + this.width - (this.padding + this.sampleCharWidth / 2 + g.getFont().stringWidth(this.buttonLabels[1]))};
               for (int button = 0; button < this.buttonLabels.length; ++button) {
                   // row never advances in this loop, so both buttons share one baseline.
                   int buttonY = this.y + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing);
                   // The selected colour is (secondaryColor >> 8) times blinkTick mod 8. For
                   // 0xFFFFFF that is 0xFFFF times 0 to 7, which is 0 on every eighth tick.
                   if (this.selectedButton == button) {
                       // the selected button blinks
                       g.setColor((this.secondaryColor >> 8) * (this.blinkTick % 8));
                       g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                   } else {
                       g.setColor(this.secondaryColor);
                       g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                   }
               }
               break;
           }
           default:
               break;
       }

       // The counter is hidden only when there is exactly one page or showCounter is false, so 0
       // pages still shows it.
       if (this.pageCount != 1 && this.showCounter) {
           // Shows a one-based page number, e.g. "2 / 3" on the second of three pages.
           String counter = (this.currentPage + 1) + " / " + this.pageCount;
           int counterX = 0;
           switch (this.textAlign) {
               case 0:
                   counterX = this.x + this.padding;
                   break;
               case 1:
                   counterX = this.x + (this.width - g.getFont().stringWidth(counter)) / 2;
                   break;
               case 2:
                   counterX = this.x + (this.width - g.getFont().stringWidth(counter)) - this.padding;
                   break;
               default:
                   break;
           }

           // The counter's top sits the font height plus 2 pixels above the box's bottom edge.
           int counterY = this.y + this.height - g.getFont().getHeight() - 2;
           g.drawString(counter, counterX, counterY, 0);
           // Resets to a full-screen clip so that no earlier clip cuts into the bars beside the
           // counter.
           g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
           int counterWidth = this.font.stringWidth(counter);
           // The bars go 8 pixels left of the counter and 4 pixels past its right end, at counterY
           // + 9, with the flag true on the left and false on the right.
           X.game.drawVerticalBar(g, counterY + 9, counterX - 8, 4, true, 16777215);
           X.game.drawVerticalBar(g, counterY + 9, counterX + counterWidth + 4, 4, false, 16777215);
       }

       // Leaves a full-screen clip for whatever draws next.
       g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
    }

   /**
    * Like paint, but draws a rounded frame whose left edge comes from X.game.frameLeft instead of
    * the full-screen box. Title and page text are drawn in colour 0.
    */
   public void paintScrolled(Graphics g) {
      ++this.blinkTick;
      int top = this.y + this.extraHeight;
      g.setColor(this.backColor);
      // While frameLeft is above 500, it becomes the smaller of itself and each message line's
      // centred x, so the frame starts no further right than the widest line.
      if (X.game.frameLeft > 500) {
         for (int line = 0; line < this.messageLines.length; ++line) {
            int lineWidth = g.getFont().stringWidth(this.messageLines[line]);
            int lineX = this.x + (this.width - lineWidth) / 2;
            if (lineX < X.game.frameLeft) {
               X.game.frameLeft = lineX;
            }
         }
      }

      // The frame is drawn before any text so that the text lands on top of it.
      this.drawRoundFrame(g, top, X.game.frameLeft);
      if (this.titleLines != null) {
         g.setColor(this.textColor);
         g.setColor(16777215);

         for (int line = 0; line < this.titleLines.length; ++line) {
            int lineX = this.x + (this.width - g.getFont().stringWidth(this.titleLines[line])) / 2;
            g.setColor(0);
            g.drawString(this.titleLines[line], lineX, top + line * (this.lineHeight + this.lineSpacing) + this.margin + 2, 0);
         }
      }

      g.setColor(this.secondaryColor);
      int row = 0;
      switch (this.mode) {
          case 0:
              for (int line = this.currentPage * this.linesPerPage; line < this.currentPage * this.linesPerPage + this.linesPerPage && line < this.messageLines.length; ++line) {
                  int lineWidth = g.getFont().stringWidth(this.messageLines[line]);
                  int lineX = this.x + (this.width - lineWidth) / 2;
                  g.setColor(0);
                  g.drawString(this.messageLines[line], lineX, top + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing), 0);
                  ++row;
              }
              break;
          case 1: {
              int[] buttonX = {this.x + this.padding + this.sampleCharWidth / 2, this.x + this.width - (this.padding + this.sampleCharWidth / 2 + g.getFont().stringWidth(this.buttonLabels[1]))};
              for (int button = 0; button < this.buttonLabels.length; ++button) {
                  int buttonY = this.y + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing);
                  if (this.selectedButton == button) {
                      g.setColor((this.secondaryColor >> 8) * (this.blinkTick % 8));
                      g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                  } else {
                      g.setColor(this.secondaryColor);
                      g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                  }
              }
              break;
          }
          default:
              break;
      }

      // Counter placement and the bars beside it follow the same rules as in paint.
      if (this.pageCount != 1 && this.showCounter) {
          String counter = (this.currentPage + 1) + " / " + this.pageCount;
          int counterX = 0;
          switch (this.textAlign) {
              case 0:
                  counterX = this.x + this.padding;
                  break;
              case 1:
                  counterX = this.x + (this.width - g.getFont().stringWidth(counter)) / 2;
                  break;
              case 2:
                  counterX = this.x + (this.width - g.getFont().stringWidth(counter)) - this.padding;
                  break;
              default:
                  break;
          }

          int counterY = this.y + this.height - g.getFont().getHeight() - 2;
          g.drawString(counter, counterX, counterY, 0);
          g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
          int counterWidth = this.font.stringWidth(counter);
          X.game.drawVerticalBar(g, counterY + 9, counterX - 8, 4, true, 16777215);
          X.game.drawVerticalBar(g, counterY + 9, counterX + counterWidth + 4, 4, false, 16777215);
      }

      g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
   }

   /**
    * Fills a rounded box that starts 7 pixels left of left and is mirrored about the screen
    * centre. It then outlines the box in black, and again in white one pixel further out.
    */
   private void drawRoundFrame(Graphics g, int top, int left) {
      int gap = this.margin;
      g.setColor(16765440);
      // Width is screenWidth - 2 * (left - 7) + 2: with screenWidth 240 and left 40 the box spans
      // x 33 to 209. Its top is margin + 2 below top, its height is this.height, and its corner
      // arcs are 16 pixels.
      g.fillRoundRect(left - 7, top + gap + 2, FlightChessCanvas.screenWidth - 2 * (left - 7) + 2, this.height, 16, 16);
      g.setColor(0);
      g.drawRoundRect(left - 7, top + gap + 2, FlightChessCanvas.screenWidth - 2 * (left - 7) + 2, this.height, 16, 16);
      g.setColor(16777215);
      g.drawRoundRect(left - 1 - 7, top + gap + 2 - 1, FlightChessCanvas.screenWidth - 2 * (left - 7) + 2 + 2, this.height + 2, 16, 16);
   }

   /**
    * Same as paint, except page lines are drawn from x 0 without centring.
    */
   public void paintPlain(Graphics g) {
       ++this.blinkTick;
       int top = this.y + this.extraHeight;
       g.setColor(this.backColor);
       FlightChessCanvas.drawFramedBox(g, 0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
       if (this.titleLines != null) {
           g.setColor(this.textColor);
           g.setColor(16777215);
           for (int line = 0; line < this.titleLines.length; ++line) {
               int lineX = this.x + (this.width - g.getFont().stringWidth(this.titleLines[line])) / 2;
               g.drawString(this.titleLines[line], lineX,
                       top + line * (this.lineHeight + this.lineSpacing) + this.margin + 2, 0);
           }
       }
       g.setColor(this.secondaryColor);
       int row = 0;
       switch (this.mode) {
           case 0:
               for (int line = this.currentPage * this.linesPerPage; line < this.currentPage * this.linesPerPage + this.linesPerPage && line < this.messageLines.length; ++line) {
                   g.drawString(this.messageLines[line], 0,
                           top + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing), 0);
                   ++row;
               }
                break;
           case 1: {
               int[] buttonX = {this.x + this.padding + this.sampleCharWidth / 2, this.x + this.width - (this.padding + this.sampleCharWidth / 2 + g.getFont().stringWidth(this.buttonLabels[1]))};
               for (int button = 0; button < this.buttonLabels.length; ++button) {
                   int buttonY = this.y + this.titleHeight + this.padding + row * (this.lineHeight + this.lineSpacing);
                   if (this.selectedButton == button) {
                       g.setColor((this.secondaryColor >> 8) * (this.blinkTick % 8));
                       g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                   } else {
                       g.setColor(this.secondaryColor);
                       g.drawString(this.buttonLabels[button], buttonX[button], buttonY, 0);
                   }
               }
               break;
           }
           default:
               break;
       }
       if (this.pageCount != 1 && this.showCounter) {
           String counter = (this.currentPage + 1) + " / " + this.pageCount;
           int counterX = 0;
           switch (this.textAlign) {
               case 0:
                   counterX = this.x + this.padding;
                   break;
               case 1:
                   counterX = this.x + (this.width - g.getFont().stringWidth(counter)) / 2;
                   break;
               case 2:
                   counterX = this.x + (this.width - g.getFont().stringWidth(counter)) - this.padding;
                   break;
               default:
                   break;
           }
           int counterY = this.y + this.height - g.getFont().getHeight() - 2;
           g.drawString(counter, counterX, counterY, 0);
           g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
           int counterWidth = this.font.stringWidth(counter);
           X.game.drawVerticalBar(g, counterY + 9, counterX - 8, 4, true, 16777215);
           X.game.drawVerticalBar(g, counterY + 9, counterX + counterWidth + 4, 4, false, 16777215);
       }

       g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
   }

    /**
     * Greedy wrap by summed character widths. A line ends when the running width reaches maxWidth
     * or at a newline, and the newline itself is dropped.
     */
    public String[] wrapText(String text, int maxWidth) {
        int lineWidth = 0;
        int lineStart = 0;
        Vector vec = new Vector();
        // The appended newline flushes the last partial line. Empty text yields one empty line,
        // and text ending in a newline yields a trailing empty line.
        String str = text + '\n';
        for (int pos = 0; pos < str.length(); pos++) {
            lineWidth += this.font.charWidth(str.charAt(pos));
            // Example: maxWidth 30 with 12-pixel glyphs and text abc. a gives 12, b gives 24, and
            // c reaches 36, closing "ab"; c then opens the next line at 12, and the appended
            // newline closes "c".
            if (lineWidth >= maxWidth || str.charAt(pos) == '\n') {
                // The emitted line excludes the character at pos. A glyph wider than maxWidth at
                // the start of the text or after a newline first closes an empty line, then gets a
                // line of its own.
                vec.addElement(new String(str.substring(lineStart, pos)));
                lineStart = pos;
                if (str.charAt(pos) == '\n') {
                    lineStart++;
                }
                // the character that overflowed starts the next line
                lineWidth = str.charAt(pos) == '\n' ? 0 : this.font.charWidth(str.charAt(pos));
            }
        }
        // Copies the Vector into a String array sized to the number of lines.
        String[] lines = new String[vec.size()];
        for (int index = 0; index < vec.size(); index++) {
            lines[index] = (String) vec.elementAt(index);
        }
        return lines;
    }

   /**
    * Loads one palette row; style must be 0 to 3, or the array access throws
    * ArrayIndexOutOfBoundsException.
    */
   public void setStyle(int style) {
      this.primaryColor = this.colorPalettes[style][0];
      this.secondaryColor = this.colorPalettes[style][1];
      this.borderColor = this.colorPalettes[style][2];
      this.textColor = this.colorPalettes[style][3];
      this.backColor = this.colorPalettes[style][4];
   }

   /**
    * Centres the box in the given area. Subtraction binds tighter than >>, so x is (areaWidth -
    * width) halved and rounded down, e.g. (240 - 200) >> 1 = 20.
    */
   public void setPosition(int areaWidth, int areaHeight) {
      this.x = areaWidth - this.width >> 1;
      this.y = areaHeight - this.height >> 1;
   }

   public void setMode(byte mode) {
      this.mode = mode;
   }

   public void setShowCounter(boolean show) {
      this.showCounter = show;
   }

   /**
    * Sizes height to the content. A single empty message line outside mode 1 gives the title block
    * alone; otherwise height covers the title, every message line and both paddings. linesPerPage
    * and pageCount are not recomputed here.
    */
   public void computeHeight() {
      if (this.messageLines.length == 1 && this.mode != 1 && this.messageLines[0].equals("")) {
         this.height = this.titleHeight;
      } else {
         // Example: titleHeight 24, 4 lines of 18 pixels each and padding 5 give 24 + 72 + 10 =
         // 106.
         this.height = this.titleHeight + this.messageLines.length * (this.lineHeight + this.lineSpacing) + this.padding * 2;
      }

   }
}
