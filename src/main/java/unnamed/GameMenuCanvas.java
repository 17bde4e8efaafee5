/*
 * Runs the game's start screens on one canvas: a splash with logo, a loading picture, an icon menu
 * with two side submenus, an invite-a-friend form and an exit screen. Background work goes through
 * TaskThread, which calls runTask with an operation number. Task 1 loads preferences and then
 * starts task 3, which shows the loading picture until the loaded flag is set and then builds the
 * menu; task 11 drives the menu animation. Keys act on release through handleKey, which routes
 * them by the mode flags exiting, menuShown, inviting, loading and aborted, and otherwise hands
 * them to the MenuManager. Menu choices come back through onItemSelected and onItemToggled, and
 * dialog answers through onNetEvent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

public class GameMenuCanvas extends Canvas implements GameCallback, ScreenListener, KeyHandler, ActionListener, CommandListener {
    /**
     * Static, so the world passed to the latest constructor is shared by every instance and used
     * for display switching, connections and room control.
     */
    private static GLWorld gameWorld = null;
    private Image splashImage = null;
    private Image splashLogo = null;
    private Image loadingImage = null;
    private MenuManager menuManager = null;
    /**
     * Once built, holds twelve buttons: 0–5 the main column, 6–7 a two-button submenu beside it,
     * 8–9 a pair in one slot that flips Prefs.altLayout, and 10–11 a pair in one slot that flips
     * prefs.vibrate.
     */
    private Button[] menuItems = null;
    private Image[][] iconFrames = null;
    private Image[][] buttonFrames = null;

    /**
     * Set only by layoutMenu; while false, keyRepeated does not forward repeats to the menu.
     */
    private boolean navigable = false;
    /**
     * Set by resume, enterOrAnimate or the task 3 timeout, and ends the wait loop in task 3.
     */
    private boolean loaded = false;
    /**
     * With aborted, makes paint show the loading picture and makes handleKey ignore menu keys.
     */
    private boolean loading = false;
    private boolean aborted = false;
    /**
     * Set to 6 in loadResources: the number of main-column items and the index of the first
     * submenu button, so all submenu indices are counted from it.
     */
    private static int itemOffset;
    private boolean menuShown;
    private int logoX;
    private int logoY;
    /**
     * Written by onItemToggled, where each toggle pair reports its lower index; handleKey uses it
     * to pick the button key 21 activates, and paint shows the right tab once it reaches
     * itemOffset.
     */
    private byte selectedIndex;
    private Image tabStrip = null;
    private int tabTileWidth;
    private int tabHeight;
    private int frameRate;
    private int bottomY;
    /**
     * Images cut from /splashres.png; loadResources hands out indices 1 and 3–14, and paint draws
     * index 10 as the touch-mode overlay. Because it is static, releaseResources empties it for
     * every instance, and the next loadResources reloads it through the null check.
     */
    private static Image[] splashImages = null;
    private Image[][] layoutFrames = null;
    private Image[][] vibrateFrames = null;
    /**
     * Set by showMainScreen; sends paint and handleKey to the exit screen branches.
     */
    public boolean exiting;
    private StringBuffer inputText = new StringBuffer();
    private boolean animating = false;
    /**
     * Cycles 0 to 5 in task 11; paint shows the overlay on frames 4 and 5.
     */
    private byte animFrame;
    private StringBuffer phoneText = new StringBuffer();
    /**
     * Row of the phone field, set by showInviteMenu to one line below the prompt drawn at y 32.
     */
    private int inputY;
    private TextBox phoneBox = null;
    /**
     * True while the invite form is shown; set by showInviteMenu and cleared by key 22 in
     * handleKey.
     */
    private boolean inviting;
    private Command okCommand = null;
    private Command backCommand = null;
    private Command exitCommand = null;
    private int initState;
    private Image backgroundImage = null;

    /**
     * With flag 0 nothing is loaded; any other flag calls loadResources, which loads the splash
     * pictures when gameWorld.firstLoad is set and otherwise builds the menu, also laying it out
     * when the flag is 2.
     */
    public GameMenuCanvas(GLWorld context, int flag) {
        gameWorld = context;
        UiHelper.attach(this, true);
        if (flag == 0) {
            animating = false;
        } else {
            initState = 1;
            selectedIndex = 0;
            loadResources(flag);
        }
    }

    /**
     * loading is set before the thread starts so paint shows the loading picture at once. The
     * status text appears only when Prefs.isFirstRun() returns false and this canvas is not on
     * display.
     */
    public void startInit() {
        if (!Prefs.isFirstRun() && gameWorld.display.getCurrent() != this) {
            GameUtils.showStatus("第一次进入游戏，正在初始化…");
        }
        loading = true;
        new TaskThread(this, 1, null).start();
    }

    public void enterGame() {
        // Hides the busy bar before task 3 puts this canvas on screen.
        GameUtils.busyBar.hide();
        new TaskThread(this, 3, null).start();
    }

    /**
     * Runs on a TaskThread; operation numbers without a case, such as 2 or 4, fall to default and
     * do nothing.
     */
    public void runTask(int operation, Object param) {
        switch (operation) {
            case 1:
                GameUtils.prefs = new Prefs();
                GameUtils.prefs.init();
                // Polls Prefs.ready and calls enterGame once it is set, so task 3 only starts
                // after the preferences report ready.
                boolean waiting = true;
                while (waiting) {
                    if (Prefs.ready) {
                        enterGame();
                        waiting = false;
                    }
                }
                break;
            case 3: {
                // Timeout trace: the test compares the count before incrementing, so it first
                // passes on the twelfth pass, after eleven 100 ms waits (about 1.1 s); it then
                // forces loaded so the loop exits after one more wait.
                int elapsed = 0;
                loading = true;
                // The canvas is shown before waiting so the loading picture stays visible during
                // the wait.
                gameWorld.display.setCurrent(this);
                synchronized (this) {
                    while (!loaded) {
                        if (elapsed++ > 10) {
                            loading = false;
                            aborted = true;
                            loaded = true;
                            this.repaint();
                        }
                        try {
                            wait(100);
                        } catch (InterruptedException err) {
                        }
                    }
                }
                // Builds the menu when firstLoad is already clear; flag 1 does not call
                // layoutMenu, so layout is left to resume.
                loadResources(1);
                loading = false;
                aborted = false;
                // With loaded and menuShown both true, paint draws the splash and logo, and any
                // key then goes to enterOrAnimate.
                menuShown = true;
                this.repaint();
                GameUtils.busyBar.hide();
                GameUtils.playSound(0);
                break;
            }
            case 5:
                GameUtils.showStatus("正在获取游戏帐号…");
                if (gameWorld.connection == null) {
                    gameWorld.createConnection();
                }
                Packet request = new Packet(132);
                // When the first send, made with true, reports failure, the canvas leaves for the
                // room through returnToMenu; otherwise the same request is passed to the
                // one-argument send.
                if (!gameWorld.connection.send(request, true)) {
                    returnToMenu();
                    break;
                }
                gameWorld.connection.send(request);
                break;
            case 7:
                GameUtils.showStatus("正在连接服务器…");
                // A stored room id decides between logging in to the match and a notice telling
                // the player to join one from the match list first.
                if (GameUtils.prefs.getRoomId() != null) {
                    GameUtils.showStatus("正在登录比赛...");
                    gameWorld.login(false, true);
                } else {
                    AlertDialog alert = new AlertDialog();
                    alert.showNotice("警告", "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", this, 1);
                    GameUtils.busyBar.hide();
                }
                break;
            case 8:
                GameUtils.showStatus("正在连接服务器…");
                ServerConnector connector = new ServerConnector(gameWorld);
                connector.connect();
                break;
            case 9:
                GameUtils.showStatus("正在发送邀请好友信息…");
                if (!sendInvite()) {
                    AlertDialog alert = new AlertDialog();
                    alert.showMessage("发送失败", "邀请发送失败", this, 2, "返回", 1);
                }
                break;
            case 11:
                // Runs while animating is true; hideNotify, releaseResources, showMainScreen and
                // menu item 5 clear it, and the thread then ends after its current sleep. Six
                // frames of 200 ms make a 1.2 s cycle.
                while (animating) {
                    int elapsed = 0;
                    animFrame += 1;
                    if (animFrame > 5) {
                        animFrame = 0;
                    }
                    if (!GameUtils.prefs.touchMode) {
                        // In key mode only the band from the top down to bottomY plus UiHelper.gap
                        // is repainted; touch mode repaints the whole canvas.
                        repaint(0, 0, 176, bottomY + UiHelper.gap);
                        serviceRepaints();
                    } else {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException err) {
                    }
                }
                break;
            case 999:
                ServerConnector recovery = new ServerConnector(gameWorld);
                recovery.connect();
                break;
            default:
                break;
        }
    }

    /**
     * Branch order sets priority: the exit screen, then the loading picture, then splash with
     * logo, then the invite form or the menu.
     */
    public void paint(Graphics canvas) {
        if (exiting) {
            // backgroundImage exists only after showMainScreen decoded splashData; without it the
            // exit screen draws nothing.
            if (backgroundImage != null) {
                canvas.drawImage(backgroundImage, 0, 0, 20);
                // Both buttons sit on the bottom line at y = 204 − lineHeight − 1; with a
                // lineHeight of 20 that is 183, with 58-pixel widths at x 2 and x 116 (ending at
                // 174).
                GameUtils.drawButton(canvas, "进入", 2, (204 - UiHelper.lineHeight) - 1, 58, UiHelper.lineHeight);
                GameUtils.drawButton(canvas, "退出", 116, (204 - UiHelper.lineHeight) - 1, 58, UiHelper.lineHeight);
            }
        } else {
            // 16777215 is 0xFFFFFF, so the canvas is cleared to white before any mode draws.
            canvas.setColor(16777215);
            canvas.fillRect(0, 0, getWidth(), getHeight());
            if (loading || aborted) {
                // Centers the loading picture on the 176×204 screen.
                canvas.drawImage(loadingImage, (176 - loadingImage.getWidth()) / 2, (204 - loadingImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            } else if (loaded && menuShown) {
                canvas.drawImage(splashImage, 0, 0, 20);
                canvas.drawImage(splashLogo, logoX, logoY, 20);
            } else if (!menuShown) {
                GameUtils.busyBar.draw(canvas, 0, 0, 176, 204);
                if (inviting) {
                    GameUtils.drawBackdrop(canvas);
                    GameUtils.drawTitle(canvas, "邀请好友");
                    canvas.setColor(0);
                    canvas.drawString("好友的手机号码：", 2, 32, 20);
                    GameUtils.drawInputField(canvas, "", phoneText.length() < 1 ? "" : phoneText.toString(), 2, inputY);
                    GameUtils.drawInputBox(canvas, 2, inputY - 1, 172, UiHelper.lineHeight - 1);
                    GameUtils.drawButton(canvas, "邀请", 2, (204 - UiHelper.lineHeight) - 1, 58, UiHelper.lineHeight);
                    GameUtils.drawButton(canvas, "返回", 116, (204 - UiHelper.lineHeight) - 1, 58, UiHelper.lineHeight);
                } else if (!gameWorld.firstLoad) {
                    menuManager.draw(canvas);

                    // The clip keeps the overlay left of button 6 while that button is selected,
                    // and the full 176×204 clip is restored afterwards.
                    if (GameUtils.prefs.touchMode && animFrame >= 4) {
                        if (menuItems[itemOffset].selected) {
                            canvas.setClip(0, 0, menuItems[itemOffset].getX(), 204);
                        }
                        canvas.drawImage(splashImages[10], menuItems[1].getX(), menuItems[0].getY(), 20);
                        if (menuItems[itemOffset].selected) {
                            canvas.setClip(0, 0, 176, 204);
                        }
                    }
                    canvas.setColor(0);
                    // The left tab, the strip's first tile, is always drawn; the right tab, its
                    // second tile, only once selectedIndex reaches the submenu buttons.
                    GameUtils.drawTabs(1, (204 - tabHeight) - 1, tabTileWidth, tabHeight, tabStrip, 0, 0, canvas, true);
                    if (selectedIndex >= itemOffset) {
                        GameUtils.drawTabs((176 - tabTileWidth) - 1, (204 - tabHeight) - 1, tabTileWidth, tabHeight, tabStrip, tabTileWidth, 0, canvas, true);
                    }
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Actions happen on release only; keyPressed is empty, so a press without a release does
        // nothing.
        handleKey(keyCode);
    }

    public void keyPressed(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        if (exiting) {
            return;
        }
        if (navigable) {
            menuManager.repeatKey(keyCode);
        }

    }

    public void pointerPressed(int x, int y) {
    }

    public void showNotify() {
        // The animation restarts only when the menu, not the splash or loading picture, is being
        // shown.
        if (!menuShown && !loading && !aborted) {
            startAnimation();
        }
        GameUtils.busyBar.hide();
        this.repaint();
        serviceRepaints();
    }

    public void onItemToggled(Object obj, boolean flag) {
        // Only a change to the on state (flag true) updates selectedIndex.
        if (!flag) {
            return;
        }
        if (obj instanceof Button) {
            if (obj == menuItems[1]) {
                selectedIndex = 1;
            } else if (obj == menuItems[0]) {
                selectedIndex = 0;
            } else if (obj == menuItems[2]) {
                selectedIndex = 2;
            } else if (obj == menuItems[3]) {
                selectedIndex = 3;
            } else if (obj == menuItems[4]) {
                selectedIndex = 4;
            } else if (obj == menuItems[itemOffset - 1]) {
                selectedIndex = (byte) (itemOffset - 1);
            } else if (obj == menuItems[itemOffset]) {
                selectedIndex = (byte) itemOffset;
            } else if (obj == menuItems[itemOffset + 1]) {
                selectedIndex = (byte) (itemOffset + 1);
            } else if (obj == menuItems[itemOffset + 2] || obj == menuItems[itemOffset + 3]) {
                selectedIndex = (byte) (itemOffset + 2);
            } else if (obj == menuItems[itemOffset + 4] || obj == menuItems[itemOffset + 5]) {
                selectedIndex = (byte) (itemOffset + 4);
            }
        }
    }

    public void onItemSelected(Object obj, int key) {
        // Key 1002 is ignored before any item is looked at.
        if (1002 == key) {
            return;
        }
        if (obj instanceof Button) {
            Selectable item = (Button) obj;
            if (item == menuItems[1]) {
                clearItemSelection();
                if (GameUtils.prefs.getAccount() != null && GameUtils.prefs.getAccount().length() >= 1) {
                    gameWorld.enterRoom();
                } else {
                    GameUtils.showStatus("正在获取游戏帐号…");
                    new TaskThread(this, 5, null).start();
                }
            } else if (item == menuItems[0]) {
                // Passes true, which opens the 6–7 submenu and hides the main column, unless both
                // items 11 and 10 are marked selected.
                this.setItemsEnabled(!menuItems[menuItems.length - 1].selected || !menuItems[menuItems.length - 2].selected);
            } else if (item == menuItems[2]) {
                showInviteMenu();
                clearItemSelection();
            } else if (item == menuItems[3]) {
                // refreshMenu(true) enables the four toggle items 8–11 and moves focus into that
                // slot.
                refreshMenu(true);
                item.refresh();
            } else if (item == menuItems[4]) {
                String text = "现代桥牌是由一种叫‘惠斯特’的牌戏发展来的。惠斯特是十七世纪以后流行于英国的一种四人扑克牌打法，据说三名驻扎印度的英国军官因牌手不够，把一家牌摊于桌上，由对家打，于是‘惠斯特桥牌’产生了。\n\n说明：示例手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在示例无线游戏服务费用之内。\n\n示例客服电话：\n000-00000000。\n\n示例客服信箱：\nsupport@mail.example。\n游戏版本：" + gameWorld.getAppProperty("MIDlet-Version") + " ";
                AlertDialog alert = new AlertDialog();
                alert.showMessage("帮助", text, this, 3, "返回", 1);
                clearItemSelection();
            } else if (item == menuItems[itemOffset - 1]) {
                animating = false;
                gameWorld.goBack();
            } else if (item == menuItems[itemOffset]) {
                new TaskThread(this, 7, null).start();
            } else if (item == menuItems[itemOffset + 1]) {
                new TaskThread(this, 8, null).start();
            } else if (item == menuItems[itemOffset + 2] || item == menuItems[itemOffset + 3]) {
                // The flag is flipped first, so refreshMenu and the focus below already use the
                // new value.
                Prefs.altLayout = !Prefs.altLayout;
                refreshMenu(true);
                menuManager.setFocus(menuItems.length - (Prefs.altLayout ? 4 : 3));
                item.refresh();
            } else if (item == menuItems[itemOffset + 4] || item == menuItems[itemOffset + 5]) {
                GameUtils.prefs.vibrate = !GameUtils.prefs.vibrate;
                refreshMenu(true);
                menuManager.setFocus(menuItems.length - (GameUtils.prefs.vibrate ? 2 : 1));
                item.refresh();
            }
        }

        // Closing step after a select or enter key: focus on button 6 or 7 returns to item 0 with
        // the submenu hidden, and focus on items 8–11 re-selects item 3 and disables the toggles
        // again.
        if (Selectable.KEY_SELECT == key || Selectable.KEY_ENTER == key) {
            if (menuManager.getFocus() == itemOffset || menuManager.getFocus() == itemOffset + 1) {
                menuManager.setFocus(0);
                setItemsEnabled(false);
            } else if (menuManager.getFocus() > itemOffset + 1 && menuManager.getFocus() < menuItems.length) {
                if (menuItems[3].isVisible()) {
                    menuManager.select(menuItems[3]);
                }
                refreshMenu(false);
            }
        }
    }

    public void layoutMenu(boolean show) {
        // Every item is enabled or disabled together here; the submenu items are then disabled
        // again by the two calls at the end.
        navigable = show;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].setEnabled(show);
        }

        if (show) {
            menuManager.reset();
        }

        int firstY;
        if (show) {
            // Key mode keeps item 0 below item 1, and touch mode keeps it above. Example with th
            // 30 in key mode: item 0 at y 12 and item 1 at y 42 swap, so item 0 moves to 42,
            // button 6 to 42 and button 7 to 72.
            if (!GameUtils.prefs.touchMode) {
                firstY = menuItems[0].getY();
                if (firstY < menuItems[1].getY()) {
                    menuItems[0].setPosition(menuItems[0].getX(), menuItems[1].getY());
                    menuItems[1].setPosition(menuItems[1].getX(), firstY);
                    menuItems[itemOffset].setPosition(menuItems[itemOffset].getX(), menuItems[0].getY());
                    menuItems[itemOffset + 1].setPosition(menuItems[itemOffset + 1].getX(), menuItems[0].getY() + menuItems[itemOffset].getHeight());
                }
            } else {
                firstY = menuItems[0].getY();
                if (firstY > menuItems[1].getY()) {
                    menuItems[0].setPosition(menuItems[0].getX(), menuItems[1].getY());
                    menuItems[1].setPosition(menuItems[1].getX(), firstY);
                    menuItems[itemOffset].setPosition(menuItems[itemOffset].getX(), menuItems[0].getY());
                    menuItems[itemOffset + 1].setPosition(menuItems[itemOffset + 1].getX(), menuItems[0].getY() + menuItems[itemOffset].getHeight());
                }
            }
        }
        // Initial focus is item 0 in touch mode and item 1 in key mode.
        menuManager.select(menuItems[GameUtils.prefs.touchMode ? 0 : 1]);
        setItemsEnabled(false);
        refreshMenu(false);
        this.repaint();
    }

    private void setItemsEnabled(boolean enable) {
        // For twelve items, length − 6 and length − 5 are buttons 6 and 7.
        menuItems[menuItems.length - 6].setEnabled(enable);
        menuItems[menuItems.length - 5].setEnabled(enable);
        if (enable) {
            // Focus moves to button 6 before the main column is hidden by the loop below.
            menuManager.setFocus(menuItems.length - 6);
            refreshMenu(false);
        }
        this.repaint();

        for (int i = 0; i < menuItems.length - 6; i++) {
            // The main column is visible exactly when the submenu is closed.
            menuItems[i].setVisible(!enable);
        }
    }

    private void refreshMenu(boolean enable) {
        int max = menuItems.length;
        // The last four indices are the toggle items 8–11.
        for (int i = max - 4; i < max; i++) {
            menuItems[i].setEnabled(enable);
        }

        if (enable) {
            // Example: with altLayout false, item 8 is cleared and focus goes to item 9; with it
            // true, item 9 is cleared and focus goes to item 8. With vibrate true, item 11 is
            // cleared, otherwise item 10.
            menuItems[max - (Prefs.altLayout ? 3 : 4)].selected = false;
            menuManager.setFocus(menuItems.length - (Prefs.altLayout ? 4 : 3));
            menuItems[max - (GameUtils.prefs.vibrate ? 1 : 2)].selected = false;
            // Keeps buttons 6–7 disabled and the main column visible while the toggles are in use.
            this.setItemsEnabled(false);
        }

        this.repaint();
    }

    public void onNetEvent(int result, int operation) {
        switch (operation) {
            case 1:
                GameUtils.showWaiting("正在连接服务器…", this);
                break;
            case 2:
                GameUtils.busyBar.hide();
                // Operations 2 and 3 return to this canvas only on YES.
                if (result == AlertBox.YES) {
                    gameWorld.display.setCurrent(this);
                }
                break;
            case 3:
                if (result == AlertBox.YES) {
                    gameWorld.display.setCurrent(this);
                }
                break;
            case 5:
                if (result == AlertBox.YES) {
                    // YES ends the application; NO frees memory and then runs enterOrAnimate.
                    gameWorld.destroyApp(false);
                    gameWorld.notifyDestroyed();
                } else if (result == AlertBox.NO) {
                    System.gc();
                    Thread.yield();
                    enterOrAnimate();
                }
                break;
        }
    }

    private void clearItemSelection() {
        // Clears the selected marks on items 6–11 only; the main column keeps its marks.
        for (int i = itemOffset; i < menuItems.length; i++) {
            menuItems[i].selected = false;
        }
    }

    /**
     * The four frame arrays and splashImages must have been built by loadResources; the loops
     * below dereference them without a null check.
     */
    public void releaseResources() {
        animating = false;
        loadingImage = null;
        for (int i = 0; i < iconFrames.length; i++) {
            iconFrames[i] = null;
        }
        iconFrames = null;
        for (int i = 0; i < buttonFrames.length; i++) {
            buttonFrames[i] = null;
        }
        buttonFrames = null;
        for (int i = 0; i < layoutFrames.length; i++) {
            layoutFrames[i] = null;
        }
        layoutFrames = null;
        for (int i = 0; i < vibrateFrames.length; i++) {
            vibrateFrames[i] = null;
        }
        vibrateFrames = null;
        splashLogo = null;
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = null;
        }
        splashImages = null;
        splashImage = null;
        // Items leave the manager only when both the array and the manager exist.
        if (menuItems != null && menuManager != null) {
            for (int i = 0; i < menuItems.length; i++) {
                menuManager.remove(menuItems[i]);
                menuItems[i] = null;
            }
        }
        phoneBox = null;
        okCommand = null;
        backCommand = null;
        exitCommand = null;
        menuManager = null;
        inputText = null;
        phoneText = null;
    }

    public void showMainScreen() {
        // Below 80000 free bytes the application quits instead of showing the exit screen.
        if (Runtime.getRuntime().freeMemory() < 80000) {
            gameWorld.destroyApp(false);
            gameWorld.notifyDestroyed();
        } else {
            // splashData longer than 20 bytes is decoded once; later calls keep the image already
            // made.
            if (GameUtils.prefs.splashData != null && GameUtils.prefs.splashData.length > 20 && backgroundImage == null) {
                backgroundImage = Image.createImage(GameUtils.prefs.splashData, 0, GameUtils.prefs.splashData.length);
            }
            loading = false;
            aborted = false;
            loaded = false;
            menuShown = false;
            // All other flags are cleared so the exiting branches of paint and handleKey take
            // over.
            exiting = true;
            animating = false;
            gameWorld.display.setCurrent(this);
            this.repaint();
            serviceRepaints();
        }
    }

    private void returnToMenu() {
        // Hides the busy bar before leaving for the room.
        GameUtils.busyBar.hide();
        gameWorld.enterRoom();
    }

    public void onError(int code, String message) {
    }

    public void update(long currentTime) {
    }

    public boolean dispatchPacket(int type, Packet data) {
        // Only one packet type is handled; the method returns false for every type.
        switch (type) {
            case -2097151940:
                handleInviteReply(data);
                break;
            default:
                break;
        }
        return false;
    }

    public void showDisconnected() {
    }

    public void onIdle(int flags, long timestamp) {
    }

    // resume starts the loop and showNotify follows it, so a running loop is not doubled.
    private void startAnimation() {
        // animating is set before the thread starts, so the loop condition in task 11 is already
        // true when it begins.
        if (!animating) {
            animating = true;
            new TaskThread(this, 11, null).start();
        }
    }

    public void hideNotify() {
        animating = false;
    }

    private void showInviteMenu() {
        inviting = true;
        if (okCommand == null) {
            // Both commands are created once and reused.
            okCommand = new Command("确定", Command.OK, 2);
        }
        if (backCommand == null) {
            backCommand = new Command("返回", Command.CANCEL, 1);
        }
        // The field sits one line below the prompt row at y 32.
        inputY = 32 + UiHelper.lineHeight;
        this.repaint();
        this.serviceRepaints();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (displayable == phoneBox) {
            // phoneText is emptied before reading the box, so Back leaves it empty.
            if (phoneText.length() > 0) {
                phoneText.delete(0, phoneText.length());
            }
            if (command == okCommand) {
                long number = 0L;
                try {
                    // A failed parse leaves 0, giving phoneText "0", which fails the 11-character
                    // check. Parsing also drops leading zeros: "0123" becomes "123".
                    number = Long.parseLong(phoneBox.getString().trim());
                } catch (Exception err) {
                }
                phoneText.append(String.valueOf(number));
            }
            // Returns to this canvas whichever command was used.
            GameUtils.host.display.setCurrent(this);
        }
        if (command == exitCommand) {
            gameWorld.display.setCurrent(this);
        }
    }

    private boolean sendInvite() {
        // A 48-byte packet with fixed values at offsets 0–24 and the phone bytes from offset 26;
        // an 11-digit number fills offsets 26–36.
        Packet packet = new Packet(48);
        packet.put(0, 50331708);
        packet.put(4, 40);
        packet.put(8, 2030032);
        packet.put(12, 682);
        packet.put(16, (short) 46);
        packet.put(18, (short) 2);
        packet.put(20, 20004);
        packet.put(24, (short) 0);
        packet.put(26, phoneText.toString().getBytes(), phoneText.toString().getBytes().length);

        // Returns false both when the network is not ready and when the send fails; connect is
        // called with this canvas before sending.
        if (GameUtils.isNetworkReady()) {
            GameUtils.packetSender.connect(this);
            boolean sent = GameUtils.packetSender.send(packet, -1);
            if (!sent) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void handleInviteReply(Packet pkg) {
        AlertDialog alert = new AlertDialog();
        // An int value of 1 at offset 8 shows the failure message and returns at once.
        if (pkg.getInt(8) == 1) {
            alert.showMessage("提示", "邀请失败，请检查被输入的邀请好友号码。", this, 2, "返回", 1);
            return;
        }
        String phoneNo = "";
        // Reads digits from offset 12 until a byte that is zero or negative, or offset 32.
        // Subtracting 48 turns an ASCII digit into its value, so byte 53 ('5') appends "5".
        for (int i = 12; i < 32; i++) {
            if (pkg.byteAt(i) <= 0) {
                break;
            }
            phoneNo = phoneNo + String.valueOf(pkg.byteAt(i) - 48);
        }

        // Success is decided by UiHelper.verify on the bytes taken from offset 32 together with
        // the decoded number.
        if (UiHelper.verify(pkg.bytesAt(32, 140), phoneNo)) {
            alert.showMessage("发送成功", "邀请发送成功。", this, 2, "返回", 1);
        } else {
            alert.showMessage("发送失败", "邀请发送失败。", this, 2, "返回", 1);
        }
        GameUtils.busyBar.hide();
    }

    private void loadResources(int flag) {
        // The first call, while firstLoad is set, loads only the splash pictures; later calls
        // build the menu.
        if (!gameWorld.firstLoad) {
            int tw;
            int th;
            try {
                itemOffset = 6;
                if (splashImages == null) {
                    splashImages = GameUtils.loadImageSheet(this.getClass().getResourceAsStream("/splashres.png"));
                }

                // Shared images are filled only while still null, so pictures set elsewhere are
                // kept.
                if (AlertDialog.iconImage == null) {
                    AlertDialog.iconImage = splashImages[3];
                }
                if (AlertDialog.iconFocus == null) {
                    AlertDialog.iconFocus = splashImages[4];
                }
                if (GameUtils.cursorImage == null) {
                    GameUtils.cursorImage = splashImages[13];
                }
                if (GameUtils.arrowImage == null) {
                    GameUtils.arrowImage = splashImages[12];
                }
                if (GameUtils.checkImage == null) {
                    GameUtils.checkImage = splashImages[11];
                }
                if (GameUtils.frameImage == null) {
                    GameUtils.frameImage = splashImages[14];
                }

                Image menuIconSheet = splashImages[6];

                // The icon sheet is split into 6 equal columns; a 240-pixel-wide sheet gives tw
                // 40.
                tw = menuIconSheet.getWidth() / itemOffset;
                th = menuIconSheet.getHeight();

                iconFrames = GameUtils.sliceFrames(menuIconSheet, tw, th, itemOffset, 2, splashImages[5]);

                Image buttonSheet = splashImages[1];
                // The button sheet is halved in each direction into a 2×2 grid, and the layout and
                // vibrate sheets are cut with the same frame size.
                int frameWidth = buttonSheet.getWidth() / 2;
                int frameHeight = buttonSheet.getHeight() / 2;
                buttonFrames = GameUtils.sliceFrames(buttonSheet, frameWidth, frameHeight, 2, 2);
                Image layoutSheet = splashImages[8];
                Image vibrateSheet = splashImages[9];

                layoutFrames = GameUtils.sliceFrames(layoutSheet, frameWidth, frameHeight, 2, 2);
                vibrateFrames = GameUtils.sliceFrames(vibrateSheet, frameWidth, frameHeight, 2, 2);
                tabStrip = splashImages[7];
                // The tab strip holds three tiles; paint uses the first for the left tab and the
                // second for the right.
                tabTileWidth = tabStrip.getWidth() / 3;
                tabHeight = tabStrip.getHeight();
            } catch (Exception e) {
                // Any failure returns before the menu is built, so menuManager and menuItems keep
                // their previous values.
                return;
            }

            menuManager = new MenuManager(this);
            menuManager.setFlags(131072);
            ItemLayout layout = new ItemLayout(0, 0);
            layout.x = (176 - tw) / 2;
            // Centers the six-row column; with th 30, y = (204 − 180) / 2 = 12.
            layout.y = (204 - th * itemOffset) / 2;
            layout.width = tw;
            layout.height = th;
            menuItems = new Button[itemOffset + 2 + 4];
            for (int i = 0; i < itemOffset; i++) {
                menuItems[i] = new Button(layout);
                // the first two entries swap their images
                menuItems[i].setImages(iconFrames[i < 2 ? 1 - i : i][0], iconFrames[i < 2 ? 1 - i : i][1], null, null);
                menuItems[i].setEnabled(false);
                menuManager.add(menuItems[i]);

                layout.y = layout.y + th;
            }

            // The second column overlaps the first by 3 pixels and is clamped to the right edge.
            // With tw 40, x goes from 68 to 105, and 145 stays within 176.
            layout.x = layout.x + tw - 3;
            if (layout.x + tw > 176) {
                layout.x = 176 - tw;
            }
            layout.y = menuItems[0].getY();
            for (int i = itemOffset; i < menuItems.length - 4; i++) {
                menuItems[i] = new Button(layout);
                menuItems[i].setImages(buttonFrames[i - itemOffset][0], buttonFrames[i - itemOffset][1], null, null);
                menuItems[i].setEnabled(false);
                menuManager.add(menuItems[i]);
                layout.y = layout.y + th;
            }
            // Toggles start at item 3's row; items 8 and 9 share it, and the step before item 10
            // puts 10 and 11 on the next row.
            layout.y = menuItems[3].getY();
            for (int i = itemOffset + 2; i < menuItems.length; i++) {
                if (i == itemOffset + 4) {
                    layout.y = layout.y + th;
                }
                menuItems[i] = new Button(layout);
                if (i < itemOffset + 4) {
                    menuItems[i].setImages(layoutFrames[i - itemOffset - 2][0], layoutFrames[i - itemOffset - 2][1], null, null);
                } else {
                    menuItems[i].setImages(vibrateFrames[i - itemOffset - 4][0], vibrateFrames[i - itemOffset - 4][1], null, null);
                }
                menuItems[i].setEnabled(false);
                menuManager.add(menuItems[i]);
            }
            // The FIRE key code serves as the manager's soft key.
            menuManager.setSoftKey(this.getKeyCode(Canvas.FIRE));
            menuManager.setListener(this);
            menuManager.reset();
            frameRate = 10;
            // frameRate stays 10 because 46 matches none of the listed cases.
            switch (46) {
                case 11:
                case 43:
                case 44:
                    frameRate = 30;
                    break;
                default:
                    break;
            }
            // Flag 2 lays the menu out at once; other flags leave that to resume.
            if (flag == 2) {
                layoutMenu(true);
            }
        } else {
            // Loads the loading picture and logo from the same sheet at indices 2 and 0; if
            // /splash.png fails to load, splashImage stays null.
            loadingImage = GameUtils.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 2);
            splashLogo = GameUtils.loadImage(this.getClass().getResourceAsStream("/splashres.png"), 0);
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception e) {
            }
            // Shift binds looser than minus, so this is (176 − width) / 2; a 100-pixel logo gives
            // x 38. logoY leaves 10 pixels below it.
            logoX = 176 - splashLogo.getWidth() >> 1;
            logoY = 204 - splashLogo.getHeight() - 10;
            // Clearing firstLoad makes the next loadResources call build the menu.
            gameWorld.firstLoad = false;
        }
    }

    private void handleKey(int keyCode) {
        if (exiting) {
            // On the exit screen, key 22 quits and key 21 writes a copy of prefs.publicKey to the
            // host before quitting; other keys do nothing.
            if (keyCode == 22) {
                gameWorld.destroyApp(false);
                gameWorld.notifyDestroyed();
            } else if (keyCode == 21) {
                UiHelper.writeData(GameUtils.host, GameUtils.copyBytes(GameUtils.prefs.publicKey, 0, GameUtils.prefs.publicKey.length));
                gameWorld.destroyApp(false);
                gameWorld.notifyDestroyed();
            }
        } else {
            // The click sound is skipped only when item 5 is selected and the key is KEY_NUM5, 21
            // or 20.
            if ((keyCode != KEY_NUM5 && keyCode != 21 && keyCode != 20) || selectedIndex != 5) {
                GameUtils.playSound(1);
            }
            // On the splash, any key goes to enterOrAnimate.
            if (loaded && menuShown) {
                enterOrAnimate();
            } else if (!menuShown) {
                if (inviting) {
                    switch (keyCode) {
                        case 20:
                        case KEY_NUM5:
                            // The text box is rebuilt on every open, and phoneText is filled with
                            // the same "13" prefix so the form shows it before any editing.
                            phoneBox = null;
                            if (phoneBox == null) {
                                // Max 20 characters.
                                phoneBox = new TextBox("", "", 20, TextField.PHONENUMBER);
                                phoneBox.addCommand(okCommand);
                                phoneBox.addCommand(backCommand);
                                phoneBox.setCommandListener(this);
                            }
                            if (phoneText.length() > 0) {
                                phoneText.delete(0, phoneText.length());
                            }
                            phoneBox.setString("13");
                            phoneText.append(phoneBox.getString());
                            GameUtils.host.display.setCurrent(phoneBox);
                            break;
                        case 21:
                            // Only an 11-character number starts task 9; anything else brings up
                            // an alert.
                            if (phoneText.length() == 11) {
                                new TaskThread(this, 9, null).start();
                            } else {
                                GameUtils.showAlert("提示", "请您检查输入的手机号码。");
                            }
                            break;
                        case 22:
                            inviting = false;
                            break;
                    }
                    // Each key in invite mode repaints and returns, so menu navigation never sees
                    // it.
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
                if (aborted || loading) {
                    return;
                }
                // Key 21 activates the item at selectedIndex. For submenu items, key 22 presses
                // select and then returns focus: to item 0 if the saved index is below 8 (buttons
                // 6–7), otherwise to item 3.
                if (selectedIndex <= itemOffset - 1) {
                    if (keyCode == 21) {
                        onItemSelected(menuItems[selectedIndex], 0);
                    }
                } else if (selectedIndex > itemOffset - 1) {
                    if (keyCode == 21) {
                        onItemSelected(menuItems[selectedIndex], 0);
                    } else if (keyCode == 22) {
                        byte index = selectedIndex;
                        menuManager.pressKey(Selectable.KEY_SELECT);
                        if (index < itemOffset + 2) {
                            if (menuItems[0].isVisible()) {
                                menuManager.select(menuItems[0]);
                            }
                        } else {
                            if (menuItems[3].isVisible()) {
                                menuManager.select(menuItems[3]);
                            }
                        }
                    }
                }
                // Touch mode: key 1 moves from button 6 to 7 and from a layout item to whichever
                // vibrate item is marked selected; key 6 goes the other way. Other keys go to the
                // manager.
                if (GameUtils.prefs.touchMode) {
                    if (aborted || loading) {
                        return;
                    }
                    if (keyCode == 1) {
                        if (menuItems[itemOffset].isActive()) {
                            menuManager.select(menuItems[itemOffset + 1]);
                            return;
                        }
                        if (menuItems[itemOffset + 2].isActive() || menuItems[itemOffset + 3].isActive()) {
                            if (menuItems[itemOffset + 4].selected) {
                                menuManager.select(menuItems[itemOffset + 4]);
                                return;
                            }
                            if (menuItems[itemOffset + 5].selected) {
                                menuManager.select(menuItems[itemOffset + 5]);
                                return;
                            }
                        }
                    }
                    if (keyCode == 6) {
                        if (menuItems[itemOffset + 1].isActive()) {
                            menuManager.select(menuItems[itemOffset]);
                            return;
                        }
                        if (menuItems[itemOffset + 4].isActive() || menuItems[itemOffset + 5].isActive()) {
                            if (menuItems[itemOffset + 2].selected) {
                                menuManager.select(menuItems[itemOffset + 2]);
                                return;
                            }
                            if (menuItems[itemOffset + 3].selected) {
                                menuManager.select(menuItems[itemOffset + 3]);
                                return;
                            }
                        }
                    }
                    menuManager.pressKey(keyCode);
                    return;
                }
                // In key mode, KEY_NUM2 and 1 move up and KEY_NUM8 and 6 move down through the
                // swapped items 0 and 1 and items 2 or 3, picking the selected one of 2 or 3.
                if (keyCode == KEY_NUM2 || keyCode == KEY_NUM8 || keyCode == 1 || keyCode == 6) {
                    if (menuItems[0].isActive()) {
                        menuManager.select(menuItems[keyCode == KEY_NUM2 || keyCode == 1 ? 1 : (menuItems[2].selected ? 2 : 3)]);
                        return;
                    }
                    if (menuItems[1].isActive()) {
                        menuManager.select(menuItems[keyCode == KEY_NUM2 || keyCode == 1 ? (itemOffset - 1) : (menuItems[0].selected ? 0 : (menuItems[2].selected ? 2 : 3))]);
                        return;
                    }
                    if (menuItems[itemOffset - 1].isActive() && (keyCode == KEY_NUM8 || keyCode == 6)) {
                        menuManager.select(menuItems[1]);
                        return;
                    }
                    if (menuItems[2].isActive() && (keyCode == KEY_NUM2 || keyCode == 1)) {
                        menuManager.select(menuItems[menuItems[0].selected ? 0 : 1]);
                        return;
                    }
                }
                if (aborted || loading) {
                    return;
                }
                // Key mode uses the same key 1 and 6 moves between the submenu buttons and the
                // toggle pairs before falling back to the manager.
                if (keyCode == 1) {
                    if (menuItems[itemOffset].isActive()) {
                        menuManager.select(menuItems[itemOffset + 1]);
                        return;
                    }
                    if (menuItems[itemOffset + 2].isActive() || menuItems[itemOffset + 3].isActive()) {
                        if (menuItems[itemOffset + 4].selected) {
                            menuManager.select(menuItems[itemOffset + 4]);
                            return;
                        }
                        if (menuItems[itemOffset + 5].selected) {
                            menuManager.select(menuItems[itemOffset + 5]);
                            return;
                        }
                    }
                }
                if (keyCode == 6) {
                    if (menuItems[itemOffset + 1].isActive()) {
                        menuManager.select(menuItems[itemOffset]);
                        return;
                    }
                    if (menuItems[itemOffset + 4].isActive() || menuItems[itemOffset + 5].isActive()) {
                        if (menuItems[itemOffset + 2].selected) {
                            menuManager.select(menuItems[itemOffset + 2]);
                            return;
                        }
                        if (menuItems[itemOffset + 3].selected) {
                            menuManager.select(menuItems[itemOffset + 3]);
                            return;
                        }
                    }
                }

                menuManager.pressKey(keyCode);
            }
        }
    }

    private void enterOrAnimate() {
        // A level array of at least 11 bytes or an accountState of at least 4 passes. Then a
        // session key of at least 16 bytes enters the room directly; otherwise the controller
        // begins in state 0. Failing the first test, it begins in state 9. Both begin paths set
        // loaded, which ends task 3's wait.
        if ((GameUtils.prefs.level != null && GameUtils.prefs.level.length >= 11) || (GameUtils.prefs.accountState >= 4)) {
            if (GameUtils.prefs.sessionKey != null && GameUtils.prefs.sessionKey.length >= 16) {
                gameWorld.roomController.enter();
            } else {
                gameWorld.roomController.state = 0;
                gameWorld.roomController.begin();
                loaded = true;
            }
        } else {
            gameWorld.roomController.state = 9;
            gameWorld.roomController.begin();
            loaded = true;
        }
    }

    public void resume() {
        // loaded true ends any task 3 wait, and menuShown false makes paint draw the menu instead
        // of the splash.
        loaded = true;
        menuShown = false;
        loadingImage = null;
        gameWorld.roomController.state = -1;
        GameUtils.busyBar.hide();
        layoutMenu(true);
        startAnimation();
        gameWorld.display.setCurrent(this);
    }
}
