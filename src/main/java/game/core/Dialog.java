package game.core;

/**
 * The popup list behind GameScreen.messageBox: a panel of MenuItem2 entries in the middle of the screen.
 * Up/down move the selection, fire or the left soft key picks it, the right soft key closes the list;
 * on a touch screen a tap picks the entry under it, a drag scrolls, a tap outside the panel closes it.
 * Picking an entry closes the list, leaves its index in selectedIndex and fires the entry.
 */
public final class Dialog {
	public boolean visible;
	public int selectedIndex = -1;
	private SyncVector items = new SyncVector();
	private int firstRow;
	private int rowCount;
	private int rowHeight;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean dragging;
	private int dragStartY;
	private int dragStartRow;

	// replaces the entries and opens the list; keypad devices start on the first entry
	public final void setItems(SyncVector items) {
		this.items = items;
		this.selectedIndex = GameScreen.hasPointer ? -1 : 0;
		this.firstRow = 0;
		this.dragging = false;
		layout();
		this.visible = true;
	}

	public final void show() {
		layout();
		this.visible = true;
	}

	public final void showItems(SyncVector items) {
		setItems(items);
		show();
	}

	private void layout() {
		rowHeight = BitmapFont.fontO.getLineHeight() + 12;
		if (rowHeight < 20) {
			rowHeight = 20;
		}
		width = 100;
		for (int i = 0; i < items.size(); i++) {
			int w = BitmapFont.fontO.measureWidth(((MenuItem2) items.elementAt(i)).label) + 30;
			if (w > width) {
				width = w;
			}
		}
		if (width > GameScreen.screenWidth - 20) {
			width = GameScreen.screenWidth - 20;
		}
		rowCount = (GameScreen.screenHeight - MainScreen3.buttonHeight - 30) / rowHeight;
		if (rowCount > items.size()) {
			rowCount = items.size();
		}
		if (rowCount < 1) {
			rowCount = 1;
		}
		height = rowCount * rowHeight + 10;
		x = (GameScreen.screenWidth - width) / 2;
		y = (GameScreen.screenHeight - MainScreen3.buttonHeight - height) / 2;
		clampScroll();
	}

	private void clampScroll() {
		if (firstRow > items.size() - rowCount) {
			firstRow = items.size() - rowCount;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
	}

	// per frame: keeps the selected entry in view
	public final void update() {
		layout();
		if (!dragging && selectedIndex >= 0) {
			if (selectedIndex < firstRow) {
				firstRow = selectedIndex;
			} else if (selectedIndex >= firstRow + rowCount) {
				firstRow = selectedIndex - rowCount + 1;
			}
			clampScroll();
		}
	}

	// per frame: keys and pointer; the list takes the input of the frame, the screen below sees none of it
	public final void handleInput() {
		int count = items.size();
		if (GameScreen.keyPressed[2] && count > 0) {
			if (--selectedIndex < 0) {
				selectedIndex = count - 1;
			}
		} else if (GameScreen.keyPressed[8] && count > 0) {
			if (++selectedIndex >= count) {
				selectedIndex = 0;
			}
		}
		if (GameScreen.keyPressed[13]) {
			visible = false;
		} else if (GameScreen.keyPressed[5] || GameScreen.keyPressed[12]) {
			pick(selectedIndex);
		} else if (GameScreen.hasPointer) {
			boolean inside = GameScreen.pointerX >= x && GameScreen.pointerX <= x + width
					&& GameScreen.pointerY >= y && GameScreen.pointerY <= y + height;
			int row = firstRow + (GameScreen.pointerY - y - 5) / rowHeight;
			if (GameScreen.pointerPressed) {
				if (!dragging && inside) {
					dragging = true;
					dragStartY = GameScreen.pointerY;
					dragStartRow = firstRow;
				}
				if (dragging) {
					firstRow = dragStartRow - (GameScreen.pointerY - dragStartY) / rowHeight;
					clampScroll();
					if (GameScreen.pointerStartedFlag && row < count) {
						selectedIndex = row;
					}
				}
			} else if (GameScreen.pointerEngaged) {
				if (dragging && inside && GameScreen.pointerStartedFlag && row < count) {
					pick(row);
				} else if (!dragging && !inside) {
					visible = false;
				}
				dragging = false;
			}
		}
		GameScreen.clearKeyPressed();
	}

	private void pick(int index) {
		if (index < 0 || index >= items.size()) {
			return;
		}
		selectedIndex = index;
		visible = false;
		dragging = false;
		((MenuItem2) items.elementAt(index)).fireAction();
	}

	public final void render(Graphics2 g) {
		g.translate(-g.getOriginX(), -g.getOriginY());
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		Colors.drawPanel(x, y, width, height, g);
		int textOffset = (rowHeight - BitmapFont.fontO.getLineHeight()) / 2;
		for (int r = 0; r < rowCount; r++) {
			int i = firstRow + r;
			if (i >= items.size()) {
				break;
			}
			int rowY = y + 5 + r * rowHeight;
			if (i == selectedIndex) {
				g.setColor(Colors.selectedButtonColor);
				g.fillRect(x + 5, rowY, width - 10, rowHeight - 2);
				Colors.drawFrame(x + 5, rowY, width - 10, rowHeight - 2, g);
			}
			BitmapFont.fontO.drawString(g, ((MenuItem2) items.elementAt(i)).label, GameScreen.halfWidth, rowY + textOffset, 2);
		}
		// marks when entries lie above or below the visible rows
		g.setColor(Colors.highlightColor);
		if (firstRow > 0) {
			g.fillRect(GameScreen.halfWidth - 6, y + 1, 12, 2);
		}
		if (firstRow + rowCount < items.size()) {
			g.fillRect(GameScreen.halfWidth - 6, y + height - 3, 12, 2);
		}
	}
}
