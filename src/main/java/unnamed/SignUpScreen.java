/*
 * Runs the sign-in form (username and password) and can turn into a registration form that adds a
 * confirm-password field and an optional extra field, taking input from keys or a pointer. The
 * constructor lays out four TextInput fields and builds buttons that carry numeric codes. update
 * and handleKey choose which field is focused and send keys to it. onHide moves the animations
 * along and picks the soft buttons, and onCommand runs the login, register, password-reset,
 * settings and exit flows. registerMode and selectedIndex together decide which fields are active,
 * updated and painted.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Buttons built with this as their listener carry numeric codes, and onCommand switches on those
 * codes; the same codes are reused when one dialog leads into the next.
 */
public final class SignUpScreen extends GameScreen implements ActionListener {
	private TextInput usernameInput;
	private TextInput passwordInput;
	private TextInput confirmInput;
	private TextInput optionalInput;
	/**
	 * Running y coordinate used during layout; the constructor adds 35 for each field after the
	 * first, so the four fields stack 35 pixels apart.
	 */
	private int inputY;
	/**
	 * Field width, kept within 135..155 whatever the screen width.
	 */
	private int inputWidth;
	/**
	 * Wrapped lines of the current tip, painted only while an overlay covers the form.
	 */
	private String[] tipLines;
	/**
	 * Starts at -1, which keeps the tip rotation in onHide switched off.
	 */
	private int tipIndex;
	private int bounceAccel;
	private int bounceSpeed;
	private int bounceOffset;
	private int bounceDirection;
	/**
	 * slideY eases toward slideTargetY in onHide; show and showRegisterMode set it back to -50 so
	 * the slide starts again.
	 */
	private int slideY;
	private int slideTargetY;
	/**
	 * Focused row, 0..3: username, password, then confirm and optional in register mode; in login
	 * mode row 2 stands for the remember toggle.
	 */
	private int selectedIndex;
	private MenuButton okButton;
	private MenuButton optionButton;
	/**
	 * Flipped by command 2001 and by a pointer tap on the toggle area.
	 */
	private boolean rememberMe = false;
	private MenuButton toggleButton;
	private MenuButton registerButton;
	/**
	 * Name typed into the forgot-password prompt, kept from step 20041 until the send or decline
	 * choice (200421 or 200422).
	 */
	private String resetName;
	public static boolean enabled;
	/**
	 * Set once by initStrings from the static initializer; deviceIdKey, soundKey and settingKey
	 * are used as RMS keys, and the rest are used as labels, dialog text or URLs.
	 */
	private static String deviceIdKey;
	private static String backButtonLabel;
	private static String optionalInputTitle;
	private static String placeholderNamePrefix;
	private static String soundKey;
	private static String optionalInputHint;
	private static String externalUrl;
	private static String settingKey;
	private static String soundOffLabel;
	private static String soundOnLabel;
	private static String registerConfirmText;
	private static String recoveryUrl;
	private static String forgotPasswordText;
	private static String titleText;

	public static Image logo;
	/**
	 * True while the registration form is shown; it gates which fields get keys, updates and
	 * painting.
	 */
	private boolean registerMode;

	/**
	 * Set to the most recently constructed screen; getInstance returns it.
	 */
	private static SignUpScreen instance;

	public static String title;

	public SignUpScreen() {
		this.registerMode = false;
		// -1 leaves the tip rotation off until something sets a valid index.
		this.tipIndex = -1;

		// Bounce state: the offset starts 40 below zero at rest and speeds up by 2 each frame
		// toward zero.
		this.bounceAccel = 2;
		this.bounceSpeed = 0;
		this.bounceOffset = -40;
		this.bounceDirection = 1;
		this.resetName = "";
		instance = this;
		this.registerMode = false;

		// currentTimeMillis modulo 9 gives 0..8, and 5 or 6 are remapped to 4, so the background
		// type is never 5 or 6.
		MapInfo.backgroundType = (byte) (System.currentTimeMillis() % 9L);
		if (MapInfo.backgroundType == 5 || MapInfo.backgroundType == 6) {
			MapInfo.backgroundType = 4;
		}
		EffectTypes.setActive(true);
		// onHide counts this up each frame and puts it back to 100 once it passes
		// screenWidth*3+100; on a 240-wide screen that happens after 820.
		EffectTypes.scrollCounter = 100;

		// Taller screens start the slide 80 pixels above centre, shorter ones 65 above.
		if (MainCanvas.screenHeight > 200) {
			this.slideTargetY = (MainCanvas.centerY - 80);
		} else {
			this.slideTargetY = (MainCanvas.centerY - 65);
		}
		this.slideY = -50;

		// Screen width minus 30, clamped: 176 wide gives 146, 128 wide gives 98 raised to 135, and
		// 240 wide gives 210 cut to 155.
		this.inputWidth = (MainCanvas.screenWidth - 30);
		if (this.inputWidth < 135) {
			this.inputWidth = 135;
		}
		if (this.inputWidth > 155) {
			this.inputWidth = 155;
		}

		// On screens 160 high or less the first field is pinned to y=20 whatever the centre.
		this.inputY = (MainCanvas.centerY - GameScreen.topMargin - 5);
		if (MainCanvas.screenHeight <= 160) {
			this.inputY = 20;
		}

		this.usernameInput = new TextInput();
		this.usernameInput.title = Texts.usernameLabel;
		// Every field shares the x position centerX-77.
		this.usernameInput.posX = (MainCanvas.centerX - 20 - 57);
		this.usernameInput.posY =
				this.inputY;
		this.usernameInput.width =
				this.inputWidth;
		this.usernameInput.height = (GameScreen.topMargin + 2);
		this.usernameInput.active = true;
		this.usernameInput.setInputMode(3);
		// These are static, so they apply to every TextInput, not just this one.
		TextInput.midlet = GameMidlet.instance;

		TextInput.appState = GameCanvas.instance;

		this.passwordInput = new TextInput();
		this.passwordInput.title = Texts.passwordLabel;
		this.passwordInput.posX = (MainCanvas.centerX - 20 - 57);
		// inputY is both advanced and used here, so after the constructor it sits 105 below the
		// username field.
		this.passwordInput.posY =
				(this.inputY += 35);
		this.passwordInput.width =
				this.inputWidth;
		this.passwordInput.height = (GameScreen.topMargin + 2);
		this.passwordInput.active = false;
		this.passwordInput.setInputMode(2);

		this.confirmInput = new TextInput();
		this.confirmInput.title = Texts.confirmPasswordLabel;
		this.confirmInput.posX = (MainCanvas.centerX - 20 - 57);
		this.confirmInput.posY =
				(this.inputY += 35);
		this.confirmInput.width =
				this.inputWidth;
		this.confirmInput.height = (GameScreen.topMargin + 2);
		this.confirmInput.active = false;
		this.confirmInput.setInputMode(2);

		this.optionalInput = new TextInput();
		this.optionalInput.title = optionalInputTitle;
		this.optionalInput.posX = (MainCanvas.centerX - 20 - 57);
		this.optionalInput.posY =
				(this.inputY += 35);
		this.optionalInput.width =
				this.inputWidth;
		this.optionalInput.height = (GameScreen.topMargin + 2);
		this.optionalInput.active = false;
		this.optionalInput.setInputMode(3);
		this.rememberMe = true;

		// A stored name that starts with the placeholder prefix does not count as a real account,
		// so both fields are cleared. Otherwise the stored name and code are filled in. With no
		// stored name the fields keep their defaults.
		if (ProfileMenu.playerName != null) {
			if (ProfileMenu.playerName.startsWith(placeholderNamePrefix)) {
				this.usernameInput.setText("");
				this.passwordInput.setText("");
			} else {
				this.usernameInput.setText(ProfileMenu.playerName);
				this.passwordInput.setText(ProfileMenu.playerCode);
			}
		}

		this.selectedIndex = 0;

		// Codes 2000 (OK), 2001 (remember toggle) and 2002 (register) come back through onCommand.
		this.okButton = new MenuButton(Texts.okLabel, this, 2000, null);
		this.toggleButton = new MenuButton(Texts.rememberOffLabel, this, 2001, null);
		this.registerButton = new MenuButton(Texts.registerLabel, this, 2002, null);
		new MenuButton(Texts.forgotPasswordLabel, this, 2004, null);
		if (!this.registerMode) {
			this.optionButton = new MenuButton(Texts.forgotPasswordLabel, this, 2005, null);
			this.leftButton = this.optionButton;
		} else {
			this.optionButton = new MenuButton(Texts.backLabel, this, 20051, null);
			this.leftButton = this.optionButton;
		}
		// Touch screens at least 320 wide put OK in the reset slot and leave no fire button; other
		// devices fire OK and give the reset slot to the username field's ticker.
		if ((MainCanvas.hasPointerEvents) && (MainCanvas.screenWidth >= 320)) {
			this.fireButton = null;
			this.reset = this.okButton;
		} else {
			this.fireButton = this.okButton;
			this.reset = this.usernameInput.ticker;
		}
	}

	@Override
	public final void update() {
		// Key flag 2 moves the focus back and flag 8 moves it forward, wrapping within 0..3; for
		// example, 0 backwards becomes 3.
		if (MainCanvas.keyTriggered[2]) {
			this.selectedIndex -= 1;
			if (this.selectedIndex < 0) {
				this.selectedIndex = 3;
			}
		} else if (MainCanvas.keyTriggered[8]) {
			this.selectedIndex += 1;
			if (this.selectedIndex > 3) {
				this.selectedIndex = 0;
			}
		}

		// Only a focus move changes which field is active; in login mode rows 2 and 3 leave every
		// field inactive, because the confirm and optional fields are activated only in register
		// mode.
		if ((MainCanvas.keyTriggered[2]) || (MainCanvas.keyTriggered[8])) {
			// The flags are cleared here so the rest of this update sees no pending key.
			MainCanvas.clearKeyFlags();
			if (this.selectedIndex == 1) {
				this.usernameInput.active = false;
				this.passwordInput.active = true;
				this.confirmInput.active = false;
				this.optionalInput.active = false;
				this.reset = this.passwordInput.ticker;
			} else if (this.selectedIndex == 0) {
				this.usernameInput.active = true;
				this.passwordInput.active = false;
				this.confirmInput.active = false;
				this.optionalInput.active = false;
				this.reset = this.usernameInput.ticker;
			} else {
				this.usernameInput.active = false;
				this.passwordInput.active = false;
				if (this.registerMode) {
					if (this.selectedIndex == 2) {
						this.confirmInput.active = true;
						this.optionalInput.active = false;
						this.reset = this.confirmInput.ticker;
					} else if (this.selectedIndex == 3) {
						this.optionalInput.active = true;
						this.confirmInput.active = false;
						this.reset = this.optionalInput.ticker;
					}
				}
			}
		}

		// Pointer hits are tested in order: username, then password, then the register-only
		// fields.
		if (MainCanvas.pointerActive) {
			if (MainCanvas.isPointerInside(this.usernameInput.posX, this.usernameInput.posY, this.usernameInput.width, this.usernameInput.height)) {
				this.selectedIndex = 0;
			} else if (MainCanvas.isPointerInside(this.passwordInput.posX, this.passwordInput.posY, this.passwordInput.width, this.passwordInput.height)) {
				this.selectedIndex = 1;
			} else {
				if (this.registerMode) {
					if (MainCanvas.isPointerInside(this.confirmInput.posX, this.confirmInput.posY, this.confirmInput.width, this.confirmInput.height)) {
						this.selectedIndex = 2;
					} else if (MainCanvas.isPointerInside(this.optionalInput.posX, this.optionalInput.posY, this.optionalInput.width, this.optionalInput.height)) {
						this.selectedIndex = 3;
					}
				} else if (MainCanvas.isPointerInside(this.usernameInput.posX - 20, MainCanvas.centerY + 40, 80, 20)) {
					this.rememberMe = (!this.rememberMe);
				}
				this.selectedIndex = 2;
			}
		}
		super.update();

		// Flags are cleared again after the base class has handled the frame, so no key press
		// carries over into the next one.
		MainCanvas.clearKeyFlags();
	}

	@Override
	public final void handleKey(int inputEvent) {
		// Only the first active field gets the key; confirm and optional fields accept keys only
		// in register mode, and the base class always gets the key afterwards.
		if (this.usernameInput.active) {
			this.usernameInput.handleKey(inputEvent);
		} else if (this.passwordInput.active) {
			this.passwordInput.handleKey(inputEvent);
		} else if ((this.registerMode) && (this.confirmInput.active)) {
			this.confirmInput.handleKey(inputEvent);
		} else if ((this.registerMode) && (this.optionalInput.active)) {
			this.optionalInput.handleKey(inputEvent);
		}
		super.handleKey(inputEvent);
	}

	@Override
	public final void onHide() {
		if ((++EffectTypes.scrollCounter) > MainCanvas.screenWidth * 3 + 100) {
			EffectTypes.scrollCounter = 100;
		}
		// The two extra fields are updated only while they are visible in register mode.
		this.usernameInput.update();
		this.passwordInput.update();
		if (this.registerMode) {
			this.confirmInput.update();
			this.optionalInput.update();
		}
		if (this.slideTargetY != this.slideY) {
			// Moves half of the remaining distance each frame: from -50 toward 40 it goes -5, 17,
			// 28, 34, 37, 38, 39 and then stops, because 1>>1 is 0.
			this.slideY += (this.slideTargetY - this.slideY >> 1);
		}
		// Pointer devices never get a fire button; the reset slot gets register or OK depending on
		// the mode. Keypad devices fire register in register mode, the remember toggle on row 2
		// (its label shows the current state), and OK otherwise.
		if (MainCanvas.hasPointerEvents) {
			this.fireButton = null;
			if (this.registerMode) {
				this.reset = this.registerButton;
			} else {
				this.reset = this.okButton;
			}
		} else if (this.registerMode) {
			this.fireButton = this.registerButton;
		} else if (this.selectedIndex == 2) {
			this.fireButton = this.toggleButton;
			if (this.rememberMe) {
				this.fireButton.label = Texts.rememberOnLabel;
			} else {
				this.fireButton.label = Texts.rememberOffLabel;
			}
		} else {
			this.fireButton = this.okButton;
		}

		// bounce animation: reverses direction at the top and when the offset passes zero
		if (this.bounceSpeed >= 0) {
			this.bounceOffset += this.bounceDirection * this.bounceSpeed;
			this.bounceSpeed += this.bounceDirection * this.bounceAccel;
			if (this.bounceSpeed <= 0) {
				this.bounceDirection = (-this.bounceDirection);
			}
			if (this.bounceOffset > 0) {
				this.bounceDirection = (-this.bounceDirection);
				this.bounceSpeed -=
						(2 * this.bounceAccel);
			}
		}
		// Every 100th frame moves to the next tip, wrapping to 0, and rewraps it to the screen
		// width minus 40.
		if ((this.tipIndex >= 0) && (MainCanvas.frameCounter % 100 == 0)) {
			this.tipIndex += 1;
			if (this.tipIndex >= Texts.tips.length) {
				this.tipIndex = 0;
			}
			this.tipLines = BitmapFont.fontBold.wrapText(Texts.tips[this.tipIndex], MainCanvas.screenWidth - 40);
		}
	}

	@Override
	public final void onCommand(int index, Object param) {
		switch (index) {
			// Sound choice from the 1005 dialog: off is 3000 and on is 3001; both save the choice
			// and close the dialog.
			case 3000:
				setSoundEnabled(false);
				MainCanvas.clearOverlay();
				break;
			case 3001:
				setSoundEnabled(true);
				MainCanvas.clearOverlay();
				break;
			// Confirmed exit: clears the overlay, stores -1 through MainMenuScreen, then ends the
			// MIDlet.
			case 10061:
				MainCanvas.clearOverlay();

				MainMenuScreen.writeStoredValue(-1);
				GameMidlet.instance.notifyDestroyed();
				break;
			case 1003:
				try {
					// Any failure from platformRequest is ignored, so the screen stays as it was.
					GameMidlet.instance.platformRequest(externalUrl);
				} catch (Exception exception) {
				}
				break;
			case 20051:
				EffectTypes.getInstance().show();
				break;
			case 2000:
				// The pending name and code are copied only when both fields have text, but the
				// session start runs in either case.
				if ((!this.usernameInput.getText().equals("")) && (!this.passwordInput.getText().equals(""))) {
					ProfileMenu.pendingName = this.usernameInput.getText();
					ProfileMenu.pendingCode = this.passwordInput.getText();
				}
				MainCanvas.sessionHandler.start();
				break;
			case 1006:
				// Yes comes back here as 10061; No goes to the canvas with code 8882.
				MenuButton menuItem1 = new MenuButton(Texts.yesLabel, this, 10061, null);
				MenuButton menuItem2 = new MenuButton(Texts.noLabel, MainCanvas.getInstance(), 8882, null);

				MainCanvas.showDialogPair(Texts.exitQuestion, menuItem1, menuItem2);
				break;
			case 2003:
				// 2003 and 20052 both open the recovery URL.
				GameMidlet.openUrl(recoveryUrl);
				break;
			case 20052:
				GameMidlet.openUrl(recoveryUrl);
				break;
			case 10041:
				// 10041 stores 0 and 10042 stores 1 under settingKey; menu 1004 offers whichever
				// one is the opposite of the stored value.
				RMS.putInt(settingKey, 0);
				MainCanvas.showMessageWithCode(Texts.settingChangedText, 8885, null);
				break;
			case 10042:
				RMS.putInt(settingKey, 1);
				MainCanvas.showMessageWithCode(Texts.settingChangedText, 8885, null);
				break;
			case 1009:
				// Wipes the stored records; it is offered only from menu 1004 while this screen is
				// current.
				RMS.clearAll();
				break;
			case 2001:
				if (this.rememberMe) {
					this.rememberMe = false;
				} else {
					this.rememberMe = true;
				}
				break;
			case 1005:
				// The 3000 and 3001 buttons come back to this screen's sound cases.
				MenuButton soundOffButton = new MenuButton(soundOffLabel, this, 3000, null);
				MenuButton soundOnButton = new MenuButton(soundOnLabel, this, 3001, null);

				MainCanvas.showDialogPair(Texts.soundQuestion, soundOffButton, soundOnButton);
				break;
			case 1004:
				MenuItemList menuItems = new MenuItemList();
				// The enable/disable entry appears only on devices without pointer events: stored
				// 1 offers disable and any other value offers enable. Exit is always in the menu.
				int i = RMS.getInt(settingKey);

				if (!MainCanvas.hasPointerEvents) {
					if (i == 1) {
						MenuButton disableButton = new MenuButton(Texts.disableLabel, this, 10041, null);
						menuItems.addElement(disableButton);
					} else {
						MenuButton enableButton = new MenuButton(Texts.enableLabel, this, 10042, null);
						menuItems.addElement(enableButton);
					}
				}

				MenuButton exitButton = new MenuButton(Texts.exitLabel, this, 1006, null);
				menuItems.addElement(exitButton);
				if (MainCanvas.currentScreen == this) {
					MenuButton clearDataButton = new MenuButton(Texts.clearDataLabel, this, 1009, null);
					menuItems.addElement(clearDataButton);
				}

				MainCanvas.notifyBox.showMenu(menuItems);
				break;
			case 2004:
				// The OK button of the prompt comes back as 20041 with the text typed into
				// textDialog.
				MainCanvas.textDialog.showInput(Texts.forgotPasswordPrompt, new MenuButton(Texts.okLabel, this, 20041, null), 0);
				break;
			case 2005:
				// OK leads to 20052, which opens the recovery URL; No goes to the canvas with
				// 8882.
				MenuButton recoverButton = new MenuButton(Texts.okLabel, this, 20052, null);
				MenuButton cancelButton = new MenuButton(Texts.noLabel, MainCanvas.instance, 8882, null);
				MainCanvas.showDialogPair(forgotPasswordText, recoverButton, cancelButton);
				break;
			case 20041:
				// An empty name shows an error; otherwise a send (200421) or decline (200422)
				// dialog follows.
				this.resetName = MainCanvas.textDialog.input.getText().toString();
				MainCanvas.clearOverlay();
				if (this.resetName.equals("")) {
					MainCanvas.showErrorMessage(Texts.emptyUsernameError);
				} else {
					MenuButton sendButton = new MenuButton(Texts.sendLabel, this, 200421, null);
					MenuButton declineButton = new MenuButton(Texts.noLabel, this, 200422, null);
					MainCanvas.showDialogPair(Texts.resetPasswordQuestion, sendButton, declineButton);
				}
				break;
			case 200421:
				MainCanvas.clearOverlay();
				// Sets the status text, sends device info with 1, then asks ServiceClient to reset
				// the password for the stored name.
				String str = this.resetName;

				GameMidlet.statusText = GameMidlet.urls[0];
				MainCanvas.showNotice(Texts.connectingText);
				MainCanvas.sendDeviceInfo(1);
				MainCanvas.showNotice(Texts.sendingRequestText);
				ServiceClient.getInstance().requestPasswordReset(str);
				break;
			case 200422:
				MainCanvas.showErrorMessage(Texts.joinWithHash(Texts.resetPasswordInfo, this.resetName));
				break;
			case 10021:
				// Leaves register mode: username gets the focus again and the forgot-password
				// button returns to the left slot.
				this.registerMode = false;
				this.confirmInput.active = false;
				this.passwordInput.active = false;
				this.usernameInput.active = true;
				this.reset = this.usernameInput.ticker;
				this.leftButton = this.optionButton;
				break;
			case 4000:
				// Both confirmation paths, 4000 and 4001, end in the same submit.
				submitRegistration(this.usernameInput.getText());
				break;
			case 4001:
				submitRegistration(this.usernameInput.getText());
				break;
			case 1002:
				// Enters register mode with the focus on username and a Back button (10021) on the
				// left.
				this.registerMode = true;
				this.confirmInput.active = false;
				this.optionalInput.active = false;
				this.passwordInput.active = false;
				this.usernameInput.active = true;
				this.reset = this.usernameInput.ticker;

				MenuButton backButton = new MenuButton(Texts.backLabel, this, 10021, null);
				this.leftButton = backButton;
				break;
			case 2002:
				// Checks stop at the first failure, in this order: empty username, any
				// non-alphanumeric character, empty password, empty confirm, username shorter than
				// 5, password mismatch. For example, "ab1" with password and confirm both "x" ends
				// at the short-username error.
				if (this.usernameInput.getText().equals("")) {
					MainCanvas.showErrorMessage(Texts.emptyUsernameError);
					return;
				}
				char[] chars = this.usernameInput.getText().toCharArray();
				for (int j = 0; j < chars.length; j++) {
					if (!TextInput.isAlphanumeric(chars[j])) {
						MainCanvas.showErrorMessage(Texts.invalidUsernameError);
						return;
					}
				}
				if (this.passwordInput.getText().equals("")) {
					MainCanvas.showErrorMessage(Texts.emptyPasswordError);
					return;
				}
				if (this.confirmInput.getText().equals("")) {
					MainCanvas.showErrorMessage(Texts.emptyConfirmError);
					return;
				}
				this.confirmInput.getText().equals("");
				if (this.usernameInput.getText().length() < 5) {
					MainCanvas.showErrorMessage(Texts.shortUsernameError);
					return;
				}
				if (!this.passwordInput.getText().equals(this.confirmInput.getText())) {
					MainCanvas.showErrorMessage(Texts.passwordMismatchError);
					return;
				}
				// With the optional field filled in, the confirmation wraps the username between
				// registerConfirmParts and is set as the overlay directly; Yes sends 4000.
				if (!this.optionalInput.getText().equals("")) {
					MainCanvas.messageDialog.showMessage(Texts.registerConfirmParts[0] + " " + this.usernameInput.getText() + ", " + Texts.registerConfirmParts[1], new MenuButton(Texts.yesLabel, this, 4000, null), null, new MenuButton(Texts.noLabel, MainCanvas.instance, 8882, null));

					MainCanvas.overlay = MainCanvas.messageDialog;
					return;
				}
				// With the optional field empty, the fixed registerConfirmText dialog is shown
				// instead; Accept sends 4001.
				MainCanvas.showDialogPair(registerConfirmText, new MenuButton(Texts.acceptLabel, this, 4001, null), new MenuButton(Texts.noLabel, MainCanvas.instance, 8882, null));
				break;
			default:
				break;
		}
	}

	@Override
	public final void paint(GameGraphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// The logo sits 45 above the username field, or 40 above on screens 220 high or less.
		int logoY = this.usernameInput.posY - 45;
		if (MainCanvas.screenHeight <= 220) {
			logoY += 5;
		}
		// The form is drawn only while no overlay is up; with an overlay, only the tip lines (if
		// any) are drawn under it.
		if (MainCanvas.overlay == null) {
			if (this.registerMode) {
				// The panel is 170 wide, 150 high in register mode and 90 high for login.
				PanelRenderer.drawPanel(MainCanvas.centerX - 85, this.usernameInput.posY - 15, 170, 150, graphics);
			} else {
				PanelRenderer.drawPanel(MainCanvas.centerX - 85, this.usernameInput.posY - 15, 170, 90, graphics);
			}
			if (MainCanvas.screenHeight > 160 && logo != null) {
				graphics.drawImage(logo, MainCanvas.centerX, logoY - 2, 3);
			}
			this.usernameInput.paint(graphics);
			this.passwordInput.paint(graphics);
			if (this.registerMode) {
				this.confirmInput.paint(graphics);
				this.optionalInput.paint(graphics);
			}
			// The clip is reset to the whole screen so the hint text and the base class paint are
			// not limited by a field's area.
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// hint text inside empty fields; narrow screens draw short labels beside them
			if (MainCanvas.screenWidth > 200) {
				if (this.usernameInput.getText().equals("")) {
					if (!this.usernameInput.active) {
						BitmapFont.fontNormal.drawString(graphics, Texts.usernameLabel, this.usernameInput.posX + 5, this.usernameInput.posY + 7, 0);
					} else {
						BitmapFont.fontHighlight.drawString(graphics, Texts.usernameLabel, this.usernameInput.posX + 5, this.usernameInput.posY + 7, 0);
					}
				}
				if (this.passwordInput.getText().equals("")) {
					if (!this.passwordInput.active) {
						BitmapFont.fontNormal.drawString(graphics, Texts.passwordLabel, this.passwordInput.posX + 5, this.passwordInput.posY + 7, 0);
					} else {
						BitmapFont.fontHighlight.drawString(graphics, Texts.passwordLabel, this.passwordInput.posX + 5, this.passwordInput.posY + 7, 0);
					}
				}
				if (this.registerMode) {
					if (this.confirmInput.getText().equals("")) {
						if (!this.confirmInput.active) {
							BitmapFont.fontNormal.drawString(graphics, Texts.retypeLabel, this.confirmInput.posX + 5, this.confirmInput.posY + 7, 0);
							BitmapFont.fontNormal.drawString(graphics, Texts.passwordLabel, this.confirmInput.posX + 50, this.confirmInput.posY + 7, 0);
						} else {
							BitmapFont.fontHighlight.drawString(graphics, Texts.retypeLabel, this.confirmInput.posX + 5, this.confirmInput.posY + 7, 0);
							BitmapFont.fontHighlight.drawString(graphics, Texts.passwordLabel, this.confirmInput.posX + 50, this.confirmInput.posY + 7, 0);
						}
					}
					if (this.optionalInput.getText().equals("")) {
						if (!this.optionalInput.active) {
							BitmapFont.fontNormal.drawString(graphics, optionalInputHint, this.optionalInput.posX + 5, this.optionalInput.posY + 5, 0);
						} else {
							BitmapFont.fontHighlight.drawString(graphics, optionalInputHint, this.optionalInput.posX + 5, this.optionalInput.posY + 5, 0);
						}
					}
				}
			} else {
				// Narrow screens put short labels 35 pixels left of each field; in register mode
				// the confirm and optional labels are drawn even when those fields hold text.
				if (this.usernameInput.getText().equals("")) {
					BitmapFont.fontNormal.drawString(graphics, Texts.usernameShortLabel, this.usernameInput.posX - 35, this.usernameInput.posY + 7, 0);
				}
				if (this.passwordInput.getText().equals("")) {
					BitmapFont.fontNormal.drawString(graphics, Texts.passwordShortLabel, this.passwordInput.posX - 35, this.passwordInput.posY + 7, 0);
				}
				if (this.registerMode) {
					BitmapFont.fontNormal.drawString(graphics, Texts.retypeShortLabel, this.confirmInput.posX - 35, this.confirmInput.posY - 1, 0);
					BitmapFont.fontNormal.drawString(graphics, Texts.passwordShortLabel, this.confirmInput.posX - 35, this.confirmInput.posY + 13, 0);
					BitmapFont.fontNormal.drawString(graphics, optionalInputHint, this.optionalInput.posX - 35, this.optionalInput.posY + 5, 0);
				}
			}
		} else if (this.tipLines != null) {
			for (int line = 0; line < this.tipLines.length; line++) {
				// Tip lines are centred on the screen, 10 pixels apart, starting 15 above the
				// username field.
				BitmapFont.fontBold.drawStringOutlined(graphics, this.tipLines[line], MainCanvas.screenWidth / 2, this.usernameInput.posY - 15 + line * 10, 2, BitmapFont.fontHighlight);
			}
		}
		// The base class paints last, so its elements appear over the form.
		super.paint(graphics);
	}

	private static void setSoundEnabled(boolean enabled) {
		MainCanvas.soundOn = enabled;
		// Stores 1 for sound on and 2 for sound off.
		RMS.putInt(soundKey, enabled ? 1 : 2);
	}

	private void submitRegistration(String name) {
		// Sets the status text and sends device info with 3, then clears the client session before
		// sending the name, password and optional text.
		GameMidlet.statusText = GameMidlet.urls[0];

		MainCanvas.showNotice(Texts.connectingText);
		MainCanvas.sendDeviceInfo(3);
		MainCanvas.showNotice(Texts.registeringText);
		ServiceClient.getInstance().resetSession();
		ServiceClient.getInstance().register(name, this.passwordInput.getText(), this.optionalInput.getText());
	}

	@Override
	public final void onResume() {
		super.onResume();
	}

	/**
	 * Puts the screen into register mode and resets the shared canvas state the same way show
	 * does, but does not store a device ID or clear the effects list. It sets a Back button
	 * (20051) as the left button.
	 */
	public final void showRegisterMode(boolean flag) {
		this.registerMode = true;
		this.slideY = -50;
		EffectTypes.viewHeight = MainCanvas.screenHeight;
		// Layout type 2 becomes 0; any other type is replaced by this screen's background type.
		if (MainCanvas.layoutType == 2) {
			MainCanvas.setLayoutType(0);
		} else {
			MainCanvas.setLayoutType(MapInfo.backgroundType);
		}
		super.show();
		if (EffectTypes.activeEffect != null) {
			EffectTypes.activeEffect = null;
		}
		// A fresh DialogStack replaces notifyBox only when one already exists.
		if (MainCanvas.notifyBox != null) {
			MainCanvas.notifyBox = new DialogStack();
		}
		MainCanvas.soundOn = false;

		this.optionButton = new MenuButton(backButtonLabel, this, 20051, null);
		this.leftButton = this.optionButton;
	}

	@Override
	public final void show() {
		// A random device ID is written only the first time, when none is stored yet.
		if (RMS.getString(deviceIdKey) == null) {
			RMS.putString(deviceIdKey, ProfileMenu.generateRandomId());
		}
		this.slideY = -50;
		this.registerMode = false;
		EffectTypes.viewHeight = MainCanvas.screenHeight;
		if (MainCanvas.layoutType == 2) {
			MainCanvas.setLayoutType(0);
		} else {
			MainCanvas.setLayoutType(MapInfo.backgroundType);
		}
		super.show();
		if (EffectTypes.activeEffect != null) {
			EffectTypes.activeEffect = null;
		}
		if (MainCanvas.notifyBox != null) {
			MainCanvas.notifyBox = new DialogStack();
		}
		MainCanvas.soundOn = false;
		this.optionButton = new MenuButton(Texts.forgotPasswordLabel, this, 2005, null);
		this.leftButton = this.optionButton;

		// The effects list is emptied on every show, after the base class show has run.
		EffectTypes.effects.removeAllElements();
	}

	/**
	 * Fills every static string by passing its byte table through decodeString; it runs from the
	 * static initializer, so the strings are set before any constructor or command reads them.
	 */
	private static void initStrings() {
		deviceIdKey = decodeString(new byte[]{});
		backButtonLabel = decodeString(new byte[]{});
		optionalInputTitle = decodeString(new byte[]{});
		placeholderNamePrefix = decodeString(new byte[]{});
		soundKey = decodeString(new byte[]{});
		optionalInputHint = decodeString(new byte[]{});
		externalUrl = decodeString(new byte[]{});
		byte[] settingKeyData = new byte[12];
		settingKeyData[0] = 19;
		settingKeyData[1] = -121;
		settingKeyData[2] = -59;
		settingKeyData[3] = -99;
		settingKeyData[4] = 59;
		settingKeyData[5] = 75;
		settingKeyData[6] = 96;
		settingKeyData[7] = 108;
		settingKeyData[8] = 35;
		settingKeyData[9] = 97;
		settingKeyData[11] = -12;
		settingKey = decodeString(settingKeyData);
		soundOffLabel = decodeString(new byte[]{});
		soundOnLabel = decodeString(new byte[]{});
		byte[] confirmTextData = new byte[125];
		confirmTextData[0] = 37;
		confirmTextData[1] = -11;
		confirmTextData[2] = 2;
		confirmTextData[3] = 39;
		confirmTextData[4] = 71;
		confirmTextData[5] = 10;
		confirmTextData[6] = 109;
		confirmTextData[7] = 108;
		confirmTextData[8] = -122;
		confirmTextData[9] = -78;
		confirmTextData[10] = 9;
		confirmTextData[11] = -35;
		confirmTextData[12] = 69;
		confirmTextData[13] = 77;
		confirmTextData[14] = 80;
		confirmTextData[15] = 16;
		confirmTextData[17] = 86;
		confirmTextData[18] = -116;
		confirmTextData[19] = 83;
		confirmTextData[20] = 112;
		confirmTextData[21] = 27;
		confirmTextData[22] = 59;
		confirmTextData[23] = 24;
		confirmTextData[24] = 61;
		confirmTextData[25] = 65;
		confirmTextData[26] = 89;
		confirmTextData[27] = -88;
		confirmTextData[28] = -106;
		confirmTextData[29] = -43;
		confirmTextData[30] = -29;
		confirmTextData[31] = -15;
		confirmTextData[32] = -25;
		confirmTextData[33] = 122;
		confirmTextData[34] = 75;
		confirmTextData[35] = -121;
		confirmTextData[36] = 18;
		confirmTextData[37] = -45;
		confirmTextData[38] = -58;
		confirmTextData[39] = -51;
		confirmTextData[41] = 66;
		confirmTextData[42] = -107;
		confirmTextData[43] = -114;
		confirmTextData[44] = -106;
		confirmTextData[45] = -86;
		confirmTextData[46] = 59;
		confirmTextData[47] = -57;
		confirmTextData[48] = -102;
		confirmTextData[49] = -123;
		confirmTextData[50] = -111;
		confirmTextData[51] = 103;
		confirmTextData[52] = 5;
		confirmTextData[53] = -74;
		confirmTextData[54] = -101;
		confirmTextData[55] = -76;
		confirmTextData[56] = 40;
		confirmTextData[57] = -61;
		confirmTextData[58] = -7;
		confirmTextData[59] = 8;
		confirmTextData[60] = -18;
		confirmTextData[61] = 7;
		confirmTextData[62] = 70;
		confirmTextData[63] = -122;
		confirmTextData[64] = 94;
		confirmTextData[65] = 61;
		confirmTextData[66] = 89;
		confirmTextData[67] = 72;
		confirmTextData[68] = 5;
		confirmTextData[69] = -54;
		confirmTextData[70] = -78;
		confirmTextData[71] = 39;
		confirmTextData[72] = 82;
		confirmTextData[73] = 99;
		confirmTextData[74] = 90;
		confirmTextData[75] = -99;
		confirmTextData[76] = 11;
		confirmTextData[77] = -126;
		confirmTextData[78] = -55;
		confirmTextData[79] = 45;
		confirmTextData[80] = -4;
		confirmTextData[81] = 38;
		confirmTextData[82] = -128;
		confirmTextData[83] = 119;
		confirmTextData[84] = -125;
		confirmTextData[85] = -101;
		confirmTextData[86] = 123;
		confirmTextData[87] = 20;
		confirmTextData[88] = 63;
		confirmTextData[89] = 19;
		confirmTextData[90] = -66;
		confirmTextData[91] = 126;
		confirmTextData[92] = 115;
		confirmTextData[93] = 21;
		confirmTextData[94] = -86;
		confirmTextData[95] = -66;
		confirmTextData[96] = 100;
		confirmTextData[97] = 44;
		confirmTextData[98] = 19;
		confirmTextData[99] = -45;
		confirmTextData[100] = -75;
		confirmTextData[101] = 61;
		confirmTextData[102] = 8;
		confirmTextData[103] = 15;
		confirmTextData[104] = 92;
		confirmTextData[105] = 87;
		confirmTextData[106] = 105;
		confirmTextData[107] = -101;
		confirmTextData[108] = -110;
		confirmTextData[109] = -111;
		confirmTextData[110] = 79;
		confirmTextData[111] = -59;
		confirmTextData[112] = 52;
		confirmTextData[113] = 124;
		confirmTextData[114] = -33;
		confirmTextData[115] = 2;
		confirmTextData[116] = 69;
		confirmTextData[117] = -19;
		confirmTextData[118] = -40;
		confirmTextData[119] = -73;
		confirmTextData[120] = -30;
		confirmTextData[121] = -5;
		confirmTextData[122] = 85;
		confirmTextData[123] = -66;
		confirmTextData[124] = -108;
		registerConfirmText = decodeString(confirmTextData);
		recoveryUrl = decodeString(new byte[]{});
		forgotPasswordText = decodeString(new byte[]{});
		titleText = decodeString(new byte[]{});
	}

	// the last two bytes hold a checksum of the decoded text; a mismatch yields an empty string
	private static String decodeString(byte[] data) {
		// The last two bytes are not text, so the decoded length is two shorter than the input.
		int length = data.length - 2;
		byte[] decoded = new byte[length];
		byte[] key = {};
		for (int index = 0; index < length; index++) {
			// Each byte is XORed with the low byte of index*13 and with a key byte chosen by
			// (index*7+3)&15. The key byte at index&15 is then subtracted, and the result is
			// masked to 8 bits; key positions repeat every 16 bytes.
			decoded[index] = (byte) ((data[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff)
					& 0xff);
		}
		int checksum = 0;
		for (int index = 0; index < length; index++) {
			// Rolling hash kept to 16 bits: decoded bytes 65 and 66 give 65, then 65*31+66 = 2081,
			// which matches trailer bytes 0x08 and 0x21.
			checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
		}
		// The trailer is read big-endian: the first byte is the high half.
		if (checksum != ((data[length] & 0xff) << 8 | data[length + 1] & 0xff)) {
			return "";
		}
		try {
			// Invalid UTF-8 handling falls to the catch, which also returns an empty string.
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Returns null until a SignUpScreen has been constructed.
	 */
	public static SignUpScreen getInstance() {
		return instance;
	}

	static {
		// initStrings must run first, because title copies titleText, which is set at the end of
		// initStrings.
		initStrings();
		title = titleText;
	}
}
