/*
 * Implements both a popup list drawn over a MenuScreen (type NORMAL_MENU) or a scrolling text
 * dialog (type ITEM), and the entries inside a list, so many fields carry a different meaning on a
 * container than on a child. A list constructor measures each child's wrapped lines, sizes and
 * places the box, and focuses the first enabled entry. paint then draws the children and records
 * each child's current top and bottom in its x and bottom fields. handleKey, the pointer handlers
 * and intersectsRange read those recorded positions, so navigation and scrolling depend on a paint
 * having happened since the last scroll change. Choices reach the ItemListener through
 * onItemChosen, and a press also trims the active screen's sub-menu and dialog stacks down to this
 * menu.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem {

	/**
	 * On a container this is the type of a list with selectable entries; on a child it is the kind
	 * of a selectable entry, while ITEM marks a text dialog container or a separator child.
	 */
	public static final int NORMAL_MENU = 1;
	public static final int ITEM = 2;

	// menu variables
	protected MenuScreen screen;
	/**
	 * Entries of a list; every paint overwrites their x and bottom with their on-screen top and
	 * bottom.
	 */
	protected MenuItem children[];
	protected Font font;
	protected MainController app;
	protected ItemListener listener;
	protected int width, height;
	/**
	 * Top edge of a container; on a checkable child it holds the arrow width, 10, which is also
	 * added to textX.
	 */
	protected int top;
	/**
	 * contentY is the first y below the label bar; contentHeight is the children's total height
	 * plus 3 pixels of padding, or the dialog area under the label.
	 */
	protected int contentY, contentHeight;
	/**
	 * Zero or negative amount added to every child's y while painting; scrolling lowers it to pull
	 * later entries up into view.
	 */
	protected int scrollOffset;
	/**
	 * On a container, the y of the last pointer event, used by pointerDragged to tell drag
	 * direction; on a child, an extra text indent in pixels, -1 for none.
	 */
	protected int pointerY;
	/**
	 * On a container, the preferred top edge, -1 for none, which placeAtAnchor may move up; on a
	 * child, the secondary icon's y offset from the main icon.
	 */
	protected int anchorY;

	// item variables
	private Image icon;
	private String label;
	/**
	 * Index of the entry hit by the last press; pointerReleased only chooses an entry when the
	 * release lands on this same one.
	 */
	private short pressedIndex;
	// sub-menu
	private Image secondaryIcon;
	// for key listener
	private boolean keyReady;
	private Font labelFont;
	// for nokia
	private boolean needsTextOffset;
	private String subtitle;
	/**
	 * Drives the highlight in paint; handleKey and pointerPressed keep it in step with the
	 * container's selectedIndex.
	 */
	private boolean focused;
	/**
	 * Checkable entries get a right-pointing arrow and can also be chosen with the RIGHT game
	 * action.
	 */
	private boolean checkable;

	// basic items
	private int type;
	private int textAlign;
	/**
	 * Vertical offset of the centred text block inside a dialog; never negative.
	 */
	private int textOffset;
	/**
	 * Height of the label font when a label is set, otherwise 0; the content area starts this far
	 * below top.
	 */
	private int labelHeight;
	/**
	 * Bottom of the last painted dialog line, -1 until the first paint, so handleKey cannot scroll
	 * a dialog down before its text has been measured.
	 */
	private int textBottom;
	/**
	 * Placement selector for the dialog constructor (1 above the footer, 2 or 3 centred); on a
	 * child, the secondary icon's x offset.
	 */
	private int slot;

	// actual menu elements
	public String[] lines;
	/**
	 * On a child, NORMAL_MENU or ITEM (separator); initFont overwrites it on a container with a
	 * font kind, which paint then compares against 1.
	 */
	public int kind;
	public boolean enabled;
	public String text;
	/**
	 * On a container, the left edge; on a child, the top y recorded by the last paint.
	 */
	public int x;
	/**
	 * On a container, the selected child or -1; on a child, the height of one text line.
	 */
	public int selectedIndex;
	public int scrollIndex;
	/**
	 * On a child, its position in the parent's array; on a container, the type passed to the base
	 * list constructor.
	 */
	public int index;
	/**
	 * On a child, the width its content needs (icon, longest line, indent, arrow); on a dialog,
	 * the horizontal centre used for HCENTER drawing.
	 */
	public int textX;
	/**
	 * On a child, line count times line height, or a short odd height for a separator; on a
	 * dialog, one font height per line.
	 */
	public int itemHeight;
	// for paint function
	public int bottom;

	/**
	 * Forwards to the listener with this item's slot; does nothing without a listener.
	 */
	public void notifySelectKey() {

		if (listener != null) {

			listener.onSelectKey(slot);
		}
	}

	public void notifyCancelKey() {

		if (listener != null) {

			listener.onCancelKey(slot);
		}
	}

	/**
	 * Base list constructor: measures every child, sizes the box to the widest entry and stacks it
	 * just above the footer. Constructors that place the menu differently override top afterwards.
	 */
	public MenuItem(MenuItem children[], ItemListener listener, MenuScreen screen, int x, int width, int type,
			boolean enabled) {
		// Runs the no-argument constructor first so app is set before screen metrics are read.
		this();

		this.children = children;
		this.listener = listener;
		this.screen = screen;
		this.index = type;
		this.enabled = enabled;

		// actual metrics
		if (x > 0) {
			this.x = x;
		}

		if (width > 0) {
			this.width = width;
		}

		// initialize
		resetSelection();

		// init font
		initFont();

		int i;

		MenuItem item;
		// Each child gets its array position, then its line height, wrapped lines and needed
		// width; the width parameter is reused here for the space an icon takes.
		for (i = 0; i < this.children.length; i++) {
			this.children[i].index = i;
			item = this.children[i];
			Font font = this.font;
			final int maxWidth = this.width;
			int len;

			if (item.kind == NORMAL_MENU) {
				if (item.text != null) {
					width = 0;
					int spacing = 0;
					// An icon reserves its width plus 6 pixels, and a further 4-pixel gap is taken
					// from the text room.
					if (item.icon != null) {
						width = item.icon.getWidth();
						if (width > 0) {
							spacing = 4;
							width += 6;
						}
					}

					// Line height is 1.5 font heights made even: a 15-pixel font gives 22, a
					// 13-pixel font gives 19, raised to 20.
					item.selectedIndex = font.getHeight() * 3 / 2;
					if (item.selectedIndex % 2 != 0) {
						item.selectedIndex++;
					}

					// Text room is the box width less icon space and 12 pixels of margin; a
					// 220-pixel box with a 16-pixel icon leaves 220 - 22 - 4 - 12 = 182.
					len = maxWidth - width - spacing - 12;

					// wrap the text
					item.lines = RosterView.wrapText(item.text, font, len, len, true);

					// calculate width
					if (item.lines != null) {
						for (int j = 0; j < item.lines.length; j++) {
							// Each wrapped line is also ellipsized to the same room, so no single
							// line can overflow it.
							item.lines[j] = RosterView.ellipsize(font, len, item.lines[j]);
						}
						item.itemHeight = item.lines.length * item.selectedIndex;
						int tempLen = font.stringWidth(item.lines[0]);
						for (int j = 0; j < item.lines.length; j++) {
							if (font.stringWidth(item.lines[j]) > tempLen) {
								tempLen = font.stringWidth(item.lines[j]);
							}
						}
						// Needed width adds pointerY, which is -1 when no indent was given.
						item.textX = width + tempLen + item.pointerY;

						if (item.checkable) {

							// arrow height and width
							item.type = 15;
							item.top = 10;
							item.textX += item.top;
						}
					} else {

						// Text that wraps to no lines still takes one line height.
						item.itemHeight = item.selectedIndex;
					}

				}
			} else {
				// separator
				item.itemHeight = font.getHeight() / 4;
				// Separators get an odd height so the line drawn at itemHeight / 2 falls on the
				// middle row; a 16-pixel font gives 4, reduced to 3.
				if (item.itemHeight % 2 == 0) {
					item.itemHeight--;
				}
			}
		}

		if (this.children.length != 0) {

			// Content height is 3 pixels of padding plus every child's height.
			for (i = 0, contentHeight = 3; i < this.children.length; i++) {
				contentHeight += this.children[i].itemHeight;
			}

			width = 0;

			this.height = contentHeight;

			for (i = 0; i < this.children.length; i++) {
				if (this.children[i].kind == NORMAL_MENU) {
					if (this.children[i].textX > width) {
						width = this.children[i].textX;
					}
				}
			}
			// Box width is the widest entry plus 12 pixels of margin, capped at screen width minus
			// 20; a list whose index is 1 is also widened to at least half the screen.
			this.width = width + 12;
			int middle = this.screen.getScreenWidth() / 2;
			if (this.width <= this.screen.getScreenWidth() - 20) {
				if (this.index == 1 && this.width < middle) {
					this.width = middle;
				}

			} else {
				this.width = this.screen.getScreenWidth() - 20;
			}

			// A list whose index is 1 and that is not selectable is centred horizontally.
			if (this.x != -1) {
				if (this.index == 1 && !this.enabled) {
					this.x = (this.screen.getScreenWidth() - this.width) / 2;
				}
			} else {
				this.x = 2;
			}

			// Default placement puts the bottom edge 3 pixels above the footer.
			this.top = app.getScreenHeight() - this.screen.getFooterHeight() - this.height - 3;

		} else {

			// A list without children has no size.
			this.width = 0;
			this.height = 0;
		}

	}

	/**
	 * Draws background, clipped content, label bar, border with shadow and scroll arrows, in that
	 * order.
	 */
	public void paint(Graphics g) {

		MenuItem item;
		int i;
		boolean scrollUp = false;
		boolean scrollDown = false;

		g.setColor(0xfbf9fb);
		g.fillRect(x, top, width, height);

		// Clips to the content area under the label so scrolled entries cannot draw over the label
		// or border.
		g.setClip(x, contentY + 1, width + 2, height - 2 - labelHeight);
		switch (type) {

		case NORMAL_MENU:

			// Children stack downward from just below the content top, shifted by the negative
			// scrollOffset.
			int yStart = contentY + 2 + scrollOffset;
			for (i = 0; i < children.length; i++) {

				item = children[i];
				Font font = this.font;
				int mode = this.kind;
				int x = this.x;
				int width = this.width;
				if (index == 1) {
				}

				// Records the child's current top and bottom, which handleKey, the pointer
				// handlers and intersectsRange read until the next paint.
				item.x = yStart;
				item.bottom = item.x + item.itemHeight;

				switch (item.kind) {
				case ITEM:
					// separator line
					g.setColor(0x999999);
					// Separator: a grey line inset 6 pixels from each side, drawn at half the item
					// height.
					g.drawLine(x + 6, yStart + item.itemHeight / 2, x + 6 + (width - 12),
							yStart + item.itemHeight / 2);
					yStart += item.itemHeight;
					break;
				case NORMAL_MENU:

					int fillWidth = width - 3;
					boolean csk = false;

					// draw background
					if (item.focused) {
						if (!csk) {
							g.setColor(0x6699cc);
						} else {
							g.setColor(0x336699);
						}
						g.fillRect(x + 2, yStart, fillWidth, item.itemHeight);
						g.setColor(0xffffff);
					} else {

						g.setColor(0);
					}
					g.setFont(font);

					// center vertically
					int y = yStart + 1;
					// Per-device nudges set from the phone model in the child constructors: 2
					// pixels down for one model, only when the container's font kind is 1, and 1
					// pixel up for the other.
					if (item.needsTextOffset && mode == 1) {

						y += 2;
					} else if (item.keyReady) {

						y -= 1;
					}
					int imageWidth = 0;
					if (item.checkable) {

						// Centres the arrow in the first line and makes the offset odd: line
						// height 22 with arrow height 15 gives 3; line height 20 gives 2, raised
						// to 3.
						int offset = (item.selectedIndex - item.type) / 2;
						if (offset % 2 == 0) {
							offset++;
						}
						int py = yStart + offset;
						int bottomY = py + (item.type) - 1;
						int tipY = py + (item.type) / 2;
						// The arrow's back sits arrow-width plus 2 pixels in from the right edge,
						// and its tip 8 pixels further right.
						int px = x + width - item.top - 2;
						int tipX = px + item.top - 2;

						if (!item.focused) {
							g.setColor(0);
						} else {
							g.setColor(0xffffff);
						}
						RosterView.drawTriangle(g, px, py, px, bottomY, tipX, tipY);
					}

					if (item.icon != null) {
						int px = x + 6;
						int ih = item.icon.getHeight();
						// The icon is centred in the first line height; if it is taller than the
						// font, the text y moves to centre on the icon instead.
						int py = yStart + (item.selectedIndex - ih) / 2;

						g.drawImage(item.icon, px, py, Graphics.TOP | Graphics.LEFT);
						imageWidth = item.icon.getWidth() + 4;
						if (font.getHeight() < ih) {
							y = py + (ih - font.getHeight()) / 2;
						}

						if (item.secondaryIcon != null) {
							// The secondary icon is overlaid at the offset held in slot and
							// anchorY.
							g.drawImage(item.secondaryIcon, px + item.slot, py + item.anchorY, Graphics.TOP
									| Graphics.LEFT);
						}
					} else if (item.pointerY != -1) {
						// Without an icon, a pointerY indent still shifts the text right.
						imageWidth = item.pointerY + 4;
					}

					if (item.enabled) {

						if (item.focused) {
							g.setColor(0xffffff);
						} else {
							g.setColor(0);
						}
					} else {

						g.setColor(0xa8a8a8);
					}
					// Multi-line entries start at the nudged y and advance one line height per
					// line; a single line is centred in its line height instead. Either way yStart
					// advances by the entry's itemHeight.
					if (item.lines.length != 1) {

						for (int j = 0; j < item.lines.length; j++) {
							g.drawString(item.lines[j], x + 6 + imageWidth, y, Graphics.TOP | Graphics.LEFT);
							y += item.selectedIndex;
							yStart += item.selectedIndex;
						}

					} else {

						g.drawString(item.lines[0], x + 6 + imageWidth, yStart
								+ (item.selectedIndex - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						yStart += item.selectedIndex;
					}
					break;
				}
			}
			// Arrows are needed when the first entry starts above the content top or the last one
			// ends below the box.
			if (children != null && children.length > 0) {

				if (children[0].x < contentY) {

					scrollUp = true;
				}
				if (children[children.length - 1].bottom > top + height) {

					scrollDown = true;
				}
			}

			break;
		case ITEM:

			g.setFont(font);
			// Dialog text starts under the label, shifted by scrolling and the centring offset.
			int y = contentY + 2 + scrollOffset + textOffset;

			if (lines != null) {

				g.setColor(0);
				for (i = 0; i < lines.length; i++) {

					g.drawString(lines[i], textX, y, textAlign);

					if (i == lines.length - 1) {

						// Remembers where the text ends, so handleKey knows how much still lies
						// below the box.
						textBottom = y + font.getHeight();
					}
					if (i == 0 && scrollOffset < 0) {
						scrollUp = true;
					}
					if (i == lines.length - 1 && textBottom > top + height) {
						scrollDown = true;
					}
					y += itemHeight;

				}
			}

			break;

		}

		// The clip is reset to the whole screen because the label and border lie outside the
		// content clip.
		g.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());

		// draw title
		if (label != null) {

			// draw header
			if (type == NORMAL_MENU) {
				ImageLoader.drawListBar(g, this.x + 1, top, this.width - 1, labelHeight);
			} else {
				ImageLoader.drawHeaderBar(g, this.x + 1, top, this.width - 1, labelHeight);
			}

			// draw text
			g.setColor(0xffffff);
			g.setFont(labelFont);
			// The label is ellipsized to the box width and centred, with its baseline at top plus
			// the stored baseline offset.
			g.drawString(RosterView.ellipsize(labelFont, width, label), x + width / 2, top + bottom,
					Graphics.BASELINE | Graphics.HCENTER);
		}

		// draw border
		g.setColor(0x333333);
		g.drawRect(x, top, width, height);

		g.setColor(0x999999);
		// Two grey lines one pixel out form a drop shadow along the bottom and right edges.
		g.drawLine(x + 2, top + height + 1, x + width + 1, top + height + 1);
		g.drawLine(x + width + 1, top + 1, x + width + 1, top + height + 1);

		g.setColor(0);

		// Once content overflows, the container's needsTextOffset stays set; pointerDragged then
		// accepts drags up to 20 pixels outside the box.
		if (scrollDown || scrollUp) {

			this.needsTextOffset = true;

		}
		g.setColor(0x336699);
		// Arrows are centred 10 pixels in from the left edge: the up arrow points at the content
		// top with its base 8 pixels lower, the down arrow points at the box bottom.
		int dx = x + 2 + 8;
		int defX;
		int dy;
		if (scrollUp) {

			dy = contentY + 1;
			defX = dx - 8;
			int iniX = dx + 8;
			int iniY = dy + 8;
			RosterView.drawTriangle(g, dx, dy, defX, iniY, iniX, iniY);
		}
		if (scrollDown) {

			dy = top + height - 2;
			defX = dx - 8;
			int iniX = dx + 8;
			int iniY = dy - 8;
			RosterView.drawTriangle(g, dx, dy, defX, iniY, iniX, iniY);

		}
		g.setColor(0);
	}

	/**
	 * Moves the selection and scrolls lists, scrolls dialogs line by line, and returns true when
	 * the key was consumed; a dialog consumes every key.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		if (type == NORMAL_MENU) {
			// Digits 8 and 2 are excluded even when the device maps them to DOWN and UP, so only
			// navigation keys move the selection.
			boolean isDown = gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8;
			boolean up = gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2;

			if (isDown || up) {
				boolean selected = false;
				int oldIndex = this.selectedIndex;
				int lastIndex = children.length - 1;

				int i;
				int shift;
				int prevOffset;

				if (isDown) {
					selected = true;
					// Movement only runs while keyReady is set; it is cleared during the move and
					// set again at the end.
					if (keyReady) {
						keyReady = false;

						if (children[0].intersectsRange(top, height, contentY)
								&& children[lastIndex].intersectsRange(top, height, contentY)) {

							// everything is visible, only move the selection
							this.selectedIndex = nextSelectable(this.selectedIndex);

						} else if (hasMultipleSelectable()) {
							// Several selectable entries: step to the next one, wrapping, then
							// search from scrollIndex for the first entry not fully visible, or -1
							// when none is left below.
							prevOffset = scrollOffset;
							this.selectedIndex = nextSelectable(this.selectedIndex);

							if (this.scrollIndex != children.length - 1) {
								for (i = this.scrollIndex; i < children.length; i++) {
									if (children[i].kind == NORMAL_MENU
											&& !children[i].intersectsRange(top, height, contentY)) {
										break;
									}
								}
								if (i >= children.length) {
									i = -1;
								}
							} else {
								i = -1;
							}
							this.scrollIndex = i;

							// Selection wrapped to the top while entries stay hidden below: keep
							// the old selection and scroll the hidden entry into view; a bottom of
							// 260 in a box ending at 250 shifts scrollOffset by -(261 - 249) =
							// -12.
							if (this.selectedIndex < oldIndex && this.scrollIndex != -1) {

								this.selectedIndex = oldIndex;
								this.scrollOffset = -(children[this.scrollIndex].bottom + 1 - (top + height - 1))
										+ scrollOffset;

								applyScroll(prevOffset, scrollOffset);

							} else if (this.selectedIndex <= oldIndex && this.scrollIndex == -1) {

								// Wrapped with nothing hidden below: jump back to the unscrolled
								// top.
								this.scrollIndex = 0;
								this.scrollOffset = 0;

							} else if (!children[this.selectedIndex].intersectsRange(top, height, contentY)) {

								// The new selection is hidden: scroll just far enough to reveal
								// it, or the first hidden entry.
								if (this.scrollIndex != 0 && this.scrollIndex > this.selectedIndex) {

									this.scrollIndex = this.selectedIndex;
									this.scrollOffset = -(children[this.selectedIndex].bottom + 1
											- (top + height - 1)) + scrollOffset;

									applyScroll(prevOffset, scrollOffset);

								} else if (this.scrollIndex <= this.selectedIndex) {

									if (this.scrollIndex != 0) {
										shift = -(children[this.scrollIndex].bottom + 1 - (top + height - 1));
										this.scrollOffset += shift;
										applyScroll(prevOffset, this.scrollOffset);
									} else {
										shift = -scrollOffset;
										scrollOffset = 0;
									}

									// If that step still leaves the new selection hidden, as with
									// a tall multi-line entry, the old selection is kept so the
									// press only scrolls.
									if (!isVisibleAfterShift(this.selectedIndex, shift)) {

										this.selectedIndex = oldIndex;
									}
								}
							} else {

								// The new selection is already visible; it becomes the search
								// start for the next press.
								this.scrollIndex = this.selectedIndex;
							}
						} else {
							// At most one selectable entry: DOWN only scrolls, to the next entry
							// not fully visible, going back to the top when none is left.
							prevOffset = scrollOffset;
							boolean found = false;

							this.scrollIndex++;
							while (!found && this.scrollIndex <= lastIndex) {
								if (children[this.scrollIndex].intersectsRange(top, height, contentY)) {
									this.scrollIndex++;
								} else {
									found = true;
								}
							}

							if (!found)
								this.scrollIndex = 0;

							if (this.scrollIndex != 0) {
								// Shifts by bottom - (top + height), so that entry's bottom lands
								// exactly on the box's bottom edge.
								this.scrollOffset -= children[this.scrollIndex].bottom + 1 - (top + height) - 1;
							} else {
								// reset scroll offset
								this.scrollOffset = 0;
							}

							applyScroll(prevOffset, scrollOffset);
						}
					}

				} else if (up) {
					selected = true;
					if (keyReady) {
						keyReady = false;

						if (children[0].intersectsRange(top, height, contentY)
								&& children[lastIndex].intersectsRange(top, height, contentY)) {

							// everything is visible, only move the selection
							this.selectedIndex = previousSelectable(this.selectedIndex);

						} else if (hasMultipleSelectable()) {
							// Mirror of DOWN: step to the previous selectable entry and search
							// upward from scrollIndex for an entry hidden above.
							prevOffset = scrollOffset;
							this.selectedIndex = previousSelectable(this.selectedIndex);
							shift = 0;

							if (this.scrollIndex != 0) {
								for (i = this.scrollIndex; i >= 0; i--) {
									if (children[i].kind == NORMAL_MENU
											&& !children[i].intersectsRange(top, height, contentY)) {
										break;
									}
								}
								if (i < 0) {
									i = -1;
								}
							} else {
								i = -1;
							}
							this.scrollIndex = i;

							if (this.selectedIndex > oldIndex && this.scrollIndex != -1) {

								this.selectedIndex = oldIndex;
								// Selection wrapped to the bottom: keep it and scroll so the
								// hidden entry's top sits 2 pixels below contentY.
								this.scrollOffset = contentY - children[this.scrollIndex].x + 2 + scrollOffset;

								applyScroll(prevOffset, scrollOffset);

							} else if (this.selectedIndex >= oldIndex && this.scrollIndex == -1) {

								// Nothing hidden above after wrapping to the end: pin the last
								// entry to the bottom.
								this.scrollIndex = lastIndex;

								scrollToBottom(prevOffset);

							} else if (!children[this.selectedIndex].intersectsRange(top, height, contentY)) {

								if (this.scrollIndex != lastIndex && this.scrollIndex < this.selectedIndex) {

									this.scrollIndex = this.selectedIndex;
									this.scrollOffset = contentY - children[this.scrollIndex].x + 2 + scrollOffset;

									applyScroll(prevOffset, scrollOffset);

								} else if (this.scrollIndex >= this.selectedIndex) {

									if (this.scrollIndex != lastIndex) {

										if (this.scrollIndex != 0) {
											shift = contentY - children[this.scrollIndex].x + 2;
											this.scrollOffset += shift;
											applyScroll(prevOffset, scrollOffset);
										} else {
											shift = -scrollOffset;
											scrollOffset = 0;
										}
									} else {

										scrollToBottom(prevOffset);
									}

									// Same rule as for DOWN: if the selection would stay hidden,
									// only the scroll happens.
									if (!isVisibleAfterShift(this.selectedIndex, shift)) {

										this.selectedIndex = oldIndex;
									}
								}
							} else {

								this.scrollIndex = this.selectedIndex;
							}
						} else {
							// Pure upward scrolling; running past the first entry pins the list to
							// its bottom.
							boolean found = false;
							prevOffset = scrollOffset;

							this.scrollIndex--;
							while (!found && this.scrollIndex >= 0) {
								if (!children[this.scrollIndex].intersectsRange(top, height, contentY)) {
									found = true;
								} else {
									this.scrollIndex--;
								}
							}

							if (!found)
								this.scrollIndex = lastIndex;

							// The last entry is aligned to the bottom edge, any other entry to 2
							// pixels below contentY.
							if (this.scrollIndex == lastIndex)
								scrollOffset -= children[this.scrollIndex].bottom + 1 - (top + height) - 1;
							else
								scrollOffset -= children[this.scrollIndex].x - contentY - 2;

							applyScroll(prevOffset, scrollOffset);
						}
					}
				}
				// selection code
				if (this.selectedIndex != oldIndex) {
					// Focus flags follow the index so paint highlights the new entry.
					children[this.selectedIndex].focused = true;
					children[oldIndex].focused = false;
				}
				keyReady = true;
				return selected;
			}
			// FIRE (but not digit 5), the screen's select key or a key accepted by
			// MenuScreen.isSoftKey chooses the selected entry; RIGHT chooses it only when it is
			// checkable. Separators are never chosen.
			if (gameAction != Canvas.RIGHT) {
				if (((gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)
						|| keyCode == MenuScreen.selectKey || MenuScreen.isSoftKey(keyCode, gameAction, true))
						&& listener != null
						&& children[selectedIndex].kind == NORMAL_MENU) {
					listener.onItemChosen(children[this.selectedIndex]);
					return true;
				}
			} else if (listener != null
					&& children[selectedIndex].kind == NORMAL_MENU
					&& children[selectedIndex].checkable) {
				listener.onItemChosen(children[this.selectedIndex]);
				return true;
			}
		} else if (type == ITEM) {
			// Dialog: DOWN scrolls by one font height, limited to what still hangs below the box;
			// with a 14-pixel font and 5 pixels left, it scrolls 5.
			if (gameAction == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {

				if (textBottom != -1 && textBottom > top + height) {
					int off = font.getHeight();
					if (off > (textBottom - (top + height))) {
						off = (textBottom - (top + height));
					}
					scrollOffset += -off;
				}
			} else if (gameAction == Canvas.UP && keyCode != Canvas.KEY_NUM2 && scrollOffset < 0) {
				// UP scrolls back by at most one font height and never past scrollOffset 0.
				int off = font.getHeight();
				if (off > -scrollOffset) {
					off = -scrollOffset;
				}
				scrollOffset += off;
				return true;
			}
			return true;
		}

		return false;
	}

	/**
	 * Selects the touched entry and trims the active screen's stacks so this menu is on top;
	 * returns true only when an entry was hit.
	 */
	public boolean pointerPressed(int x, int y) {

		// Stored on every press, even outside the box, as the reference point for pointerDragged.
		this.pointerY = y;
		if (type == NORMAL_MENU) {
			// The bounds test is strict, so the border pixels do not count as inside.
			if (x > this.x && x < this.x + width && y > top && y < top + height) {

				int hitIndex = -1;
				// get the item
				for (int i = 0; i < children.length; i++) {
					MenuItem child = children[i];
					if (hitsItem(child, y)) {
						pressedIndex = (short) i;
						hitIndex = i;
						break;
					}
				}

				if (hitIndex != -1) {
					boolean subMenu = false;
					int l;
					Stack subStack;
					// maintains the sub-menu stack
					if (app.getActiveScreen().getMenu() != this) {

						subStack = app.getActiveScreen().getSubMenuStack();
						if (subStack != null) {
							l = -1;
							int size = subStack.size();
							for (int j = size - 1; j >= 0; j--) {
								if ((MenuItem) subStack.elementAt(j) == this) {
									l = j;
									subMenu = true;
									break;
								}
							}
							if (l > -1) {
								for (int j = size - 1; j > l; j--) {
									subStack.pop();
								}
							}
						}
					} else {
						app.getActiveScreen().clearSubMenus();
					}
					// maintains the dialog stack
					if (!subMenu) {
						Stack dialogStack = app.getActiveScreen()
								.getDialogStack();
						if (dialogStack != null) {

							l = -1;
							int size = dialogStack.size();
							for (int j = size - 1; j >= 0; j--) {
								if ((MenuItem) dialogStack.elementAt(j) == this) {
									l = j;
									break;
								}
							}
							if (l > -1) {
								for (int j = size - 1; j > l; j--) {
									dialogStack.pop();
								}
							}
						}
					}

					if (children != null) {

						// disabled items keep the old selection
						if (children[hitIndex].enabled) {

							// move selection
							children[selectedIndex].focused = false;
							selectedIndex = hitIndex;
							children[selectedIndex].focused = true;
						}
						// The press is consumed even when the touched entry is disabled.
						return true;

					}
				}
			}
		}
		return false;
	}

	/**
	 * Turns vertical drags into UP and DOWN steps: moving further down past the selected entry's
	 * bottom steps down, moving further up past its top steps up, each followed by a repaint.
	 */
	public boolean pointerDragged(int x, int y) {
		boolean selected = false;
		boolean hit = selectedIndex != -1;
		// pointerY is updated after each event, so the next drag event is compared against this
		// one.
		if (hit) {

			if (type == NORMAL_MENU) {
				// find the selected index
				MenuItem item = this.children[this.selectedIndex];

				// After content has overflowed, drags count up to 20 pixels above or below the
				// box; otherwise only drags inside the box count, and they never step past the
				// first or last index.
				if (this.needsTextOffset
						&& (x > this.x && x < this.x + width && y > top - 20
								&& y < top + height + 20)) {
					// Key code 0 passes handleKey's digit exclusion, so the step acts like a
					// navigation key.
					if (y > this.pointerY && y > item.bottom) {

						// trigger down event
						this.handleKey(0, Canvas.DOWN);

						// repaint app
						app.repaintCanvas();
					} else if (y < this.pointerY && y < item.x) {

						// trigger up event
						this.handleKey(0, Canvas.UP);

						// repaint app
						app.repaintCanvas();
					}
				} else if (x > this.x && x < this.x + width && y > top && y < top + height) {
					if (selectedIndex != this.children.length - 1 && y > this.pointerY
							&& y > item.bottom) {

						// trigger down event
						this.handleKey(0, Canvas.DOWN);

						// repaint app
						app.repaintCanvas();
					} else if (selectedIndex != 0 && y < this.pointerY && y < item.x) {

						// trigger up event
						this.handleKey(0, Canvas.UP);

						// repaint app
						app.repaintCanvas();
					}
				}
				selected = true;
			}

			// set pointerY
			this.pointerY = y;
		}

		return selected;
	}

	/**
	 * A release chooses an entry only when it lands on the enabled entry that was pressed, so
	 * dragging onto another entry cancels the choice. Returns true whenever a non-separator entry
	 * is under the release.
	 */
	public boolean pointerReleased(int x, int y) {
		boolean selected = false;
		if (type == NORMAL_MENU) {

			if (x > this.x && x < this.x + width && y > top && y < top + height) {
				for (int i = 0; i < this.children.length; i++) {
					MenuItem child = this.children[i];
					if (hitsItem(child, y)) {

						// trigger the selection
						if (pressedIndex == i) {

							if (child.enabled) {

								listener.onItemChosen(children[i]);
							}
						}
						selected = true;
						break;
					}
				}
			}
		}
		return selected;
	}

	/**
	 * Counts enabled non-separator entries, stopping at two; handleKey uses it to decide between
	 * moving the selection and only scrolling.
	 */
	public boolean hasMultipleSelectable() {
		MenuItem child;
		int selectableItems = 0;
		for (int i = 0; i < this.children.length; i++) {
			child = this.children[i];
			if (child.kind == NORMAL_MENU && child.enabled) {

				selectableItems++;
				if (selectableItems > 1) {
					break;
				}
			}
		}
		if (selectableItems > 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the first enabled non-separator entry after currentIndex, wrapping to the start, or -1
	 * when none exists. With four entries and currentIndex 3 the scan starts at 0; a negative
	 * index also starts at 0.
	 */
	public int nextSelectable(int currentIndex) {
		int b;
		if (currentIndex >= 0) {

			if (currentIndex >= this.children.length - 1) {
				b = 0;
			} else {
				b = currentIndex + 1;
			}
		} else {
			b = 0;
		}
		if (this.children != null) {
			int l = -1;
			for (int i = b; i < this.children.length; i++) {
				if (this.children[i].kind == NORMAL_MENU && this.children[i].enabled) {
					l = i;
					break;
				}
			}

			// wrap around to the start
			if (b != 0 && l == -1) {
				// The wrapped scan includes currentIndex itself, so a sole selectable entry
				// returns its own index.
				for (int i = 0; i < b; i++) {
					if (this.children[i].kind == NORMAL_MENU && this.children[i].enabled) {
						return i;
					}
				}
			}
			return l;
		}
		return -1;
	}

	/**
	 * Mirror of nextSelectable scanning backward: index 0 starts at the last entry, and a negative
	 * index starts at 0.
	 */
	public int previousSelectable(int currentIndex) {
		if (currentIndex >= 0) {
			if (currentIndex <= 0) {
				currentIndex = this.children.length - 1;
			} else {
				currentIndex--;
			}
		} else {
			currentIndex = 0;
		}
		if (this.children != null) {
			int l = -1;
			if (currentIndex > this.children.length || currentIndex < 0) {
				currentIndex = this.children.length - 1;
			}
			int a = currentIndex;
			for (int i = currentIndex; i >= 0; i--) {
				if (this.children[i].kind == NORMAL_MENU && this.children[i].enabled) {
					l = i;
					break;
				}
			}
			// wrap around to the end
			if (a != this.children.length - 1 && l == -1) {
				for (int i = this.children.length - 1; i > a; i--) {
					if (this.children[i].kind == NORMAL_MENU && this.children[i].enabled) {
						return i;
					}
				}
			}
			return l;
		}

		return -1;
	}

	/**
	 * Clears every focus flag, selects the first selectable entry and scrolls back to the top; the
	 * selection is -1 when nothing is selectable.
	 */
	public void resetSelection() {
		// clear focus
		if (children != null) {
			for (int t = 0; t < children.length; t++) {
				children[t].focused = false;
			}
		}

		int ind = nextSelectable(-1);
		this.selectedIndex = ind;
		this.scrollIndex = 0;
		if (ind != -1) {

			children[ind].focused = true;
		}
		scrollOffset = 0;
	}

	/**
	 * Keeps scrolling within the list: if the first entry would be fully visible after the shift,
	 * scrolling snaps back to 0; else if the last one would be, the list is pinned to its bottom
	 * rather than overshooting.
	 */
	private void applyScroll(int prevOffset, int offset) {
		boolean visible = isVisibleAfterShift(0, offset - prevOffset);

		if (!visible) {

			if (isVisibleAfterShift(children.length - 1, offset - prevOffset)) {

				scrollToBottom(prevOffset);
			}
		} else {

			scrollOffset = 0;

		}
	}

	/**
	 * Text dialog: wraps the text into lines, then shrinks the box to fit them when they need less
	 * than the full view.
	 */
	public MenuItem(int slot, String text,
			ItemListener listener, MenuScreen screen,
			boolean centerText, int width, String title, String leftLabel,
			String rightLabel, Image icon) {
		this();

		keyReady = true;
		textBottom = -1;
		pressedIndex = -1;

		this.slot = slot;
		type = ITEM;
		// The title becomes the header label; the left and right labels are kept as subtitle and
		// text. The wrapped lines come from the text argument.
		this.label = title;
		this.screen = screen;
		textAlign = Graphics.TOP | Graphics.HCENTER;
		this.subtitle = leftLabel;
		this.text = rightLabel;
		this.listener = listener;
		this.icon = icon;
		kind = ImageLoader.defaultFontKind();
		font = ImageLoader.loadFont(kind);
		// Starts at the full view height between header and footer, less 5 pixels of margin on
		// each side.
		height = app.getScreenHeight() - screen.getFooterHeight()
				- screen.getHeaderHeight() - 10;
		this.updateLabelMetrics();
		contentHeight = height - labelHeight;
		this.width = width;
		top = screen.getHeaderHeight() + 5;
		x = (app.getScreenWidth() - this.width) / 2;
		contentY = top + labelHeight;

		itemHeight = font.getHeight();
		if (text != null) {

			lines = RosterView.wrapText(text.trim(), font, this.width - 4,
					this.width - 4, true);
			int linesHeight = itemHeight * lines.length;
			// Needed height is the lines plus the label plus 8 pixels: 3 lines of 14 pixels under
			// a 16-pixel label gives 66.
			int myHeight = linesHeight + labelHeight + 8;

			// shrink to the text
			if (height > myHeight) {
				height = myHeight;
				// After shrinking, slot 1 sits 2 pixels above the footer and slots 2 and 3 are
				// centred in the view; other slots stay just below the header.
				switch (this.slot) {

				case 1:
					top = screen.getScreenHeight()
							- screen.getFooterHeight() - this.height - 2;
					break;
				case 2:
				case 3:
					top = screen.getHeaderHeight()
							+ (this.screen.getViewHeight() - this.height) / 2;
					break;
				}

				contentY = top + labelHeight;
				contentHeight = height - labelHeight;
			}

			// Continuing the example, (66 - 16 - 42) / 2 gives a 4-pixel offset.
			if (centerText) {

				// Centers the text block vertically in the content area; this offset is never
				// negative.
				textOffset = (height - labelHeight - linesHeight) / 2;
				if (textOffset < 0)
					textOffset = 0;
			}
		} else {

			lines = null;
		}
		// HCENTER drawing needs the box's centre as the x.
		this.textX = x + this.width / 2;
	}

	/**
	 * Labelled list, placed at anchorY when selectable and centred otherwise; index is passed
	 * through as the base constructor's type.
	 */
	public MenuItem(MenuItem children[], ItemListener listener,
			MenuScreen screen, int x, int width, String menuText,
			boolean selectable, int anchorY, int index) {
		this(children, listener, screen, x, width, index, selectable);
		textOffset = 0;
		labelHeight = 0;
		keyReady = true;
		textBottom = -1;
		pressedIndex = -1;
		needsTextOffset = false;
		type = NORMAL_MENU;
		label = menuText;
		this.anchorY = anchorY;

		// Label metrics come after the base constructor so height can add the label to
		// contentHeight before layout runs.
		updateLabelMetrics();

		// Layout may shorten the box and move top, replacing the base constructor's placement
		// above the footer.
		layoutInScreen(screen);
	}

	/**
	 * Separator child: kind ITEM, empty text and no indent.
	 */
	public MenuItem(boolean ignored) {
		this.scrollIndex = -1;
		this.text = "";
		this.kind = ITEM;
		this.enabled = true;
		this.pointerY = -1;

		// nokia code
		if (MainController.getInstance().getPhoneModel() != null) {
			// The phone model name sets two text nudges used in paint; the second prefix is only
			// checked when the first does not match.
			this.keyReady = MainController.getInstance().getPhoneModel()
					.toLowerCase().startsWith("nokia6230i");
			if (!this.keyReady) {
				this.needsTextOffset = MainController.getInstance().getPhoneModel()
						.toLowerCase().startsWith("nokia6230");
			}
		}
	}

	/**
	 * Selectable child entry, with the same phone-model nudges as the separator constructor.
	 */
	public MenuItem(int scrollIndex, String text, boolean ignored,
			boolean checkable) {
		this.enabled = true;
		this.pointerY = -1;
		this.kind = NORMAL_MENU;

		// context
		this.scrollIndex = scrollIndex;
		this.text = text;
		this.checkable = checkable;

		// nokia code
		if (MainController.getInstance().getPhoneModel() != null) {
			this.keyReady = MainController.getInstance().getPhoneModel()
					.toLowerCase().startsWith("nokia6230i");
			if (!this.keyReady) {
				this.needsTextOffset = MainController.getInstance().getPhoneModel()
						.toLowerCase().startsWith("nokia6230");
			}
		}
	}

	/**
	 * Loads the label font for the current font kind and, when a label exists, records its height
	 * and baseline; for a list whose index is NORMAL_MENU the box height becomes contentHeight
	 * plus the label.
	 */
	private void updateLabelMetrics() {

		labelFont = ImageLoader.loadLabelFont(kind);
		if (label != null) {
			labelHeight = labelFont.getHeight();
			bottom = ImageLoader.baselineOf(labelFont);
			if (index == NORMAL_MENU) {
				height = contentHeight + labelHeight;
			}
		}
	}

	/**
	 * A non-selectable list is centred in the view; a selectable one goes to its anchor.
	 */
	protected void centerVertically() {
		if (!enabled) {
			top = screen.getHeaderHeight()
					+ (screen.getViewHeight() - height) / 2;
			return;
		}

		placeAtAnchor();
	}

	/**
	 * Moves the box up by however far it would reach past 5 pixels above the footer, centring it
	 * instead if that lifts it above the header plus 2. With screen 320, footer 30, anchor 250 and
	 * height 80, the limit is 285, 330 exceeds it by 45, so top becomes 205. With anchorY -1, top
	 * is left unchanged.
	 */
	protected void placeAtAnchor() {
		if (anchorY > -1) {
			boolean isValid = true;
			if (anchorY + height > app.getScreenHeight()
					- screen.getFooterHeight() - 5) {
				int delta = anchorY
						+ height
						- (app.getScreenHeight() - screen.getFooterHeight() - 5);
				anchorY -= delta;
				if (anchorY < screen.getHeaderHeight() + 2) {
					isValid = false;
				}
			}
			if (isValid) {
				top = anchorY;
			} else {
				top = screen.getHeaderHeight()
						+ (screen.getViewHeight() - height) / 2;
			}
		}
	}

	/**
	 * Lays the box out within the view, less 5 pixels on each side and the label, then shifts it
	 * left so the right edge stays 11 pixels inside the screen, but never left of x 2.
	 */
	protected boolean layoutInScreen(MenuScreen s) {
		boolean scrollable = layoutWithin(s, app.getScreenHeight()
				- s.getFooterHeight() - s.getHeaderHeight()
				- 10 - labelHeight, 5);
		// keep the menu inside the screen
		int maxRight = app.getScreenWidth() - 5 - 1 - 5;
		if (x + width > maxRight) {
			x -= x + width - maxRight;
			if (x < 2) {
				x = 2;
			}
		}
		return scrollable;
	}

	/**
	 * If the content is taller than the room, the box is cut to the room plus the label, placed
	 * pad pixels under the header and reported as scrollable; otherwise vertical placement is left
	 * to centerVertically.
	 */
	protected boolean layoutWithin(MenuScreen s, int available, int pad) {
		boolean scrollable = false;
		if (available < contentHeight) {
			scrollable = true;
			height = available + labelHeight;

			top = s.getHeaderHeight() + pad;
		} else {
			centerVertically();
		}
		contentY = top + labelHeight;
		return scrollable;
	}

	/**
	 * True only when the item lies fully inside the band from contentY2 (exclusive) to top2 +
	 * height2, using positions from the last paint; a partly visible entry counts as hidden.
	 */
	public boolean intersectsRange(int top2, int height2, int contentY2) {
		boolean intersects = false;
		if (bottom <= (top2 + height2)) {
			if (x > contentY2) {
				intersects = true;
			}

		}

		return intersects;
	}

	/**
	 * Separators are never hit; both edges are inclusive.
	 */
	private boolean hitsItem(MenuItem item, int y) {
		boolean hit = false;
		if (item.kind != ITEM && y >= item.x && y <= item.bottom) {
			hit = true;
		}

		return hit;
	}

	public boolean isSlotTwo() {
		if (slot == 2) {
			return true;
		}
		return false;
	}

	public boolean isSlotThree() {
		if (slot == 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Either the right label, held in text, or the left label, held in subtitle, counts.
	 */
	public boolean hasText() {
		if (text != null || subtitle != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Height of the selected entry's text; 0 without children or when the selected index is 0 or
	 * -1.
	 */
	public int selectedChildHeight() {
		if (children != null && selectedIndex > 0) {
			return (children[selectedIndex].selectedIndex * children[selectedIndex].lines.length);
		} else {
			return 0;
		}
	}

	/**
	 * bottom - prevOffset is the last entry's unscrolled bottom; the result places it at top +
	 * height - 1, so an unscrolled bottom of 300 against 250 gives -50.
	 */
	private void scrollToBottom(int prevOffset) {
		this.scrollOffset = -(children[children.length - 1].bottom
				- prevOffset - (top + height - 1));
	}

	/**
	 * Tests visibility as if the entry were shifted, then restores its painted position so the
	 * test leaves no trace.
	 */
	private boolean isVisibleAfterShift(int index, int shift) {
		MenuItem item = children[index];
		int oldB = item.bottom;
		int oldX = item.x;
		item.bottom += shift;
		item.x += shift;

		boolean isVisible = item
				.intersectsRange(top, height, contentY);
		item.bottom = oldB;
		item.x = oldX;
		return isVisible;
	}

	/**
	 * Entry that uses pointerY as a text indent in place of an icon.
	 */
	public MenuItem(int scrollIndex, String text, int pointerY,
			boolean enabled, boolean checkable) {
		this(scrollIndex, text, false, false);
		this.pointerY = pointerY;

		this.enabled = enabled;
		this.checkable = checkable;
	}

	public MenuItem(int scrollIndex, String text, Image icon,
			boolean enabled, boolean checkable) {
		this(scrollIndex, text, false, false);
		this.icon = icon;
		this.enabled = enabled;
		this.checkable = checkable;
	}

	/**
	 * iconX and iconY are stored in slot and anchorY and used as the secondary icon's offset.
	 */
	public MenuItem(int scrollIndex, String text, Image icon,
			Image secondaryIcon, int iconX, int iconY, boolean enabled,
			boolean checkable) {
		this(scrollIndex, text, icon, enabled, checkable);
		this.secondaryIcon = secondaryIcon;
		this.slot = iconX;
		this.anchorY = iconY;
	}

	public MenuItem() {
		this.kind = ITEM;
		app = MainController.getInstance();
	}

	/**
	 * After this, a container's kind holds a font kind rather than NORMAL_MENU or ITEM.
	 */
	protected void initFont() {

		// init metrics
		int mode = ImageLoader.defaultFontKind();
		this.kind = mode;

		// init fonts
		Font f = ImageLoader.loadFont(this.kind);
		this.font = f;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getText() {
		return text;
	}

	public static int getFontSize(Font font) {
		return font.getSize();
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Dialog with vertically centred text, 20 pixels narrower than the screen.
	 */
	public static MenuItem createItem(int slot, String text,
			ItemListener listener, MenuScreen screen,
			String title, String leftLabel, String rightLabel, Image icon) {

		int width = screen.getScreenWidth() - 20;

		MenuItem item = new MenuItem(slot, text, listener, screen,
				true, width, title, leftLabel, rightLabel, icon);

		return item;
	}

	/**
	 * Unanchored, non-selectable NORMAL_MENU list 20 pixels narrower than the screen, which the
	 * layout centres.
	 */
	public static MenuItem createList(MenuItem children[],
			ItemListener listener, MenuScreen screen, String label) {
		return new MenuItem(children, listener, screen, 10,
				screen.getScreenWidth() - 20, label, false, -1, NORMAL_MENU);
	}

	/**
	 * Plain entry that is not checkable.
	 */
	public MenuItem(int scrollIndex, String text) {
		this(scrollIndex, text, false, false);
	}

}
