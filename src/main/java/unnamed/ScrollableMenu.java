package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nimbuzz.model.roster.Buddy;

public class ScrollableMenu extends ListRow {
	/**
	 * Specifies the list of menu items.
	 */
	private Vector items = null;

	/**
	 * Specifies the currently selected item.
	 */
	private int selectedIndex = -1;

	/**
	 * The highlighted font.
	 */
	private Font highlightFont = null;

	/**
	 * The menu's left arrow image.
	 */
	private Image leftArrowImage = null;

	/**
	 * The menu's right arrow image.
	 */
	private Image rightArrowImage = null;

	/**
	 * The menu's disabled left arrow image.
	 */
	private Image leftDisabledImage = null;

	/**
	 * The menu's disabled right arrow image.
	 */
	private Image rightDisabledImage = null;

	/**
	 * The item font.
	 */
	private Font font = null;

	/**
	 * Stores the previous item button area.
	 */
	private HitArea prevButton = null;

	/**
	 * Stores the next item button area.
	 */
	private HitArea nextButton = null;

	/**
	 * Stores a list of item activation zones.
	 */
	private Vector itemBoxes = null;

	/**
	 * Specifies the first visible item in the subset of displayed items.
	 */
	private int firstVisible = -1;

	/**
	 * Specifies the last visible item in the subset of displayed items.
	 */
	private int lastVisible = -1;

	/**
	 * Specifies the index of the item that the user has pressed.
	 */
	private short pressedIndex = -1;

	/**
	 * Specifies the width of the arrow buttons.
	 */
	private int arrowWidth = 0;

	/**
	 * Specifies the width of the item area.
	 */
	private int itemAreaWidth = 0;

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean isFocusable() {
		return false;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public int getRowHeight() {
		return this.itemHeight;
	}

	public void setRowHeight(int h) {
		this.itemHeight = h;
	}

	public ScrollableMenu(MenuScreen screen, int width, int rowHeight) {
		super(0, 20, 0, 0, 0, 0, screen);

		this.itemWidth = width;
		this.itemHeight = rowHeight;

		leftArrowImage = Assets.loadImage("leftArrow");
		rightArrowImage = Assets.loadImage("rightArrow");
		leftDisabledImage = RosterView.toGrayscale(leftArrowImage);
		rightDisabledImage = RosterView.toGrayscale(rightArrowImage);

		arrowWidth = rowHeight;
		// Two square arrow buttons sit beside a 1-pixel gap. For example, width 240 and rowHeight
		// 30 give 240-60-1 = 179.
		itemAreaWidth = width - arrowWidth * 2 - 1;
	}

	public void paintItems(Graphics g) {
		int availWidth = itemWidth;
		int availHeight = itemHeight;
		// Both arrows are enabled while selectedIndex is -1, as it is after an arrow press.
		boolean enablePrev = selectedIndex != 0;
		boolean enableNext = selectedIndex != items.size() - 1;

		if (items.size() < 3) {
			itemBoxes = new Vector(2 + items.size());
		} else {
			itemBoxes = new Vector(5);
		}

		final Image img = ((!enablePrev) ? leftDisabledImage : leftArrowImage);
		g.drawImage(img, (arrowWidth - leftArrowImage.getWidth()) / 2, 
				originY + (availHeight - leftArrowImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		int xpos = arrowWidth;

		prevButton = new HitArea();
		prevButton.setX(0); 
		prevButton.setY(parentScreen.getHeaderHeight());
		prevButton.setWidth(arrowWidth);
		prevButton.setHeight(availHeight);
		prevButton.setEnabled(enablePrev);

		g.setClip(xpos, originY, itemAreaWidth, availHeight);
		Assets.drawFrame(g, xpos, originY, itemAreaWidth, availHeight + 1, 0xffffff, 0xCECECE, false);
		g.setColor(0);
		g.drawLine(xpos, originY, xpos, originY + availHeight);

		int xend = xpos + itemAreaWidth;
		// Three columns share the area. With fewer items the width is split evenly, so items must
		// not be empty or this divides by zero.
		int columnWidth = itemAreaWidth / 3;

		if (items.size() < 3) {
			columnWidth = itemAreaWidth / items.size();
		}

		for (int n = firstVisible; n <= lastVisible; n++) {
			Object o = items.elementAt(n);
			// Text is shortened using highlightFont, then drawn with whichever font is chosen
			// below.
			Font f = highlightFont;
			String text = "";

			// A Buddy shows its label, a ChatRoom shows a prefix plus its display name, and a
			// TextItem is shown in brackets. Anything else shows "".
			if (!(o instanceof Buddy)) {
				if (!(o instanceof ChatRoom)) {
					if (o instanceof TextItem) {
						text = "[" + ((TextItem) o).jid + "]";
					}
				} else {
					Contact contact = (Contact) o;
					text = AppController.getString((short) 331) + ": " + 
					contact.name;
				}
			} else {
				text = ((Buddy) o).getLabel();
			}

			text = RosterView.ellipsize(f, columnWidth, text);

			int itemW = columnWidth;
			// The last visible item takes the remainder up to xend. For example, 179/3 = 59 each,
			// so the last item gets 61.
			if (n == lastVisible || n == items.size()) {
				itemW = xend - xpos;
			}

			if (n != firstVisible) {
				g.setColor(0x999999);
				g.drawLine(xpos, originY, xpos, originY + availHeight);
			}

			if (n == selectedIndex) {
				Assets.drawSelection(g, xpos + 1, originY, itemW, availHeight);
				g.setColor(0xffffff);
			} else {
				g.setColor(0);
			}

			boolean isEmphasized = false;
			if (!(o instanceof Buddy)) {
				if (!(o instanceof ChatRoom)) {
					if (o instanceof TextItem) {
						isEmphasized = ((TextItem) o).isEmphasized();
					}
				} else {
					ChatRoom r = (ChatRoom) o;
					isEmphasized = r.isUnread();
				}
			} else {
				isEmphasized = ((Buddy) o).isEmphasized();
			}

			// The selected item always uses the plain font, even when emphasized.
			if (isEmphasized && n != selectedIndex) {
				f = highlightFont;
			} else {
				f = font;
			}

			g.setFont(f);
			// Text is centred within columnWidth, not within the widened itemW.
			g.drawString(text, xpos + (columnWidth - f.stringWidth(text)) / 2, 
					originY + (availHeight - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			HitArea area = new HitArea();
			area.setX(xpos + 1);
			// Hit areas take their Y from the header height rather than from top.
			area.setY(parentScreen.getHeaderHeight());
			area.setWidth(itemW);
			area.setHeight(availHeight);

			itemBoxes.addElement(area);

			xpos += columnWidth;
		}

		// The clip is restored to the full screen so the right arrow, outside the item area, is
		// drawn.
		g.setClip(0, 0, parentScreen.getScreenWidth(), parentScreen.getScreenHeight());
		g.setColor(0);
		g.drawLine(xend, originY, xend, originY + availHeight);

		Image arrowImg = (enableNext) ? rightArrowImage : rightDisabledImage;
		g.drawImage(arrowImg, xend + 2 + (arrowWidth - rightArrowImage.getWidth()) / 2, 
				originY + (availHeight - rightArrowImage.getHeight()) / 2, 
				Graphics.TOP | Graphics.LEFT);

		nextButton = new HitArea();
		nextButton.setX(xend + 1); 
		nextButton.setY(parentScreen.getHeaderHeight());
		nextButton.setWidth(arrowWidth);
		nextButton.setHeight(availHeight);
		nextButton.setEnabled(enableNext);

		g.setColor(0x999999);
		g.drawLine(0, originY + availHeight, availWidth - 1, originY + availHeight);
	}

	/**
	 * Displays the specified items in a scrolling menu, showing at most three
	 * items around the selected one.
	 */
	public void showItems(Graphics g, Vector items, int selectedIndex, int left, int top, int itemHeight) {
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.highlightFont = Assets.loadBoldFont(Assets.getFontStyle());
		this.originX = left;
		this.originY = top;
		this.font = Assets.loadFont(Assets.getFontStyle());
		this.firstVisible = 0;
		this.lastVisible = items.size() - 1;

		// With more than three items, a window of three around the selection is shown. For
		// example, with 10 items, selection 4 shows 3..5, selection 0 shows 0..2 and selection 9
		// shows 7..9.
		if (items.size() > 3) {
			this.firstVisible = this.selectedIndex - 1;
			this.lastVisible = this.selectedIndex + 1;

			if (this.selectedIndex - firstVisible >= 3) {
				this.lastVisible = firstVisible + 2;
			}
			if (lastVisible - this.selectedIndex >= 3) {
				this.firstVisible = lastVisible - 2;
			}
			if (firstVisible >= 0) {
				if (lastVisible >= items.size() - 1) {
					this.lastVisible = items.size() - 1;
					this.firstVisible = lastVisible - 2;
				}
			} else {
				// This also covers selectedIndex -1, which shows 0..2.
				this.firstVisible = 0;
				this.lastVisible = 2;
			}
		}
		paintItems(g);
	}

	/**
	 * Activates the arrow or item under the pointer if it is the one recorded by
	 * handleHover.
	 */
	public boolean handlePress(int x, int y) {
		this.state = y;
		// A press acts only on the same target that handleHover recorded, so sliding from one
		// target to another does nothing. Selection resets to -1 before the command is sent.
		if (prevButton.contains(x, y) && pressedIndex == -2) {
			selectedIndex = -1;
			connectionInfo.dispatchCommand(0, Canvas.LEFT);
			return true;
		}
		if (nextButton.contains(x, y) && pressedIndex == -3) {
			selectedIndex = -1;
			connectionInfo.dispatchCommand(0, Canvas.RIGHT);
			return true;
		}
		if (itemBoxes != null) {
			for (int i = 0; i < itemBoxes.size(); i++) {
				if (((HitArea) itemBoxes.elementAt(i)).contains(x, y) && i == pressedIndex) {
					// The box index is relative to the window, so firstVisible is added to get the
					// list index.
					selectedIndex = firstVisible + i;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records the arrow (-2 previous, -3 next) or item under the pointer.
	 */
	public boolean handleHover(int x, int y) {
		this.state = y;
		
		// The arrows are checked before the items. Both buttons exist only after paintItems has
		// run.
		if (prevButton.contains(x, y)) {
			pressedIndex = -2;
			return true;
		}
		if (nextButton.contains(x, y)) {
			pressedIndex = -3;
			return true;
		}
		if (itemBoxes != null) {
			for (int i = 0; i < itemBoxes.size(); i++) {
				if (((HitArea) itemBoxes.elementAt(i)).contains(x, y)) {
					pressedIndex = (short) i;
					return true;
				}
			}
		}
		return false;
	}
}
