/*
 * Base screen with three soft-key buttons (left, center, right) drawn in strips along the bottom
 * edge, with layout sizes kept in static fields shared by every screen. activate makes an instance
 * the canvas's current screen. handleInput then turns key flags or pointer taps, resolved by
 * isTapped, into a button's fire call. paintControls draws the bar and the soft keys for whichever
 * of chat bubble, chat input or the screen itself owns them, plus three status lines while the
 * world is shown.
 */
package app.strings;

public class GameScreen2 {
    /**
     * Tiny font line height plus 8 pixels, fixed once at class load.
     */
    public static int menuWidth;
    public static int buttonWidth;
    public static int pendingAction;
    /**
     * Soft-key strip the pointer last fell in: 0 left, 1 center, 2 right. It starts at -1 and is
     * reset to -1 whenever a press is consumed.
     */
    public static int touchZone;
    /**
     * Starts at 22; updateButtonSize overwrites it with 26 or 24, and every hit test and strip
     * position reads it afresh.
     */
    public static int buttonHeight;
    public Button leftItem;
    public Button centerItem;
    private static String thirdLinePrefix;

    private static String firstLinePrefix;

    public Button rightItem;
    private static String secondLinePrefix;

    static {
        // Runs before any other static setup so the three line prefixes exist before paintControls
        // can read them.
        initStrings();

        new java.util.Random();
        pendingAction = 0;
        menuWidth = BitmapFont.tinyFont.getLineHeight() + 8;
        // Scales with the graphics factor, e.g. scale 2 gives strips 140 pixels wide.
        buttonWidth = ScaledGraphics.scale * 70;
        buttonHeight = 22;
        touchZone = -1;
    }

    public void onShow() {
    }

    /**
     * Clears pending key flags and held keys first, so key state left from the previous screen is
     * not seen by this one's handleInput.
     */
    public void activate() {
        MainCanvas.clearKeyFlags();
        MainCanvas.clearAllKeys();
        if (MainCanvas.currentScreen != null) {
            // onShow is called on the outgoing screen, before currentScreen is reassigned to this
            // instance.
            MainCanvas.currentScreen.onShow();
        }
        MainCanvas.currentScreen = this;
        GameCanvas.instance.setFullScreenMode(true);
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
    private static String decodeString(byte[] encoded) {
        int len = encoded.length - 2;
        byte[] raw = new byte[len];

        byte[] key = {};
        for (int i = 0; i < len; i++) {
            // Position-dependent byte, e.g. i = 20 gives 260 & 0xFF = 4.
            int seed = i * 13 & 0xFF;
            int keyByte = key[(i * 7 + 3) & 0xF] & 0xFF;
            int dec = (encoded[i] & 0xFF ^ seed ^ keyByte) - (key[i & 0xF] & 0xFF);
            raw[i] = (byte) (dec & 0xFF);
        }

        int hash = 0;
        for (int i = 0; i < len; i++) {
            // 16-bit polynomial hash, e.g. raw bytes {1, 2} give 1, then 1*31 + 2 = 33.
            hash = (hash * 31 + (raw[i] & 0xFF)) & 0xFFFF;
        }
        // The two trailing bytes form a big-endian value, so 0x00, 0x21 gives 33 and would match
        // the hash above.
        int expected = ((encoded[len] & 0xFF) << 8) | (encoded[len + 1] & 0xFF);
        if (hash != expected) {
            return "";
        }

        try {
            // Any failure building the string also yields "", so callers only ever get a string
            // back.
            return new String(raw, 0, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Checks whether the pointer hit the soft key area belonging to the given button.
    public static boolean isTapped(Button button) {
        if (button == null) return false;
        // Both coordinates must be nonzero; a button at x 0 or y 0 is tested against the bottom
        // strips instead.
        if (button.x != 0 && button.y != 0) {
            return button.checkPointer();
        }

        if (MainCanvas.overlay != null) {
            if (MainCanvas.overlay.upperItem != null && MainCanvas.isPointerInArea((MainCanvas.screenWidth - buttonWidth) >> 1, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 1;
                if (button == MainCanvas.overlay.upperItem && MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
            // Needs the overlay to be a GameScreen, or the cast throws.
            if (((GameScreen) MainCanvas.overlay).middleItem != null && MainCanvas.isPointerInArea(0, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 0;
                if (button == ((GameScreen) MainCanvas.overlay).middleItem && MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
            if (((GameScreen) MainCanvas.overlay).lowerItem != null && MainCanvas.isPointerInArea(MainCanvas.screenWidth - buttonWidth, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 2;
                // The chat input's clear button also answers to the right strip.
                if ((button == ((GameScreen) MainCanvas.overlay).lowerItem || button == ChatInput.getInstance().clearButton) && MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
        } else {
            // Without an overlay the current screen must be a GameScreen2, or the cast throws.
            if (button == ((GameScreen2) MainCanvas.currentScreen).leftItem && MainCanvas.isPointerInArea(0, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 0;
                if (MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
            if (button == ((GameScreen2) MainCanvas.currentScreen).rightItem && MainCanvas.isPointerInArea(MainCanvas.screenWidth - buttonWidth, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 2;
                if (MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
            // While a chat bubble is shown, any button matches the center strip.
            if ((button == ((GameScreen2) MainCanvas.currentScreen).centerItem || ChatBubble.current != null) && MainCanvas.isPointerInArea((MainCanvas.screenWidth - buttonWidth) >> 1, MainCanvas.screenHeight - buttonHeight - 5, buttonWidth, buttonHeight + 10)) {
                touchZone = 1;
                if (MainCanvas.pointerDragged && MainCanvas.pointerReleased) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses a taller strip on pointer devices; this replaces the load-time 22.
     */
    public static void updateButtonSize() {
        if (MainCanvas.hasPointerEvents) {
            buttonHeight = 26;
        } else {
            buttonHeight = 24;
        }
    }

    public void onKeyPressed(int key) {
    }

    /**
     * Undoes any translation so drawing uses screen coordinates; the clip runs one pixel below the
     * screen.
     */
    public void paintControls(ScaledGraphics g) {
        g.translate(-g.getOffsetX(), -g.getOffsetY());
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight + 1);
        FontManager.paintBar(g);
        // Soft-key priority: chat bubble (center timer only), then active chat input, then this
        // screen's own buttons only when there is no overlay and the popup menu is not in
        // low-memory state.
        if (ChatBubble.current != null) {
            FontManager.paintSoftKeys(g, null, ChatBubble.current.timer, null);
        } else if (ChatInput.getInstance().active) {
            FontManager.paintSoftKeys(g, ChatInput.getInstance().sendButton, ChatInput.getInstance().extraButton, ChatInput.getInstance().clearButton);
        } else if (MainCanvas.overlay == null && !MainCanvas.popupMenu.lowMemory) {
            FontManager.paintSoftKeys(g, leftItem, centerItem, rightItem);
        }
        if (MainCanvas.currentScreen instanceof GameWorld) {
            // Three rows 10 pixels apart from infoY + 5; the third shows current over max, e.g.
            // 30/100.
            BitmapFont.boldFont.drawShadowedText(g, firstLinePrefix + GameState.primaryValue, GameState.infoX + 5, GameState.infoY + 5, 0, BitmapFont.titleFont);
            BitmapFont.boldFont.drawShadowedText(g, secondLinePrefix + GameState.secondaryValue, GameState.infoX + 5, GameState.infoY + 15, 0, BitmapFont.titleFont);
            BitmapFont.boldFont.drawShadowedText(g, thirdLinePrefix + Player.getInstance().currentAmount + "/" + Player.getInstance().maxAmount, GameState.infoX + 5, GameState.infoY + 25, 0, BitmapFont.titleFont);
        }
    }

    /**
     * Key indexes 5, 12 and 13 map to center, left and right. Consuming a press clears its flag,
     * resets touchZone and clears pointerReleased, so one release cannot fire a later check too.
     */
    public void handleInput() {
        // Hit tests use the current screen's buttons, but the button fired is this instance's.
        if (MainCanvas.keyHit[5] || isTapped(((GameScreen2) MainCanvas.currentScreen).centerItem)) {
            MainCanvas.keyHit[5] = false;
            touchZone = -1;
            MainCanvas.pointerReleased = false;
            if (centerItem != null) {
                centerItem.fire();
            }
        }
        if (MainCanvas.keyHit[12] || isTapped(((GameScreen2) MainCanvas.currentScreen).leftItem)) {
            MainCanvas.keyHit[12] = false;
            touchZone = -1;
            MainCanvas.pointerReleased = false;
            // While chat input is active, left sends and right clears instead of firing the
            // screen's buttons.
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().sendButton != null) {
                    ChatInput.getInstance().sendButton.fire();
                }
            } else if (leftItem != null) {
                leftItem.fire();
            }
        }
        if (MainCanvas.keyHit[13] || isTapped(((GameScreen2) MainCanvas.currentScreen).rightItem)) {
            MainCanvas.keyHit[13] = false;
            touchZone = -1;
            MainCanvas.pointerReleased = false;
            if (ChatInput.getInstance().active) {
                if (ChatInput.getInstance().clearButton != null) {
                    ChatInput.getInstance().clearButton.fire();
                }
            } else if (rightItem != null) {
                rightItem.fire();
            }
        }
    }

    public void onPause() {
    }

    private static void initStrings() {

        firstLinePrefix = decodeString(new byte[] {});
        secondLinePrefix = decodeString(new byte[] {});
        thirdLinePrefix = decodeString(new byte[] {});
    }
}
