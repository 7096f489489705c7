/*
 * An abstract base for full-screen list screens on a MIDP canvas: a header, a scrollable column of
 * ListRow rows, a footer split into three soft-key touch areas, and layers of popups stacked above
 * the rows. Key and pointer events are routed to the topmost open layer, in the order controller
 * dialog, dialog stack, submenu overlay stack, main menu, secondary menu, and then the rows; what
 * no layer consumes falls through to abstract hooks that subclasses implement. Scroll state
 * (scrollOffset, maxScroll, contentHeight, viewHeight) is shared by key scrolling, the static
 * Navigation drag scroller and paintRows, which re-clamps the offset on every frame. resetScreen
 * rebuilds everything: it clears the rows and menu, measures the fonts again, calls the subclass's
 * rebuild, recomputes the selection and then maxScroll.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus and dialogs built here receive this object as both of their listener arguments, so their
 * callbacks come back to onItemChosen and the DialogListener methods.
 */
public abstract class MenuScreen implements ItemListener, DialogListener {
   /**
    * Both key codes are static and are read from MainController when the class initialises, so
    * every screen shares them and reassigning one changes all screens.
    */
   public static int selectKey = MainController.leftSoftKey;
   public static int cancelKey = MainController.rightSoftKey;
   // soft key area touched on press: -4 left, -3 center, -2 right, -1 none, otherwise a row index
   private short pressedArea;
   /**
    * Set to true whenever a key reaches the row layer, or when a popup is painted while audio is
    * playing; only clearTouched resets it.
    */
   private boolean touched;
   /**
    * The three footer hit areas are built once in the constructor from the footerHeight at that
    * time, and later layoutFonts calls do not move them.
    */
   private HitArea rightArea;
   private HitArea centerArea;
   /**
    * Static and overwritten by every layoutFonts call, so it always holds the last size index read
    * from Assets.
    */
   protected static int fontSize = 2;
   private HitArea leftArea;
   /**
    * Equal to headerHeight; both are set to one and a half font heights in layoutFonts.
    */
   protected int footerHeight;
   protected int headerHeight;
   protected int labelWidth;
   protected String leftLabel;
   protected String rightLabel;
   /**
    * Only gates the wrap-around jumps in handleKey; ordinary scrolling does not check it.
    */
   protected boolean scrollEnabled;
   protected Menu menu;
   /**
    * Submenus pushed by pushSubMenu. The field is set back to null whenever the stack becomes
    * empty, which is why every reader tests for null as well as empty.
    */
   protected Stack overlayStack;
   /**
    * Popups pushed by pushDialog, bottom to top; like overlayStack, it is nulled rather than left
    * empty.
    */
   protected Stack dialogStack;
   /**
    * The height of the row band between header and footer: screenHeight minus headerHeight minus
    * footerHeight.
    */
   protected int viewHeight;
   /**
    * The sum of all row heights, raised to viewHeight when the rows are shorter, so it is never
    * less than the visible band.
    */
   protected int contentHeight;
   protected static int screenHeight;
   protected static int screenWidth;
   protected Image logoTitle;
   /**
    * Starts at -1, the constructor sets it to 0, and paintScrollbar sets it to 5 on its first
    * draw; it is static, so all screens see the last value written.
    */
   protected static int scrollbarWidth = -1;
   private MenuItem[] options;
   /**
    * Pixels scrolled past the top of the row list. paintRows adds headerHeight when the offset
    * reaches maxScroll, so the stored value can reach maxScroll + headerHeight, which is the bound
    * the pointer code compares against.
    */
   private int scrollOffset;
   protected boolean menuOpen;
   private String title;
   private int titleY;
   /**
    * -1 initially, 1 after construction, and -1 again after reset; paintScrollbar draws the thumb
    * only when this is positive.
    */
   protected int thumbHeight = -1;
   /**
    * A single Navigation instance, created in the static initialiser and shared by every screen,
    * that tracks the pointer during drag-scrolling.
    */
   private static Navigation scroller;
   /**
    * The indices of the first and last focusable rows, or -1 when there is none. resetSelection
    * only fills firstSelectable while it is still -1, so it must be cleared first
    * (clearSelectionState) for a new scan to move it.
    */
   private int firstSelectable = -1;
   private int lastSelectable = -1;
   /**
    * Set only in resetScreen as contentHeight - screenHeight + footerHeight. For example, content
    * 400, screen 320 and footer 24 give 104.
    */
   private int maxScroll = -1;
   protected MainController app;
   /**
    * Holds menuOpen as it was just before onItemChosen closes the menus, so onCommand can still
    * tell whether the choice came from an open menu.
    */
   protected boolean wasMenuOpen;
   protected static boolean layoutReady;
   protected ListRow[] items;
   /**
    * When true on a MainScreen, the next afterSubMenuClose resets the view and calls onAfterClose;
    * it is cleared there in every case.
    */
   protected boolean pendingUpdate;
   protected Font font;
   protected Font smallFont;
   protected int selectedIndex = -1;
   protected Menu secondaryMenu;
   protected boolean secondaryOpen;
   /**
    * These three images are static and loaded lazily at most once, then shared by all screens.
    */
   private static Image connectionIcon;
   private static Image midHintImage;
   private static Image opaqueTile;
   protected boolean showMidHint;
   protected int extraCount;

   static {
      scroller = new Navigation(MainController.getInstance());
   }

   /**
    * Maps scrollOffset proportionally into the view band, then pulls the thumb up so its bottom
    * stays one pixel above the footer. For example, header 24, offset 100, view 272 and content
    * 544 give 24 + 100*272/544 = 74; with thumb 136 on a 320 screen with footer 24, 74+136=210 ≤
    * 295, so 74 is kept. It returns 0 when the content height is 0.
    */
   public int getThumbY() {
      if (this.getContentHeight() != 0) {
         int thumbY = this.headerHeight + this.getScrollOffset() * this.viewHeight / this.getContentHeight();
         return thumbY + this.thumbHeight <= screenHeight - this.footerHeight - 1
                 ? thumbY
                 : screenHeight - this.footerHeight - 1 - this.thumbHeight;
      } else {
         return 0;
      }
   }

   /**
    * The order matters: the screen size must be read before layoutFonts, which derives viewHeight
    * from it, and footerHeight and midHintImage must both be ready before the hit areas are sized
    * from them.
    */
   public MenuScreen() {
      this.scrollEnabled = true;
      this.pressedArea = -1;
      this.app = MainController.getInstance();
      this.app.getCanvas();
      screenWidth = this.app.getScreenWidth();
      screenHeight = this.app.getScreenHeight();
      if (this.logoTitle == null) {
         this.logoTitle = Assets.loadImage("logo-title");
      }

      this.layoutFonts();
      if (opaqueTile == null) {
         opaqueTile = Assets.loadImage("opaque");
      }

      if (midHintImage == null) {
         midHintImage = Assets.loadImage("midhint");
      }

      this.thumbHeight = 1;
      scrollbarWidth = 0;
      // Splits the footer into two equal side slots around a centre slot for the middle hint. For
      // example, width 240 and a 16-pixel hint give (240-4-36)/2 = 100 per side and a centre slot
      // of 16+22 = 38; each area starts one pixel after the previous area's getRight.
      int sideWidth = (screenWidth - 4 - (midHintImage.getWidth() + 20)) / 2;
      this.leftArea = new HitArea();
      this.leftArea.setX(0);
      this.leftArea.setY(screenHeight - this.footerHeight);
      this.leftArea.setWidth(sideWidth);
      this.leftArea.setHeight(this.footerHeight);
      this.centerArea = new HitArea();
      this.centerArea.setX(this.leftArea.getRight() + 1);
      this.centerArea.setY(screenHeight - this.footerHeight);
      this.centerArea.setWidth(midHintImage.getWidth() + 2 + 20);
      this.centerArea.setHeight(this.footerHeight);
      this.rightArea = new HitArea();
      this.rightArea.setX(this.centerArea.getRight() + 1);
      this.rightArea.setY(screenHeight - this.footerHeight);
      this.rightArea.setWidth(sideWidth);
      this.rightArea.setHeight(this.footerHeight);
   }

   /**
    * Paints in one of two modes. While the shared scroller is active, only the row band and
    * scrollbar are redrawn; otherwise the full screen is drawn, with header, rows, dimming and
    * popups, and footer. Any Throwable thrown while painting is caught and dropped, so a failure
    * leaves a partly drawn frame instead of propagating.
    */
   public void paint(Graphics g) {
      try {
         g.setColor(16777215);
         if (!scroller.isActive()) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A MainScreen draws its own header and re-measures its fonts on every paint. Other
            // screens use the shared title bar with the ellipsized title.
            if (this.app.getActiveScreen() instanceof MainScreen) {
               ((MainScreen)this.app.getActiveScreen()).paintHeader(g);
               this.layoutFonts();
               // While the controller is paused, the connection icon appears only on frames where
               // blinkState is set, which makes it blink.
               if (MainController.paused) {
                  if (connectionIcon == null) {
                     connectionIcon = Assets.loadImage("connection");
                  }

                  int iconX = screenWidth / 2;
                  if (MainController.blinkState && connectionIcon != null) {
                     // The icon is centred on the top edge.
                     g.drawImage(connectionIcon, iconX, 0, Graphics.HCENTER | Graphics.TOP);
                  }
               }
            } else {
               RosterView.drawTitleBar(g, screenWidth, screenHeight, this.headerHeight, this.titleY, this.title, this.smallFont, null, connectionIcon, Assets.loadImage("connection"));
            }

            // Clips to the row band so that rows scrolled partly out of view cannot draw over the
            // header or footer.
            g.setClip(0, this.headerHeight, screenWidth, screenHeight - this.headerHeight - this.footerHeight);
            this.paintRows(g);
            this.paintScrollbar(g);
            MenuItem dialog = this.app.getDialog();
            // If any popup layer is open, the rows are dimmed and the popups are painted above
            // them.
            if (dialog != null && dialog.isSelectable()
               || this.dialogStack != null && !this.dialogStack.empty()
               || this.overlayStack != null && !this.overlayStack.empty()
               || this.menuOpen && this.menu != null
               || this.secondaryOpen && this.secondaryMenu != null) {
               // When audio is playing while a popup is shown, drag-scrolling is halted and the
               // screen is marked touched.
               if (this.app.getAudioPlayer().isPlaying()) {
                  scroller.stop();
                  this.touched = true;
               }

               if (opaqueTile != null) {
                  int tileH = opaqueTile.getHeight();
                  int tileW = opaqueTile.getWidth();

                  // Tiles the opaque image across the whole row band, stepping by the image's own
                  // size.
                  for(int y = this.headerHeight; y < screenHeight - this.footerHeight; y += tileH) {
                     for(int x = 0; x < screenWidth; x += tileW) {
                        g.drawImage(opaqueTile, x, y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
               }

               int i;
               // The dialog stack is painted bottom to top and takes the place of the main or
               // secondary menu. Overlays come after it, and the controller dialog comes last, so
               // it sits above everything.
               if (this.dialogStack != null && !this.dialogStack.empty()) {
                  for(i = 0; i < this.dialogStack.size(); ++i) {
                     MenuItem item = (MenuItem)this.dialogStack.elementAt(i);
                     item.paint(g);
                  }
               } else if (this.menuOpen && this.menu != null) {
                  this.menu.paint(g);
               } else if (this.secondaryOpen && this.secondaryMenu != null) {
                  this.secondaryMenu.paint(g);
               }

               if (this.overlayStack != null && !this.overlayStack.empty()) {
                  for(i = 0; i < this.overlayStack.size(); ++i) {
                     Menu menu = (Menu)this.overlayStack.elementAt(i);
                     menu.paint(g);
                  }
               }

               if (dialog != null && dialog.isSelectable()) {
                  dialog.paint(g);
               }
            }

            g.setClip(0, screenHeight - this.footerHeight, screenWidth, screenHeight - this.footerHeight);
            this.paintSoftKeys(g);
         } else {
            g.setClip(0, this.headerHeight, screenWidth, screenHeight - this.headerHeight - this.footerHeight);
            g.fillRect(0, this.headerHeight, screenWidth, screenHeight - this.headerHeight - this.footerHeight);
            this.paintRows(g);
            this.paintScrollbar(g);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // The subclass content is drawn last with the clip opened to the full screen, so it may
         // draw over the header, rows and footer.
         this.paintContent(g);
      } catch (Throwable e) {
      }

   }

   /**
    * Draws the footer bar, the middle hint, and a left and a right label each ellipsized to its
    * slot, with divider lines at the slot edges.
    */
   protected void paintSoftKeys(Graphics g) {
      Assets.drawFooterBar(g, 0, screenHeight - this.footerHeight, screenWidth, this.footerHeight);
      // The hint appears when showMidHint is set and no controller dialog exists, or whenever the
      // main menu is open.
      if (this.showMidHint && midHintImage != null && this.app.getDialog() == null || this.menuOpen && this.menu != null) {
         int mw = midHintImage.getWidth();
         int mx = screenWidth / 2;
         int my = screenHeight - this.footerHeight + (this.footerHeight - mw) / 2;
         g.drawImage(midHintImage, mx, my, Graphics.HCENTER | Graphics.TOP);
      }

      g.setFont(this.font);
      g.setColor(16777215);
      MenuItem dialog = this.app.getDialog();
      // The menu label goes on the side whose key opens the menu in handleKey. EntryListScreen opens it
      // with the cancel (right) key, other screens with the select (left) key.
      if ((dialog == null || !dialog.isSelectable()) && this.menu != null) {
         if (this instanceof EntryListScreen) {
            this.rightLabel = Strings.get((short)55);
         } else {
            this.leftLabel = Strings.get((short)55);
         }
      }

      // While a selectable controller dialog with text is up, its subtitle and text replace the
      // screen's own labels.
      if (dialog != null && dialog.isSelectable()) {
         MenuItem current = this.app.getDialog();
         if (current.hasText()) {
            String rightText = "";
            // Each side slot is half of what is left after the hint and its padding. For example,
            // width 240 and a 16-pixel hint give availW 200 and centerX 100.
            int availW = screenWidth - 4;
            String leftText = "";
            if (midHintImage != null) {
               availW -= midHintImage.getWidth() + 20;
            }

            int centerX = availW / 2;
            g.setColor(16777215);
            if (current.getSubtitle() != null) {
               leftText = RosterView.ellipsize(this.font, centerX, current.getSubtitle());
               // The text is centred in the left slot and sits half the spare footer height above
               // the bottom.
               g.drawString(leftText, (centerX - this.font.stringWidth(leftText)) / 2, screenHeight - (this.footerHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (current.getText() != null) {
               rightText = RosterView.ellipsize(this.font, centerX, current.getText());
               // This mirrors the left label within the right slot.
               g.drawString(rightText, screenWidth - (centerX - this.font.stringWidth(rightText)) / 2, screenHeight - (this.footerHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Dividers are drawn only beside labels that are not empty; the right divider sits
            // past the hint slot, so at centerX + hint width + 24.
            if (leftText.compareTo("") != 0) {
               g.drawLine(centerX - 1, screenHeight - (this.footerHeight - 1), centerX - 1, screenHeight);
               g.setColor(13448192);
               g.drawLine(centerX, screenHeight - this.footerHeight, centerX, screenHeight);
            }

            if (rightText.compareTo("") != 0) {
               int slotRightX = centerX + midHintImage.getWidth() + 4 + 20;
               g.setColor(16777215);
               g.drawLine(slotRightX - 1, screenHeight - (this.footerHeight - 1), slotRightX - 1, screenHeight);
               g.setColor(13448192);
               g.drawLine(slotRightX, screenHeight - this.footerHeight, slotRightX, screenHeight);
               // The dialog branch ends here and draws nothing more.
               return;
            }
         }
      } else {
         // Without a dialog, the screen's own labels are shown. While the main menu, a dialog or
         // the secondary menu is open, fixed strings 72 and 14 take their place, whatever
         // leftLabel and rightLabel hold.
         int availW = screenWidth - 4;
         String rightText = "";
         String leftText = "";
         if (midHintImage != null) {
            availW -= midHintImage.getWidth() + 20;
         }

         int centerX = availW / 2;
         g.setColor(16777215);
         if (!this.menuOpen && (this.dialogStack == null || this.dialogStack.size() <= 0) && !this.secondaryOpen) {
            if (this.leftLabel != null) {
               leftText = RosterView.ellipsize(this.font, centerX, this.leftLabel);
            }
         } else {
            leftText = RosterView.ellipsize(this.font, centerX, Strings.get((short)72));
         }

         // Drawn even when empty; the empty string only affects whether the divider is drawn.
         g.drawString(leftText, (centerX - this.font.stringWidth(leftText)) / 2, screenHeight - (this.footerHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
         if (!this.menuOpen && (this.dialogStack == null || this.dialogStack.size() <= 0) && !this.secondaryOpen) {
            if (this.rightLabel != null) {
               rightText = RosterView.ellipsize(this.font, centerX, this.rightLabel);
            }
         } else {
            rightText = RosterView.ellipsize(this.font, centerX, Strings.get((short)14));
         }

         g.drawString(rightText, screenWidth - (centerX - this.font.stringWidth(rightText)) / 2, screenHeight - (this.footerHeight - this.font.getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
         // Dividers appear when the hint is shown or the adjacent label is not empty.
         if (this.showMidHint || leftText.compareTo("") != 0) {
            g.setColor(13448192);
            g.drawLine(centerX - 1, screenHeight - (this.footerHeight - 1), centerX - 1, screenHeight);
            g.setColor(16750848);
            g.drawLine(centerX, screenHeight - (this.footerHeight - 1), centerX, screenHeight);
         }

         if (this.showMidHint || rightText.compareTo("") != 0) {
            // Moves to the right edge of the hint slot. For example, 100 + 16 + 24 = 140.
            centerX = centerX + midHintImage.getWidth() + 4 + 20;
            g.setColor(13448192);
            g.drawLine(centerX - 1, screenHeight - (this.footerHeight - 1), centerX - 1, screenHeight);
            g.setColor(16750848);
            g.drawLine(centerX, screenHeight - (this.footerHeight - 1), centerX, screenHeight);
         }
      }
   }

   /**
    * The central key dispatcher. onKeyPressed and onKeyReleased both end up here, so type tells
    * the events apart. With no selectable controller dialog, the key is offered to the topmost
    * open layer, and what that layer does not consume goes to the soft-key, fire or unhandled
    * hooks. With such a dialog, only the select and cancel keys are passed on to it.
    */
   private void handleKey(int key, int type) {
      MenuItem dialog = this.app.getDialog();
      if (dialog == null || !dialog.isSelectable()) {
         if (this.menu != null) {
            // An EntryListScreen in list mode 3 opens its menu with the cancel or right soft key. Every
            // other screen uses the select or left soft key. Both need no dialog, overlay or
            // secondary menu to be open, and the menu is reset to its first entry each time it
            // opens.
            if (this instanceof EntryListScreen
               && ((EntryListScreen)this).getListMode() == 3
               && (key == cancelKey || !this.app.isArrowKey(key) && isSoftKey(key, type, false))
               && !this.menuOpen
               && !this.secondaryOpen
               && (this.dialogStack == null || this.dialogStack.empty())) {
               this.menuOpen = true;
               this.menu.resetSelection();
               this.app.repaintCanvas();
               return;
            }

            if (!(this instanceof EntryListScreen)
               && (key == selectKey || !this.app.isArrowKey(key) && isSoftKey(key, type, true))
               && !this.menuOpen
               && !this.secondaryOpen
               && (this.dialogStack == null || this.dialogStack.empty())) {
               this.menuOpen = true;
               this.menu.resetSelection();
               this.app.repaintCanvas();
               return;
            }
         }

         // Dialog layer: type 2 pops only the top dialog; cancel or right soft closes the whole
         // stack; any other key goes to the top dialog, and if that dialog does not consume it the
         // key falls through to the hooks at the end.
         if (this.dialogStack != null && !this.dialogStack.empty()) {
            if (this.dialogStack.size() > 0) {
               if (type == 2) {
                  if (this.dialogStack != null) {
                     this.dialogStack.pop();
                     if (this.dialogStack.size() == 0) {
                        this.dialogStack = null;
                     }
                  }

                  this.app.repaintCanvas();
                  return;
               }

               if (key == cancelKey || !this.app.isArrowKey(key) && isSoftKey(key, type, false)) {
                  this.clearDialogs();
                  this.app.repaintCanvas();
                  return;
               }
            }

            MenuItem top = (MenuItem)this.dialogStack.peek();
            if (top.handleKey(key, type)) {
               this.app.repaintCanvas();
               return;
            }
         } else if (this.overlayStack != null && !this.overlayStack.empty()) {
            if (this.overlayStack.size() > 0) {
               if (type == 2) {
                  if (this.overlayStack != null) {
                     this.overlayStack.pop();
                     if (this.overlayStack.size() == 0) {
                        this.overlayStack = null;
                     }
                  }

                  this.app.repaintCanvas();
                  return;
               }

               if (key == cancelKey || isSoftKey(key, type, false)) {
                  this.clearSubMenus();
                  this.menuOpen = false;
                  this.app.repaintCanvas();
                  this.afterSubMenuClose();
                  return;
               }
            }

            Menu menu = (Menu)this.overlayStack.peek();
            if (menu.handleKey(key, type)) {
               this.app.repaintCanvas();
               return;
            }
         } else if (!this.menuOpen) {
            if (!this.secondaryOpen) {
               // Stops any drag fling so that key movement and the scroller do not both change
               // scrollOffset.
               if (scroller.isActive()) {
                  scroller.stop();
               }

               this.touched = true;
               if (this.items != null && this.items.length > 0) {
                  // Type 6 moves down unless the key is 56. remaining is the number of content
                  // pixels still below the view. When it is used up and the last focusable row (or
                  // no row) is selected, the list wraps to the top and selects the first row, but
                  // only if scrolling is enabled.
                  if (type == 6 && key != 56) {
                     int scrollStep = Assets.defaultFont.getHeight();
                     int remaining = this.contentHeight - (this.scrollOffset + this.viewHeight) - this.headerHeight;
                     if (remaining <= 0 && (this.selectedIndex == -1 || this.selectedIndex == this.lastSelectable)) {
                        if (this.isScrollEnabled()) {
                           this.scrollOffset = 0;
                           if (this.firstSelectable != -1) {
                              this.selectIndex(this.firstSelectable);
                           }
                        }
                     } else {
                        // The next focusable row is selected with no scroll if it is fully
                        // visible. If it is hidden, the list scrolls by the gap between the two
                        // rows' bottoms, but only when that gap is under viewHeight. Otherwise the
                        // list scrolls one font height and the selection stays.
                        if (this.selectedIndex != -1) {
                           int nextIdx = -1;
                           if (this.items != null && this.items.length > 0) {
                              for(int i = this.selectedIndex + 1; i < this.items.length; ++i) {
                                 if (this.items[i].isFocusable()) {
                                    nextIdx = i;
                                    break;
                                 }
                              }
                           }

                           if (nextIdx != -1) {
                              ListRow next = this.items[nextIdx];
                              if (!this.isItemVisible(next)) {
                                 ListRow cur = this.items[this.selectedIndex];
                                 int offPixels = next.getTop() + next.getHeight() - (cur.getTop() + cur.getHeight());
                                 if (offPixels < this.viewHeight) {
                                    scrollStep = offPixels;
                                    this.selectIndex(nextIdx);
                                 }
                              } else {
                                 scrollStep = 0;
                                 this.selectIndex(nextIdx);
                              }
                           }
                        }

                        // Caps the step at the content left below. For example, with next bottom
                        // 300 and current bottom 270 the step is 30, but with remaining 20 only 20
                        // is scrolled.
                        if (scrollStep > remaining) {
                           scrollStep = remaining;
                        }

                        this.scrollOffset += scrollStep;
                     }

                     this.app.repaintCanvas();
                  } else if (type == 1 && key != 50) {
                     // Type 7 moves up unless the key is 50, mirroring the downward case: the step
                     // is the gap between the two rows' tops, it is capped at the current offset,
                     // and the wrap goes to maxScroll and the last focusable row.
                     int scrollStep = Assets.defaultFont.getHeight();
                     int scrolled = this.scrollOffset;
                     if (scrolled <= 0 && (this.selectedIndex == -1 || this.selectedIndex == this.firstSelectable)) {
                        if (this.isScrollEnabled()) {
                           this.scrollOffset = this.maxScroll;
                           if (this.lastSelectable != -1) {
                              this.selectIndex(this.lastSelectable);
                           }
                        }
                     } else {
                        int prevIdx = -1;
                        if (this.items != null && this.items.length > 0) {
                           for(int i = this.selectedIndex - 1; i >= 0; --i) {
                              if (this.items[i].isFocusable()) {
                                 prevIdx = i;
                                 break;
                              }
                           }
                        }

                        if (prevIdx != -1) {
                           ListRow prev = this.items[prevIdx];
                           if (!this.isItemVisible(prev)) {
                              int offPixels = this.items[this.selectedIndex].getTop() - prev.getTop();
                              if (offPixels < this.viewHeight) {
                                 scrollStep = offPixels;
                                 this.selectIndex(prevIdx);
                              }
                           } else {
                              scrollStep = 0;
                              this.selectIndex(prevIdx);
                           }
                        }

                        if (scrollStep > scrolled) {
                           scrollStep = scrolled;
                        }

                        this.scrollOffset -= scrollStep;
                        // Removes the extra headerHeight that paintRows adds at the bottom, so an
                        // upward step taken from the bottom position falls back inside the normal
                        // range.
                        if (this.scrollOffset > this.maxScroll) {
                           this.scrollOffset -= this.headerHeight;
                        }
                     }

                     this.app.repaintCanvas();
                  }
               }

               // Keys other than select, cancel and the soft keys are then passed to the selected
               // row, which after an arrow step is already the newly selected one. With no
               // selection, they go to a lone row only.
               if (this.items != null
                  && key != selectKey
                  && !isSoftKey(key, type, true)
                  && key != cancelKey
                  && !isSoftKey(key, type, false)) {
                  if (this.selectedIndex == -1) {
                     if (this.items.length == 1 && this.items[0].handleKey(key, type)) {
                        this.app.repaintCanvas();
                     }
                  } else if (this.items[this.selectedIndex].handleKey(key, type)) {
                     this.app.repaintCanvas();
                  }
               }
            } else {
               // Secondary menu: cancel closes it; other keys go to the secondary menu.
               if (key == cancelKey || !this.app.isArrowKey(key) && isSoftKey(key, type, false)) {
                  this.secondaryOpen = false;
                  this.app.repaintCanvas();
                  return;
               }

               if (this.secondaryMenu.handleKey(key, type)) {
                  this.app.repaintCanvas();
                  return;
               }
            }
         } else {
            // Main menu: cancel closes it and runs afterSubMenuClose; other keys go to the menu.
            if (key == cancelKey || !this.app.isArrowKey(key) && isSoftKey(key, type, false)) {
               this.menuOpen = false;
               this.app.repaintCanvas();
               this.afterSubMenuClose();
               return;
            }

            if (this.menu.handleKey(key, type)) {
               this.app.repaintCanvas();
               return;
            }
         }

         // Keys no layer consumed are dispatched as follows. Select or left soft goes to
         // onLeftSoftKey, cancel or right soft goes to onRightSoftKey, type 8 (except key 53) goes to
         // onFireKey, and everything else goes to onKeyUnhandled.
         if (key != selectKey && (this.app.isArrowKey(key) || !isSoftKey(key, type, true))) {
            if (key != cancelKey && (this.app.isArrowKey(key) || !isSoftKey(key, type, false))) {
               if (type == 8 && key != 53) {
                  this.onFireKey();
                  return;
               }

               this.onKeyUnhandled(key, type);
               return;
            }

            this.onRightSoftKey();
            return;
         }

         this.onLeftSoftKey();
         return;
      }

      // With the controller's dialog up, its select and cancel keys are passed on to it.
      // Other keys are ignored.
      if (key == selectKey || !this.app.isArrowKey(key) && isSoftKey(key, type, true)) {
         dialog.notifySelectKey();
         return;
      }

      if (key == cancelKey || !this.app.isArrowKey(key) && isSoftKey(key, type, false)) {
         dialog.notifyCancelKey();
      }
   }

   /**
    * A soft-key area acts only when both the press and the release fell inside it, as pressedArea
    * records. The left and right areas replay selectKey or cancelKey as key events, and the centre
    * area replays type 8, the fire path of handleKey.
    */
   public void pointerReleased(int x, int y) {
      if (this.hitsLeftArea(x, y) && this.pressedArea == -4) {
         this.onKeyPressed(selectKey, 0);
         this.app.repaintCanvas();
         return;
      }

      if (this.hitsCenterArea(x, y) && this.pressedArea == -3) {
         this.onKeyPressed(0, 8);
         this.app.repaintCanvas();
         return;
      }

      if (this.hitsRightArea(x, y) && this.pressedArea == -2) {
         this.onKeyPressed(cancelKey, 0);
         this.app.repaintCanvas();
         return;
      }

      boolean handled = false;
      // Dialogs are tried from the top down, and the first one to consume the release stops the
      // search. An exception from a dialog counts as not consumed, and a release that no dialog
      // takes closes the whole dialog stack.
      if (this.dialogStack != null && !this.dialogStack.empty()) {
         for(int i = this.dialogStack.size() - 1; i >= 0; --i) {
            try {
               MenuItem item = (MenuItem)this.dialogStack.elementAt(i);
               if (item.pointerReleased(x, y)) {
                  this.app.repaintCanvas();
                  handled = true;
               }
            } catch (Exception e) {
            }

            if (handled) {
               break;
            }
         }

         if (!handled) {
            this.clearDialogs();
            this.app.repaintCanvas();
         }

      } else {
         int i;
         // Overlays are tried from the top down, then the main menu. When neither consumes the
         // release, all submenus and the main menu are closed.
         if (this.overlayStack != null && !this.overlayStack.empty()) {
            for(i = this.overlayStack.size() - 1; i >= 0; --i) {
               MenuItem item = (MenuItem)this.overlayStack.elementAt(i);
               if (item.pointerReleased(x, y)) {
                  this.app.repaintCanvas();
                  handled = true;
                  break;
               }
            }

            if (!handled) {
               if (!this.menu.pointerReleased(x, y)) {
                  this.clearSubMenus();
                  this.menuOpen = false;
                  this.app.repaintCanvas();
                  return;
               }

               this.app.repaintCanvas();
            }

         } else if (this.menuOpen) {
            if (!this.menu.pointerReleased(x, y)) {
               this.menuOpen = false;
            }

            this.app.repaintCanvas();
         } else if (this.secondaryOpen) {
            if (!this.secondaryMenu.pointerReleased(x, y)) {
               this.secondaryOpen = false;
            }

            this.app.repaintCanvas();
         } else if (this.items != null && y > this.headerHeight && y < screenHeight - this.footerHeight) {
            ListRow item;
            if (this.items.length > 1) {
               // Calls reverse on the scroller when the content overflows and the offset is inside
               // its range, or is at an edge while the velocity points away from that edge.
               if (this.contentHeight > this.viewHeight && (this.scrollOffset > 0 && this.scrollOffset < this.maxScroll + this.headerHeight || this.scrollOffset == 0 && scroller.getVelocity() < 0.0F || this.scrollOffset == this.maxScroll + this.headerHeight && scroller.getVelocity() > 0.0F)) {
                  scroller.reverse();
               }

               // Searches for a row whose strict interior contains y, so a release exactly on a
               // row boundary matches no row.
               for(i = 0; i < this.items.length; ++i) {
                  item = this.items[i];
                  if (item.getTop() < y && y < item.getTop() + item.getHeight()) {
                     handled = true;
                     break;
                  }
               }

               // Activation needs the release to land on a row and the selected row to be the one
               // recorded in pressedArea at press time. The soft-key codes -2 to -4 can never
               // equal a row index. If the row does not consume the release, it is replayed as key
               // -1 of type 8, which reaches onFireKey when nothing else takes it.
               if (handled && this.selectedIndex != -1 && this.selectedIndex == this.pressedArea) {
                  if (!this.items[this.selectedIndex].onPointerReleased(x, y)) {
                     this.handleKey(-1, 8);
                  }

                  this.app.repaintCanvas();
               }
            } else if (this.items.length == 1) {
               item = this.items[0];
               item.onPointerReleased(x, y);
            }

            // Called for every release inside the row band, whether or not a row was activated.
            this.onPointerHeld(x, y);
         }
      }
   }

   /**
    * First cancels a pending soft-key press when the pointer drags out of its area, so the release
    * will not fire. The drag then goes to the topmost layer in this order: controller dialog,
    * overlays, main menu, secondary menu, dialog stack, rows.
    */
   public synchronized void pointerDragged(int x, int y) {
      if (this.pressedArea == -4 && !this.hitsLeftArea(x, y)) {
         this.pressedArea = -1;
      }

      if (this.pressedArea == -3 && !this.hitsCenterArea(x, y)) {
         this.pressedArea = -1;
      }

      if (this.pressedArea == -2 && !this.hitsRightArea(x, y)) {
         this.pressedArea = -1;
      }

      if (this.app.getDialog() != null && this.app.getDialog().isSelectable()) {
         this.app.getDialog().pointerDragged(x, y);
      } else if (this.overlayStack != null && !this.overlayStack.empty()) {
         ((MenuItem)this.overlayStack.elementAt(this.overlayStack.size() - 1)).pointerDragged(x, y);
      } else if (!this.menuOpen) {
         if (!this.secondaryOpen) {
            if (this.dialogStack != null && !this.dialogStack.empty()) {
               ((MenuItem)this.dialogStack.elementAt(this.dialogStack.size() - 1)).pointerDragged(x, y);
            } else if (this.items != null && this.items.length > 0 && y > this.headerHeight && y < screenHeight - this.footerHeight) {
               // The scroller is fed every move, but the list only scrolls once the pointer leaves
               // the anchor row (the selected row, or row 0). The offset then moves by the
               // scroller velocity, clamped to 0..maxScroll; for example, offset 50 and velocity
               // 12 give 38. Clearing pressedArea turns the gesture into a scroll, so the release
               // will not activate a row.
               if (this.items.length > 1) {
                  int anchorIndex = this.selectedIndex;
                  if (anchorIndex == -1) {
                     anchorIndex = 0;
                  }

                  ListRow item = this.items[anchorIndex];
                  scroller.update(y);
                  if (y < item.getTop() || y > item.getBottom()) {
                     if (this.scrollOffset > 0
                           && this.scrollOffset < this.maxScroll + this.headerHeight
                        || this.scrollOffset == 0 && scroller.getVelocity() < 0.0F
                        || this.scrollOffset == this.maxScroll + this.headerHeight && scroller.getVelocity() > 0.0F) {
                        this.scrollOffset = RosterView.clampInt(this.scrollOffset - (int)scroller.getVelocity(), 0, this.maxScroll);
                        this.app.repaintCanvas();
                     }

                     this.pressedArea = -1;
                  }
               } else if (this.items.length == 1) {
                  this.items[0].onPointerDragged(x, y);
                  return;
               }
            }
         } else {
            this.secondaryMenu.pointerDragged(x, y);
         }
      } else {
         this.menu.pointerDragged(x, y);
      }

      // Runs after every drag, except when a lone row takes the drag and the method returns early.
      this.onPointerAt(x, y);
   }

   /**
    * Records which soft-key area, if any, received the press, for pointerReleased and
    * pointerDragged to check. The press is then routed to the topmost layer, in the same order as
    * in pointerReleased.
    */
   public void pointerPressed(int x, int y) {
      if (this.hitsLeftArea(x, y)) {
         this.pressedArea = -4;
      } else if (this.hitsCenterArea(x, y)) {
         this.pressedArea = -3;
      } else if (this.hitsRightArea(x, y)) {
         this.pressedArea = -2;
      }

      if (this.dialogStack != null && !this.dialogStack.empty()) {
         for(int i = this.dialogStack.size() - 1; i >= 0; --i) {
            MenuItem item = (MenuItem)this.dialogStack.elementAt(i);
            if (item.pointerPressed(x, y)) {
               this.app.repaintCanvas();
               return;
            }
         }

      } else if (this.overlayStack != null && !this.overlayStack.empty()) {
         // When an overlay consumes the press, the soft-key labels are cleared. Otherwise the main
         // menu gets the press.
         boolean handled = false;

         for(int i = this.overlayStack.size() - 1; i >= 0; --i) {
            if (((MenuItem)this.overlayStack.elementAt(i)).pointerPressed(x, y)) {
               this.clearLabels();
               this.app.repaintCanvas();
               handled = true;
               break;
            }
         }

         if (!handled && this.menu.pointerPressed(x, y)) {
            this.app.repaintCanvas();
         }

      } else if (this.menuOpen) {
         this.menu.pointerPressed(x, y);
         this.app.repaintCanvas();
      } else if (this.secondaryOpen) {
         this.clearLabels();
         this.secondaryMenu.pointerPressed(x, y);
         this.app.repaintCanvas();
      } else {
         boolean itemPressed = false;
         int top = this.headerHeight;
         int bottom = screenHeight - this.footerHeight;
         // Inside the row band, a multi-row list starts the scroller at y, and the row under the
         // pointer has its index stored in pressedArea. If that row was not already selected, it
         // is selected and receives the press. A press that hits no row, or that a lone row does
         // not consume, goes to onPointerTapped.
         if (y > top && y < bottom && this.items != null) {
            if (this.items.length > 1) {
               scroller.start(y);

               for(int i = 0; i < this.items.length; ++i) {
                  ListRow item = this.items[i];
                  if (item.containsPoint(x, y)) {
                     this.pressedArea = (short)i;
                     itemPressed = true;
                     if (i != this.selectedIndex) {
                        this.onItemSelected(item);
                        this.items[i].onPointerPressed(x, y);
                     }
                     break;
                  }
               }
            } else if (this.items.length == 1) {
               this.pressedArea = 0;
               this.onItemSelected(this.items[0]);
               if (this.items[0].onPointerPressed(x, y)) {
                  itemPressed = true;
               }
            }

            if (!itemPressed) {
               this.onPointerTapped(x, y);
            }
         }
      }
   }

   /**
    * Applies the scroller's pending delta, clamps the offset, and then lays the rows out top to
    * bottom from y = headerHeight - scrollOffset. Only rows overlapping the band are painted, and
    * the loop stops at the first off-screen row after a visible one, so rows further down keep the
    * origin from an earlier paint.
    */
   private void paintRows(Graphics g) {
      if (this.items != null && this.items.length > 0) {
         if (this.items.length > 1) {
            this.scrollOffset = RosterView.clampInt(this.scrollOffset - scroller.getDelta(), 0, this.maxScroll);
            int rowY = this.scrollOffset * -1;
            // At the bottom position the header offset is kept in scrollOffset instead of added to
            // y. For example, with maxScroll 104 and header 24, rows start at y = -104 and the
            // stored offset becomes 128.
            if (this.scrollOffset != this.maxScroll) {
               rowY += this.headerHeight;
            } else {
               this.scrollOffset += this.headerHeight;
            }

            boolean paintedAny = false;

            for(int i = 0; i < this.items.length; ++i) {
               this.items[i].setOriginY(rowY);
               ListRow itemRow = this.items[i];
               boolean onscreen = itemRow.getTop() + itemRow.getHeight() > this.headerHeight && itemRow.getTop() < this.headerHeight + this.viewHeight;
               if (onscreen) {
                  this.items[i].paint(g);
                  paintedAny = true;
               } else if (paintedAny) {
                  return;
               }

               rowY += this.items[i].getHeight();
            }
         } else if (this.items[0] != null) {
            this.items[0].setOriginY(this.headerHeight);
            this.items[0].paint(g);
         }
      }

   }

   /**
    * Selects a row and, if that row is not fully visible, scrolls down by the total height of the
    * rows above it, capped at the content left below the view. For example, rows 40 high and index
    * 3 give 120, which is cut to 80 if only 80 remain. The selection is changed without calling
    * setConnected on either row.
    */
   protected void selectItem(int newSelectedItemIndex) {
      this.updateContentHeight();
      if (newSelectedItemIndex != -1 && this.items[newSelectedItemIndex] != null) {
         int scrollValue = 0;
         if (!this.isItemVisible(this.items[newSelectedItemIndex])) {
            int i;
            if (newSelectedItemIndex > 0) {
               for(i = 0; i < newSelectedItemIndex; ++i) {
                  scrollValue += this.items[i].getHeight();
               }

               int total = this.getContentHeight()
                  - (this.getScrollOffset() + this.getViewHeight())
                  - this.headerHeight;
               if (scrollValue > total) {
                  scrollValue = total;
               }

               this.scrollOffset += scrollValue;
            } else if (newSelectedItemIndex < 0) {
               for(i = newSelectedItemIndex; i < 0; ++i) {
                  scrollValue += this.items[i].getHeight();
               }

               if (scrollValue > this.scrollOffset) {
                  scrollValue = this.scrollOffset;
               }

               this.scrollOffset -= scrollValue;
            }
         }

         this.selectedIndex = newSelectedItemIndex;
         this.app.repaintCanvas();
      }
   }

   /**
    * For example, rows of 30, 50 and 40 give 120, which is raised to viewHeight 272 because the
    * rows do not fill the band.
    */
   private void updateContentHeight() {
      if (this.items != null && this.items.length != 0) {
         int newContentHeight = 0;
         for(int i = 0; i < this.items.length; ++i) {
            newContentHeight += this.items[i].getHeight();
         }

         if (newContentHeight < this.viewHeight) {
            newContentHeight = this.viewHeight;
         }

         this.contentHeight = newContentHeight;
      } else {
         this.contentHeight = this.viewHeight;
      }
   }

   /**
    * Recomputes contentHeight and the first and last focusable rows, then makes sure a row is
    * selected and connected: the first focusable row when none is selected, or else the current
    * selection if its index is in range.
    */
   protected void resetSelection() {
      this.updateContentHeight();
      if (this.items != null) {
         for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i].isFocusable()) {
               if (this.firstSelectable != -1) {
                  this.lastSelectable = i;
               } else {
                  this.firstSelectable = i;
                  this.lastSelectable = i;
               }
            }
         }
      }

      if (this.selectedIndex == -1 && this.firstSelectable != -1) {
         this.items[this.firstSelectable].setConnected(true);
         this.selectedIndex = this.firstSelectable;
      } else if (this.selectedIndex != -1 && this.selectedIndex < this.items.length) {
         this.items[this.selectedIndex].setConnected(true);
      }

   }

   /**
    * Has every row update its maximum offset and save its scroll offset, without touching the
    * selection.
    */
   public void resetItems() {
      if (this.items != null) {
         for(int i = 0; i < this.items.length; ++i) {
            this.items[i].updateMaxOffset();
            this.items[i].saveScrollOffset();
         }
      }

   }

   /**
    * Deactivating saves every row's scroll state, disconnects each row, saves the overlay's top
    * item and resets the view heights. Activating rebuilds the whole screen through resetScreen.
    */
   public void setActive(boolean active) {
      if (!active) {
         if (this.items != null && this.items.length > 0) {
            for(int i = 0; i < this.items.length; ++i) {
               this.items[i].updateMaxOffset();
               this.items[i].saveScrollOffset();
               this.items[i].setConnected(false);
            }
         }

         ListRow topItem = Overlay.getTopItem();
         if (topItem != null) {
            topItem.updateMaxOffset();
            topItem.saveScrollOffset();
         }

         this.viewHeight = screenHeight - this.headerHeight - this.footerHeight;
         this.contentHeight = this.viewHeight;
         this.resetSelection();
      } else {
         this.resetScreen();
      }
   }

   /**
    * Re-reads the font size and derives the header and footer from it; for example, a font 16 high
    * gives 24 each and, on a 320 screen, a view of 272. contentHeight is reset to viewHeight here,
    * so a previously summed height is lost until updateContentHeight runs again.
    */
   public void layoutFonts() {
      fontSize = Assets.getFontSizeIndex();
      this.font = Assets.getFont(fontSize);
      this.smallFont = Assets.getBoldFont(fontSize);
      layoutReady = true;
      this.headerHeight = this.font.getHeight() * 3 / 2;
      this.footerHeight = this.headerHeight;
      this.viewHeight = screenHeight - this.headerHeight - this.footerHeight;
      this.contentHeight = this.viewHeight;
      this.titleY = Assets.getBaseline(this.font);
      this.labelWidth = Assets.getBaseline(this.font);

   }

   /**
    * Setting scrollbarWidth to 5 here is a side effect other code sees: after the first draw,
    * getScrollbarGap returns 6. With a screen 240 wide, the gutter line is at x 236, and the thumb
    * is shifted down one pixel unless it is at y 0.
    */
   protected void paintScrollbar(Graphics g) {
      if (this.thumbHeight > 0) {
         scrollbarWidth = 5;
         int gutterX = screenWidth - scrollbarWidth / 2 - 1 - 1;
         g.setColor(13448192);
         this.drawDivider(g, gutterX);
         int y = this.getThumbY();
         if (y != 0) {
            ++y;
         }

         Assets.drawThumb(g, screenWidth - scrollbarWidth + 1 - 1, y, scrollbarWidth - 2, this.thumbHeight - 2, 1);
         g.setColor(13448192);
         g.drawRect(screenWidth - scrollbarWidth - 1, y, scrollbarWidth - 1, this.thumbHeight - 2);
      }

      g.setColor(13448192);
   }

   /**
    * Places the new submenu 2 pixels right of the top overlay, or of the main menu when there is
    * none, and takes its vertical anchor from parent.x. It is pushed only when a main menu exists,
    * and pushing also marks the menu open.
    */
   protected void pushSubMenu(MenuItem[] items, MenuItem parent) {
      MenuItem baseItem;
      if (this.overlayStack != null && !this.overlayStack.empty()) {
         baseItem = (Menu)this.overlayStack.peek();
      } else {
         baseItem = this.menu;
      }

      int anchorY = parent.x;
      int x = baseItem.getX() + baseItem.getWidth() + 2;
      Menu subMenu = new Menu(items, x, this, this, true, anchorY, 2);
      if (this.menu != null) {
         if (this.overlayStack == null) {
            this.overlayStack = new Stack();
         }

         this.menuOpen = true;
         this.overlayStack.addElement(subMenu);
      }

   }

   /**
    * Creates the stack on first use, since clearDialogs leaves the field null.
    */
   public void pushDialog(MenuItem item) {
      if (this.dialogStack == null) {
         this.dialogStack = new Stack();
      }

      this.dialogStack.addElement(item);
   }

   /**
    * A checkable item leaves the submenus and dialogs open; any other item closes them. The main
    * and secondary menus are always closed, with menuOpen saved first so onCommand can read
    * wasMenuOpen.
    */
   public void onItemChosen(MenuItem item) {
      if (!item.isCheckable()) {
         this.clearSubMenus();
         this.clearDialogs();
      }

      this.wasMenuOpen = this.menuOpen;
      this.menuOpen = false;
      this.secondaryOpen = false;
      this.onCommand(item);
      this.afterSubMenuClose();
   }

   protected void afterSubMenuClose() {
      if (this instanceof MainScreen && this.pendingUpdate) {
         ((MainScreen)this).resetView();
         this.onAfterClose();
      }

      this.pendingUpdate = false;
   }

   /**
    * Returns selectedChildHeight of the topmost popup, checking the controller dialog, then the
    * dialog stack, the overlays and the main menu, and returns 5 when none applies.
    */
   public int getCommandType() {
      if (this.app.getDialog() == null) {
         if (this.dialogStack != null && !this.dialogStack.empty()) {
            MenuItem item = (MenuItem)this.dialogStack.elementAt(this.dialogStack.size() - 1);
            if (item != null) {
               return item.selectedChildHeight();
            }
         } else if (this.overlayStack != null && !this.overlayStack.empty()) {
            MenuItem item = (MenuItem)this.overlayStack.elementAt(this.overlayStack.size() - 1);
            if (item != null) {
               return item.selectedChildHeight();
            }
         } else {
            if (this.menuOpen) {
               return this.menu.selectedChildHeight();
            }

            if (this.secondaryOpen) {
               return 5;
            }
         }

         return 5;
      } else {
         return this.app.getDialog().selectedChildHeight();
      }
   }

   /**
    * Does nothing unless a dialog is already open. The new dialog is placed at the right edge of
    * the current top dialog and given the screen width minus 20.
    */
   protected void pushDialogWithText(MenuItem[] items, MenuItem parent, String text) {
      if (this.dialogStack != null && !this.dialogStack.empty()) {
         MenuItem currentMenu = (MenuItem)this.dialogStack.peek();
         int newMenuPositionX = currentMenu.getX() + currentMenu.getWidth();
         int anchorY = parent.x;
         this.pushDialog(
            new MenuItem(items, this, this, newMenuPositionX, this.getScreenWidth() - 20, text, true, anchorY, 1)
         );
      }
   }

   /**
    * The stack is dropped to null instead of being left empty, which matches the null checks used
    * everywhere else.
    */
   public void clearDialogs() {
      if (this.dialogStack != null) {
         this.dialogStack.removeAllElements();
         this.dialogStack = null;
      }

   }

   public void clearSubMenus() {
      if (this.overlayStack != null) {
         this.overlayStack.removeAllElements();
         this.overlayStack = null;
      }

   }

   public ListRow getSelectedItem() {
      return this.selectedIndex != -1 ? this.items[this.selectedIndex] : null;
   }

   /**
    * Moves the connected mark from the old row to the new one without scrolling. If the old slot
    * is null, nothing changes; if the new slot is null, the old row stays unmarked and
    * selectedIndex keeps its value.
    */
   protected void selectIndex(int index) {
      if (index != -1 && this.items != null) {
         if (this.selectedIndex != -1) {
            if (this.items[this.selectedIndex] == null) {
               return;
            }

            this.items[this.selectedIndex].setConnected(false);
         }

         if (this.items[index] != null) {
            this.items[index].setConnected(true);
            this.selectedIndex = index;
         }

      }
   }

   protected void clearItems() {
      if (this.items != null && this.items.length > 0) {
         for(int i = 0; i < this.items.length; ++i) {
            this.items[i] = null;
         }

         this.items = null;
      }

   }

   /**
    * Each add copies the array into a new one that is one element longer. The row is told its own
    * index through setAttemptState, which onItemSelected and onItemFocused later read to map a row
    * back to its slot.
    */
   protected void addItem(ListRow item) {
      item.setParentScreen(this);
      int newLength = 1;
      if (this.items != null) {
         newLength = this.items.length + 1;
      }

      ListRow[] newArray = new ListRow[newLength];
      if (this.items != null) {
         System.arraycopy(this.items, 0, newArray, 0, this.items.length);
      }

      newArray[newArray.length - 1] = item;
      item.setAttemptState(newArray.length - 1);
      this.items = newArray;
   }

   /**
    * The main menu is rebuilt from the given items at x 2; passing null removes the menu, which
    * also turns off menu opening in handleKey.
    */
   protected void setMenuItems(MenuItem[] options) {
      this.options = options;
      if (this.options != null) {
         this.menu = new Menu(this.options, 2, this, this, false, -1, 2);
      } else {
         this.menu = null;
      }

   }

   /**
    * Leaves the label in place while the menu is open.
    */
   public void clearRightLabel() {
      if (!this.menuOpen) {
         this.rightLabel = null;
      }

   }

   public boolean isCurrentScreen() {
      return this.app.getActiveScreen() == this;
   }

   /**
    * Soft keys count only on event types other than 6, 1, 2, 5 and 8.
    */
   public static boolean isNotSoftKey(int type) {
      return type != 6 && type != 1 && type != 2 && type != 5 && type != 8;
   }

   /**
    * Compares the key with a fixed list of codes for each side; code 21 appears in both lists, so
    * it counts as both left and right. For example, key -6 with type 0 is a left soft key, while
    * key -6 with type 8 is neither.
    */
   public static boolean isSoftKey(int key, int type, boolean left) {
      return left && (key == -6 || key == 21 || key == -21 || key == -202 || key == -1) && isNotSoftKey(type)
         || !left
            && (key == -7 || key == 21 || key == -22 || key == -203 || key == -4)
            && isNotSoftKey(type);
   }

   /**
    * True only when the whole row lies inside the band between header and footer.
    */
   private boolean isItemVisible(ListRow item) {
      return item.getTop() >= this.headerHeight
         && item.getTop() + item.getHeight() <= this.viewHeight + this.headerHeight;
   }

   /**
    * Scales the thumb by the visible fraction of the content, with a minimum of 1. For example, a
    * view of 272 and content of 544 give 272*272/544 = 136, and content that fits gives 0. The
    * result is not stored; setThumbLength must be called with it.
    */
   public int computeThumbHeight() {
      this.updateContentHeight();
      if (this.getContentHeight() != 0 && this.getContentHeight() > this.viewHeight) {
         int length = this.viewHeight * this.viewHeight / this.getContentHeight();
         return length >= 1 ? length : 1;
      } else {
         return 0;
      }
   }

   public static int getScrollbarGap() {
      return scrollbarWidth > 0 ? scrollbarWidth + 1 : 0;
   }

   public int getFooterHeight() {
      return this.footerHeight;
   }

   public int getHeaderHeight() {
      return this.headerHeight;
   }

   public synchronized int getViewHeight() {
      return this.viewHeight;
   }

   public synchronized int getThumbLength() {
      return this.thumbHeight;
   }

   protected int getScrollOffset() {
      return this.scrollOffset;
   }

   protected int getContentHeight() {
      return this.contentHeight;
   }

   public boolean isMenuOpen() {
      return this.menuOpen;
   }

   public boolean isTouched() {
      return this.touched;
   }

   public boolean isSecondaryOpen() {
      return this.secondaryOpen;
   }

   public boolean isScrollEnabled() {
      return this.scrollEnabled;
   }

   public Stack getDialogStack() {
      return this.dialogStack;
   }

   public Stack getSubMenuStack() {
      return this.overlayStack;
   }

   public Menu getMenu() {
      return this.menu;
   }

   public static void setLayoutReady(boolean ready) {
      layoutReady = ready;
   }

   public static synchronized void setScrollbarWidth(int width) {
      scrollbarWidth = width;
   }

   protected void repaint() {
      this.app.repaintCanvas();
   }

   /**
    * Hides the scrollbar by setting thumbHeight to -1, then rebuilds the screen and repaints.
    */
   public void reset() {
      this.thumbHeight = -1;
      this.resetScreen();
      this.app.repaintCanvas();
   }

   protected void clearSelectionState() {
      this.firstSelectable = -1;
      this.lastSelectable = -1;
      this.selectedIndex = -1;
      this.scrollOffset = 0;
   }

   public void clearTouched() {
      this.touched = false;
   }

   protected void setLeftLabel(String label) {
      this.leftLabel = label;
   }

   protected void setRightLabel(String label) {
      this.rightLabel = label;
   }

   public synchronized void setThumbLength(int length) {
      this.thumbHeight = length;
   }

   /**
    * Selects the tapped row without scrolling; onItemFocused goes through selectItem, which also
    * scrolls it into view and repaints.
    */
   protected void onItemSelected(ListRow item) {
      this.selectIndex(item.getAttemptState());
   }

   protected void onItemFocused(ListRow item) {
      this.selectItem(item.getAttemptState());
   }

   /**
    * Only the static size changes; the footer hit areas built by each constructor are not
    * recomputed.
    */
   public static void setScreenSize(int width, int height) {
      screenHeight = height;
      screenWidth = width;
   }

   public void onKeyPressed(int key, int type) {
      this.handleKey(key, type);
   }

   public void onKeyReleased(int key, int type) {
      this.handleKey(key, type);
   }

   /**
    * The text argument is not passed on; only the items and parent reach pushSubMenu.
    */
   protected void openSubMenu(MenuItem[] items, MenuItem parent, String text) {
      this.pushSubMenu(items, parent);
   }

   /**
    * Needs smallFont, so layoutFonts must have run first; the constructor guarantees this.
    */
   protected void setTitle(String text) {
      this.title = RosterView.ellipsize(this.smallFont, screenWidth - 16, text);
   }

   /**
    * The order matters: selection state is cleared before the scan in resetSelection, fonts are
    * measured before rebuild lays out rows, and maxScroll comes last because it needs the
    * contentHeight computed in resetSelection. For example, 400 - 320 + 24 = 104.
    */
   public void resetScreen() {
      this.clearItems();
      this.setMenuItems(null);
      this.leftLabel = null;
      this.rightLabel = null;
      this.clearSelectionState();
      this.layoutFonts();
      this.rebuild();
      this.resetSelection();
      this.maxScroll = this.contentHeight - screenHeight + this.footerHeight;
   }

   public void clearLabels() {
      this.rightLabel = null;
      this.leftLabel = null;
   }

   /**
    * Called when select or the left soft key reaches the end of handleKey unconsumed, and also for
    * a tap that starts and ends in the left footer area.
    */
   public abstract void onLeftSoftKey();

   /**
    * Called after every drag that a lone row does not take.
    */
   public abstract boolean onPointerAt(int x, int y);

   /**
    * Called only from afterSubMenuClose, on a MainScreen whose pendingUpdate was set, after
    * resetView.
    */
   public abstract void onAfterClose();

   public abstract void onRightSoftKey();

   /**
    * Called by resetScreen between layoutFonts and resetSelection, so rows added here with addItem
    * are measured and selected straight after.
    */
   public abstract void rebuild();

   /**
    * Empty DialogListener callbacks that subclasses may override.
    */
   public void onDialogCancelled(int value) {
   }

   public void onSelectKey(int value) {
   }

   /**
    * Called for every pointer release inside the row band when no popup is open.
    */
   public abstract boolean onPointerHeld(int x, int y);

   public void onDialogClosed(int value) {
   }

   public void onCancelKey(int value) {
   }

   public void onDialogConfirmed(int value) {
   }

   /**
    * Receives keys that no layer consumed and that are not soft, select, cancel or type 8 fire
    * keys.
    */
   public abstract boolean onKeyUnhandled(int key, int type);

   /**
    * Receives a press inside the row band that no row consumed.
    */
   public abstract boolean onPointerTapped(int x, int y);

   /**
    * Painted last, with the clip open to the whole screen.
    */
   public abstract void paintContent(Graphics g);

   protected void drawDivider(Graphics g, int gutterX) {
      g.drawLine(gutterX, this.headerHeight, gutterX, screenHeight - this.footerHeight - 1);
   }

   /**
    * These tests use the areas fixed at construction.
    */
   public boolean hitsCenterArea(int x, int y) {
      return this.centerArea.contains(x, y);
   }

   public boolean hitsLeftArea(int x, int y) {
      return this.leftArea.contains(x, y);
   }

   public boolean hitsRightArea(int x, int y) {
      return this.rightArea.contains(x, y);
   }

   public boolean canSelect() {
      return true;
   }

   public int getScreenHeight() {
      return screenHeight;
   }

   public int getScreenWidth() {
      return screenWidth;
   }

   public static synchronized int getScrollbarWidth() {
      return scrollbarWidth;
   }

   public static int getFontSize() {
      return fontSize;
   }

   public static boolean isLayoutReady() {
      return layoutReady;
   }

   /**
    * Reached for type 8 keys other than 53 that no layer consumed, including an unconsumed row
    * tap, which is replayed as key -1.
    */
   public abstract void onFireKey();

   /**
    * Called from onItemChosen after the menus are closed, with wasMenuOpen already set.
    */
   public abstract void onCommand(MenuItem item);
}
