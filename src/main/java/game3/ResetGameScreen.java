package game3;

public final class ResetGameScreen extends BaseScreen implements CommandListener2 {
    private static String hostA;
    private static String hostB;
    private static String titleText;
    private static String option0Text;
    private static String option1Text;
    private static String option2Text;
    private static String emptyText;
    private static String resetKey;
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int selectedOption = -1;

    static {
        initStrings();
    }

    @Override
    public final void onStart() {
        if (++GameState.idleCounter > MainCanvas.screenWidth * 3 + 100) {
            GameState.idleCounter = 100;
        }
        super.onStart();
    }

    private static String decodeString6(byte[] data) {
        int n = data.length - 2;
        byte[] out = new byte[n];
        byte[] key = new byte[]{};
        int k = 0;
        while (k < n) {
            out[k] = (byte) (((data[k] & 0xff)
                    ^ ((k * 13) & 0xff)
                    ^ (key[(k * 7 + 3) & 0x0f] & 0xff))
                    - (key[k & 0x0f] & 0xff) & 0xff);
            k++;
        }
        int checksum = 0;
        for (int m = 0; m < n; m++) {
            checksum = checksum * 31 + (out[m] & 0xff) & 0xffff;
        }
        if (checksum != (((data[n] & 0xff) << 8) | (data[n + 1] & 0xff))) {
            return "";
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public final void show() {
        GameState.viewHeight = MainCanvas.screenHeight;
        if (MainCanvas.mode == 2) {
            MainCanvas.setLevel(0);
        } else {
            MainCanvas.setLevel(GameConstants.randomSeed);
        }
        super.show();
        if (GameState.dialog != null) {
            GameState.dialog = null;
        }
        GameConstants.randomSeed = (byte) (int) (System.currentTimeMillis() % 9L);
        if (GameConstants.randomSeed == 5 || GameConstants.randomSeed == 6) {
            GameConstants.randomSeed = 4;
        }
        GameState.setActive(true);
        GameState.idleCounter = 100;
        panelHeight = 200;
        panelWidth = 170;
        if (MainCanvas.screenWidth == 128 || MainCanvas.screenHeight <= 208) {
            panelWidth = 126;
            panelHeight = 160;
        }
        panelX = MainCanvas.screenWidth / 2 - panelWidth / 2;
        panelY = MainCanvas.screenHeight / 2 - panelHeight / 2;
        if (MainCanvas.screenHeight <= 250) {
            panelY -= 10;
        }
        rightItem = new MenuButton(hostA, MainCanvas.instance, 8884, null);
        leftItem = new MenuButton(hostB, MainCanvas.instance, 8885, null);
        selectedOption = -1;
        if (!MainCanvas.resumed) {
            selectedOption = 0;
        }
    }

    @Override
    public final void update() {
        int[] stringRefs = new int[]{0};
        if (MainCanvas.keyHandled[2] || MainCanvas.keyHandled[4]
                || MainCanvas.keyHandled[6] || MainCanvas.keyHandled[8]) {
            int selectedOption2 = selectedOption;
            selectedOption = 0;
        }
        if (MainCanvas.pointerPressed && MainCanvas.pointerValid) {
            int py = MainCanvas.pointerY;
            int optionY = py - (panelY + 45);
            if (optionY >= 0 && optionY < 35) {
                selectedOption = optionY / 35;
                onAction(1000, null);
            }
        }
        super.update();
    }

    @Override
    public final void paint(ScaledGraphics canvas) {
        canvas.setColor(0);
        canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.drawBackground(canvas);
        FrameDraw.drawPanel(panelX, panelY, panelWidth, panelHeight, canvas);
        String title = titleText;
        canvas.setColor(FrameDraw.fillColor);
        canvas.fillRoundRect(
                MainCanvas.centerX - BitmapFont.outlineFont.measureWidth(title) / 2 - 12,
                panelY + 7,
                BitmapFont.outlineFont.measureWidth(title) + 22,
                24,
                6,
                6
        );
        canvas.setColor(FrameDraw.borderColor);
        canvas.drawRoundRect(
                MainCanvas.centerX - BitmapFont.outlineFont.measureWidth(title) / 2 - 12,
                panelY + 7,
                BitmapFont.outlineFont.measureWidth(title) + 22,
                24,
                6,
                6
        );
        BitmapFont.outlineFont.drawText(canvas, title, MainCanvas.centerX, panelY + 12, 2);
        String[] options = new String[]{option0Text, option1Text, option2Text};
        int[] selected = new int[]{0};
        int rowY = panelY + 50;
        for (int row = 0; row < selected.length; row++) {
            String label = selected[0] >= 0 && selected[0] < options.length
                    ? options[selected[0]]
                    : emptyText;
            canvas.setColor(FrameDraw.fillColor);
            canvas.setClip(panelX + 10, rowY, panelWidth - 20, 28);
            canvas.setColor(5720393);
            canvas.fillRect(panelX + 10, rowY, panelWidth - 20, 28);
            if (selectedOption == 0) {
                canvas.setColor(FrameDraw.borderColor);
                canvas.setClip(panelX + 10, rowY, panelWidth - 20, 28);
                canvas.setColor(11053224);
                canvas.fillRect(panelX + 10, rowY, panelWidth - 20, 28);
            }
            BitmapFont.boldFont.drawText(canvas, label, panelX + panelWidth / 2, rowY + 8, 2);
        }
        super.paint(canvas);
        FrameDraw.drawButtons(canvas, rightItem, centerItem, leftItem);
    }

    @Override
    public final void onAction(int action, Object data) {
        switch (action) {
            case 1000:
                int[] selected = new int[]{0};
                if (selectedOption >= 0 && selectedOption < selected.length) {
                    int choice = selected[selectedOption];
                    MainCanvas.overlayScreen = null;
                    // wipe stored resources, remember the choice and quit
                    RMS.deleteAllResInNso();
                    RMS.writeValue(resetKey, choice);
                    System.exit(-1);
                }
                break;
            default:
                break;
        }
    }

    private static void initStrings() {
        hostA = decodeString6(new byte[]{});
        hostB = decodeString6(new byte[]{});
        titleText = decodeString6(new byte[]{});
        option0Text = decodeString6(new byte[]{});
        option1Text = decodeString6(new byte[]{});
        option2Text = decodeString6(new byte[]{});
        emptyText = decodeString6(new byte[]{});
        resetKey = decodeString6(new byte[]{});
    }
}
