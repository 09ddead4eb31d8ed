/*
 * Drives the whole phone chat UI from one Canvas. paint draws the screen named by screenState,
 * lays the Menu chosen by menuState over it, and then rebuilds the soft-key commands for that
 * state. commandAction and keyPressed turn those commands and keys into state changes and
 * ServerConnection requests. The constructor starts run() as a worker thread, which waits for the
 * splash paint, calls initialize to build the stores, menus and connection, and then handles
 * camera calibration, cache clearing and the busy blink. Static fields carry form input, cached
 * URLs and flags between these methods and other classes. Settings, camera sizes, server address,
 * background and recent room names live in small RecordStores, each value in record 1.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can run run() on its own worker thread. The event thread
 * and the worker coordinate through wait and notify on this instance.
 */
public class ChatCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Captured once in the constructor from getWidth and getHeight; every layout calculation below
	 * uses these values, not the live canvas size.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * contentTop is the font line height plus 4, the top of the area under the header strip;
	 * contentHeight is what remains below it. For example, a line height of 14 on a 208-pixel-high
	 * screen gives contentTop 18 and contentHeight 190.
	 */
	public static int contentTop, contentHeight;

	/**
	 * Each entry is a String[] for one incoming contact request; paint, the next command and the
	 * finish command read only firstElement, using index 0 as the requesting name and index 1 as
	 * the page opened by "Tampilkan User". Access is locked on the vector itself.
	 */
	public Vector pendingRequests = new Vector();

	private Main midlet;
	public ContactList contactList = null;
	public ContactStore contactStore = null;
	private CameraCapture cameraCapture = null;
	private ServerConnection serverConnection = null;
	private PhotoSender photoSender = null;
	private StoragePicker storagePicker = null;
	/**
	 * Shown while a camera capture runs; initialize gives it the capture and close commands with
	 * this canvas as listener.
	 */
	public Form cameraForm = new Form("Kamera");

	/**
	 * 1 or 0, loaded from setting 11 in initialize and flipped by the "Emoticons" settings item,
	 * which also writes it back.
	 */
	public static int emoticonsEnabled = 1;
	/**
	 * paint draws popupForm for screens 1, 8, 12, 18, 35, 36 and 49 and currentForm for the other
	 * form screens, and rebuilds either one only when its formType no longer equals screenState.
	 */
	public MenuForm currentForm = null, popupForm = null;
	public ChatPanel chatPanel = null;
	/**
	 * Hold the row picked from the contact store before a text box or confirmation opens, so the
	 * later next or finish command acts on that row.
	 */
	public Contact selectedGroup, selectedContact;
	/**
	 * ProfileRecord rooms listed by showRoomList, which shows field 1 as the name and fields 4 and
	 * 3 as "(4/3)", for example "(12/25)".
	 */
	public Vector roomList = new Vector();
	/**
	 * Received file records, used as a stack: peekPendingMessage and removePendingMessage both
	 * work on the last element.
	 */
	private Vector pendingMessages = new Vector();
	/**
	 * Counts beginBusy calls not yet matched by endBusy; blinking stops when it drops to zero or
	 * below.
	 */
	public int busyCount = 0;
	/**
	 * While uploadState is 2, paint shows "Pemuatan Gambar progress/total"; once uploadProgress
	 * exceeds uploadTotal the page is marked complete.
	 */
	public static int uploadTotal = 0, uploadProgress = 0;
	/**
	 * blinkEnabled, cameraTesting and clearCacheRequested are requests that run() checks in that
	 * priority order on each pass; showSplash stays true until the worker has finished initialize.
	 */
	public static boolean blinkEnabled = false, showSplash = true, cameraTesting = false, clearCacheRequested = false;
	/**
	 * cameraTestStep is the snapshot size index (1 to 8) that the worker tests next; any value
	 * above 8 ends calibration.
	 */
	public static int pendingStage = 1, cameraTestStep = 1;
	/**
	 * Values 85 to 88 select one IM; getImTypeName, the Sign In and Sign Out requests, and
	 * connectNextIm all rely on this numeric order.
	 */
	public int imType = 1;
	public static String myNumber;
	/**
	 * Gates the call and SMS items, which otherwise show an activation reminder; advanceLogin
	 * sends the user to screen 41 while it is false.
	 */
	public static boolean accountActive;
	/**
	 * Each flag must be true before the Chat item offers that service for a contact.
	 */
	public static boolean msnChatEnabled = false, yahooChatEnabled = false, aimChatEnabled = false, gtalkChatEnabled = false;
	/**
	 * The signed-in flags provide the default stored on the first read of settings 3, 4, 5 and 7,
	 * and decide whether "Hapus IM" is enabled in showImSettingsMenu.
	 */
	public static boolean msnSignedIn = false, yahooSignedIn = false, aimSignedIn = false, gtalkSignedIn = false,
			showOfflineContacts = false;
	/**
	 * Reset to 1 by showRoomList, incremented by room list item value 4 and decremented by value 5
	 * before the paged search request.
	 */
	public static int roomPage = 1;
	/**
	 * Searched by captureSnapshot to pick the capture locator and display size, so it must be set
	 * before the camera test runs.
	 */
	public static String deviceModel = null;
	/**
	 * When 1, captureSnapshot sets a fixed display size on the video control before starting the
	 * player.
	 */
	public static int cameraDisplayMode = 0;
	/**
	 * Shown at login as a text alert when announcementType is 1; for any other type advanceLogin
	 * opens announcementUrl as a page instead.
	 */
	public static String announcement = null;
	public static byte announcementType = 1;
	/**
	 * Consumed by the next paint once the text box is no longer on screen: type 1 shows an Info
	 * alert, any other type opens the string as a page.
	 */
	public static String pendingAlert = null;
	public static byte pendingAlertType = 1;
	public static String noticeText = null;
	public static String pendingTitle = null;
	public static boolean restartPending = false;
	/**
	 * The last search term, kept so "more rooms" values 4 and 5 repeat the same search; null means
	 * rooms are listed without a term.
	 */
	private String searchRoomName;
	/**
	 * Set to 0 when advanceLogin shows setup forms, 1 during the first connectNextIm round, 2 once
	 * the user opens the IM list or Add/Edit IM, 3 while an IM is removed, and 4 when connecting
	 * is done; the back handlers for menu 21 and screen 22 branch on it.
	 */
	public int loginPhase = 0;
	/**
	 * While true, the upload screens show a select command and selectCommand submits the
	 * PhotoSender instead of acting on a menu.
	 */
	public static boolean sendInProgress = false;
	/**
	 * Result of photoSender.drawPage on the last paint; decides whether upload menu 38 offers
	 * "Lanjut".
	 */
	private static boolean canContinue = false;
	/**
	 * Upload page state moved forward by paint: 0 loading, 1 photo bytes ready, 2 showing
	 * progress, 3 finished, at which point the sender is released.
	 */
	public static int uploadState = 0;
	/**
	 * Extra RoomItem entries: roomUserActions is appended to the user menu for type 3 targets,
	 * roomExtraItems to the room list, and the per-service vectors to the user menu by the
	 * target's imType.
	 */
	public static Vector roomUserActions = new Vector();
	public static Vector roomExtraItems = new Vector();
	public static Vector mig33ChatMenuItems = new Vector();
	public static Vector msnChatMenuItems = new Vector();
	public static Vector yahooChatMenuItems = new Vector();
	public static Vector aimChatMenuItems = new Vector();
	public static Vector gtalkChatMenuItems = new Vector();
	public static Vector otherMenuItems = new Vector();
	/**
	 * Maps an Integer key to an int[] of ARGB pixels: keys 0 to 41 hold 12x12 icons cut from the
	 * sheet, key 42 holds the background or splash image.
	 */
	public static Hashtable imageCache = new Hashtable();
	/**
	 * Flipped every 750 ms by run() while busy; only the header strip is repainted for it.
	 */
	public boolean cursorVisible = false;
	private Thread workerThread;

	/**
	 * 0 means no menu overlay; any other value makes getCurrentMenu choose the Menu that paint
	 * draws and decides which commands paint adds.
	 */
	private int menuState = 0;
	/**
	 * Tells the next and back handlers what follows a text box or confirmation; showTextInput sets
	 * it from its nextAction argument and many menu handlers set it directly.
	 */
	public static int pendingAction = 0;
	/**
	 * Recreated by showTextInput and the write command; hasInputText and trimTrailingNull read it,
	 * so one must have been created before they are called.
	 */
	private TextBox inputBox;
	public Display display;
	/**
	 * inputText carries the SMS text, a phone number or a username from one text box to the next
	 * step; recipientText is passed with it to requestCall for pending action 29.
	 */
	public static String inputText = "", recipientText = "";
	/**
	 * waitingForAccount is reused: it marks the account reminder, carries the share-mobile choice
	 * into addContact, and carries the "Tambah ke Daftar Kontak" checkbox into acceptContact.
	 * shareMobileFlag holds the contact request's "Share Mobile" checkbox.
	 */
	private static boolean waitingForAccount = false, shareMobileFlag = false;
	public static int screenState;
	public static String pendingValue = "";
	public ProfileRecord imAccount = null;
	/**
	 * Once true, form 42 is titled "Tipe Koneksi", and paint gives it a back command rather than
	 * exit.
	 */
	public static boolean connectionTypeChosen = false;
	/**
	 * Page URLs fetched on first use: while one is null the menu handler requests it with
	 * requestUrl, otherwise it opens the page at once.
	 */
	public static String scrapbookUrl = null, announcementUrl = null, accountUrl = null, communityUrl = null, profileUrl = null,
			photoUrl = null, mailUrl = null;
	public static int counter = 0;
	/**
	 * The sheet is loaded only while one icon is cut and then dropped; iconPixels is the buffer of
	 * the last icon cut.
	 */
	public static Image iconSheet = null;
	private static int[] iconPixels;
	/**
	 * The text box contents with a selected emoticon appended, written back into the text box.
	 */
	public static String messageBuffer = null;
	/**
	 * savedColor lets the arrow helpers restore the caller's colour; splashWidth and splashHeight
	 * are set by loadBackground and used to centre the splash.
	 */
	public static int savedColor = 0, splashWidth = 0, splashHeight = 0;
	/**
	 * Set at the start of a handler to the current chat target and cleared again afterwards; being
	 * static, it is shared by every handler.
	 */
	private static ActiveContact activeChatTarget = null;
	private static Contact newContact = null;
	/**
	 * uploadResult is the upload page's last selection, whose index 0 chooses the action;
	 * requestResult is the contact request being accepted.
	 */
	private static String[] uploadResult = null, requestResult = null;
	private static boolean formValid = true, shareMobile = false;
	/**
	 * Scratch values filled while a form is validated; all of them are reset to null at the start
	 * of each submit so values from an earlier form never carry over.
	 */
	private static String loginUsername = null, password = null, phoneNumber = null, destinationNumber = null, originNumber = null,
			roomName = null, mig33Username = null, displayName = null, msnUsername = null, aimUsername = null, yahooId = null,
			gtalkUsername = null, serverHost = null, serverPort = null, fieldName = null, fieldValue = null;
	private static boolean fieldHasValue = false;

	/**
	 * Created in initialize; paint removes fifteen of them and adds back the ones the current
	 * state needs, so the same objects are reused throughout.
	 */
	private Command closeCommand;
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command nextCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/**
	 * The command FIRE triggers; paint and showTextInput set it, so it reflects the last state
	 * they handled.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	private Command captureCommand;
	private Command blankCommand;
	private Command okCommand;
	private Command noCommand;
	private Command insertCommand;
	private Command insertEmoticonCommand;
	private Command insertUsernameCommand;

	/**
	 * Built once by buildMenus; their menu id equals the menuState value that getCurrentMenu maps
	 * to them.
	 */
	public Menu contactMenu, groupMenu, settingsMenu, groupPickMenu, roomMenu, mailMenu, confirmMenu;
	public Menu actionMenu;
	public Menu inviteMenu = null;
	public Menu errorMenu = null;
	public Menu announcementMenu = null;
	public static String amountLabel = "Amount (AUD$)";

	/**
	 * A 1x1 off-screen Graphics used for font metrics before any paint exists.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Per-instance copy of getFontLineHeight; lineHeight is the font height, or the baseline plus
	 * 3 when the height is 5 or less; emoticonSize is read from setting 12, whose first-read
	 * default is 12.
	 */
	public int fontHeight = 0;
	public static int lineHeight = 0, emoticonSize = 12;

	public ChatCanvas(Main midlet) {
		this.midlet = midlet;
		// The worker starts before display is assigned, but run() first waits for the splash
		// paint's notify or 10 seconds before it calls initialize.
		workerThread = new Thread(this);
		workerThread.start();
		display = Display.getDisplay(this.midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
		measureGraphics.setFont(smallFont);
		// Example: baseline position 11 and height 14 give fontHeight 11, so contentTop is 15.
		fontHeight = getFontLineHeight(measureGraphics);
		contentTop = fontHeight + 4;
		contentHeight = screenHeight - contentTop;
		if (measureGraphics.getFont().getHeight() > 5) {
			lineHeight = measureGraphics.getFont().getHeight();
		} else
			lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
		// The first read of setting 12 stores and returns 12, so emoticonSize starts at 12.
		emoticonSize = readSetting(12);
		// Fills image cache key 42 so the first paint can draw the splash.
		loadBackground();
	}

	/**
	 * Uses the baseline position as the line height and falls back to the full font height when
	 * the baseline is 4 or less.
	 */
	public static int getFontLineHeight(Graphics graphics) {
		return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight() : graphics.getFont()
				.getBaselinePosition();
	}

	/**
	 * Prefers the image stored in the "Background" record store and falls back to the bundled
	 * "/k.png". The pixels replace cache key 42. On any failure the old entry and the old splash
	 * size stay as they were.
	 */
	public static void loadBackground() {
		Image image = null;
		byte[] imageBytes = null;
		try {
			if ((imageBytes = readBackground()) != null) {
				image = Image.createImage(imageBytes, 0, imageBytes.length);
			} else {
				image = Image.createImage("/k.png");
			}
			splashWidth = image.getWidth();
			splashHeight = image.getHeight();
			// One int per pixel; for example, a 120x90 image needs 10800 ints.
			int[] pixels = new int[splashWidth * splashHeight];
			image.getRGB(pixels, 0, splashWidth, 0, 0, splashWidth, splashHeight);
			imageCache.remove(new Integer(42));
			imageCache.put(new Integer(42), pixels);

		} catch (Exception ignore) {
		}
	}

	public static int[] getIconPixels(int iconIndex) {
		// Icons 0..41 are cut from the 12x12 sheet on first use; 42 is the background
		if (iconIndex < 0 || iconIndex > 42)
			return null;
		// Key 42 is never cut from the sheet; for it this returns whatever loadBackground stored,
		// or null if it stored nothing.
		if (iconIndex != 42 && imageCache.get(new Integer(iconIndex)) == null) {
			iconSheet = null;
			try {
				iconSheet = Image.createImage("/j.png");
			} catch (Exception e) { // thrown if the image resource is missing
			}

			// A new 144-element array (12 times 12) for every icon, because the cache keeps a
			// reference to each array.
			iconPixels = new int[144];
			// Icons run down columns of four: the x offset is (index / 4) * 12 and the y offset is
			// (index % 4) * 12. For example, index 9 is cut at x 24, y 12.
			iconSheet.getRGB(iconPixels, 0, 12, (iconIndex / 4) * 12, (iconIndex % 4) * 12, 12, 12);
			imageCache.put(new Integer(iconIndex), iconPixels);
			iconSheet = null;
		}
		return (int[]) imageCache.get(new Integer(iconIndex));
	}

	/**
	 * The first beginBusy turns blinking on and notifies the worker, which may be in its 30-second
	 * idle wait, so the blink starts at once; later calls only add to the count.
	 */
	public void beginBusy() {
		synchronized (this) {
			++busyCount;
			if (!blinkEnabled) {
				blinkEnabled = true;
				try {
					notify();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Blinking stops once every beginBusy has been matched; the worker notices after its current
	 * 750 ms sleep.
	 */
	public void endBusy() {
		synchronized (this) {
			busyCount--;
			if (busyCount <= 0)
				blinkEnabled = false;
		}
	}

	/**
	 * Clears all outstanding busy calls at once, for example after the connection is reset.
	 */
	public void resetBusy() {
		synchronized (this) {
			busyCount = 0;
			blinkEnabled = false;
		}
	}

	/**
	 * Forwards downloaded page bytes to the current PhotoSender; with no sender the bytes are
	 * dropped.
	 */
	public void writeUploadData(byte[] buffer, int offset, int length) {
		if (photoSender != null)
			photoSender.write(buffer, offset, length);
	}

	public void setMenuState(int value) {
		menuState = value;
	}

	public int getMenuState() {
		return menuState;
	}

	/**
	 * Opens a server page: it resets uploadState to 0, creates a fresh PhotoSender bound to the
	 * connection, stores the encoded URL, switches to the given screen with the menu closed, sends
	 * request 998 with the URL and action, and then starts the sender. The sender exists before
	 * the request goes out, so writeUploadData has somewhere to send the reply.
	 */
	public void startPhotoUpload(String url, String action, int screen) {
		uploadState = 0;
		photoSender = new PhotoSender(this, serverConnection);
		PhotoSender.uploadUrl = DeviceCapabilities.encodeValue(url);
		screenState = screen;
		menuState = 0;
		serverConnection.sendRequest((short) 998, url, action);
		photoSender.startUpload();
		repaint();
	}

	/**
	 * Returns null for any imType outside 85 to 88.
	 */
	public String getImTypeName() {
		if (imType == 85) {
			return "MSN";
		} else if (imType == 86) {
			return "Yahoo!";
		} else if (imType == 87) {
			return "Google Talk";
		} else if (imType == 88) {
			return "AIM";
		} else {
			return null;
		}
	}

	/**
	 * Runs on the worker thread once the splash has been painted. ContactList takes the store, so
	 * the store is created first. The connection is started after the menus exist. The login form
	 * 15 is shown when a saved login exists, otherwise popup 49. chatPanel is created last.
	 */
	private void initialize() {
		contactStore = new ContactStore(this);
		contactList = new ContactList(this, contactStore);

		// paint() adds and removes these per screen.
		sendCommand = new Command("Kirim", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Pilih", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		nextCommand = new Command("Lanjut", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		blankCommand = new Command(" ", Command.OK, 1);
		captureCommand = new Command("Capture", Command.OK, 1);
		writeCommand = new Command("Tulis", Command.BACK, 1);
		closeCommand = new Command("Tutup", Command.BACK, 1);
		backCommand = new Command("Kembali", Command.BACK, 1);
		exitCommand = new Command("Keluar", Command.BACK, 1);
		okCommand = new Command("Ok", Command.OK, 1);
		noCommand = new Command("No", Command.BACK, 1);
		insertCommand = new Command("Sisip", Command.OK, 1);
		insertEmoticonCommand = new Command("Sisip Emoticon", Command.OK, 1);
		insertUsernameCommand = new Command("Sisip Username", Command.OK, 1);
		// The canvas is listener for its own commands; text boxes and cameraForm are given the
		// same listener separately.
		setCommandListener(this);

		buildMenus();
		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(closeCommand);
		cameraForm.setCommandListener(this);

		serverConnection = new ServerConnection(this, midlet, contactStore, contactList);
		serverConnection.start();
		// The first read of setting 11 stores 1, so emoticons start enabled.
		emoticonsEnabled = readSetting(11);
		if (ServerConnection.hasSavedLogin()) {
			currentForm = new MenuForm("mig33", 15, null);
			// savedLogin[0] and savedLogin[1] are read right after hasSavedLogin reports true; the
			// password is filled in only when setting 1 is not 0.
			currentForm.setLoginFields(ServerConnection.savedLogin[0],
					readSetting(1) == 0 ? null : ServerConnection.savedLogin[1]);
			screenState = 15;
		} else {
			popupForm = new MenuForm("mig33", 49, null);
			screenState = 49;
		}
		chatPanel = new ChatPanel(this);
	}

	/**
	 * Item order matters: commandAction and keyPressed rewrite item 0 of the contact and group
	 * menus, and settings items 0, 1, 3 and 4, by position, so inserting a row shifts those
	 * updates. Rows with a null label are added the same way as labelled ones.
	 */
	public void buildMenus() {
		// The contact menu
		contactMenu = new Menu(this, 1, "Menu", 0);
		contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		contactMenu.addItem(-1, "ScrapbookKu", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Atur Kehadiran", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tampilkan Profile", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tampilkan Details", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Komunitas mig33", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Hapus Kontak", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "ProfileKu", (byte) 1, null, -1);
		contactMenu.addItem(-1, "AccountKu", (byte) 1, null, -1);
		contactMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		// The group menu
		groupMenu = new Menu(this, 2, "Menu", 0);

		groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		groupMenu.addItem(-1, "ScrapbookKu", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Atur Kehadiran", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Komunitas mig33", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Ganti nama Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Hapus Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "ProfileKu", (byte) 1, null, -1);
		groupMenu.addItem(-1, "AccountKu", (byte) 1, null, -1);
		groupMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Keluar", (byte) 1, null, -1);

		// The room chat menu
		roomMenu = new Menu(this, 10, "Menu", 0);
		roomMenu.addItem(-1, "Buka Room Chat", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		roomMenu.addItem(-1, "ScrapbookKu", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Atur Kehadiran", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "Komunitas mig33", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		roomMenu.addItem(-1, null, (byte) 1, null, -1);
		roomMenu.addItem(-1, "ProfileKu", (byte) 1, null, -1);
		roomMenu.addItem(-1, "AccountKu", (byte) 1, null, -1);
		roomMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		roomMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		// The mail menu
		mailMenu = new Menu(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Buka Mail", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Buat Panggilan", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Kirim SMS", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Tambah Kontak", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Ajak Temen", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "AccountKu", (byte) 1, null, -1);
		mailMenu.addItem(-1, "ScrapbookKu", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Komunitas mig33", (byte) 1, null, -1);
		mailMenu.addItem(-1, "IM Lainnya", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Tambah Group", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Atur Kehadiran", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Pengaturan", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Keluar", (byte) 1, null, -1);
		// The settings menu
		settingsMenu = new Menu(this, 3, "Pengaturan", 0);
		// The settings labels reflect the stored values when the menus are built; toggles later
		// update the row at the same index.
		settingsMenu.addItem(-1, "Simpan Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Suara", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		// Created with type byte 2 and "HTTP"; the "Pengaturan" handler refreshes the value label
		// with the live connection type each time the menu opens.
		settingsMenu.addItem(-1, "Koneksi skarang.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Emoticons", (byte) 1, readSetting(11) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Bersihkan Cache", (byte) 1, null, -1);
		// Both camera rows get type 2 instead of 1 when DeviceCapabilities.cameraSupported() is
		// false.
		settingsMenu.addItem(-1, "Kamera Settings", DeviceCapabilities.cameraSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Kamera Retest", DeviceCapabilities.cameraSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Tentang mig33", (byte) 1, null, -1);
	}

	public void paint(Graphics g) {
		// During the splash, paint draws the background centred with the loading text and notifies
		// the worker waiting in run() so initialize can start. It then returns, because nothing
		// else has been built yet.
		if (showSplash) {
			// Centring example: a 176-pixel-wide screen and a 120-pixel splash put the left edge
			// at 88 - 60 = 28.
			g.drawRGB(getIconPixels(42), 0, splashWidth, screenWidth / 2 - (splashWidth / 2),
					screenHeight / 2 - (splashHeight / 2), splashWidth, splashHeight, true);
			g.drawString("Pemuatan...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			synchronized (this) {
				try {
					notify();
				} catch (Exception ignore) {
				}
			}
			return;
		} else if (!pendingRequests.isEmpty() && (screenState == 10 || screenState == 6)) {
			// a pending contact request takes priority over the contact list and chat
			synchronized (pendingRequests) {
				String[] params = (String[]) pendingRequests.firstElement();
				popupForm = new MenuForm("Permintaan Kontak", 8, params[0]);
				screenState = 8;
				setMenuState(0);
			}
		} else if (pendingAlert != null && display.getCurrent() != inputBox) {
			// A non-1 alert type is a page; the return skips drawing this frame, since
			// startPhotoUpload has already asked for a repaint.
			if (pendingAlertType != 1) {
				startPhotoUpload(pendingAlert, null, 48);
				pendingAlert = null;
				return;
			} else {
				// Mode 20 builds announcementMenu with pendingAction 43; the next command then
				// restores the menu state held in that menu's selected value.
				showAlert(pendingAlert, 43, "Info", 0, screenState, 20);
				pendingAlert = null;
			}
		}
		// Screens 10 and 6 draw the tab header through contactList, then a coloured frame with a
		// white inner box inset by 2 pixels, clipped so the rows cannot draw over the frame.
		if (screenState == 10 || screenState == 6) {
			contactList.paint(g);
			g.setColor(142, 179, 231);
			// Tab area
			g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
			g.setColor(255, 255, 255);
			g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
			g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
			// Selected tab index -1 shows the contact store rows; any other index paints that
			// tab's chat target.
			if (contactList.getSelectedIndex() == -1)
				contactStore.paint(g);
			else
				contactList.getTarget(contactList.getSelectedIndex()).paint(g);
			// While any received file is pending, each paint reopens menu 37 with the newest
			// record's field 4 as its message; ok and no remove that record, so the next one, if
			// any, appears on the following paint.
			synchronized (pendingMessages) {
				if (!pendingMessages.isEmpty()) {
					ProfileRecord record = peekPendingMessage();
					actionMenu = new Menu(this, 37, "File Diterima", 0);
					actionMenu.setMessage(record.getStringValue((short) 4));
					setMenuState(37);
				}
			}
			// The darker colour goes on the top and left edges and the lighter colour on the
			// bottom and right.
			g.setColor(51, 85, 153);
			g.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
			g.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);
			// Bottom right border
			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
			g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
		} else if (screenState == 44 || screenState == 48 || screenState == 46) {
			if (uploadState == 0) {
				PhotoSender.statusText = "Pemuatan...";
			} else if (uploadState == 1 && PhotoSender.photoBytes != null) {
				try {
					photoSender.paint(g);
					if (uploadTotal > 0) {
						PhotoSender.statusText = "Pemuatan Gambar " + uploadProgress + "/" + uploadTotal;
						uploadState = 2;
					} else
						uploadState = 3;
				} catch (Exception ignore) {
					uploadState = 3;
					PhotoSender.statusText = "Kesalahan pemuatan";
				}
			} else if (uploadState == 2) {
				// Example with uploadTotal 3: progress 1 to 3 show "1/3" to "3/3"; progress 4
				// exceeds the total and completes the page.
				if (uploadProgress > uploadTotal) {
					PhotoSender.statusText = "Pemuatan Komplit";
					uploadState = 3;
				} else {
					PhotoSender.statusText = "Pemuatan Gambar " + uploadProgress + "/" + uploadTotal;
				}
			}
			// Once finished, the sender is released on every later paint of this screen as well.
			if (uploadState == 3) {
				photoSender.release();
			}
			// Saved for the upload menu, which offers "Lanjut" only when this is true.
			canContinue = photoSender.drawPage(g);
		} else if (screenState == 45) {
			// The camera view is drawn only once capture has set its state to 1 or more.
			if (cameraCapture.state >= 1)
				cameraCapture.paint(g);
		} else if (screenState == 47) {
			storagePicker.paint(g);
		} else if (screenState == 7) {
			chatPanel.paint(g);
		} else {
			// The form is rebuilt only when its type differs from screenState, so typed values
			// survive repaints on the same screen; setting currentForm to null, as advanceLogin
			// does, forces a fresh form.
			if (currentForm == null || currentForm.formType != screenState) {
				switch (screenState) {
				case 3:
					currentForm = new MenuForm("Tambah Kontak", screenState, null);
					break;
				case 4:
					currentForm = new MenuForm("Tambah mig33 kontak", screenState, null);
					break;
				case 9:
					currentForm = new MenuForm("Detail Kontak", screenState, null);
					break;
				case 11:
					currentForm = new MenuForm("Buat Room", screenState, null);
					break;
				case 13:
					currentForm = new MenuForm("Tipe Koneksi", screenState, null);
					break;
				case 14:
					currentForm = new MenuForm("Lupa Detail", screenState, null);
					break;
				case 15:
					currentForm = new MenuForm("Login", screenState, null);
					// Screen 15 is refilled from the saved login each time it is rebuilt; the
					// password is included only when setting 1 is exactly 1.
					ServerConnection.hasSavedLogin();
					currentForm.setLoginFields(ServerConnection.savedLogin[0],
							readSetting(1) == 1 ? ServerConnection.savedLogin[1] : null);
					break;
				case 17:
					currentForm = new MenuForm("Buat Panggilan", screenState, null);
					break;
				case 22:
					// The title and the last argument both follow imType; getImTypeName gives the
					// name passed to the form.
					currentForm = new MenuForm((imType == 85 ? "Atur MSN" : imType == 86 ? "Atur Yahoo!"
							: imType == 88 ? "AIM Setup" : "Gtalk Setup"), screenState, getImTypeName());
					break;
				case 23:
					currentForm = new MenuForm("Ajak Temen", screenState, null);
					break;
				case 30:
					currentForm = new MenuForm("Pendaftaran", screenState, null);
					break;
				case 34:
					currentForm = new MenuForm("Cari Room", screenState, null);
					break;
				case 40:
					currentForm = new MenuForm("Kirim ulang Kode", screenState, null);
					break;
				case 41:
					currentForm = new MenuForm("Authenticate Account", screenState, null);
					break;
				case 42:
					currentForm = new MenuForm(connectionTypeChosen ? "Tipe Koneksi" : "mig33", screenState, null);
					break;
				case 43:
					currentForm = new MenuForm("Selamat datang di mig33", screenState, null);
					break;
				default:
					// No need to create anything
				}
			}
			// Popup forms are rebuilt the same way for screens 8, 1 and 49. This branch builds
			// screen 8 with " ", while the pending-request branch above fills in the requester's
			// name.
			if (popupForm == null || popupForm.formType != screenState) {
				if (screenState == 8)
					popupForm = new MenuForm("Permintaan Kontak", screenState, " ");
				else if (screenState == 1)
					popupForm = new MenuForm("Tentang mig33", screenState, null);
				else if (screenState == 49)
					popupForm = new MenuForm("mig33", screenState, null);
			}
			// This list of popup screens must match the scroll cases in keyPressed and the close
			// cases in the command section below.
			switch (screenState) {
			case 1:
			case 8:
			case 12:
			case 18:
			case 35:
			case 36:
			case 49:
				popupForm.paint(g);
				break;
			default:
				currentForm.paint(g);
			}
		}
		// The menu is centred in the content area with a grey shadow offset 3 pixels right and
		// down. For example, a 120-pixel-wide menu on a 176-pixel screen starts at x 28, with the
		// shadow at x 31.
		Menu menu = getCurrentMenu();
		if (menu != null) {
			g.setColor(160, 160, 160);
			g.fillRect(((screenWidth - menu.width) / 2) + 3, (((contentHeight - menu.height) / 2) + contentTop + 3),
					menu.width, menu.height);
			g.setClip((screenWidth - menu.width) / 2, ((contentHeight - menu.height) / 2) + contentTop, menu.width,
					menu.height);
			menu.paint(g);
		}

		// Now do the commands
		removeCommand(selectCommand);
		removeCommand(menuCommand);
		removeCommand(writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(editCommand);
		removeCommand(nextCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);
		removeCommand(captureCommand);
		removeCommand(okCommand);
		removeCommand(noCommand);
		removeCommand(insertCommand);
		// An open menu decides the commands ahead of the screen. The returning cases add their own
		// commands only, so no back command follows them.
		if (menuState > 0) {
			switch (menuState) {
			case 8:
				addCommand(finishCommand);
				defaultCommand = finishCommand;
				break;
			case 20:
				addCommand(nextCommand);
				defaultCommand = nextCommand;
				return;
			case 21:
			case 23:
			case 40:
				// blankCommand fills a soft key and does nothing when pressed, since commandAction
				// returns on it first.
				addCommand(blankCommand);
				addCommand(backCommand);
				defaultCommand = backCommand;
				return;
			case 22:
				addCommand(nextCommand);
				defaultCommand = nextCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				defaultCommand = unblockCommand;
				break;
			case 37:
				addCommand(okCommand);
				addCommand(noCommand);
				return;
			default:
				addCommand(selectCommand);
				defaultCommand = selectCommand;
				break;
			}
			// Every menu case that breaks rather than returns also gets the back command.
			addCommand(backCommand);
		} else {
			switch (screenState) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 36:
				addCommand(blankCommand);
				addCommand(closeCommand);
				defaultCommand = closeCommand;
				break;
			case 3:
			case 4:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 17:
			case 22:
			case 23:
			case 30:
			case 34:
			case 40:
			case 41:
			case 42:
			case 43:
				// On form screens an item of type 5 gets the next command and any other item gets
				// edit, chosen for the currently selected item.
				if (currentForm.getItemType(currentForm.getSelectedIndex()) == 5) {
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				} else {
					addCommand(editCommand);
					defaultCommand = editCommand;
				}

				// Screens 41, 15 and 42 get no back command here. Screen 15, and 42 while titled
				// with the default name, get exit, and 42 titled "Tipe Koneksi" gets back instead.
				if (screenState != 41 && screenState != 15 && screenState != 42)
					addCommand(backCommand);
				if (screenState == 15 || (screenState == 42 && currentForm.title.equals("mig33")))
					addCommand(exitCommand);
				else if (screenState == 42 && currentForm.title.equals("Tipe Koneksi"))
					addCommand(backCommand);
				break;
			case 6:
				addCommand(menuCommand);
				addCommand(writeCommand);
				defaultCommand = writeCommand;
				break;
			case 7:
				defaultCommand = insertCommand;
				addCommand(insertCommand);
				addCommand(closeCommand);
				break;
			case 8:
				if (popupForm.getItemType(popupForm.getSelectedIndex()) == 5) {
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				} else {
					addCommand(editCommand);
					defaultCommand = editCommand;
				}
				break;
			case 10:
				addCommand(menuCommand);
				defaultCommand = menuCommand;
				break;
			case 44:
			case 46:
			case 48:
				// While a send is in progress the upload page offers select, which submits it;
				// otherwise it offers the page menu and close.
				if (sendInProgress) {
					addCommand(selectCommand);
					defaultCommand = selectCommand;
					addCommand(backCommand);
				} else {
					addCommand(menuCommand);
					defaultCommand = menuCommand;
					addCommand(closeCommand);
				}
				break;
			case 45:
				// The camera offers next only once capture has reached state 2.
				if (cameraCapture.state == 2) {
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				}
				addCommand(closeCommand);
				break;
			case 47:
				// State 0 is browsing: next opens the selected entry. Once a picture is loaded,
				// next sends it; without one only back works.
				if (storagePicker.state == 0) {
					addCommand(nextCommand);
					addCommand(closeCommand);
					defaultCommand = nextCommand;
					break;
				}
				if (storagePicker.imageData != null) {
					addCommand(nextCommand);
					defaultCommand = nextCommand;
				} else {
					addCommand(blankCommand);
					defaultCommand = backCommand;
				}
				addCommand(backCommand);
				break;
			// Next on popup 49 moves on to connection form 42.
			case 49:
				defaultCommand = nextCommand;
				addCommand(nextCommand);
				addCommand(exitCommand);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clearing this lets requestEmoticonImage send its next request.
	 */
	public void clearEmoticonRequest() {
		chatPanel.pendingEmoticon = null;
	}

	/**
	 * Splits the emoticon texts and picture names into words on single spaces after trimming them.
	 * The words go into the emoticon lists, each list filled under its own lock. Two spaces in a row produce an
	 * empty word; for example, "hi  you" gives "hi", "", "you". A null string leaves its list
	 * empty.
	 */
	public void fillEmoticonLists(String texts, String names) {
		int index;

		synchronized (ChatPanel.emoticonTexts) {
			ChatPanel.emoticonTexts.removeAllElements();
			if (texts != null) {
				index = 0;
				texts = texts.trim();
				while (index < texts.length()) {
					// Example: "a b" finds a space at 1 and adds "a", then continues from 2, finds
					// no space and adds "b".
					int newIndex = texts.indexOf(" ", index);
					if (newIndex == -1)
						newIndex = texts.length();
					ChatPanel.emoticonTexts.addElement(texts.substring(index, newIndex));
					index = newIndex + 1;
				}
			}
		}

		synchronized (ChatPanel.emoticonNames) {
			ChatPanel.emoticonNames.removeAllElements();
			if (names != null) {
				index = 0;
				names = names.trim();
				while (index < names.length()) {
					int newIndex = names.indexOf(" ", index);
					if (newIndex == -1)
						newIndex = names.length();
					ChatPanel.emoticonNames.addElement(names.substring(index, newIndex));
					index = newIndex + 1;
				}
			}
		}
	}

	/**
	 * Maps indices 1 to 14 to one record store each and creates the store if it is missing. The
	 * first read stores a default and returns it: the signed-in flag for 3, 4, 5 and 7, 0 for 6,
	 * 8, 9, 13 and 14, 12 for 12, and 1 otherwise. Index 10 returns -1 without storing anything.
	 * Any error, including an index outside 1 to 14, leaves result at 1.
	 */
	public static int readSetting(int index) {
		int result = 1;
		// Each storage helper keeps its own store, so the worker thread and the event thread never
		// use or close each other's.
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("Simpan Password", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Suara", true);
				break;
			case 3:
				recordStore = RecordStore.openRecordStore("Google Talk", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("Tampilkan kontak offline", true);
				break;
			case 7:
				recordStore = RecordStore.openRecordStore("AIM", true);
				break;
			case 8:
				recordStore = RecordStore.openRecordStore("Kamera Settings", true);
				break;
			case 9:
				recordStore = RecordStore.openRecordStore("Kalibrasi Kamera", true);
				break;
			case 10:
				recordStore = RecordStore.openRecordStore("TCP", true);
				break;
			case 11:
				recordStore = RecordStore.openRecordStore("Emoticons", true);
				break;
			case 12:
				recordStore = RecordStore.openRecordStore("Ukuran Emoticon", true);
				break;
			case 13:
				recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
				break;
			case 14:
				recordStore = RecordStore.openRecordStore("Wallpaper", true);
			}
			// An empty store means this setting has never been read, so the default below is
			// stored in record 1.
			if (recordStore.getNumRecords() == 0) {
				// first use: store the default value
				if (index == 3) {
					result = gtalkSignedIn ? 1 : 0;
				} else if (index == 4) {
					result = msnSignedIn ? 1 : 0;
				} else if (index == 5) {
					result = yahooSignedIn ? 1 : 0;
				} else if (index == 6 || index == 8 || index == 9 || index == 13 || index == 14) {
					result = 0;
				} else if (index == 7) {
					result = aimSignedIn ? 1 : 0;
				} else if (index == 10) {
					// The finally block still closes the store. Because nothing is stored, every
					// read returns -1 until writeSetting(10, ...) adds the record.
					return -1;
				} else if (index == 12) {
					result = 12;
				}
				// Values are stored as decimal text; for example, 12 is stored as the two
				// characters "12".
				byte[] temp = ("" + result).getBytes();
				recordStore.addRecord(temp, 0, temp.length);
			} else {
				// A record that does not parse as an integer throws into the catch, and 1 is
				// returned.
				result = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}
		return result;
	}

	/**
	 * Returns null when no background has been stored or when the store cannot be read.
	 */
	public static byte[] readBackground() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Background", true);
			if (recordStore.getNumRecords() == 0) {
				return null;
			} else {
				return recordStore.getRecord(1);
			}
		} catch (Exception ignore) {
			return null;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Adds the first record, then overwrites record 1 on later writes.
	 */
	public static void writeBackground(byte[] data) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("Background", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Uses the same index-to-store mapping as readSetting. Only index 10 adds a record to an empty
	 * store. For the other indices, record 1 must already exist from readSetting's first read; if
	 * it does not, setRecord throws and the write is dropped.
	 */
	public static void writeSetting(int index, int data) {
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("Simpan Password", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Suara", true);
				break;
			case 3:
				recordStore = RecordStore.openRecordStore("Google Talk", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("Tampilkan kontak offline", true);
				break;
			case 7:
				recordStore = RecordStore.openRecordStore("AIM", true);
				break;
			case 8:
				recordStore = RecordStore.openRecordStore("Kamera Settings", true);
				break;
			case 9:
				recordStore = RecordStore.openRecordStore("Kalibrasi Kamera", true);
				break;
			case 10:
				recordStore = RecordStore.openRecordStore("TCP", true);
				break;
			case 11:
				recordStore = RecordStore.openRecordStore("Emoticons", true);
				break;
			case 12:
				recordStore = RecordStore.openRecordStore("Ukuran Emoticon", true);
				break;
			case 13:
				recordStore = RecordStore.openRecordStore("Sign in as Invisible", true);
				break;
			case 14:
				recordStore = RecordStore.openRecordStore("Wallpaper", true);
			}
			byte[] temp = ("" + data).getBytes();
			if (index == 10 && recordStore.getNumRecords() == 0) {
				recordStore.addRecord(temp, 0, temp.length);
			} else
				recordStore.setRecord(1, temp, 0, temp.length);
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}

	}

	/**
	 * Each size index has its own store, named after its snapshot query. 1 records that the size
	 * worked in captureSnapshot and 0 that it failed.
	 */
	public static void writeCameraSize(int index, int data) {
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
				break;
			case 3:
				recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
				break;
			case 7:
				recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
				break;
			case 8:
				recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
				break;
			}
			byte[] temp = ("" + data).getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(temp, 0, temp.length);
			} else
				recordStore.setRecord(1, temp, 0, temp.length);
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * The first read stores 0, so a size that has never been tested counts as unsupported and
	 * appears disabled in showCameraSettings.
	 */
	public static int readCameraSize(int index) {
		int result = 0;
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("&width=120&height=160", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("&width=240&height=320", true);
				break;
			case 3:
				recordStore = RecordStore.openRecordStore("&width=288&height=352", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("&width=480&height=640", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("&width=160&height=120", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("&width=320&height=240", true);
				break;
			case 7:
				recordStore = RecordStore.openRecordStore("&width=352&height=288", true);
				break;
			case 8:
				recordStore = RecordStore.openRecordStore("&width=640&height=480", true);
				break;
			}
			if (recordStore.getNumRecords() == 0) {
				byte[] temp = ("" + result).getBytes();
				recordStore.addRecord(temp, 0, temp.length);
			} else {
				result = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}
		return result;
	}

	/**
	 * Tests one snapshot size (index 1 to 8) and records whether it worked. It returns false only
	 * when creating or starting the player fails. A failed snapshot still returns true after
	 * storing 0. An index outside 1 to 8 tests nothing and returns true.
	 */
	public boolean captureSnapshot(int index) {
		Player player = null;
		VideoControl videoControl = null;
		String encoding = null;
		try {
			// Three listed device models use the image capture locator; every other model uses the
			// video locator.
			if (deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1
					&& deviceModel.indexOf("Nokia6085") == -1) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");
			}

			player.realize();
			videoControl = (VideoControl) player.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			// Display mode 1 sets a fixed display size, with a smaller size for one listed model.
			if (cameraDisplayMode == 1) {
				if (deviceModel.indexOf("EricssonW300c") >= 0) {
					videoControl.setDisplaySize(116, 108);
				} else
					videoControl.setDisplaySize(120, 160);
			}
			player.start();
			switch (index) {
			case 1:
				encoding = "&width=120&height=160";
				break;
			case 2:
				encoding = "&width=240&height=320";
				break;
			case 3:
				encoding = "&width=288&height=352";
				break;
			case 4:
				encoding = "&width=480&height=640";
				break;
			case 5:
				encoding = "&width=160&height=120";
				break;
			case 6:
				encoding = "&width=320&height=240";
				break;
			case 7:
				encoding = "&width=352&height=288";
				break;
			case 8:
				encoding = "&width=640&height=480";
				break;

			}
			// remember whether the camera supports this snapshot size
			try {
				if (encoding != null) {
					// Example: index 2 asks for "encoding=jpeg&width=240&height=320".
					videoControl.getSnapshot("encoding=jpeg" + encoding);
					writeCameraSize(index, 1);
				}
			} catch (Exception ignore) {

				writeCameraSize(index, 0);
			}
		} catch (Exception ignore) {
			return false;
		} finally {
			// Errors from stop are ignored so that close still runs for every player that was
			// created.
			if (player != null) {
				try {
					player.stop();
				} catch (Exception ignore) {
				}
				player.close();
			}
		}
		return true;
	}

	/**
	 * Index 1 reads the "Server" store and 2 the "Port" store. Null is returned for an empty
	 * store, a read error or any other index.
	 */
	public static String readServerSetting(int index) {
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Port", true);
				break;
			}
			if (recordStore.getNumRecords() == 0) {
				return null;
			} else {
				return new String(recordStore.getRecord(1));
			}

		} catch (Exception ignore) {
			return null;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * A null value or an index other than 1 or 2 throws into the ignored catch, and nothing is
	 * written.
	 */
	public static void writeServerSetting(int index, String data) {
		RecordStore recordStore = null;
		try {
			switch (index) {
			case 1:
				recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Port", true);
				break;
			}

			byte[] temp = data.getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(temp, 0, temp.length);
			} else {
				recordStore.setRecord(1, temp, 0, temp.length);
			}
		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
		}

	}

	/**
	 * Accepts null so every finally block can call it whether or not the store was opened.
	 */
	public static void closeStore(RecordStore recordStore) {
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Keeps a short list of room names in the "frms" store. A name already present, by exact
	 * string match, returns early; finally still closes the store and destroys the enumeration.
	 */
	public void saveRecentName(String name) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnum = null;
		try {
			recordStore = RecordStore.openRecordStore("frms", true);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			for (int i = 1; i <= recordStore.getNumRecords(); i++) {
				if (name.compareTo(new String(recordEnum.nextRecord())) == 0)
					return;
			}
			recordEnum.reset();

			recordStore.addRecord(name.getBytes(), 0, name.getBytes().length);
			// keep the list short by dropping the last enumerated record
			if (recordStore.getNumRecords() >= 5) {
				int lastID = 0;
				while (recordEnum.hasNextElement()) {
					lastID = recordEnum.nextRecordId();
				}
				recordStore.deleteRecord(lastID);
			}
		} catch (Exception ignore) {

		} finally {
			closeStore(recordStore);
			if (recordEnum != null)
				recordEnum.destroy();
		}

	}

	/**
	 * Opens without creating the store, so before any room has been joined this returns "". Each
	 * name is prefixed with ';', for example ";lobby;music", which the room list URL builder
	 * parses from index 1.
	 */
	private String readRecentNames() {
		String names = "";
		RecordStore recordStore = null;
		RecordEnumeration recordEnum = null;
		try {
			recordStore = RecordStore.openRecordStore("frms", false);
			recordEnum = recordStore.enumerateRecords(null, null, false);

			while (recordEnum.hasNextElement()) {
				String name = new String(recordEnum.nextRecord());
				names += ";" + name;
			}

		} catch (Exception ignore) {
		} finally {
			closeStore(recordStore);
			if (recordEnum != null)
				recordEnum.destroy();
		}

		return names;
	}

	/**
	 * Sets pendingAction and screenState first, then builds the menu. The mode becomes menuState,
	 * and getCurrentMenu maps 20 to announcementMenu and 21 to errorMenu, the same two fields this
	 * method fills.
	 */
	public void showAlert(String message, int action, String title, int prevAction, int backScreen, int mode) {
		pendingAction = action;
		screenState = backScreen;
		if (mode == 20) {
			announcementMenu = new Menu(this, mode, title, prevAction);
			announcementMenu.setMessage(message);
		} else {
			errorMenu = new Menu(this, mode, title, prevAction);
			errorMenu.setMessage(message);
		}
		setMenuState(mode);
	}

	/**
	 * Opens menu 23 as a progress box and makes the canvas current, so it also works when called
	 * from a text box. Back on this menu cancels the pending server request.
	 */
	public synchronized void showProgress(String title, int prevAction, String message) {
		setMenuState(23);
		inviteMenu = new Menu(this, 23, title, prevAction);
		inviteMenu.setMessage(message);
		display.setCurrent(this);

		inviteMenu.refresh();
	}

	/**
	 * "Hapus IM" is enabled only when the signed-in flag for the current imType is true. The
	 * menu's ids are 24, so back from it goes to the IM list.
	 */
	public synchronized void showImSettingsMenu() {
		boolean enableRemove = false;
		if (imType == 85) {
			enableRemove = msnSignedIn;
		} else if (imType == 86) {
			enableRemove = yahooSignedIn;
		} else if (imType == 87) {
			enableRemove = gtalkSignedIn;
		} else if (imType == 88) {
			enableRemove = aimSignedIn;
		}
		actionMenu = new Menu(this, 24, getImTypeName(), getMenuState());
		actionMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		actionMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		actionMenu.addItem(-1, null, (byte) 1, null, -1);
		actionMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		actionMenu.addItem(-1, "Hapus IM", enableRemove ? (byte) 1 : (byte) 2, null, -1);
		setMenuState(24);
	}

	/**
	 * Item values 85 to 88 become imType when one is selected in menu state 27.
	 */
	public void showImList() {
		actionMenu = new Menu(this, 27, "IMs", 0);
		actionMenu.addItem(-1, "MSN", (byte) 1, null, 85);
		actionMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
		actionMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
		actionMenu.addItem(-1, "AIM", (byte) 1, null, 88);
		setMenuState(27);
	}

	/**
	 * Setting 8 holds the chosen row, and that row is marked "*". Rows for sizes whose
	 * readCameraSize is 0 are disabled. Row index 0 to 8 equals the value written back to setting
	 * 8 on select.
	 */
	public void showCameraSettings() {

		int index = readSetting(8);
		actionMenu = new Menu(this, 36, "Kamera Settings", 3);
		actionMenu.addItem(-1, "Kamera Default", (byte) 1, index == 0 ? "*" : null, 0);
		actionMenu.addItem(-1, "120x160", readCameraSize(1) == 0 ? (byte) 2 : (byte) 1, index == 1 ? "*" : null, 1);
		actionMenu.addItem(-1, "240x320", readCameraSize(2) == 0 ? (byte) 2 : (byte) 1, index == 2 ? "*" : null, 2);
		actionMenu.addItem(-1, "288x352", readCameraSize(3) == 0 ? (byte) 2 : (byte) 1, index == 3 ? "*" : null, 3);
		actionMenu.addItem(-1, "480x640", readCameraSize(4) == 0 ? (byte) 2 : (byte) 1, index == 4 ? "*" : null, 4);
		actionMenu.addItem(-1, "160x120", readCameraSize(5) == 0 ? (byte) 2 : (byte) 1, index == 5 ? "*" : null, 5);
		actionMenu.addItem(-1, "320x240", readCameraSize(6) == 0 ? (byte) 2 : (byte) 1, index == 6 ? "*" : null, 6);
		actionMenu.addItem(-1, "352x288", readCameraSize(7) == 0 ? (byte) 2 : (byte) 1, index == 7 ? "*" : null, 7);
		actionMenu.addItem(-1, "640x480", readCameraSize(8) == 0 ? (byte) 2 : (byte) 1, index == 8 ? "*" : null, 8);
		setMenuState(36);

	}

	/**
	 * Login continues in stages: 0 shows the HTTP-instead-of-TCP notice, 1 or less asks for
	 * account activation, 2 or less shows the announcement, and 3 or less handles IM setup and
	 * connecting. Handlers re-enter with the next stage; for example, next on the stage-0 notice
	 * (pendingAction 20) calls advanceLogin(1).
	 */
	public synchronized void advanceLogin(int setupStage) {
		if (setupStage == 0 && readSetting(10) == Main.tcpConnection && Main.connectionType == Main.httpConnection) {
			showAlert("Koneksi kamu sekarang adalah HTTP menggantikan TCP.", 20, "Info", 0, screenState, 20);
		} else if (setupStage <= 1 && !accountActive) {
			screenState = 41;
			waitingForAccount = false;
		} else if (setupStage <= 2 && (announcement != null || announcementUrl != null)) {
			if (announcementType == 1) {
				showAlert(announcement, 14, "Pengumuman", 0, screenState, 20);
			} else {
				pendingAction = 14;
				startPhotoUpload(announcementUrl, null, 48);
			}
		} else if (setupStage <= 3) {
			// IMs are checked in imType order 85, 86, 87, 88 against settings 4, 5, 3 and 7. The
			// first one enabled but not signed in gets setup form 22; when there is none, the
			// connect round starts from imType 85.
			imType = 85;
			loginPhase = 0;
			setMenuState(0);
			if (readSetting(4) == 1 && !msnSignedIn) {
				screenState = 22;
				currentForm = null;
				imType = 85;
			} else if (readSetting(5) == 1 && !yahooSignedIn) {
				screenState = 22;
				currentForm = null;
				imType = 86;
			} else if (readSetting(3) == 1 && !gtalkSignedIn) {
				screenState = 22;
				currentForm = null;
				imType = 87;
			} else if (readSetting(7) == 1 && !aimSignedIn) {
				screenState = 22;
				currentForm = null;
				imType = 88;
			} else {
				loginPhase = 1;
				screenState = 10;
				imType = 85;
				connectNextIm();
			}
		}
	}

	/**
	 * Connects the first enabled IM at or after the current imType, sending request 206 with
	 * service number 2, 4, 6 or 3. For example, imType 86 with setting 5 off and setting 3 on
	 * moves to 87 and connects it. When none remain, loginPhase becomes 4 and the contact screen
	 * shows.
	 */
	public synchronized void connectNextIm() {
		if (readSetting(4) == 1 && imType == 85) {
			showProgress("Connect", 0, "Hubungkan ke MSN");
			serverConnection.sendRequest((short) 206, 2, 1, showOfflineContacts);
		} else if (readSetting(5) == 1 && imType <= 86) {
			imType = 86;
			showProgress("Connect", 0, "Hubungkan ke Yahoo!");
			serverConnection.sendRequest((short) 206, 4, 1, showOfflineContacts);
		} else if (readSetting(3) == 1 && imType <= 87) {
			imType = 87;
			showProgress("Connect", 0, "Hubungkan ke Google Talk");
			serverConnection.sendRequest((short) 206, 6, 1, showOfflineContacts);
		} else if (readSetting(7) == 1 && imType <= 88) {
			imType = 88;
			showProgress("Connect", 0, "Hubungkan ke AIM");
			serverConnection.sendRequest((short) 206, 3, 1, showOfflineContacts);
		} else {
			// all enabled IMs have been handled
			loginPhase = 4;
			screenState = 10;
			setMenuState(0);
		}
	}

	/**
	 * Grows the prefix one character at a time while it is narrower than width minus the width of
	 * "...". The character added last is the one that reaches that limit, so the result can be up
	 * to one character wider than width; at least one character is always kept.
	 */
	public static final String truncateText(String text, int width, Graphics g) {
		if (g.getFont().stringWidth(text) <= width)
			return text;
		else {
			int charCount = 1;
			while (charCount < text.length()
					&& g.getFont().stringWidth(text.substring(0, charCount)) < width - g.getFont().stringWidth("...")) {
				charCount++;
			}
			return text.substring(0, charCount).concat("...");
		}
	}

	public void selectContactItem(int itemIndex, int screenIndex) {
		contactList.selectItem(itemIndex, screenIndex);
	}

	private void trimTrailingNull() {
		// Strip a trailing null character some devices append to phone number input
		if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == 0) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Room rows get value -1 and are joined by label on select. Values 1, 2 and 3 are the more,
	 * search and create entries. Extra items added with addRoomItem are handled by their URL in
	 * select case 7.
	 */
	public void showRoomList() {
		roomPage = 1;
		actionMenu = new Menu(this, 7, "Room Chat", 0);
		for (int i = 0; i < roomList.size(); i++) {
			ProfileRecord item = (ProfileRecord) roomList.elementAt(i);
			actionMenu.addItem(40, item.getStringValue((short) 1), (byte) 1,
					"(" + item.getIntValue((short) 4) + "/" + item.getIntValue((short) 3) + ")", -1);
		}
		actionMenu.addItem(-1, null, (byte) 1, null, -1);
		actionMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		actionMenu.addItem(-1, "Cari", (byte) 1, null, 2);
		actionMenu.addItem(-1, "Buat Room", (byte) 1, null, 3);
		if (roomExtraItems.size() > 0) {
			for (int i = 0; i < roomExtraItems.size(); i++) {
				RoomItem item = (RoomItem) roomExtraItems.elementAt(i);
				actionMenu.addRoomItem(-1, item.name, item.roomId, (byte) 1, item.roomType);
			}
		}
		screenState = 10;
		setMenuState(7);
	}

	/**
	 * Item values are the groupIds. The count is returned so callers can skip the picker when
	 * there is only one group and use getValue(0) directly.
	 */
	private int showGroupPicker(String title, int prevScreen) {
		groupPickMenu = new Menu(this, 8, title, prevScreen);
		Vector groups = contactStore.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			groupPickMenu.addItem(-1, ((Contact) groups.elementAt(i)).groupName, (byte) 1, null,
					((Contact) groups.elementAt(i)).groupId);
		}
		return groupPickMenu.size();
	}

	/**
	 * Builds user menu 29 from the current chat target. Type 3 gets the private chat, kick and
	 * leave items plus roomUserActions; type 2 gets add, invite, photo and close; other targets
	 * get items by cid and username plus the extra items for their imType. The target is cleared
	 * afterwards, and the canvas is made current because this is also reached from the text box.
	 */
	private void showUserMenu() {
		activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());

		Vector childMenu = null;
		setMenuState(29);
		actionMenu = new Menu(this, 29, "Menu", 0);
		actionMenu.addItem(-1, "Tampilkan Profile User", (byte) 1, null, -1);
		if (activeChatTarget.getType() == 3) {
			actionMenu.addItem(-1, "Chat Privat", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Tendang User", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Tinggalkan Room", (byte) 1, null, -1);
			childMenu = roomUserActions;
		} else if (activeChatTarget.getType() == 2) {
			actionMenu.addItem(-1, "Tambah ke Daftar Kontak", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Ajak User", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Kirim Photo", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Tutup Chat", (byte) 1, null, -1);
		} else {
			if (activeChatTarget.getCid() == -1)
				actionMenu.addItem(-1, "Tambah ke Daftar Kontak", (byte) 1, null, -1);
			if (activeChatTarget.getUsername() != null) {
				actionMenu.addItem(-1, "Ajak User", (byte) 1, null, -1);
				actionMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}
			actionMenu.addItem(-1, "Kirim Photo", (byte) 1, null, -1);
			actionMenu.addItem(-1, "Tutup Chat", (byte) 1, null, -1);
			switch (activeChatTarget.getImType()) {
			case 1:
				childMenu = mig33ChatMenuItems;
				break;
			case 4:
				childMenu = msnChatMenuItems;
				break;
			case 5:
				childMenu = aimChatMenuItems;
				break;
			case 6:
				childMenu = yahooChatMenuItems;
				break;
			case 8:
				childMenu = gtalkChatMenuItems;
				break;
			}
		}
		if (childMenu != null) {
			for (int i = 0; i < childMenu.size(); i++) {
				RoomItem item = (RoomItem) childMenu.elementAt(i);
				actionMenu.addRoomItem(-1, item.name, item.roomId, (byte) 1, item.roomType);
			}
		}
		activeChatTarget = null;
		display.setCurrent(this);
	}

	/**
	 * Restores the menu that FIRE would open for the selected row's type: 0 gives 2, 1 gives 1, 3
	 * gives 10, 4 gives 39. Other types leave menuState unchanged.
	 */
	private void returnToMainScreen() {
		switch (contactStore.getContact(contactStore.getSelectedPosition()).type) {
		case 0:
			setMenuState(2);
			break;
		case 1:
			setMenuState(1);
			break;
		case 3:
			setMenuState(10);
			break;
		case 4:
			setMenuState(39);
			break;
		}
	}

	/**
	 * Only one emoticon picture is asked for at a time. The name is dropped if the previous one
	 * has not been cleared by clearEmoticonRequest().
	 */
	public synchronized void requestEmoticonImage(String name) {
		if (chatPanel.pendingEmoticon == null) {
			chatPanel.pendingEmoticon = name;
			serverConnection.sendRequest((short) 913, name);
		}
	}

	/**
	 * Reads inputBox, so a text box must have been created before this is called.
	 */
	public boolean hasInputText() {
		return inputBox.getString() != null && inputBox.getString().length() > 0;
	}

	public void commandAction(Command c, Displayable d) {
		// The blank command only fills a soft key slot.
		if (c == blankCommand) {
			return;
		}
		// The emoticon picker is screen 7 on the canvas; its insert command appends the choice and
		// returns to the text box.
		if (c == insertEmoticonCommand) {
			screenState = 7;
			display.setCurrent(this);
			repaint();
		} else if (c == insertUsernameCommand) {
			screenState = 6;
			activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
			// For type 3 or 2 targets, the user list is requested (707 or 754) with pendingAction
			// 44, so picking a name in menu 33 appends it to the message.
			if (activeChatTarget.getType() == 3 || activeChatTarget.getType() == 2) {
				pendingAction = 44;
				showProgress("Tampilkan Profile User", 0, "List room users");
				if (activeChatTarget.getType() == 3)
					serverConnection.sendRequest((short) 707, activeChatTarget.getRoomName());
				else
					serverConnection.sendRequest((short) 754, activeChatTarget.getRoomName());
			}
			activeChatTarget = null;
		} else if (c == insertCommand) {
			messageBuffer = inputBox.getString();

			// Example: text "hi" and selected emoticon X give "hiX "; an empty box gives "X ".
			if (hasInputText()) {
				messageBuffer = messageBuffer.concat(chatPanel.getSelectedEmoticon() + " ");
			} else
				messageBuffer = chatPanel.getSelectedEmoticon() + " ";
			inputBox.setString(messageBuffer);
			display.setCurrent(inputBox);
		} else if (c == okCommand) {
			// Takes the newest received file off the stack and opens its link from field 5.
			ProfileRecord file = removePendingMessage();
			if (file != null) {
				// The received file's page opens on screen 48; removePendingMessage has already
				// closed menu 37.
				uploadState = 0;
				photoSender = new PhotoSender(this, serverConnection);
				screenState = 48;
				serverConnection.sendRequest((short) 998, file.getStringValue((short) 5));
				photoSender.startUpload();
			}
			repaint();
		} else if (c == noCommand) {
			// Discards the newest received file; paint reopens menu 37 on the next one, if any.
			removePendingMessage();
			repaint();
		} else if (c == captureCommand) {
			// State 1 lets paint draw the camera view while capture runs.
			cameraCapture.state = 1;
			display.setCurrent(this);
			cameraCapture.start();
			repaint();
		} else if (c == closeCommand) {
			switch (screenState) {
			case 1:
				screenState = 10;
				setMenuState(3);
				break;
			case 7:
				screenState = 6;
				display.setCurrent(inputBox);
				break;
			case 12:
				screenState = 11;
				break;
			case 18:
				screenState = currentForm.formType;
				break;
			case 35:
				screenState = 34;
				break;
			case 36:
				screenState = 30;
				break;
			case 44:
			case 46:
			case 48:
				// Closing an upload page cancels its request and releases the sender. If the page
				// was the login announcement, login continues at stage 3; otherwise the screen
				// returns to the contact list or the open chat.
				serverConnection.cancelRequest();
				photoSender.release();
				if (pendingAction == 14) {
					pendingAction = 0;
					advanceLogin(3);
				} else if (contactList.getSelectedIndex() == -1)
					screenState = 10;
				else
					screenState = 6;
				photoSender = null;
				break;
			case 45:
				// With a sender present, the camera was opened from the upload page, so closing
				// returns there.
				if (photoSender != null)
					screenState = 48;
				else if (contactList.getSelectedIndex() == -1)
					screenState = 10;
				else
					screenState = 6;
				display.setCurrent(this);
				cameraCapture.close();
				cameraCapture = null;
				break;
			case 47:
				if (photoSender != null)
					screenState = 48;
				else if (contactList.getSelectedIndex() == -1)
					screenState = 10;
				else
					screenState = 6;
				storagePicker = null;
				break;
			default:
				break;
			}
			repaint();
		} else if (c == menuCommand) {
			// The menu command opens the user menu on a chat, the row-type menu on the contact
			// list, or menu 38 on an upload page.
			if (screenState == 6) {
				showUserMenu();
			} else if (screenState == 10) {
				Contact selectedRow = contactStore.getContact(contactStore.getSelectedPosition());
				if (selectedRow.type == 3) {
					setMenuState(10);
					roomMenu.refresh();
				} else if (selectedRow.type == 4) {
					setMenuState(39);
					mailMenu.refresh();
				} else if (selectedRow.type == 0) {
					// A group with no members shows "Expand" disabled; otherwise the label follows
					// the collapsed flag.
					if (selectedRow.memberCount == 0) {
						groupMenu.updateItem(0, -1, "Expand", (byte) 2, null, -1, null);
					} else {
						groupMenu.updateItem(0, -1, selectedRow.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
					}
					setMenuState(2);
					groupMenu.refresh();
				} else if (selectedRow.type == 1) {
					// An offline contact can only be mailed, if mail is available
					if (selectedRow.presence != 99) {
						// Presence 99 turns item 0 into "Kirim Surat" when mailUrl and a username
						// exist, and otherwise leaves "Chat" disabled.
						contactMenu.updateItem(0, -1, "Chat", (byte) 1, null, -1, null);
					} else if (mailUrl != null && selectedRow.username != null) {
						contactMenu.updateItem(0, -1, "Kirim Surat", (byte) 1, null, -1, null);
					} else {
						contactMenu.updateItem(0, -1, "Chat", (byte) 2, null, -1, null);
					}
					setMenuState(1);
					contactMenu.refresh();
				}
			} else if (screenState == 48 || screenState == 44 || screenState == 46) {
				actionMenu = new Menu(this, 38, "Menu", getMenuState());
				if (canContinue) {
					actionMenu.addItem(-1, "Lanjut", (byte) 0, null, -1);
				}
				actionMenu.addItem(-1, "Tutup Jendela", (byte) 0, null, -1);
				setMenuState(38);
			}
			repaint();
		} else if (c == unblockCommand) {
			// Unblocks the label of the selected row in the blocked users menu.
			showProgress("Blocked Users", getMenuState(), "Unblocking " + actionMenu.getLabel(actionMenu.getSelectedIndex()));
			serverConnection.setBlocked(actionMenu.getLabel(actionMenu.getSelectedIndex()), false);
		} else if (c == backCommand) {
			// Back handling has four levels: an open menu is handled by its menuState, the text
			// box by pendingAction, most form screens by screenState, and anything else returns to
			// the login screen.
			if (menuState > 0) {
				switch (menuState) {
				case 1:
				case 2:
				case 10:
				case 29:
					setMenuState(0);
					break;
				case 3:
				case 9:
				case 25:
				case 27:
					returnToMainScreen();
					break;
				case 7:
					setMenuState(10);
					break;
				case 8:
					setMenuState(groupPickMenu.getSelectedValue() == -1 ? 0 : groupPickMenu.getSelectedValue());
					break;
				case 21:
					// An error whose selected value is -1 returns to the login screen with the tab
					// selection cleared; value 7 reopens the room list and 29 the user menu.
					if (errorMenu.getSelectedValue() == -1) {
						screenState = 15;
						contactList.clearSelection();
						setMenuState(0);
						break;
					}
					setMenuState(errorMenu.getSelectedValue());
					if (errorMenu.getSelectedValue() == 7)
						showRoomList();
					else if (errorMenu.getSelectedValue() == 29)
						showUserMenu();
					// During the first IM connect round (phase 1), an error turns off auto sign-in
					// for the IM that failed and moves on, in the order MSN, Yahoo!, Google Talk,
					// AIM.
					if (loginPhase == 1) {
						// skip the IM that failed and try the next one
						if (imType == 85) {
							imType = 86;
							writeSetting(4, 0);
							connectNextIm();
							break;
						}
						if (imType == 86) {
							imType = 87;
							writeSetting(5, 0);
							connectNextIm();
							break;
						}
						if (imType == 87) {
							imType = 88;
							writeSetting(3, 0);
							connectNextIm();
							break;
						}
						// The last IM in the order gets its auto sign-in switched off, and the
						// round ends on the contact screen.
						writeSetting(7, 0);
						screenState = 10;
						setMenuState(0);
					}
					break;
				case 22:
					// Value 24 reopens the IM settings menu so its enabled items are rebuilt.
					if (confirmMenu.getSelectedValue() == 24) {
						showImSettingsMenu();
						break;
					}
					setMenuState(confirmMenu.getSelectedValue());
					break;
				case 23:
					setMenuState(inviteMenu.getSelectedValue());
					serverConnection.cancelRequest();
					inviteMenu.refresh();
					break;
				case 24:
					// Going back from the IM settings menu returns to the IM list and sets
					// loginPhase 2.
					loginPhase = 2;
					showImList();
					break;
				case 28:
					// With a page sender present, back returns to the upload page rather than the
					// user menu.
					if (photoSender != null) {
						screenState = 48;
						setMenuState(0);
						break;
					}
					setMenuState(29);
					showUserMenu();
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					// With pendingAction 44 (username insert), back returns to the text box with
					// pendingAction 7, so the next command sends the message.
					if (pendingAction != 44) {
						showUserMenu();
						break;
					}
					menuState = 0;
					pendingAction = 7;
					display.setCurrent(inputBox);
					break;
				case 34:
					setMenuState(3);
					break;
				case 40:
					// Step 9 stops run() from taking more snapshots.
					cameraTestStep = 9;
					cameraTesting = false;
					setMenuState(3);
					break;
				default:
					setMenuState(getCurrentMenu().getSelectedValue());
					break;
				}
			} else if (d == inputBox) {
				// Back from a text box steps back one input: action 2 returns from the number box
				// to the SMS text with inputText kept, and action 5 returns from the name box to
				// the number box.
				switch (pendingAction) {
				case 0:
				case 1:
					returnToMainScreen();
					break;
				case 2:
					showTextInput("Pesan SMS:", inputText != null ? inputText : "", 160, TextField.ANY, 1);
					return;
				case 4:
					screenState = 3;
					break;
				case 5:
					showTextInput("Nomor HP", "", 320, TextField.PHONENUMBER, 4);
					return;
				case 6:
					screenState = 17;
					break;
				case 10:
					setMenuState(2);
					break;
				case 13:
					screenState = 41;
					break;
				case 15:
					screenState = 40;
					break;
				case 38:
					showUserMenu();
					break;
				default:
					break;
				}
				display.setCurrent(this);
			} else if (menuState != -1 && screenState != 14 && screenState != 42 && screenState != 30) {
				switch (screenState) {
				case 3:
				case 17:
				case 23:
					returnToMainScreen();
					screenState = 10;
					break;
				case 4:
					if (contactList.getSelectedIndex() == -1) {
						screenState = 3;
						break;
					}
					screenState = 6;
					break;
				case 9:
					if (contactList.getSelectedIndex() != -1) {
						showUserMenu();
						break;
					}
					returnToMainScreen();
					screenState = 10;
					break;
				case 11:
				case 34:
					showRoomList();
					break;
				case 13:
				case 43:
					screenState = 42;
					break;
				case 22:
					// During login (phase 0), backing out of an IM setup form turns that IM's auto
					// sign-in setting off, and advanceLogin(3) checks the next one. In phase 2 it
					// returns to the IM settings menu.
					if (loginPhase == 0) {
						switch (imType) {
						case 85:
							writeSetting(4, 0);
							break;
						case 86:
							writeSetting(5, 0);
							break;
						case 87:
							writeSetting(3, 0);
							break;
						case 88:
							writeSetting(7, 0);
							break;
						default:
							break;
						}
						advanceLogin(3);
						break;
					}
					if (loginPhase == 2) {
						loginPhase = 4;
						screenState = 10;
						showImSettingsMenu();
					}
					break;
				case 40:
					screenState = 41;
					break;
				case 44:
				case 48:
					sendInProgress = false;
					break;
				case 47:
					// Backing out of a loaded picture returns the picker to browsing.
					storagePicker.state = 0;
					storagePicker.imageData = null;
					storagePicker.statusText = "Memproses...";
					break;
				default:
					break;
				}
			} else {
				screenState = 15;
				setMenuState(0);
			}
			repaint();
		} else if (c == selectCommand) {
			Menu menu = getCurrentMenu();
			// With no menu open, or while a send is in progress, select submits the upload page
			// instead.
			if (menu != null && !sendInProgress) {
				if (!menu.isDisabled(menu.getSelectedIndex())) {
					String label = menu.getLabel(menu.getSelectedIndex());
					switch (menuState) {
					case 1:
					case 2:
					case 3:
					case 10:
					// Items with a URL open that page with the context appended: the contact row
					// adds "cid=<contactId>&pres=<presence>", the group row adds "gid=<groupId>",
					// and other menus add nothing.
					case 39: {
						String url = menu.getUrl(menu.getSelectedIndex());
						if (url != null) {
							if (menuState == 1) {
								selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
								startPhotoUpload(url + "cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence,
										null, 48);
							} else if (menuState == 2) {
								selectedGroup = contactStore.getContact(contactStore.getSelectedPosition());
								startPhotoUpload(url + "gid=" + selectedGroup.groupId, null, 48);
							} else {
								startPhotoUpload(url, null, 48);
							}
							return;
						}
						break;
					}
					case 7:
						// Example: recent names ";lobby;music" append "f1=lobby&f2=music". Start 1
						// skips the leading ';'.
						if (actionMenu.getUrl(actionMenu.getSelectedIndex()) != null) {
							// pass the recently joined rooms as f1, f2, ... parameters; each name follows a ';'
							String recent = readRecentNames();
							String query = "";
							int start = 1;
							int count = 1;
							while (recent != null && start < recent.length()) {
								int end = recent.indexOf(";", start);
								if (end == -1)
									end = recent.length();
								if (query.length() == 0) {
									query = query + "f" + count + "=" + recent.substring(start, end);
								} else {
									query = query + "&f" + count + "=" + recent.substring(start, end);
								}
								start = end + 1;
								count++;
							}
							startPhotoUpload(actionMenu.getUrl(actionMenu.getSelectedIndex()) + query, null, 48);
							return;
						}
						// Item value 1 lists all rooms from scratch, 2 opens the search form, 3
						// the create form, and 4 and 5 fetch the next or previous page of the last
						// search.
						if (actionMenu.getValue(actionMenu.getSelectedIndex()) != -1) {
							if (actionMenu.getValue(actionMenu.getSelectedIndex()) == 1) {
								searchRoomName = null;
								showProgress("Room Chat", 0, "Retrieving...");
								serverConnection.searchRooms(null, -1, null);
							} else if (actionMenu.getValue(actionMenu.getSelectedIndex()) == 2) {
								screenState = 34;
								setMenuState(0);
							} else if (actionMenu.getValue(actionMenu.getSelectedIndex()) == 3) {
								searchRoomName = null;
								screenState = 11;
								setMenuState(0);
							} else if (actionMenu.getValue(actionMenu.getSelectedIndex()) == 4) {
								showProgress("Room Chat", 0, "Retrieving...");
								serverConnection.searchRooms(searchRoomName, ++roomPage, null);
							} else if (actionMenu.getValue(actionMenu.getSelectedIndex()) == 5) {
								showProgress("Room Chat", 0, "Retrieving...");
								serverConnection.searchRooms(searchRoomName, --roomPage, null);
							}
							repaint();
						} else {
							// A room row is saved as a recent name before join request 703 is sent
							// with its label.
							saveRecentName(actionMenu.getLabel(actionMenu.getSelectedIndex()));
							showProgress("Room Chat", 7, "Gabung ke room chat...");
							serverConnection.sendRequest((short) 703, actionMenu.getLabel(actionMenu.getSelectedIndex()));
						}
						return;
					case 9:
						showProgress("Kehadiran", 0, "Mengubah Kehadiran");
						// The item values 1, 4, 3 and 99 from the presence menu are sent as the
						// new presence.
						serverConnection.setPresence(actionMenu.getValue(actionMenu.getSelectedIndex()));
						return;
					case 25:
						// The chosen item's value is the chat type used to open the chat.
						contactList.openChat(selectedContact, actionMenu.getValue(actionMenu.getSelectedIndex()), 1);
						repaint();
						return;
					case 27:
						imType = actionMenu.getValue(actionMenu.getSelectedIndex());
						showImSettingsMenu();
						repaint();
						return;
					case 28:
						// The photo source is chosen by comparing labels, so these strings must
						// match the ones added to menu 28.
						if (actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Dari Kamera")) {
							try {
								menuState = 0;
								cameraForm.deleteAll();
								cameraCapture = new CameraCapture(this);
								screenState = 45;
								display.setCurrent(cameraForm);
							} catch (Exception e) {
								// If the camera cannot be created, an alert shows and the screen
								// returns to the upload page when pendingAction is 26, otherwise
								// to the chat.
								display.setCurrent(this);
								if (pendingAction == 26) {
									screenState = 48;
								} else {
									screenState = 6;
								}
								showAlert("Weks. Sial, kita mendeteksi bahwa telepon mu tidak mendukung pengambilan gambar dari aplikasi. Silahkan hubungi mig33 support untuk konfirmasi."
										+ e.getMessage(), pendingAction, "Kesalahan", 0, screenState, 21);
								repaint();
							}
						} else if (actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Dari Storage")) {
							screenState = 47;
							menuState = 0;
							storagePicker = new StoragePicker(this);
							storagePicker.mode = 0;
							storagePicker.start();
							repaint();
						} else if (actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Dari Scrapbook")) {
							// photoUrl is fetched once with requestUrl type 6, then reused.
							if (photoUrl == null) {
								showProgress("Kirim Photo", getMenuState(), "Retrieving Info...");
								serverConnection.requestUrl((byte) 6, null);
							} else {
								startPhotoUpload(photoUrl, null, 48);
								repaint();
							}
						}
						return;
					case 29: {
						String action = actionMenu.getLabel(actionMenu.getSelectedIndex());
						// URL items append the target: "roomName=" for type 3, "gcid=" for type 2,
						// and otherwise "imType=<type>&cid=<cid>".
						if (actionMenu.getUrl(actionMenu.getSelectedIndex()) != null) {
							activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
							String params;
							if (activeChatTarget.getType() == 3) {
								params = "roomName=" + activeChatTarget.getRoomName();
							} else if (activeChatTarget.getType() == 2) {
								params = "gcid=" + activeChatTarget.getRoomName();
							} else {
								params = "imType=" + activeChatTarget.getImType() + "&cid=" + activeChatTarget.getCid();
							}
							startPhotoUpload(actionMenu.getUrl(actionMenu.getSelectedIndex()) + params, null, 48);
							return;
						}
						if (action.equals("Tampilkan Profile User")) {
							activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
							// Profile lookup: type 3 and type 2 targets first fetch their user
							// lists (707, 754) with pendingAction 40; others request the profile
							// by username.
							if (activeChatTarget.getType() == 3) {
								pendingAction = 40;
								showProgress("Tampilkan Profile User", getMenuState(), "List room users");
								serverConnection.sendRequest((short) 707, activeChatTarget.getRoomName());
							} else if (activeChatTarget.getType() == 2) {
								pendingAction = 40;
								showProgress("Group Chat", 0, "Retrieving Info...");
								serverConnection.sendRequest((short) 754, activeChatTarget.getRoomName());
							} else if (activeChatTarget.getUsername() != null) {
								showProgress("Tampilkan Profile", getMenuState(), "Retrieving Info...");
								serverConnection.requestUrl((byte) 2, activeChatTarget.getUsername());
							}
							activeChatTarget = null;
						} else if (action.equals("Ajak User")) {
							actionMenu = new Menu(this, 32, "Ajak User", 0);
							// Only type 1 contacts with a username, mig33Presence other than 99
							// and a name other than the user's own login are listed. The store is
							// locked while it is read. An empty list shows a warning instead.
							synchronized (contactStore) {
								int contactCount = contactStore.getCount();
								for (int i = 0; i < contactCount; i++) {
									if (contactStore.getContact(i).type == 1 && contactStore.getContact(i).username != null
											&& contactStore.getContact(i).mig33Presence != 99
											&& !contactStore.getContact(i).username.equals(ServerConnection.savedLogin[0])) {
										actionMenu.addItem(-1, contactStore.getContact(i).username, (byte) 1, null, -1);
									}
								}
							}
							if (actionMenu.size() == 0) {
								showAlert("Tidak ada kontak kamu yang online.", pendingAction, "Peringatan", 29, screenState, 21);
							} else {
								setMenuState(32);
							}
						} else if (action.equals("Chat Privat")) {
							// pendingAction records which follow-up (41 private chat, 39 kick) the
							// requested room user list is for.
							pendingAction = 41;
							showProgress("Chat Privat", 29, "Retrieving...");
							serverConnection.sendRequest((short) 707, contactList.getTarget(contactList.getSelectedIndex())
									.getRoomName());
						} else if (action.equals("Tendang User")) {
							pendingAction = 39;
							showProgress("Tendang User", 29, "Retrieving...");
							serverConnection.sendRequest((short) 707, contactList.getTarget(contactList.getSelectedIndex())
									.getRoomName());
						} else if (action.equals("Tinggalkan Room")) {
							showProgress("Tinggalkan Room", 0, "Memproses...");
							serverConnection.sendRequest((short) 704, contactList.getTarget(contactList.getSelectedIndex())
									.getRoomName());
						} else if (action.equals("Tambah ke Daftar Kontak")) {
							// With a username known, the add-contact form 4 opens prefilled.
							// Otherwise the user list is fetched with pendingAction 42, so picking
							// a user in menu 35 prefills the form.
							if (contactList.getTarget(contactList.getSelectedIndex()).getUsername() != null) {
								currentForm = new MenuForm("Tambah mig33 kontak", 4, contactList.getTarget(
										contactList.getSelectedIndex()).getUsername());
								screenState = 4;
								setMenuState(0);
							} else {
								pendingAction = 42;
								showProgress("Group Chat", 0, "Retrieving Info...");
								serverConnection.sendRequest((short) 754, contactList.getTarget(contactList.getSelectedIndex())
										.getRoomName());
							}
						} else if (action.equals("Block User")) {
							// Only asks for confirmation; next with pendingAction 35 sends
							// setBlocked with true.
							pendingAction = 35;
							confirmMenu = new Menu(this, 22, "Block User", getMenuState());
							confirmMenu.setMessage("Kamu yakin untuk memblok "
									+ contactList.getTarget(contactList.getSelectedIndex()).getUsername() + " ?");
							setMenuState(22);
						} else if (action.equals("Tutup Chat")) {
							// A type 2 chat is left with request 753; other chats are closed
							// locally.
							if (contactList.getTarget(contactList.getSelectedIndex()).getType() == 2) {
								showProgress("Tinggalkan Room", 0, "Meninggalkan Group Chat...");
								serverConnection.sendRequest((short) 753, contactList.getTarget(contactList.getSelectedIndex())
										.getRoomName());
							} else {
								contactList.closeCurrentChat();
								setMenuState(0);
							}
						} else if (action.equals("Kirim Photo")) {
							actionMenu = new Menu(this, 28, "Kirim Photo", getMenuState());
							// pendingAction -1 makes the next command after capture or picking
							// send the image into the current chat.
							pendingAction = -1;
							actionMenu.addItem(-1, "Dari Kamera", DeviceCapabilities.cameraSupported() ? (byte) 1 : (byte) 2,
									null, -1);
							actionMenu.addItem(-1, "Dari Storage", DeviceCapabilities.storageSupported() ? (byte) 1 : (byte) 2,
									null, -1);
							actionMenu.addItem(-1, "Dari Scrapbook", (byte) 1, null, -1);
							setMenuState(28);
						}
						repaint();
						return;
					}
					case 30:
						showProgress("Tendang User", 0, "Meminta Tendangan...");
						serverConnection.kickUser(actionMenu.getLabel(actionMenu.getSelectedIndex()),
								contactList.getTarget(contactList.getSelectedIndex()).getRoomName());
						return;
					case 31:
						// The first row asks for a username (pendingAction 38). Any other row
						// opens a chat with a new Contact named after its label.
						if (actionMenu.getSelectedIndex() == 0) {
							showTextInput("Masukan Username", "", 320, TextField.ANY, 38);
						} else {
							newContact = new Contact(actionMenu.getLabel(actionMenu.getSelectedIndex()), 1, 1, 0);
							newContact.setField(57, actionMenu.getLabel(actionMenu.getSelectedIndex()));
							contactList.openChat(newContact, 1, 1);
							setMenuState(0);
							repaint();
						}
						return;
					case 32:
						showProgress("Ajak User", getMenuState(), "Mengajak user...");
						// For a room target the username argument is null; otherwise it is the
						// chat target's username.
						serverConnection.inviteUser(contactList.getTarget(contactList.getSelectedIndex()).getRoomName() != null
								? null : contactList.getTarget(contactList.getSelectedIndex()).getUsername(),
								actionMenu.getLabel(actionMenu.getSelectedIndex()),
								contactList.getTarget(contactList.getSelectedIndex()).getRoomName());
						return;
					case 33:
						// With pendingAction 44 the picked name is appended to the trimmed message
						// and the text box returns; otherwise the user's profile is requested.
						if (pendingAction == 44) {
							inputText = inputBox.getString().trim();
							inputBox.setString(inputText + " " + actionMenu.getLabel(actionMenu.getSelectedIndex()));
							menuState = 0;
							pendingAction = 7;
							display.setCurrent(inputBox);
						} else {
							showProgress("Tampilkan Profile", getMenuState(), "Retrieving Info...");
							serverConnection.requestUrl((byte) 2, actionMenu.getLabel(actionMenu.getSelectedIndex()));
						}
						return;
					case 35:
						if (pendingAction == 42) {
							currentForm = new MenuForm("Tambah mig33 kontak", 4, actionMenu.getLabel(actionMenu
									.getSelectedIndex()));
							screenState = 4;
							setMenuState(0);
						}
						repaint();
						return;
					case 36:
						// The selected row index (0 to 8) is stored as the chosen camera size.
						writeSetting(8, actionMenu.getSelectedIndex());
						setMenuState(actionMenu.getSelectedValue());
						repaint();
						return;
					case 38:
						// "Lanjut" closes the menu and reissues next. "Tutup Chat" and "Tutup
						// Jendela" close the menu and run close. Any other label does nothing.
						if (!actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Tutup Chat")
								&& !actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Tutup Jendela")) {
							if (actionMenu.getLabel(actionMenu.getSelectedIndex()).equals("Lanjut")) {
								setMenuState(0);
								commandAction(nextCommand, this);
							}
						} else {
							setMenuState(0);
							// "Tutup Jendela" runs the same path as pressing Close on the page.
							commandAction(closeCommand, this);
						}
						repaint();
						return;
					default:
						break;
					}
					// Menus without their own case fall through to this label dispatch, so the
					// label strings here must match those in buildMenus and the menus built above.
					if (label.compareTo("Chat") == 0) {
						int chatType = 1;
						selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
						actionMenu = new Menu(this, 25, "Chat", getMenuState());
						// Each available service is added; chatType ends as the last one added.
						// With more than one choice the menu opens. With one or none the chat
						// opens directly, using chatType 1 when nothing else matched. For example,
						// only the service with type 6 available opens chat type 6.
						if (selectedContact.username != null && selectedContact.mig33Presence != 99) {
							actionMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
						}
						if (msnChatEnabled && selectedContact.msnId != null && selectedContact.msnPresence != 99) {
							actionMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
							chatType = 4;
						}
						if (yahooChatEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
							actionMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
							chatType = 6;
						}
						if (gtalkChatEnabled && selectedContact.gtalkId != null && selectedContact.gtalkPresence != 99) {
							actionMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
							chatType = 8;
						}
						if (aimChatEnabled && selectedContact.aimId != null && selectedContact.aimPresence != 99) {
							actionMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
							chatType = 5;
						}
						if (actionMenu.size() > 1) {
							setMenuState(25);
						} else {
							contactList.openChat(selectedContact, chatType, 1);
						}
						repaint();
					} else if (label.compareTo("Kirim Surat") == 0) {
						selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
						// pendingAction 8 makes next send the typed text as message type 9 to the
						// contact's username.
						showTextInput("Tulis Pesan:", null, 320, TextField.ANY, 8);
						menuState = 0;
					} else if (label.compareTo("Tampilkan Profile") == 0) {
						String username = contactStore.getContact(contactStore.getSelectedPosition()).username;
						if (username == null) {
							return;
						}
						showProgress("Tampilkan Profile", getMenuState(), "Retrieving Info...");
						serverConnection.requestUrl((byte) 2, username);
					} else if (label.compareTo("Tampilkan Details") == 0) {
						selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
						currentForm = new MenuForm("Detail Kontak", 9, null);
						// Only text fields (type 0) are filled, matched by their label strings.
						for (int i = 0; i < currentForm.getItemCount(); i++) {
							if (currentForm.getItemType(i) == 0) {
								if (currentForm.getLabel(i).compareTo("Tampilan Nama") == 0) {
									currentForm.setValue(i, selectedContact.displayName);
								} else if (currentForm.getLabel(i).compareTo("Username mig33") == 0
										&& selectedContact.username != null) {
									currentForm.setValue(i, selectedContact.username);
								} else if (currentForm.getLabel(i).compareTo("Nomor HP") == 0) {
									currentForm.setValue(i, selectedContact.mobileNumber);
								} else if (currentForm.getLabel(i).compareTo("MSN Username") == 0) {
									currentForm.setValue(i, selectedContact.msnId);
								} else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
									currentForm.setValue(i, selectedContact.yahooId);
								} else if (currentForm.getLabel(i).compareTo("AIM Username") == 0) {
									currentForm.setValue(i, selectedContact.aimId);
								} else if (currentForm.getLabel(i).compareTo("Gtalk Username") == 0) {
									currentForm.setValue(i, selectedContact.gtalkId);
								}
							}
						}
						screenState = 9;
						setMenuState(0);
						repaint();
						return;
					} else if (label.compareTo("Sign In") == 0) {
						showProgress("Connect", getMenuState(), "Hubungkan ke " + getImTypeName());
						// imType 85, 86 and 88 map to service numbers 2, 4 and 3, and anything
						// else to 6 — the same mapping connectNextIm uses.
						serverConnection.sendRequest((short) 206, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6,
								1, showOfflineContacts);
					} else if (label.compareTo("Sign Out") == 0) {
						showProgress("Terputus", getMenuState(), "Terputus dari " + getImTypeName());
						serverConnection.sendRequest((short) 302, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6,
								-1, false);
					} else if (label.compareTo("Add/Edit IM") == 0) {
						loginPhase = 2;
						// Without loaded account details, request 905 fetches them first.
						// Otherwise form 22 opens with the stored field pair for the imType
						// (15/16, 18/19, 24/25 or 21/22), with null values shown as empty.
						if (imAccount == null) {
							showProgress("IM Details", getMenuState(), "Retrieving Info...");
							serverConnection.sendRequest((short) 905);
						} else {
							if (imType == 85) {
								currentForm = new MenuForm("Atur MSN", 22, "MSN");
								currentForm.setLoginFields(imAccount.getStringValue((short) 15) != null ? imAccount
										.getStringValue((short) 15) : "", imAccount.getStringValue((short) 16) != null
										? imAccount.getStringValue((short) 16) : "");
							} else if (imType == 86) {
								currentForm = new MenuForm("Atur Yahoo!", 22, "Yahoo!");
								currentForm.setLoginFields(imAccount.getStringValue((short) 18) != null ? imAccount
										.getStringValue((short) 18) : "", imAccount.getStringValue((short) 19) != null
										? imAccount.getStringValue((short) 19) : "");
							} else if (imType == 87) {
								currentForm = new MenuForm("Gtalk Setup", 22, "Google Talk");
								currentForm.setLoginFields(imAccount.getStringValue((short) 24) != null ? imAccount
										.getStringValue((short) 24) : "", imAccount.getStringValue((short) 25) != null
										? imAccount.getStringValue((short) 25) : "");
							} else if (imType == 88) {
								currentForm = new MenuForm("AIM Setup", 22, "AIM");
								currentForm.setLoginFields(imAccount.getStringValue((short) 21) != null ? imAccount
										.getStringValue((short) 21) : "", imAccount.getStringValue((short) 22) != null
										? imAccount.getStringValue((short) 22) : "");
							}
							screenState = 22;
							setMenuState(0);
							repaint();
						}
					} else if (label.compareTo("Buka Room Chat") == 0) {
						searchRoomName = null;
						// Opening rooms clears the old list and searches with the recent names
						// attached.
						roomList.removeAllElements();
						showProgress("Room Chat", 0, "Retrieving...");
						serverConnection.searchRooms(null, -1, readRecentNames());
					} else if (label.compareTo("Buka Mail") == 0) {
						startPhotoUpload(mailUrl, null, 48);
						repaint();
					} else if (label.compareTo("Expand") == 0) {
						synchronized (contactStore) {
							contactStore.setCollapsed(false, contactStore.getSelectedPosition());
						}
						setMenuState(0);
						repaint();
					} else if (label.compareTo("Collapse") == 0) {
						// Collapse also refreshes the visible rows; expand only changes the flag
						// under the store lock.
						contactStore.setCollapsed(true, contactStore.getSelectedPosition());
						contactStore.updateView(true);
						setMenuState(0);
						repaint();
					} else if (label.compareTo("Hapus Kontak") == 0) {
						pendingAction = 21;
						selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
						confirmMenu = new Menu(this, 22, "Hapus Kontak", getMenuState());
						// An extra sentence is added when the contact has any IM id, since
						// removing it affects those entries too. Next with pendingAction 21 sends
						// request 406.
						confirmMenu.setMessage("Kamu akan menghapus \"" + selectedContact.displayName + "\" dari list kontakmu."
								+ (selectedContact.msnId == null && selectedContact.yahooId == null
										&& selectedContact.aimId == null && selectedContact.gtalkId == null ? ""
										: "Ini juga akan menghapus kontak dari IM desktop kamu."));
						setMenuState(22);
						repaint();
					} else if (label.compareTo("Hapus Group") == 0) {
						selectedGroup = contactStore.getContact(contactStore.getSelectedPosition());
						// A group can be deleted only when it has no members and is not the last
						// group. Next with pendingAction 22 sends request 409.
						if (selectedGroup.memberCount == 0) {
							if (contactStore.getGroups().size() > 1) {
								pendingAction = 22;
								confirmMenu = new Menu(this, 22, "Hapus Group", getMenuState());
								confirmMenu.setMessage("Kamu akan menghapus group \"" + selectedGroup.groupName
										+ "\" dari list kontakmu.");
								setMenuState(22);
							} else {
								showAlert("Kamu harus memiliki paling sedikit satu group.", pendingAction, "Peringatan", 2,
										screenState, 21);
							}
						} else {
							showAlert("Group harus kosong dan harus tidak berisi kontak yang tersembunyi.", pendingAction,
									"Peringatan", 2, screenState, 21);
						}
						repaint();
					} else if (label.compareTo("Keluar") == 0) {
						showProgress("Logout", 0, "Logging Out...");
						serverConnection.sendRequest((short) 300);
					} else if (label.compareTo("Tentang mig33") == 0) {
						screenState = 1;
						setMenuState(0);
						repaint();
					} else if (label.compareTo("Buat Panggilan") == 0) {
						// Form 17 opens prefilled: the destination comes from a contact row's
						// mobile number and the origin from myNumber. When the destination was
						// filled, the selection moves to the first type 5 item after the origin
						// field. Without an active account, a reminder with pendingAction 23 leads
						// to screen 41.
						if (accountActive) {
							boolean numberFilled = false;
							screenState = 17;
							setMenuState(0);
							currentForm = new MenuForm("Buat Panggilan", 17, null);
							Contact selected = contactStore.getContact(contactStore.getSelectedPosition());
							for (int i = 0; i < currentForm.getItemCount(); i++) {
								if (currentForm.getItemType(i) == 0) {
									if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Nomor Tujuan")) {
										if (selected.type == 1 && selected.mobileNumber != null) {
											currentForm.setValue(i, selected.mobileNumber);
											numberFilled = true;
										}
									} else if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Nomor Asal")) {
										currentForm.setValue(i, myNumber);
										if (numberFilled) {
											// move the selection to the next button
											for (; currentForm.getItemType(i) != 5; i++) {
											}
											currentForm.selectIndex(i);
										}
									}
								}
							}
						} else {
							waitingForAccount = true;
							confirmMenu = new Menu(this, 22, "Info", getMenuState());
							confirmMenu.setMessage("Kamu harus mengaktifkan accountmu terlebih dahulu.");
							setMenuState(22);
							pendingAction = 23;
						}
						repaint();
					} else if (label.compareTo("Tambah Kontak") == 0) {
						screenState = 3;
						setMenuState(0);
						repaint();
					} else if (label.compareTo("Ajak Temen") == 0) {
						screenState = 23;
						setMenuState(0);
						repaint();
					} else if (label.compareTo("ScrapbookKu") == 0) {
						if (scrapbookUrl == null) {
							showProgress("ScrapbookKu", getMenuState(), "Retrieving Info...");
							serverConnection.requestUrl((byte) 1, null);
						} else {
							startPhotoUpload(scrapbookUrl, null, 48);
							repaint();
						}
					} else if (label.compareTo("Komunitas mig33") == 0) {
						if (communityUrl == null) {
							showProgress("Komunitas mig33", getMenuState(), "Retrieving Info...");
							serverConnection.requestUrl((byte) 5, null);
						} else {
							startPhotoUpload(communityUrl, null, 48);
							repaint();
						}
					} else if (label.compareTo("Tambah Group") != 0 && label.compareTo("Ganti nama Group") != 0) {
						if (label.compareTo("Kirim SMS") == 0) {
							// SMS takes two boxes: the text with action 1, then the number with
							// action 2, prefilled when a contact row is selected.
							if (accountActive) {
								pendingAction = 1;
								selectedContact = null;
								selectedGroup = null;
								if (contactStore.getContact(contactStore.getSelectedPosition()).type == 1) {
									selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
								}
								setMenuState(0);
								showTextInput("Pesan SMS:", "", 160, TextField.ANY, 1);
							} else {
								waitingForAccount = true;
								pendingAction = 23;
								confirmMenu = new Menu(this, 22, "Info", getMenuState());
								confirmMenu.setMessage("Kamu harus mengaktifkan accountmu terlebih dahulu.");
								setMenuState(22);
								repaint();
							}
						} else if (label.compareTo("Pengaturan") == 0) {
							setMenuState(3);
							settingsMenu.refresh();
							// Refresh runs before the connection row is updated so the live type
							// is shown.
							settingsMenu.updateItem(3, -1, "Koneksi skarang.", (byte) 2,
									Main.connectionType == Main.httpConnection ? "HTTP" : "TCP", -1, null);
							repaint();
						} else if (label.compareTo("Move to Group") == 0) {
							selectedContact = contactStore.getContact(contactStore.getSelectedPosition());
							showGroupPicker("Tambah ke Group", getMenuState());
							setMenuState(8);
							repaint();
						} else if (label.compareTo("Atur Kehadiran") == 0) {
							actionMenu = new Menu(this, 9, "Kehadiran", 0);
							actionMenu.addItem(8, "Online", (byte) 1, null, 1);
							actionMenu.addItem(9, "Pergi", (byte) 1, null, 4);
							actionMenu.addItem(10, "Sibuk", (byte) 1, null, 3);
							actionMenu.addItem(11, "Terlihat Offline", (byte) 1, null, 99);
							setMenuState(9);
							repaint();
						} else if (label.compareTo("IM Lainnya") == 0) {
							showImList();
							repaint();
						} else if (label.compareTo("Simpan Password") == 0) {
							// Toggles setting 1, then reads it back to set the row's ON/OFF label.
							writeSetting(1, readSetting(1) == 1 ? 0 : 1);
							settingsMenu.updateItem(0, -1, "Simpan Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1,
									null);
							setMenuState(3);
							repaint();
						} else if (label.compareTo("Suara") == 0) {
							writeSetting(2, readSetting(2) == 1 ? 0 : 1);
							settingsMenu.updateItem(1, -1, "Suara", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1, null);
							setMenuState(3);
							repaint();
						} else if (label.compareTo("Emoticons") == 0) {
							emoticonsEnabled = emoticonsEnabled == 1 ? 0 : 1;
							writeSetting(11, emoticonsEnabled);
							settingsMenu.updateItem(4, -1, "Emoticons", (byte) 1, emoticonsEnabled == 1 ? "ON" : "OFF", -1,
									null);
							setMenuState(3);
							repaint();
						} else if (label.compareTo("Bersihkan Cache") == 0) {
							showProgress("Bersihkan Cache", getMenuState(), "Memproses...");
							// The worker clears the cache, then refreshes the progress menu and
							// returns to settings menu 3.
							clearCacheRequested = true;
							repaint();
						} else if (label.compareTo("AccountKu") == 0) {
							if (accountUrl == null) {
								showProgress("AccountKu", getMenuState(), "Retrieving Info...");
								serverConnection.requestUrl((byte) 4, null);
							} else {
								startPhotoUpload(accountUrl, null, 48);
								repaint();
							}
						} else if (label.compareTo("ProfileKu") == 0) {
							if (profileUrl == null) {
								showProgress("ProfileKu", getMenuState(), "Retrieving Info...");
								serverConnection.requestUrl((byte) 3, null);
							} else {
								startPhotoUpload(profileUrl, null, 48);
								repaint();
							}
						} else if (label.compareTo("Hapus IM") == 0) {
							pendingAction = 30;
							// Back on this confirmation returns to menu 24. Next with
							// pendingAction 30 blanks the IM's two account fields and saves the
							// profile.
							confirmMenu = new Menu(this, 22, "Hapus IM", 24);
							confirmMenu.setMessage("Menghapus " + getImTypeName() + " smua IM akan di hapus" + getImTypeName()
									+ " contacts as well as your login details for that messenger.");
							setMenuState(22);
							repaint();
						} else if (label.compareTo("Blocked Users") == 0) {
							showProgress("Blocked Users", getMenuState(), "Retrieving...");
							serverConnection.requestBlockedUsers();
						} else if (label.compareTo("Kamera Settings") == 0 || label.compareTo("Kamera Retest") == 0) {
							if (label.compareTo("Kamera Retest") == 0) {
								// Clearing setting 9 makes the calibration below run again.
								writeSetting(9, 0);
							}
							cameraTestStep = 1;
							if (readSetting(9) == 0) {
								// the worker thread runs the camera calibration
								cameraTesting = true;
								actionMenu = new Menu(this, 40, "Kamera Settings", 3);
								// Example: step 1 shows "Silahkan tunggu.. 10%".
								actionMenu.setMessage("Silahkan tunggu.. " + cameraTestStep * 10 + "%");
								setMenuState(40);
								// Wakes run() from its idle wait so calibration starts at once.
								synchronized (this) {
									try {
										notify();
									} catch (Exception ignore) {
									}
								}
							} else {
								showCameraSettings();
								repaint();
							}
						}
					} else {
						if (label.compareTo("Tambah Group") == 0) {
							// Action 0 creates a group and action 10 renames selectedGroup; both
							// read the name from the text box on next.
							pendingAction = 0;
						} else if (label.compareTo("Ganti nama Group") == 0) {
							pendingAction = 10;
							selectedGroup = contactStore.getContact(contactStore.getSelectedPosition());
						}
						setMenuState(0);
						showTextInput(label.equals("Tambah Group") ? "Nama Group" : "Nama Group Baru", "", 320, TextField.ANY,
								pendingAction);
					}
				}
			} else {
				// Submits the upload page while a send is in progress.
				photoSender.submit();
				sendInProgress = false;
				repaint();
			}
		} else if (c == writeCommand) {
			pendingAction = 7;
			setMenuState(0);
			// The message box gets send, back and insert emoticon, plus insert username for type 2
			// and type 3 targets. pendingAction 7 makes send deliver the message.
			inputBox = new TextBox("", "", 320, TextField.ANY);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(backCommand);
			inputBox.addCommand(insertEmoticonCommand);
			if (contactList.getTarget(contactList.getSelectedIndex()).getType() == 2
					|| contactList.getTarget(contactList.getSelectedIndex()).getType() == 3)
				inputBox.addCommand(insertUsernameCommand);
			inputBox.setCommandListener(this);
			inputBox.setTitle("Tulis Pesan:");
			display.setCurrent(inputBox);
			defaultCommand = sendCommand;
		} else if (c == nextCommand || c == sendCommand) {
			// Next and send branch in three ways: an open menu acts by pendingAction, the text box
			// by pendingAction, and otherwise the current screen decides.
			if (menuState > 0) {
				switch (pendingAction) {
				case 12:
				case 16:
					setMenuState(0);
					// Both close the menu; action 12 also returns to the login screen.
					if (pendingAction == 12) {
						screenState = 15;
					}
					break;
				case 14:
					// The announcement has been acknowledged, so login continues with the IM
					// stage.
					announcement = null;
					setMenuState(0);
					pendingAction = 0;
					advanceLogin(3);
					break;
				case 15:
					// Sends request 205 with the number typed, but only when the box is not empty.
					if (hasInputText()) {
						trimTrailingNull();
						showProgress("Kirim ulang Kode", 0, "Meminta Kode Aktivasi...");
						serverConnection.sendRequest((short) 205, inputBox.getString());
					}
					return;
				case 18:
					// During login the reminder continues at stage 1; opened from a menu, it
					// returns to the contact list.
					if (!waitingForAccount) {
						advanceLogin(1);
						break;
					}
					waitingForAccount = false;
					screenState = 10;
					setMenuState(0);
					break;
				case 19:
					setMenuState(3);
					break;
				case 20:
					setMenuState(0);
					advanceLogin(1);
					break;
				case 21:
					showProgress("Hapus Kontak", 0, "Memproses...");
					serverConnection.sendRequest((short) 406, selectedContact.contactId);
					return;
				case 22:
					showProgress("Hapus Group", 0, "Memproses...");
					serverConnection.sendRequest((short) 409, selectedGroup.groupId);
					return;
				case 23:
					screenState = 41;
					setMenuState(0);
					break;
				case 29:
					showProgress("Buat Panggilan", 0, "Meminta Panggilan Balik...");
					// Pending call request, mode 0, using inputText and recipientText; the form
					// path sends mode 1.
					serverConnection.requestCall(inputText, recipientText, 0);
					break;
				case 30:
					// Removing an IM saves empty strings in its two account fields and sets
					// loginPhase 3.
					loginPhase = 3;
					if (imAccount == null)
						imAccount = new ProfileRecord((short) 906);
					if (imType == 85) {
						showProgress("Hapus IM", getMenuState(), "Hapus MSN...");
						imAccount.addField(new ProfileField((short) 15, ""));
						imAccount.addField(new ProfileField((short) 16, ""));
					} else if (imType == 86) {
						showProgress("Hapus IM", getMenuState(), "Hapus YAHOO...");
						imAccount.addField(new ProfileField((short) 18, ""));
						imAccount.addField(new ProfileField((short) 19, ""));
					} else if (imType == 88) {
						showProgress("Hapus IM", getMenuState(), "Hapus AIM...");
						imAccount.addField(new ProfileField((short) 21, ""));
						imAccount.addField(new ProfileField((short) 22, ""));
					} else if (imType == 87) {
						showProgress("Hapus IM", getMenuState(), "Hapus GTalk...");
						imAccount.addField(new ProfileField((short) 24, ""));
						imAccount.addField(new ProfileField((short) 25, ""));
					}
					serverConnection.saveProfile();
					break;
				case 35:
					showProgress("Block User", 29, "Memproses...");
					serverConnection.setBlocked(contactList.getTarget(contactList.getSelectedIndex()).getUsername(), true);
					break;
				case 38:
					if (hasInputText()) {
						// The typed username is lowercased before the chat opens.
						newContact = new Contact(inputBox.getString().toLowerCase(), 1, 1, 0);
						newContact.setField(57, inputBox.getString().toLowerCase());
						contactList.openChat(newContact, 1, 1);
						display.setCurrent(this);
					}
					break;
				case 43:
					// Restores the menu state stored as the info alert's selected value.
					setMenuState(announcementMenu.getSelectedValue());
					break;
				case 46:
					setMenuState(0);
					// Closes the menu, then reruns next without it, so the screen-based branch
					// below handles it.
					commandAction(nextCommand, this);
					break;
				default:
					break;
				}
				repaint();
			} else if (display.getCurrent() == inputBox) {
				switch (pendingAction) {
				case 0:
				case 8:
				case 10:
					// Empty input does nothing and leaves the text box on screen.
					if (hasInputText()) {
						if (pendingAction == 0) {
							showProgress("Tambah Group", 0, "Memproses...");
							serverConnection.createGroup(inputBox.getString());
						} else if (pendingAction == 10) {
							showProgress("Update", 0, "Memproses...");
							serverConnection.renameGroup(inputBox.getString(), selectedGroup.groupId);
						} else if (pendingAction == 8) {
							showProgress("Kirim Surat", 0, "Memproses...");
							serverConnection.sendMessage((short) 9, selectedContact.username, selectedContact.contactId,
									inputBox.getString(), null, (short) 1);
						}
					}
					return;
				case 1:
					// Keeps the SMS text, then asks for the number, prefilled with the selected
					// contact's mobile when there is one.
					inputText = inputBox.getString();
					showTextInput("Nomor HP", selectedContact != null && selectedContact.mobileNumber != null
							? selectedContact.mobileNumber : "", 320, TextField.PHONENUMBER, 2);
					return;
				case 2:
					if (hasInputText()) {
						trimTrailingNull();
						showProgress("SMS", 0, "Mengirim SMS...");
						// SMS goes out as message type 2 to the typed number with the stored text.
						serverConnection.sendMessage((short) 2, inputBox.getString(), -1, inputText, null, (short) 1);
					}
					return;
				case 4:
					if (hasInputText()) {
						trimTrailingNull();
						inputText = inputBox.getString();
						showTextInput("Tampilan Nama", "", 320, TextField.ANY, 5);
					}
					return;
				case 5:
					// With more than one group, menu 8 opens and the finish command adds the
					// contact using the number still in inputBox. Otherwise it is added at once to
					// the only group.
					if (showGroupPicker("Tambah ke Group", getMenuState()) > 1) {
						setMenuState(8);
						break;
					}
					showProgress("Tambah Kontak", 0, "Memproses...");
					serverConnection.addContact(inputBox.getString(), inputText, null, null, null, null, null,
							groupPickMenu.getValue(0), false);
					return;
				case 6:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27:
					// Writes the edited value back into the selected form field; a box titled
					// "Username" is lowercased first.
					if (inputBox.getTitle().equals("Username")) {
						currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
						break;
					}
					trimTrailingNull();
					currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
					break;
				case 7: {
					// Text starting with '/' is not echoed locally. The message is routed by room
					// name first, then cid, then username. An empty message keeps the text box
					// open.
					String message = inputBox.getString().trim();
					if (message.length() > 0) {
						synchronized (contactList) {
							activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
							// Echo the message back to the screen
							if (!message.startsWith("/")) {
								activeChatTarget.addMessage(0, ServerConnection.savedLogin[0], message,
										chatPanel.encodeText(message), (short) 1);
							}
							if (activeChatTarget.getRoomName() != null) {
								serverConnection.sendRoomMessage((short) activeChatTarget.getImType(),
										activeChatTarget.getRoomName(), message, activeChatTarget.getType(), null, (short) 1);
							} else if (activeChatTarget.getCid() != -1) {
								serverConnection.sendMessage((short) activeChatTarget.getImType(),
										activeChatTarget.getAccountName(), activeChatTarget.getCid(), message, null, (short) 1);
							} else if (activeChatTarget.getUsername() != null) {
								serverConnection.sendMessage((short) activeChatTarget.getImType(),
										activeChatTarget.getUsername(), -1, message, null, (short) 1);
							}
						}
						screenState = 6;
						break;
					}
					return;
				}
				case 13:
					if (hasInputText()) {
						showProgress("Authenticate Account", 0, "Memproses...");
						serverConnection.sendRequest((short) 204, inputBox.getString());
					}
					break;
				case 31:
					if (hasInputText()) {
						showProgress("Tambah Kontak", 0, "Memproses...");
						// The selected form label decides which addContact argument position
						// receives the trimmed id.
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
							serverConnection.addContact(null, null, null, null, inputBox.getString().trim(), null, null, -1,
									false);
						} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) {
							serverConnection.addContact(null, null, null, null, null, inputBox.getString().trim(), null, -1,
									false);
						} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
							serverConnection.addContact(null, null, null, null, null, null, inputBox.getString().trim(), -1,
									false);
						} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
							serverConnection.addContact(null, null, null, inputBox.getString().trim(), null, null, null, -1,
									false);
						}
					}
					return;
				case 47:
					photoSender.setCaption(inputBox.getString());
					break;
				case 50:
					// The two username fields are stored lowercased; every other field is stored
					// as typed.
					if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("Username mig33")
							&& !currentForm.getLabel(currentForm.getSelectedIndex()).equals("Username penerima")) {
						currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
						break;
					}
					currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
					break;
				default:
					break;
				}
				display.setCurrent(this);
				repaint();
			} else {
				switch (screenState) {
				case 3:
				case 4:
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 30:
				case 34:
				case 40:
				case 41:
					// Prepared before the checks so a failed field can put its message in it.
					errorMenu = new Menu(this, 21, "Kesalahan", 0);
					if (currentForm.getLabel(currentForm.getSelectedIndex()).compareTo("Help?") == 0) {
						// Help codes differ by screen: 4 for 17, 5 for 30, 2 for 11, 1 for 34.
						if (screenState == 17) {
							showProgress("Buat Panggilan", 0, "Retrieving help...");
							serverConnection.requestHelp(4);
						} else if (screenState == 30) {
							showProgress("Pendaftaran", 0, "Retrieving help...");
							serverConnection.requestHelp(5);
						} else if (screenState == 11) {
							showProgress("Buat Room", 0, "Retrieving help...");
							serverConnection.requestHelp(2);
						} else if (screenState == 34) {
							showProgress("Cari Room", 0, "Retrieving help...");
							serverConnection.requestHelp(1);
						}
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("mig33")) {
						screenState = 4;
					} else {
						// These buttons open a text box instead of submitting: the phone number
						// (action 4), the IM usernames (action 31) and the activation code (action
						// 13).
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Nomor HP")
								&& currentForm.getItemType(currentForm.getSelectedIndex()) == 5) {
							showTextInput("Nomor HP", "", 320, TextField.PHONENUMBER, 4);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
							showTextInput("MSN Username", "", 320, TextField.ANY, 31);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
							showTextInput("AIM Username", "", 320, TextField.ANY, 31);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
							showTextInput("Gtalk Username", "", 320, TextField.ANY, 31);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!") && screenState == 3) {
							showTextInput("Yahoo! ID", "", 320, TextField.ANY, 31);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Tipe Koneksi")) {
							connectionTypeChosen = true;
							screenState = 42;
							repaint();
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Masukan Kode")) {
							showTextInput("Masukan Kode", "", 320, TextField.NUMERIC, 13);
							return;
						}
						if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Kirim ulang Kode")) {
							screenState = 40;
						} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Ingatkan nanti")) {
							// "Ingatkan nanti" continues login at stage 2 during login; otherwise
							// it returns to the contact list.
							if (!waitingForAccount)
								advanceLogin(2);
							else {
								waitingForAccount = false;
								screenState = 10;
							}
						} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Lupa Detail")) {
							screenState = 14;
						} else if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("Daftar")) {
							// collect and validate the form fields
							formValid = true;
							shareMobile = false;
							loginUsername = password = phoneNumber = destinationNumber = originNumber = roomName = mig33Username = displayName = msnUsername = aimUsername = yahooId = gtalkUsername = serverHost = serverPort = fieldName = fieldValue = null;
							fieldHasValue = false;
							for (int i = 0; i < currentForm.getItemCount(); i++) {
								fieldName = currentForm.getLabel(i);
								fieldValue = currentForm.getValue(i);
								fieldHasValue = fieldValue != null && fieldValue.length() > 0;
								// Type 0 items are text fields, type 1 items are checked only for
								// the label "Password", and type 6 items are checkboxes.
								if (currentForm.getItemType(i) == 0) {
									if (fieldName.equals("Username") || fieldName.equals("Username penerima")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										loginUsername = currentForm.getValue(i);
										if (screenState == 15)
											mig33Username = fieldValue;
									} else if (fieldName.equals("Tampilan Nama") || fieldName.equals("Nama kamu")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										displayName = fieldValue;
									} else if (fieldName.equals("Username mig33")) {
										// "Username mig33" and "Nomor HP" are optional only on the
										// details screen 9.
										if (fieldHasValue)
											mig33Username = fieldValue;
										else if (screenState != 9) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
									} else if (fieldName.equals("MSN Username")) {
										if (fieldHasValue)
											msnUsername = fieldValue;
									} else if (fieldName.equals("AIM Username")) {
										if (fieldHasValue)
											aimUsername = fieldValue;
									} else if (fieldName.equals("Gtalk Username")) {
										if (fieldHasValue)
											gtalkUsername = fieldValue;
									} else if (fieldName.equals("Yahoo! ID")) {
										if (fieldHasValue)
											yahooId = fieldValue;
									} else if (fieldName.equals("Password")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										password = fieldValue;
									} else if (fieldName.equals("Nomor HP")) {
										if (fieldHasValue) {
											phoneNumber = fieldValue;
										} else if (screenState != 9) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
									} else if (fieldName.equals("Nomor Tujuan")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										destinationNumber = fieldValue;
									} else if (fieldName.equals("Nomor Asal")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										originNumber = fieldValue;
									} else if (fieldName.equals("Nama Room") || fieldName.equals("Nama room baru")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										roomName = fieldValue;
									} else if (fieldName.equals("Server")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										serverHost = fieldValue;
									} else if (fieldName.equals("Port")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										serverPort = fieldValue;
									}
								} else if (currentForm.getItemType(i) == 1) {
									if (fieldName.equals("Password")) {
										if (!fieldHasValue) {
											formValid = false;
											errorMenu.setMessage(fieldName + " diperlukan.");
											break;
										}
										password = fieldValue;
										if (screenState == 15)
											password = fieldValue;
									}
								} else if (currentForm.getItemType(i) == 6) {
									// "TC" must be checked. The save-password and invisible
									// checkboxes write settings 1 and 13. Any other checkbox
									// writes an IM setting by its label (4, 5, 7, 3), or setting
									// 6, which also updates showOfflineContacts.
									if (currentForm.getValue(i).equals("TC")) {
										if (!currentForm.isChecked(i)) {
											formValid = false;
											errorMenu.setMessage("Kamu harus setuju dengan terms dan kondisi-kondisi.");
											break;
										}
									} else if (currentForm.getValue(i).equals("Share Mobile")) {
										shareMobile = currentForm.isChecked(i);
									} else if (currentForm.getValue(i).equals("Simpan Password")) {
										writeSetting(1, currentForm.isChecked(i) ? 1 : 0);
										settingsMenu.updateItem(0, -1, "Simpan Password", (byte) 1,
												readSetting(1) == 1 ? "ON" : "OFF", -1, null);
									} else if (currentForm.getValue(i).equals("Sign in as Invisible")) {
										writeSetting(13, currentForm.isChecked(i) ? 1 : 0);
									} else {
										int setting;
										if (currentForm.getLabel(i).equals("MSN")) {
											setting = 4;
										} else if (currentForm.getLabel(i).equals("Yahoo!")) {
											setting = 5;
										} else if (currentForm.getLabel(i).equals("AIM")) {
											setting = 7;
										} else if (currentForm.getLabel(i).equals("Google Talk")) {
											setting = 3;
										} else
											setting = 6;
										writeSetting(setting, currentForm.isChecked(i) ? 1 : 0);
										if (currentForm.getLabel(i).equals("Tampilkan kontak offline")) {
											showOfflineContacts = currentForm.isChecked(i);
										}
									}
								}
							}
							if (formValid) {
								switch (screenState) {
								case 4:
									// inputText and waitingForAccount keep the username and
									// share-mobile choice for the finish command if the group
									// picker opens.
									inputText = mig33Username;
									waitingForAccount = shareMobile;
									if (showGroupPicker("Tambah ke Group", getMenuState()) > 1) {
										setMenuState(8);
										repaint();
										break;
									}
									showProgress("Tambah Kontak", 0, "Memproses...");
									serverConnection.addContact(null, null, mig33Username, null, null, null, null,
											groupPickMenu.getValue(0), shareMobile);
									break;
								case 9:
									showProgress("Pembaharuan Detail", 0, "Memproses...");
									serverConnection.updateContact(displayName, phoneNumber, mig33Username, msnUsername, yahooId,
											aimUsername, gtalkUsername, selectedContact.contactId, selectedContact.groupId);
									break;
								case 11:
									showProgress("Buat Room", 0, "Memproses...");
									serverConnection.sendRequest((short) 705, roomName);
									break;
								case 13:
									// A manual connection switches to TCP with the entered host
									// and port, then sends request 2 to test it.
									Main.connectionType = Main.tcpConnection;
									ServerConfig.host = serverHost;
									ServerConfig.port = serverPort;
									showProgress("Ping", 0, "Mencoba Koneksi...");
									serverConnection.sendRequest((short) 2);
									break;
								case 14:
									showProgress("Lupa Detail", 0, "Meminta Info...");
									serverConnection.requestForgotDetails(phoneNumber);
									break;
								case 15:
									showProgress("Login", 0, "Menghubungkan...");
									serverConnection.login(mig33Username, password);
									break;
								case 17:
									showProgress("Buat Panggilan", 0, "Retrieving Info...");
									serverConnection.requestCall(originNumber, destinationNumber, 1);
									break;
								case 22:
									// Each imType saves its login name, password and a byte 0 in
									// its own three profile fields.
									if (imAccount == null)
										imAccount = new ProfileRecord((short) 906);
									if (imType == 85) {
										showProgress("Atur MSN", getMenuState(), "Memproses...");
										imAccount.addField(new ProfileField((short) 15, loginUsername));
										imAccount.addField(new ProfileField((short) 16, password));
										imAccount.addField(new ProfileField((short) 17, (byte) 0));
									} else if (imType == 86) {
										showProgress("Atur Yahoo!", getMenuState(), "Memproses...");
										imAccount.addField(new ProfileField((short) 18, loginUsername));
										imAccount.addField(new ProfileField((short) 19, password));
										imAccount.addField(new ProfileField((short) 20, (byte) 0));
									} else if (imType == 87) {
										showProgress("Gtalk Setup", getMenuState(), "Memproses...");
										imAccount.addField(new ProfileField((short) 24, loginUsername));
										imAccount.addField(new ProfileField((short) 25, password));
										imAccount.addField(new ProfileField((short) 26, (byte) 0));
									} else if (imType == 88) {
										showProgress("AIM Setup", getMenuState(), "Memproses...");
										imAccount.addField(new ProfileField((short) 21, loginUsername));
										imAccount.addField(new ProfileField((short) 22, password));
										imAccount.addField(new ProfileField((short) 23, (byte) 0));
									}
									serverConnection.saveProfile();
									break;
								case 23:
									showProgress("Ajak Temen", 0, "Memproses...");
									serverConnection.inviteFriend(phoneNumber, displayName);
									break;
								case 30:
									showProgress("Pendaftaran", 0, "Mendaftarkan User...");
									serverConnection.registerUser(loginUsername, password, phoneNumber);
									break;
								case 34:
									actionMenu = null;
									// The term is remembered so the next and previous page items
									// repeat the same search.
									searchRoomName = roomName;
									showProgress("Cari Room", 0, "Retrieving Info...");
									serverConnection.searchRooms(roomName, -1, null);
									break;
								case 40:
									showProgress("Kirim ulang Kode", 0, "Memproses...");
									serverConnection.sendRequest((short) 205, phoneNumber);
									break;
								default:
									break;
								}
							} else {
								setMenuState(21);
							}
						} else {
							screenState = 30;
						}
					}
					repaint();
					break;
				case 8:
					// Accept reads the group-start checkboxes "Tambah ke Daftar Kontak" and "Share
					// Mobile", then opens the group picker or accepts into the only group. Reject
					// sends request 414 with the name. "Tampilkan User" opens the request's page.
					if (popupForm.getLabel(popupForm.getSelectedIndex()).equals("Ijinkan")) {
						waitingForAccount = true;
						shareMobileFlag = true;
						for (int i = 0; i < popupForm.getItemCount(); i++) {
							if (popupForm.getItemType(i) == 6 && popupForm.isGroupStart(i)) {
								if (popupForm.getValue(i).equals("Tambah ke Daftar Kontak")) {
									if (!popupForm.isChecked(i)) {
										waitingForAccount = false;
									}
								} else if (popupForm.getValue(i).equals("Share Mobile") && !popupForm.isChecked(i)) {
									shareMobileFlag = false;
								}
							}
						}
						if (showGroupPicker("Tambah ke Group", getMenuState()) > 1) {
							setMenuState(8);
							display.setCurrent(this);
							repaint();
						} else {
							showProgress("Terima Kontak", 0, "Memproses...");
							synchronized (pendingRequests) {
								requestResult = (String[]) pendingRequests.firstElement();
								serverConnection.acceptContact(requestResult[0], waitingForAccount, shareMobileFlag,
										groupPickMenu.getValue(0));
							}
						}
					} else if (popupForm.getLabel(popupForm.getSelectedIndex()).equals("Tolak")) {
						showProgress("Permintaan Kontak", 0, "Memproses...");
						synchronized (pendingRequests) {
							String[] params = (String[]) pendingRequests.firstElement();
							serverConnection.sendRequest((short) 414, params[0]);
						}
					} else if (popupForm.getLabel(popupForm.getSelectedIndex()).equals("Tampilkan User")) {
						synchronized (pendingRequests) {
							startPhotoUpload(((String[]) pendingRequests.firstElement())[1], null, 48);
						}
						repaint();
					}
					break;
				case 42:
					// "Manual" opens form 13. HTTP is stored in setting 10; the other choice sets
					// TCP without storing it. Both then send request 2.
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Manual")) {
						screenState = 13;
						repaint();
						return;
					}
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("HTTP")) {
						Main.connectionType = Main.httpConnection;
						writeSetting(10, Main.connectionType);
					} else {
						Main.connectionType = Main.tcpConnection;
					}
					showProgress("Koneksi", 0, "Menghubungkan...");
					serverConnection.sendRequest((short) 2);
					break;
				case 43:
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Login")) {
						screenState = 15;
					} else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Pendaftaran")) {
						screenState = 30;
					}
					repaint();
					break;
				case 44:
				case 46:
				case 48:
					// The page selection's first element decides the action: "2" sends element 1
					// into the chat as type 5, "0" and "1" load the page element 1 with action
					// element 2, "4" hands element 1 to the platform and exits, and anything else
					// opens the photo source menu with pendingAction 26.
					uploadResult = photoSender.getSelection();
					if (uploadResult != null) {
						if (uploadResult[0].equals("2")) {
							synchronized (contactList) {
								activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
								activeChatTarget.addMessage(0, ServerConnection.savedLogin[0], "Pengiriman Photo dalam proses...",
										null, (short) 1);
								if (activeChatTarget.getCid() != -1) {
									serverConnection.sendMessage((short) activeChatTarget.getImType(),
											activeChatTarget.getAccountName(), activeChatTarget.getCid(), uploadResult[1], null,
											(short) 5);
								} else if (activeChatTarget.getRoomName() != null) {
									serverConnection.sendRoomMessage((short) activeChatTarget.getImType(),
											activeChatTarget.getRoomName(), uploadResult[1], activeChatTarget.getType(), null,
											(short) 5);
								}
							}
							screenState = 6;
						} else if (!uploadResult[0].equals("0") && !uploadResult[0].equals("1")) {
							if (uploadResult[0].equals("4")) {
								try {
									midlet.platformRequest(uploadResult[1]);
									midlet.exitApp();
								} catch (Exception e) {
									showAlert("Unable to invoke native browser: " + e.getMessage(), pendingAction, "Kesalahan",
											0, screenState, 21);
								}
							} else {
								actionMenu = new Menu(this, 28, "Upload Photos", getMenuState());
								pendingAction = 26;
								actionMenu.addItem(-1, "Dari Kamera", DeviceCapabilities.cameraSupported() ? (byte) 1
										: (byte) 2, null, -1);
								actionMenu.addItem(-1, "Dari Storage", DeviceCapabilities.storageSupported() ? (byte) 1
										: (byte) 2, null, -1);
								setMenuState(28);
							}
						} else {
							startPhotoUpload(uploadResult[1], uploadResult[2], 48);
						}
					}
					repaint();
					break;
				case 45:
				case 47:
					// While browsing, next opens the selected entry. Otherwise pendingAction -1
					// sends the image into the chat as type 2, and 26 uploads it with the page
					// type from the current selection (3 counts as 1) and returns to the upload
					// page.
					if (screenState == 47 && storagePicker.state == 0) {
						storagePicker.openSelected();
						break;
					}
					if (pendingAction == -1) {
						synchronized (contactList) {
							activeChatTarget = contactList.getTarget(contactList.getSelectedIndex());
							activeChatTarget.addMessage(0, ServerConnection.savedLogin[0], "Pengiriman Photo dalam proses...",
									null, (short) 1);
							if (activeChatTarget.getCid() != -1) {
								serverConnection.sendMessage((short) activeChatTarget.getImType(),
										activeChatTarget.getAccountName(), activeChatTarget.getCid(),
										"Pengiriman Photo dalam proses...", screenState == 45 ? cameraCapture.imageData
												: storagePicker.imageData, (short) 2);
							} else if (activeChatTarget.getRoomName() != null) {
								serverConnection.sendRoomMessage((short) activeChatTarget.getImType(),
										activeChatTarget.getRoomName(), null, activeChatTarget.getType(),
										screenState == 45 ? cameraCapture.imageData : storagePicker.imageData, (short) 2);
							}
						}
						screenState = 6;
					} else if (pendingAction == 26) {
						short pageType = 1;
						if (photoSender != null) {
							String[] selection = photoSender.getSelection();
							if (selection == null) {
								return;
							}
							pageType = Short.parseShort(selection[0]);
							if (pageType == 3) {
								pageType = 1;
							}
						}
						showProgress("Upload Photos", 0, "Memproses...");
						serverConnection.uploadPhoto((short) 1, screenState == 45 ? cameraCapture.imageData
								: storagePicker.imageData, pageType);
						screenState = 48;
						pendingAction = -1;
					}
					repaint();
					break;
				case 49:
					// Moves from the welcome popup to connection form 42.
					currentForm = new MenuForm("mig33", 42, null);
					screenState = 42;
					repaint();
					break;
				default:
					break;
				}
			}
		} else if (c == finishCommand) {
			// Completes a group-picker choice by screen: 3 adds by phone number, 10 moves the
			// selected contact, 4 adds by username, and 8 accepts the pending request.
			if (screenState == 3) {
				if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Nomor HP")) {
					showProgress("Tambah Kontak", 8, "Memproses...");
					serverConnection.addContact(inputBox.getString(), inputText, null, null, null, null, null,
							groupPickMenu.getValue(groupPickMenu.getSelectedIndex()), false);
				}
			} else if (screenState == 10) {
				showProgress("Move to Group", 8, "Memproses...");
				serverConnection.moveContact(selectedContact.contactId, groupPickMenu.getValue(groupPickMenu
						.getSelectedIndex()));
			} else if (screenState == 4) {
				showProgress("Tambah Kontak", 0, "Memproses...");
				serverConnection.addContact(null, null, inputText, null, null, null, null,
						groupPickMenu.getValue(groupPickMenu.getSelectedIndex()), waitingForAccount);
			} else if (screenState == 8) {
				String[] params = (String[]) pendingRequests.firstElement();
				showProgress("Terima Kontak", 0, "Memproses...");
				serverConnection.acceptContact(params[0], waitingForAccount, shareMobileFlag,
						groupPickMenu.getValue(groupPickMenu.getSelectedIndex()));
			}
		} else if (c == editCommand) {
			// On form screens, a checkbox (type 6) is toggled in place, other non-text items are
			// ignored, and text items open a text box with action 11, 9 or 25 by screen, or 50
			// otherwise. Phone fields use PHONENUMBER input, and the password is masked except on
			// screen 30.
			pendingAction = 50;
			switch (screenState) {
			case 4:
			case 9:
			case 15:
			case 22:
			case 30:
				if (currentForm.getItemType(currentForm.getSelectedIndex()) != 0
						&& currentForm.getItemType(currentForm.getSelectedIndex()) != 1) {
					if (currentForm.getItemType(currentForm.getSelectedIndex()) == 6) {
						currentForm.setChecked(currentForm.getSelectedIndex(), !currentForm.isChecked(currentForm
								.getSelectedIndex()));
						repaint();
					}
					break;
				}
				if (screenState == 9) {
					pendingAction = 11;
				} else if (screenState == 15) {
					pendingAction = 9;
				} else if (screenState == 22) {
					pendingAction = 25;
				}
				// The password is masked except on registration (30), so it can be seen there.
				showTextInput(currentForm.getLabel(currentForm.getSelectedIndex()),
						(currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm
								.getSelectedIndex()) : ""), 320,
						currentForm.getLabel(currentForm.getSelectedIndex()).equals("Nomor HP") ? TextField.PHONENUMBER
								: (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Password")
										&& screenState != 30 ? TextField.PASSWORD : TextField.ANY), pendingAction);
				break;
			case 8:
				// On the contact request popup, edit toggles the selected checkbox.
				popupForm.setChecked(popupForm.getSelectedIndex(), !popupForm.isChecked(popupForm.getSelectedIndex()));
				repaint();
				break;
			default:
				// Other screens use action 27, except 17, 40 and 14, which use phone input with
				// their own actions. The port field on screen 13 is numeric.
				pendingAction = 27;
				int inputMode = TextField.ANY;
				if (screenState == 23) {
					if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Nomor HP"))
						inputMode = TextField.PHONENUMBER;
				} else if (screenState == 17) {
					pendingAction = 6;
					inputMode = TextField.PHONENUMBER;
				} else if (screenState == 40) {
					pendingAction = 15;
					inputMode = TextField.PHONENUMBER;
				} else if (screenState == 14) {
					pendingAction = 24;
					inputMode = TextField.PHONENUMBER;
				} else if (screenState == 13 && currentForm.getLabel(currentForm.getSelectedIndex()).equals("Port")) {
					inputMode = TextField.NUMERIC;
				}

				showTextInput(currentForm.getLabel(currentForm.getSelectedIndex()),
						(currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm
								.getSelectedIndex()) : ""), 320, inputMode, pendingAction);

				break;
			}
		} else if (c == exitCommand) {
			// Outside the login, connection and welcome screens, exit logs out first; on those
			// screens it leaves the app directly.
			if (screenState != 15 && screenState != 42 && screenState != 49) {
				showProgress("Logout", 0, "Logging Out...");
				serverConnection.sendRequest((short) 300);
			} else {
				midlet.exitApp();
			}
		}
	}

	/**
	 * Shows a text box with the next and back commands; the next command then
	 * runs the given pending action.
	 */
	public void showTextInput(String title, String value, int maxSize, int mode, int nextAction) {
		inputBox = new TextBox(title, value, maxSize, mode);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(editCommand);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.removeCommand(insertEmoticonCommand);
		inputBox.removeCommand(insertUsernameCommand);
		inputBox.addCommand(nextCommand);
		inputBox.addCommand(backCommand);
		// Set before the box is shown, so its next and back commands see the new action.
		pendingAction = nextAction;
		display.setCurrent(inputBox);
		defaultCommand = nextCommand;
	}

	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			// UP and DOWN move within an open menu; otherwise they scroll or move the selection on
			// the current screen.
			if (menuState > 0) {
				getCurrentMenu().moveUp();
				repaint();
			} else {
				switch (screenState) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
				case 49:
					popupForm.scrollUp();
					repaint();
					break;
				case 6:
					// Only the area below the header is repainted when the chat scrolls.
					if (contactList.getTarget(contactList.getSelectedIndex()).scrollUp())
						repaint(0, contentTop, screenWidth, screenHeight - contentTop);
					break;
				case 7:
					if (chatPanel.moveUp())
						repaint();
					break;
				case 10:
					contactStore.moveUp();
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
					break;
				case 44:
				case 48:
					// Upload pages scroll only after loading has moved past state 1.
					if (uploadState > 1) {
						photoSender.scrollUp();
						repaint();
					}
					break;
				case 47:
					storagePicker.moveUp();
					break;
				default:
					(screenState == 8 ? popupForm : currentForm).selectPrevious();
					repaint();
					break;
				}
			}
			break;
		case LEFT:
			// With no menu open on the list or a chat, LEFT and RIGHT switch tabs (1 and 2); on
			// other screens they page the upload page, picker or emoticon grid.
			if (getMenuState() == 0 && (screenState == 10 || screenState == 6)) {
				contactList.switchTab(1);
			} else if (screenState == 48 || screenState == 44) {
				if (uploadState > 1 && photoSender.moveLeft())
					repaint();
			} else if (screenState == 47) {
				if (storagePicker.moveLeft())
					repaint();
			} else if (screenState == 7 && chatPanel.moveLeft()) {
				repaint();
			}
			break;
		case RIGHT:
			if (getMenuState() == 0 && (screenState == 10 || screenState == 6)) {
				contactList.switchTab(2);
			} else if (screenState == 48 || screenState == 44) {
				if (uploadState > 1 && photoSender.moveRight())
					repaint();
			} else if (screenState == 47) {
				if (storagePicker.moveRight())
					repaint();
			} else if (screenState == 7 && chatPanel.moveRight()) {
				repaint();
			}
			break;
		case DOWN:
			if (getMenuState() > 0) {
				getCurrentMenu().moveDown();
			} else {
				switch (screenState) {
				case 1:
				case 12:
				case 18:
				case 35:
				case 36:
				case 49:
					popupForm.scrollDown();
					repaint();
					break;
				case 6:
					if (contactList.getTarget(contactList.getSelectedIndex()).scrollDown())
						repaint(0, contentTop, screenWidth, screenHeight - contentTop);
					break;
				case 7:
					if (chatPanel.moveDown())
						repaint();
					break;
				case 10:
					contactStore.moveDown();
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
					break;
				case 44:
				case 48:
					if (uploadState > 1)
						photoSender.scrollDown();
					break;
				case 47:
					storagePicker.moveDown();
					break;
				default:
					(screenState == 8 ? popupForm : currentForm).selectNext();
					repaint();
					break;
				}
			}
			break;
		case FIRE: // Picks the default selection
			// FIRE on a contact list row opens its menu, then runs the menu and select commands,
			// so the menu's selected item, such as "Chat", runs at once. The contact row counts as
			// chattable unless it is hidden with presence 99.
			if (screenState == 10 && getMenuState() == 0) {
				Contact selectedRow = contactStore.getContact(contactStore.getSelectedPosition());
				if (selectedRow.type == 3) {
					setMenuState(10);
					roomMenu.refresh();
				} else if (selectedRow.type == 4) {
					setMenuState(39);
					mailMenu.refresh();
				} else if (selectedRow.type == 1) {
					setMenuState(1);
					boolean chatEnabled = !(selectedRow.isHidden() && selectedRow.presence == 99);
					if (mailUrl != null) {
						if (chatEnabled) {
							contactMenu.updateItem(0, -1, "Chat", (byte) 1, null, -1, null);
						} else if (selectedRow.username != null) {
							contactMenu.updateItem(0, -1, "Kirim Surat", (byte) 1, null, -1, null);
						} else {
							contactMenu.updateItem(0, -1, "Chat", (byte) 2, null, -1, null);
						}
					} else
						contactMenu.updateItem(0, -1, "Chat", chatEnabled ? (byte) 1 : (byte) 2, null, -1, null);
					contactMenu.refresh();
				} else if (selectedRow.type == 0) {
					setMenuState(2);
					groupMenu.refresh();
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				break;
			}
			// Outside the upload pages, FIRE runs the default command chosen by the last paint.
			if (screenState != 48 && screenState != 44 && screenState != 46) {
				if (defaultCommand != null)
					commandAction(defaultCommand, this);
				break;
			}
			// On upload pages, FIRE submits while sending, runs the default command while a menu
			// is open, and otherwise opens menu 38 and runs its selected item.
			if (sendInProgress) {
				commandAction(selectCommand, this);
				break;
			}
			if (defaultCommand != null && getMenuState() != 0) {
				commandAction(defaultCommand, this);
				break;
			}
			commandAction(menuCommand, this);
			commandAction(selectCommand, this);
			break;
		default:
			if (getMenuState() == 0) {
				if (screenState == 10) {
					// Number keys on the contact list: 3 toggles expand, 9 goes to the next group,
					// 1 to the previous group, and 7 collapses all.
					if (keyCode == KEY_NUM3)
						contactStore.toggleExpanded();
					else if (keyCode == KEY_NUM9)
						contactStore.nextGroup();
					else if (keyCode == KEY_NUM1)
						contactStore.previousGroup();
					else if (keyCode == KEY_NUM7)
						contactStore.collapseAll();
				} else if (screenState != 48 && screenState != 46 && screenState != 44) {
					// Keys 9 and 3 page forward and back in the emoticon picker and on upload
					// pages.
					if (screenState == 7) {
						if (keyCode == KEY_NUM9) {
							if (chatPanel.nextPage())
								repaint();
						} else if (keyCode == KEY_NUM3 && chatPanel.previousPage())
							repaint();
					}
				} else {
					if (keyCode == KEY_NUM9)
						photoSender.pageDown();
					else if (keyCode == KEY_NUM3)
						photoSender.pageUp();
				}
			}
			break;
		}
	}

	/**
	 * Any non-zero state not listed, such as 7, 9, 24 to 38 or 40, uses actionMenu, which the
	 * handlers rebuild before setting those states.
	 */
	private Menu getCurrentMenu() {
		switch (getMenuState()) {
		case 0:
			return null;
		case 1:
			return contactMenu;
		case 2:
			return groupMenu;
		case 3:
			return settingsMenu;
		case 8:
			return groupPickMenu;
		case 10:
			return roomMenu;
		case 20:
			return announcementMenu;
		case 21:
			return errorMenu;
		case 22:
			return confirmMenu;
		case 23:
			return inviteMenu;
		case 39:
			return mailMenu;
		default:
			return actionMenu;
		}
	}

	/**
	 * Draws four horizontal rows 2, 4, 6 and 8 pixels wide, each one pixel lower and starting one
	 * pixel further left. This makes a triangle whose narrow tip is the top row at (x, y). The
	 * previous colour is restored afterwards.
	 */
	public static void drawArrowTopLeft(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x + 1 + (2 * j), y);
			x -= 1;
			y += 1;
		}
		g.setColor(savedColor);
	}

	/**
	 * Starts one pixel above y, and each wider row is one pixel higher, so the triangle's narrow
	 * tip is at the bottom.
	 */
	public static void drawArrowBottomLeft(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		y -= 1;
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x + 1 + (2 * j), y);
			x -= 1;
			y -= 1;
		}
		g.setColor(savedColor);
	}

	public static void drawArrowTopRight(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x, y + (2 * j) + 1);
			x += 1;
			y -= 1;
		}
		g.setColor(savedColor);
	}

	/**
	 * Starts one pixel left of x, and each taller line is one pixel further left, so the narrow
	 * tip is on the right.
	 */
	public static void drawArrowBottomRight(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		x -= 1;
		for (int j = 0; j < 4; j++) {
			g.drawLine(x, y, x, y + (2 * j) + 1);
			x -= 1;
			y -= 1;
		}
		g.setColor(savedColor);
	}

	/**
	 * The newest record goes last, where peek and remove read it.
	 */
	public void addPendingMessage(ProfileRecord record) {
		synchronized (pendingMessages) {
			pendingMessages.addElement(record);
		}
	}

	/**
	 * Closes the file received menu and takes the newest pending file off the stack, under the
	 * lock paint() opens that menu with; returns null when none is pending.
	 */
	public ProfileRecord removePendingMessage() {
		synchronized (pendingMessages) {
			setMenuState(0);
			ProfileRecord record = peekPendingMessage();
			if (record != null)
				pendingMessages.removeElementAt(pendingMessages.size() - 1);
			return record;
		}
	}

	/**
	 * Returns the newest pending file without removing it, or null when none is pending.
	 */
	public ProfileRecord peekPendingMessage() {
		synchronized (pendingMessages) {
			if (pendingMessages.size() > 0)
				return (ProfileRecord) pendingMessages.elementAt(pendingMessages.size() - 1);
			else
				return null;
		}
	}

	/**
	 * Loops for the app's lifetime, handling one job per pass in this order: initialize after the
	 * splash, one camera calibration step, cache clearing, one blink, or an idle wait. paint,
	 * beginBusy and the camera settings handler notify this thread to end a wait early.
	 */
	public void run() {
		while (true) {
			if (showSplash) {
				synchronized (this) {
					try {
						// Waits up to 10 seconds for the splash paint's notify, so the loading
						// screen is shown before initialize does its work.
						wait(10000L);
					} catch (Exception ignore) {
					}
				}
				initialize();
				showSplash = false;
				repaint();
			} else if (cameraTesting) {
				// Each pass tests one size. After step 1 the message reads "20%"; after step 8 it
				// reads "90%", and the next pass stores setting 9 as 1 and shows the camera
				// settings menu.
				if (cameraTestStep <= 8) {
					captureSnapshot(cameraTestStep);
					cameraTestStep++;
					actionMenu.setMessage("Silahkan tunggu.. " + cameraTestStep * 10 + "%");

				} else {
					cameraTesting = false;
					writeSetting(9, 1);
					showCameraSettings();
				}
				repaint();
			} else if (clearCacheRequested) {
				// Cache clearing runs here, off the event thread, then the progress box refreshes
				// and settings menu 3 returns.
				ChatPanel.clearCache();
				clearCacheRequested = false;
				inviteMenu.refresh();
				setMenuState(3);
				repaint();
			} else if (blinkEnabled) {
				// Repaints only the header strip, where the busy cursor is drawn.
				cursorVisible = !cursorVisible;
				repaint(0, 0, screenWidth, contentTop);
				try {
					Thread.sleep(750L);
				} catch (Exception ignore) {
				}
			} else {
				// With nothing to do, the thread sleeps until notified or until 30 seconds pass.
				synchronized (this) {
					try {
						wait(30000L);
					} catch (Exception ignore) {
					}
				}
			}
		}
	}
}
