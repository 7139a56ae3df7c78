/*
 * Runs the game's front-end screens: the intro, a sound prompt, menus and settings, paged text, a
 * score list, a statistics panel, a promo page, the profile grid, the character editor and a
 * tabbed map and list panel. The field row picks the screen that handleKey and paint serve, and
 * state names the menu or page within it, so each key goes to the screen that is drawn. Opening a
 * screen from a list pushes a nine-int snapshot onto stateStack. popState rebuilds the previous
 * screen by calling its opener again with the saved arguments, and sets busy so that opener does
 * not push a second time. The editor previews choices in the picked fields and copies them into
 * selectedCell through setMode, while saveSelection and restoreSelection take back a cancelled
 * edit. The screens share GameMidlet's soft-key fields, where -1 marks a key as off, and they draw
 * inside a 128 by 160 area.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen4 implements InputHandler
{
  /**
   * Length of the item array startMenu allocates for the main menu. Slots 0..4 are fixed, the
   * promo entry follows only when hasPromoMenu() holds, and one more entry comes after it.
   */
  public static int mainMenuSize = 7;
  private GameMidlet game;
  /**
   * Screen selector for handleKey and paint: 0 menu list, 1 text page, 2 sound prompt, 3 promo
   * page, 4 score list, 5 statistics panel, 6 character editor, 7 profile grid, 8 intro, 10 tabbed
   * map and list panel.
   */
  int row;
  /**
   * On text pages (row 1) this is the mode given to openLevel. In mode 0 the last page runs an
   * action chosen by state, and in mode 1 it only closes. Other screens set it to -1.
   */
  int col;
  /**
   * Menu or page id that startMenu, openLevel and the key handlers switch on. pushState saves it
   * so that popState can reopen the same list or page.
   */
  int state;
  /**
   * Widest entry text in pixels. drawPanel sizes a list panel from it, with a minimum of 64 and 20
   * px of margin.
   */
  private int maxWidth;
  /**
   * Highlighted entry in row 0 lists and on the promo page, first shown row in the score list, and
   * page number in the profile grid.
   */
  private int cursor;
  /**
   * Grid page to show after a page slide. handleGridKey copies it into cursor once the old page
   * has left the screen.
   */
  private int pendingCursor;
  /**
   * Pixel height of one text page: the space above the soft-key bar, rounded down to whole lines
   * so that a page never cuts a line.
   */
  private int lineChars;
  /**
   * Total pixel height of the wrapped text on the current page.
   */
  private int textLength;
  private int menuId;
  private int firstState;
  /**
   * Number of text pages: textLength divided by lineChars, rounded up.
   */
  private int lineCount;
  /**
   * Index of the text page shown. paint moves the text up by scrollPos * lineChars inside a clip
   * one page tall.
   */
  private int scrollPos;
  int reservedValue;
  /**
   * Step of the panel grow animation, used as a row index of InputHandler.panelAnim. Steps 0..3
   * animate and 4 means full size. animX and animY keep the size reached when the previous step
   * ended.
   */
  private int animStep;
  private int animX;
  private int animY;
  TextRenderer font;
  private TextRenderer highlightFont;
  private String currentText;
  /**
   * Snapshots from pushState, newest on top. Each one is an int[9] in the layout that pushState
   * writes.
   */
  private Stack stateStack;
  /**
   * String ids of the entries shown. On the promo page it holds each entry's type (-1..2), and on
   * text pages the text id twice.
   */
  private int[] items;
  /**
   * Set by popState while it reopens a screen, so that startMenu and openLevel skip their own
   * pushState. Both openers clear it again.
   */
  private boolean busy;
  /**
   * True while the editor is working on a profile picked from the grid. The editor's exits then go
   * back to the profile menu and do not start the game.
   */
  private boolean confirmed;
  private Image backgroundImage;
  /**
   * Offset of the tiled background, read with >> 8. paint starts its move again each time it
   * stops.
   */
  private MovingPoint scroll;
  private Image title;
  private Sprite buttonSprite;
  private Sprite buttonHighlight;
  /**
   * Game state to return to from pause menus 8 and 9. It is not overwritten while the game is in
   * state 4.
   */
  private int pausedState;
  int savedLeftSoftKey;
  int savedRightSoftKey;
  /**
   * Editor tab 0..3. setMode and drawBoard pick one of the four InputHandler grid tables by it.
   */
  private int menuTab;
  /**
   * In the editor this is the line of the 5x4 item table, and -1 while the tab bar has focus. In
   * the profile grid it is the line of the 2x3 slot block. gridRow is the column within the line
   * in both cases.
   */
  private int gridCol;
  private int gridRow;
  /**
   * Item table of the current editor tab, read as gridMap[gridCol][gridRow].
   */
  private int[][] gridMap;
  /**
   * Direction of the last move. paint shows the pressed frame of the matching arrow while
   * keyRepeatTime, set 300 ms after the move, is still in the future.
   */
  private int lastKey;
  private long keyRepeatTime;
  /**
   * End time of the current panel animation step, of the intro's three-second text and of the
   * sound prompt's fade. -1 means no timer is running.
   */
  private long animEndTime;
  private Sprite[] sprites;
  private Sprite[] hairSprites;
  private Sprite[] outfitSprites;
  private Sprite[] shoeSprites;
  private Sprite[] eyeSprites;
  Sprite mascot;
  private Sprite cursorSprite;
  private Sprite arrowSprite;
  private Sprite coinSprite;
  private Sprite eyeStyleSprite;
  private Sprite hairStyleSprite;
  /**
   * Editor step. Steps 0..9 walk the four tabs: two steps each for the first three tabs and 6..9
   * for the last. Odd steps put the focus on the current colour. Step 10 is the closing page and
   * step 11 is name entry.
   */
  private int menuState;
  /**
   * First and last grid line that the focus may reach in the current editor step.
   */
  private int minCol;
  private int maxCol;
  private int cellHeight;
  private int cellWidth;
  int introStep;
  /**
   * Profile grid phase: 3 menu overlay, 0 choosing a slot, 2 old page sliding out, 1 new page
   * sliding in.
   */
  private int gridMode;
  /**
   * Slide direction. With 1 boards leave past the left edge and the new page comes in from the
   * right; with 0 it is the other way round.
   */
  private int scrollDir;
  /**
   * Choice under the editor focus, shown in the preview. setMode copies these fields into
   * selectedCell when it applies them, or reloads them from selectedCell when it does not.
   */
  private int pickedSkin;
  private int pickedHairColor;
  private int pickedOutfitColor;
  private int pickedShoeColor;
  private int pickedEyeColor;
  private int pickedHairStyle;
  private int pickedEyeStyle;
  /**
   * Time after which a character that is still being cycled is committed, 1000 ms after the last
   * key.
   */
  long charTimeout;
  /**
   * Name being typed. Its last character is either the one still being cycled or '_' waiting for
   * the next key.
   */
  String nameText;
  /**
   * Position within the current key's character set. It is -1 right after a commit.
   */
  int charCycleIdx;
  /**
   * Index of the new-player entry in menuItems, or -1. The edit, play and delete indexes below
   * work the same way, and handleGridKey compares menuCursor with them.
   */
  private int newPlayerIdx;
  private int editProfileIdx;
  private int playProfileIdx;
  private int deleteProfileIdx;
  /**
   * Profile menu entries as Integer string ids, built by openBoardMenu.
   */
  private Vector menuItems;
  private int menuCursor;
  /**
   * Row 0 cursor that opened the profile menu. openBoardMenu compares it with newGameIdx and
   * manageProfilesIdx.
   */
  private int lastSelected;
  private Image cursorImage;
  private Image menuImage;
  private Sprite previewSprite;
  private Sprite bigSprite;
  Sprite listSprite;
  private Sprite listBgSprite;
  /**
   * Selected level on the map tab. It is a frame of listSprite and an index into GameTables.order,
   * or -1 when no level can be chosen.
   */
  int listIdx;
  boolean inPanel;
  /**
   * Positions of the new-game, manage and mode entries in the menu 1 list. startMenu sets them
   * because a stored name shifts them down by one.
   */
  private int newGameIdx;
  private int manageProfilesIdx;
  private int modeSelectIdx;
  BoardCell selectedCell;
  /**
   * Tab of the row 10 panel, 0..4. Tab 4 exists only when game.extraTab is set.
   */
  int tabIdx;
  int bonusCount;
  int inventoryCount;
  /**
   * Number of rows in the current list. For tabs 1..4 drawMenu recounts it on every paint.
   */
  private int visibleCount;
  private int visibleRows;
  /**
   * First list row shown on tabs 1..4. Each row is 42 px tall.
   */
  private int scrollRow;
  /**
   * String id of the popup over the panel, or -1 for none.
   */
  int popupIdx;
  private int panelHeight;
  private Sprite medalSprite;
  private Sprite starSprite;
  private Sprite scrollbarSprite;
  /**
   * Held-key scrolling on the panel moves at most one row per 500 ms, timed by this field.
   */
  private long nextScrollTime;
  /**
   * Snapshot of selectedCell taken by saveSelection, so that a cancelled edit can be undone.
   */
  private int savedSkin;
  private int savedHairColor;
  private int savedEyeColor;
  private int savedOutfitColor;
  private int savedShoeColor;
  private int savedOutfitStyle;
  private int savedShoeStyle;
  private int savedHairStyle;
  private int savedEyeStyle;
  private boolean savedVariant;
  private String savedName;
  private Image[] pieceImages;
  private String[] pieceNames;
  /**
   * Which of the current promo entry's two option slots is highlighted.
   */
  private int optionSlot;
  /**
   * Two option slots per promo entry. 0 is empty, 1 is promoGames[i][0], 3 is promoGames[i][1] and
   * 2 is the info page.
   */
  private int[][] optionFlags;
  /**
   * Link taken from promoGames. The last page of state 23 hands it to platformRequest.
   */
  private String pendingUrl;

  /**
   * Takes the highlight font from the midlet. firstState and popupIdx start at -1, meaning no page
   * has been opened yet and no popup is showing.
   */
  public GameScreen4(GameMidlet parent)
  {
    this.game = parent;
    highlightFont = parent.menuHighlightFont;
    stateStack = new Stack();
    firstState = -1;
    popupIdx = -1;
  }

  /**
   * Loads the menu background, the list sprites, the title, the intro sprites and the scroll
   * arrows. mascot and bigSprite are then driven by the row 8 intro steps in handleKey.
   */
  final void loadResources()
  {
    showScreen(148);
    loadSprites();
    bigSprite = new Sprite(213, 191);
    // Positions hold pixels times 256, as every >> 8 read shows, so 16384 and 20480 place the
    // sprite at (64, 80).
    bigSprite.position = new MovingPoint(16384, 20480);
    bigSprite.frameTime = 100;
    title = GameMidlet.loadImage(149);
    animEndTime = -1L;
    mascot = new Sprite(238, 226);
    mascot.loopMode = 1;
    mascot.frameTime = 100;
    scrollbarSprite = new Sprite(315, 269);
  }

  final void loadSprites()
  {
    menuImage = GameMidlet.loadImage(189);
    listBgSprite = new Sprite(menuImage, 273);
    medalSprite = new Sprite(294, 254);
    listSprite = new Sprite(287, 251);
    starSprite = new Sprite(292, 252);
  }

  /**
   * Drops the map-tab images so they can be collected. loadSprites must run again before drawMenu
   * uses them.
   */
  final void releaseSprites()
  {
    menuImage = null;
    medalSprite = null;
    listSprite = null;
    starSprite = null;
    listBgSprite = null;
  }

  // always uses background 148, whatever is passed
  final void showScreen(int bgId)
  {
    setBackground(148, null);
  }

  /**
   * Loads the tile image, optionally with a palette, and sets the scroll offset moving.
   */
  private void setBackground(int bgId, int[] palette)
  {
    backgroundImage = GameMidlet.loadImage(bgId, palette);
    scroll = new MovingPoint(0, 0);
    // The target is exactly one tile up and left. paint draws tiles from the offset, so restarting
    // at 0,0 gives the same picture and the background scrolls without a jump.
    scroll.moveTo(-backgroundImage.getWidth(), -backgroundImage.getHeight(), 0, 600);
  }

  // shows a text page
  private void openLevel(int textState, int textId, int textMode)
  {
    game.rightSoftKey = 2;
    // Pushes only from a menu list or the promo page. A page opened from another page replaces it,
    // so closing goes straight back to the list. busy skips the push while popState is reopening
    // this page.
    if ((row == 0 || row == 3) && !busy) {
      pushState();
    }
    cursor = 0;
    state = textState;
    // Remembers the first page state ever opened. Later pages leave it alone.
    if (firstState == -1) {
      firstState = textState;
    }
    row = 1;
    col = textMode;
    // items holds the text id twice. pushState saves items[0], and popState passes it back as
    // textId.
    items = new int[2];
    items[0] = textId;
    items[1] = textId;
    scrollPos = 0;
    String suffix = "";
    // Example with a 20 px soft-key bar and 12 px lines: (160 - 20 - 10) / 12 = 10 lines, so a
    // page is 120 px. The integer division drops any partial line.
    lineChars = (160 - game.softKeyBar.height - 10) / game.textFont.lineHeight * game.textFont.lineHeight;
    // Wraps at 115 px, the width of the clip that paint sets for multi-page text.
    char[] chrBuf = game.textFont.wrap(game.strings[items[1]] + suffix, 115);
    currentText = new String(chrBuf);
    textLength = game.textFont.textHeight(chrBuf);
    maxWidth = game.textFont.textWidth(chrBuf, 0);
    // Rounds up. 250 px of text at 120 px a page gives 2 with remainder 10, so 3 pages.
    lineCount = textLength / lineChars;
    if (textLength % lineChars != 0) {
      lineCount++;
    }
    // Several pages put key 3 on the left. A single page gets key 0 in mode 0 and no left key in
    // mode 1, where select does nothing.
    if (lineCount > 1) {
      game.leftSoftKey = 3;
    } else {
      game.leftSoftKey = textMode == 0 ? 0 : -1;
    }
    busy = false;
  }

  /**
   * Builds the promo page from game.promoGames: one image, name, description type and option pair
   * for each entry.
   */
  private void initStageSelect()
  {
    // Returning here from the info or link page (row 1) does not push another promo frame.
    if (row != 1) {
      pushState();
    }
    busy = false;
    coinSprite = new Sprite(168, 192);
    row = 3;
    col = -1;
    items = new int[game.promoCount];
    pieceImages = new Image[game.promoCount];
    pieceNames = new String[game.promoCount];
    optionFlags = new int[game.promoCount][];
    for (int jx = 0; jx < game.promoCount; jx++) {
      // Each known code gives offset 0, 1 or 2 into the image ids from 303, the names from 114 and
      // the description and option strings that paint reads. An unknown code keeps -1.
      int paletteType = -1;
      if (game.promoGames[jx][2].equals("TETRIS")) {
        paletteType = 0;
      } else if (game.promoGames[jx][2].equals("MONYHN")) {
        paletteType = 1;
      } else if (game.promoGames[jx][2].equals("SBBLOX")) {
        paletteType = 2;
      }
      pieceImages[jx] = GameMidlet.loadImage(paletteType + 303);
      pieceNames[jx] = game.strings[paletteType + 114];
      items[jx] = paletteType;
      optionFlags[jx] = new int[2];
      optionFlags[jx][0] = 0;
      optionFlags[jx][1] = 0;
      // With links but no info: both links give {1,3}, only the first gives {1,0}, only the second
      // {3,0}, none {0,0}. With links and info: both {1,3}, first {1,2}, second {3,0}, none {2,0}.
      // Without links every entry is {2,0}.
      if (game.promoLinks && !game.promoInfo) {
        if (game.promoGames[jx][0] != null) {
          optionFlags[jx][0] = 1;
          if (game.promoGames[jx][1] != null) {
            optionFlags[jx][1] = 3;
          }
        } else if (game.promoGames[jx][1] != null) {
          optionFlags[jx][0] = 3;
        }
      } else if (game.promoLinks && game.promoInfo) {
        if (game.promoGames[jx][0] != null) {
          optionFlags[jx][0] = 1;
          optionFlags[jx][1] = 2;
          if (game.promoGames[jx][1] != null) {
            optionFlags[jx][1] = 3;
          }
        } else if (game.promoGames[jx][1] != null) {
          optionFlags[jx][0] = 3;
        } else {
          optionFlags[jx][0] = 2;
        }
      } else {
        optionFlags[jx][0] = 2;
      }
    }
    // Starts on the first entry and slot. updateMenuState then turns the left key off if that
    // entry has no option.
    optionSlot = 0;
    cursor = 0;
    updateMenuState();
  }

  /**
   * Turns the left soft key off (-1) when both option slots of the current promo entry are empty,
   * and on (0) otherwise. The right key is always 2.
   */
  private void updateMenuState()
  {
    if (optionFlags[cursor][0] == 0 && optionFlags[cursor][1] == 0) {
      game.leftSoftKey = -1;
    } else {
      game.leftSoftKey = 0;
    }
    game.rightSoftKey = 2;
  }

  private void pushState()
  {
    // Layout: 0 state, 1 cursor, 2 row, 3 col, 4 items.length, 5 items[0], 6 menuId, 7 gridCol, 8
    // gridRow. popState reads the frame back by these indexes, so the two methods must change
    // together. items must already be set.
    int[] saved = new int[9];
    saved[0] = state;
    saved[3] = col;
    saved[1] = cursor;
    saved[2] = row;
    saved[4] = items.length;
    saved[5] = items[0];
    saved[6] = menuId;
    saved[7] = gridCol;
    saved[8] = gridRow;
    stateStack.push(saved);
  }

  /**
   * Builds the row 0 list for menu id menu with title string titleId, sizes it and starts the
   * panel animation. Plain menus get count consecutive ids starting at firstId. Menus 1, 7 and 14
   * size their own arrays. Menus 8, 9 and 5 write fixed slots, so count must be at least 6, 5 and
   * 2 for them.
   */
  final void startMenu(int menu, int count, int firstId, int titleId)
  {
    game.leftSoftKey = 0;
    game.rightSoftKey = 2;
    // No push from a text page (openLevel pushed the list beneath it), while popState is reopening
    // (busy), on the very first menu (items still null), or from pause menu 8.
    if (row != 1 && items != null && !busy && state != 8) {
      pushState();
    }
    menuId = titleId;
    state = menu;
    row = 0;
    col = -1;
    items = new int[count];
    busy = false;
    cursor = 0;
    if (menu == 0) {
      int index = 0;
      items[index++] = 7;
      items[index++] = 8;
      items[index++] = 9;
      items[index++] = 10;
      items[index++] = 11;
      if (game.hasPromoMenu()) {
        items[index++] = 12;
      }
      items[index] = 13;
    } else if (menu == 8) {
      // Opening a pause menu while the game is in state 4 keeps the earlier pausedState.
      if (game.gameState != 4) {
        pausedState = game.gameState;
      }
      items[0] = 19;
      items[1] = 6;
      items[2] = 9;
      items[3] = 14;
      items[4] = 15;
      items[5] = 16;
    } else if (menu == 9) {
      if (game.gameState != 4) {
        pausedState = game.gameState;
      }
      items[0] = 19;
      items[1] = 100;
      items[2] = 9;
      items[3] = 14;
      items[4] = 15;
    } else if (menu == 5) {
      items[0] = 7;
      items[1] = 40;
    } else if (menu == 1) {
      int index = 0;
      // A saved player name adds the continue entry at the top, so newGameIdx, manageProfilesIdx and modeSelectIdx
      // shift by one; the key handler compares the cursor with these indexes, not with fixed
      // numbers.
      items = new int[game.settings.playerName.compareTo("") != 0 ? 4 : 3];
      if (game.settings.playerName.compareTo("") != 0) {
        items[0] = 38;
        index++;
      }
      items[index] = 37;
      newGameIdx = index++;
      items[index] = 39;
      manageProfilesIdx = index++;
      items[index] = 40;
      modeSelectIdx = index;
    } else if (menu != 14 && menu != 7) {
      for (int i = 0; i < count; i++) {
        items[i] = firstId + i;
      }
    } else {
      // only the unlocked modes
      int found = 0;
      // Keeps the order of the six mode flags. For example, if only modes 1 and 4 are unlocked,
      // items becomes {modeStrings[1], modeStrings[4]}.
      int[] unlocked = new int[6];
      for (int i = 0; i < 6; i++) {
        if (game.settings.unlockedModes[i]) {
          unlocked[found] = InputHandler.modeStrings[i];
          found++;
        }
      }
      items = new int[found];
      System.arraycopy(unlocked, 0, items, 0, found);
    }
    // The panel width follows the widest label measured in the menu font.
    maxWidth = 0;
    for (int i = 0; i < items.length; i++) {
      maxWidth = Math.max(font.textWidth(game.strings[items[i]].toCharArray(), 0), maxWidth);
    }
    visibleCount = items.length;
    visibleRows = visibleCount;
    int available = 160 - title.getHeight() - 8 - 10;
    // Only lists other than the main menu reserve a header of one and a half lines for the title
    // and bar.
    int header = state != 0 ? font.lineHeight * 3 >> 1 : 0;
    TextRenderer itemFont = state != 0 ? game.textFont : font;
    // Limits the rows when the list does not fit. Example: 102 px available, 12 px lines, 18 px
    // header, 6 px arrows and 8 entries: 96 + 18 + 10 > 102, so (102 - 20 - 18) / 12 = 5 rows are
    // shown.
    if (visibleCount * itemFont.lineHeight + header + 10 > available) {
      visibleRows = (available - ((scrollbarSprite.height << 1) + 8) - header) / itemFont.lineHeight;
    }
    animStep = 0;
    animX = 0;
    animY = 0;
    // Each opened list restarts the grow animation from step 0 at size 0.
    animEndTime = System.currentTimeMillis() + InputHandler.panelAnim[animStep][1];
    // The main menu starts track 247 only when another track is current, so coming back to it does
    // not restart the music.
    if (menu == 0) {
      game.leftSoftKey = 0;
      game.rightSoftKey = 4;
      if (game.currentTrack != 247) {
        game.playMusic(247, true);
      }
    }
    // Remembers the soft keys this list set.
    savedLeftSoftKey = game.leftSoftKey;
    savedRightSoftKey = game.rightSoftKey;
  }

  /**
   * Builds the profile menu overlay (menuItems) over the profile grid and records each entry's
   * index. keepGrid true returns from slot picking to the overlay without pushing or reloading the
   * grid.
   */
  private void openBoardMenu(boolean keepGrid)
  {
    int usedCount = 0;
    for (int i = 0; i < game.settings.profiles.length; i++) {
      if (game.settings.profiles[i].used) {
        usedCount++;
      }
    }
    deleteProfileIdx = -1;
    newPlayerIdx = -1;
    editProfileIdx = -1;
    playProfileIdx = -1;
    menuItems = new Vector();
    int index = 0;
    // Continue is offered only when some profile exists and the caller was not the entry at
    // manageProfilesIdx.
    if (usedCount > 0 && lastSelected != manageProfilesIdx) {
      menuItems.addElement(new Integer(110));
      playProfileIdx = 0;
      index++;
    }
    // The new-game entry clears the stored player name and adds a new-player entry.
    if (lastSelected == newGameIdx) {
      game.settings.playerName = "";
      menuItems.addElement(new Integer(109));
      newPlayerIdx = index;
      index++;
    }
    editProfileIdx = index;
    menuItems.addElement(new Integer(111));
    index++;
    if (usedCount > 0) {
      deleteProfileIdx = index;
      menuItems.addElement(new Integer(112));
    }
    maxWidth = 0;
    for (int i = 0; i < menuItems.size(); i++) {
      maxWidth = Math.max(font.textWidth(game.strings[((Integer) menuItems.elementAt(i)).intValue()].toCharArray(), 0), maxWidth);
    }
    // Pushes unless it comes from the editor (row 6) or keeps the grid. The editor's exits call
    // popState first, so the grid frame is not stacked twice.
    if (row != 6 && !keepGrid) {
      pushState();
    }
    row = 7;
    col = -1;
    state = 20;
    cursor = 0;
    gridCol = 0;
    gridRow = 0;
    // A fresh menu also lays out and loads the first grid page. keepGrid only reopens the overlay.
    if (!keepGrid) {
      setupGrid();
    } else {
      gridMode = 3;
      menuCursor = 0;
    }
    animStep = 0;
    animX = 0;
    animY = 0;
    animEndTime = System.currentTimeMillis() + InputHandler.panelAnim[animStep][1];
  }

  /**
   * Opens the statistics panel (row 5) over a palette-tinted background and loads selectedCell's
   * animation for it. Both soft keys are recorded as off.
   */
  final void showHelp(int planetId)
  {
    setBackground(269, game.getPalette(139));
    state = 28;
    row = 5;
    col = -1;
    busy = false;
    cursor = 0;
    savedLeftSoftKey = -1;
    savedRightSoftKey = -1;
    selectedCell.load(game);
    selectedCell.setAnimDir(19, -1);
    animStep = 0;
    animX = 0;
    animY = 0;
    animEndTime = System.currentTimeMillis() + InputHandler.panelAnim[animStep][1];
  }

  /**
   * Routes one key to the screen that row selects and also advances the timed screens: intro,
   * sound prompt and grid slides. Per the comment in the sound prompt below, -7 is the right soft
   * key and -6 or 8 the left key or select. Returns false on the right-key paths of row 0 and on
   * resume from menu 8, and true on every other path.
   */
  final boolean handleKey(int keyCode, long time)
  {
    if (row == 0) {
      switch (keyCode) {
        case -7:
          if (game.rightSoftKey != -1) {
            // Right key: pause menus resume, state 21 goes back to the game, sub-menus pop, and
            // the main menu opens the quit page.
            if (state != 8 && state != 9) {
              if (state == 21) {
                game.gameState = 2;
                game.transition = 2;
                break;
              }
              if (state != 0) {
                popState();
                return false;
              }
              openLevel(11, 22, 0);
              return false;
            }
            // In pause menu 9 reached through mode selection, one frame is popped before resuming.
            if (state == 9 && game.levelSelectActive) {
              popState();
            }
            game.gameState = pausedState;
            game.transition = 3;
            if (game.controlMode == 1) {
              game.leftSoftKey = -1;
              game.rightSoftKey = 6;
            }
            return false;
          }
          break;
        case -6:
        case 8:
          switch (state) {
            case 0:
              switch (cursor) {
                case 0: {
                  // Passes 4 entries with a stored name and 3 without, one fewer when a name is
                  // stored but no mode is unlocked. startMenu builds the menu 1 array from the
                  // name alone.
                  int count = game.settings.playerName.compareTo("") != 0 ? 4 : 3;
                  int unlocked = 0;
                  for (int i = 0; i < 6; i++) {
                    if (game.settings.unlockedModes[i]) {
                      unlocked++;
                    }
                  }
                  if (unlocked == 0 && game.settings.playerName.compareTo("") != 0) {
                    count--;
                  }
                  startMenu(1, count, 37, 7);
                  break;
                }
                case 1:
                  startMenu(3, 5, 14, 8);
                  break;
                case 2:
                  startMenu(5, 2, 7, 9);
                  break;
                case 3:
                  openLevel(4, 47, 1);
                  break;
                case 4: {
                  // score list of the unlocked modes
                  game.leftSoftKey = -1;
                  game.rightSoftKey = 2;
                  pushState();
                  menuId = 11;
                  state = 27;
                  row = 4;
                  col = -1;
                  busy = false;
                  cursor = 0;
                  int found = 0;
                  int[] unlocked = new int[6];
                  for (int i = 0; i < 6; i++) {
                    if (game.settings.unlockedModes[i]) {
                      unlocked[found] = InputHandler.modeStrings[i];
                      found++;
                    }
                  }
                  items = new int[found];
                  System.arraycopy(unlocked, 0, items, 0, found);
                  visibleCount = items.length;
                  visibleRows = visibleCount;
                  // state is already 27 here, so the header is always reserved. 142 is the
                  // startMenu budget of 160 - 18 without the title height, since row 4 draws no
                  // title.
                  int header = state != 0 ? font.lineHeight * 3 >> 1 : 0;
                  if (visibleCount * font.lineHeight + header + 10 > 142) {
                    visibleRows = (142 - ((scrollbarSprite.height << 1) + 8) - header) / font.lineHeight;
                  }
                  animStep = 0;
                  animX = 0;
                  animY = 0;
                  animEndTime = System.currentTimeMillis() + InputHandler.panelAnim[animStep][1];
                  break;
                }
                case 5:
                  // Without the promo menu, slot 5 holds the final entry, which opens the same
                  // page as slot 6.
                  if (game.hasPromoMenu()) {
                    initStageSelect();
                    break;
                  }
                  openLevel(11, 22, 0);
                  break;
                case 6:
                  openLevel(11, 22, 0);
                  break;
              }
              break;
            case 1:
              // With a stored name the new-game entry first shows confirmation page 2, whose last
              // page resets progress. The mode entry opens menu 14, and every other entry opens
              // the profile menu.
              if (cursor == newGameIdx && game.settings.playerName.compareTo("") != 0) {
                openLevel(2, 41, 0);
                break;
              }
              if (cursor == modeSelectIdx) {
                startMenu(14, 6, -1, 40);
                break;
              }
              lastSelected = cursor;
              openBoardMenu(false);
              break;
            case 3:
              switch (cursor) {
                case 0:
                  // Adds one and takes mod 2, so music flips between 0 and 1. The track is stopped
                  // and requested again so the new setting takes effect, and the change is saved.
                  game.settings.music++;
                  game.settings.music %= 2;
                  game.stopTrack();
                  game.playMusic(247, true);
                  game.settings.save();
                  break;
                case 1:
                  game.settings.vibration = !game.settings.vibration;
                  if (game.settings.vibration) {
                    game.vibrate(200);
                  }
                  game.settings.save();
                  break;
                case 2:
                  // Backlight cycles 0, 1, 2, 0.
                  game.settings.backlight++;
                  game.settings.backlight %= 3;
                  game.settings.save();
                  break;
                case 3:
                  // Cycles pt, cz, pl, tr, ru and back to pt. A code outside this cycle stays as
                  // it is, but setLanguage and save still run.
                  if (game.settings.language.compareTo("pt") == 0) {
                    game.settings.language = "cz";
                  } else if (game.settings.language.compareTo("cz") == 0) {
                    game.settings.language = "pl";
                  } else if (game.settings.language.compareTo("pl") == 0) {
                    game.settings.language = "tr";
                  } else if (game.settings.language.compareTo("tr") == 0) {
                    game.settings.language = "ru";
                  } else if (game.settings.language.compareTo("ru") == 0) {
                    game.settings.language = "pt";
                  }
                  game.setLanguage(game.settings.language);
                  game.settings.save();
                  break;
                case 4:
                  openLevel(12, 21, 0);
                  break;
              }
              break;
            case 5:
              switch (cursor) {
                case 0:
                  openLevel(6, 130, 1);
                  break;
                case 1:
                  startMenu(7, 6, -1, 9);
                  break;
              }
              break;
            case 7:
              // Each mode label 31..36 opens its own help page, 94..99, in mode 1.
              switch (items[cursor]) {
                case 31:
                  openLevel(10, 94, 1);
                  break;
                case 32:
                  openLevel(10, 95, 1);
                  break;
                case 33:
                  openLevel(10, 96, 1);
                  break;
                case 34:
                  openLevel(10, 97, 1);
                  break;
                case 35:
                  openLevel(10, 98, 1);
                  break;
                case 36:
                  openLevel(10, 99, 1);
                  break;
              }
              break;
            case 8:
              switch (cursor) {
                case 0:
                  game.gameState = pausedState;
                  // Resuming into paused state 13 leaves game.transition as it is.
                  if (pausedState != 13) {
                    game.transition = 3;
                    if (game.controlMode == 1) {
                      game.leftSoftKey = -1;
                      game.rightSoftKey = 6;
                    }
                  }
                  return false;
                case 1:
                  openLevel(25, 22, 0);
                  break;
                case 2:
                  openLevel(5, 130, 1);
                  break;
                case 3:
                  game.settings.music++;
                  game.settings.music %= 2;
                  game.stopTrack();
                  game.playMusic(244, false);
                  game.settings.save();
                  break;
                case 4:
                  game.settings.vibration = !game.settings.vibration;
                  if (game.settings.vibration) {
                    game.vibrate(200);
                  }
                  game.settings.save();
                  break;
                case 5:
                  game.settings.backlight++;
                  game.settings.backlight %= 3;
                  game.settings.save();
                  break;
              }
              break;
            case 9:
              switch (cursor) {
                case 0:
                  // Pops one frame first when the game was started from mode selection. Only
                  // paused state 11 stops the track.
                  if (game.levelSelectActive) {
                    popState();
                  }
                  if (pausedState == 11) {
                    game.stopTrack();
                  }
                  game.gameState = pausedState;
                  return true;
                case 1:
                  openLevel(25, 22, 0);
                  return true;
                case 2:
                  // Help page for the paused level. It matches menus 7 and 14: mode 33 starts
                  // state 6, and here state 6 shows page 96, the page menu 7 gives mode 33.
                  switch (pausedState) {
                    case 6:
                      openLevel(10, 96, 1);
                      break;
                    case 7:
                      openLevel(10, 94, 1);
                      break;
                    case 8:
                      openLevel(10, 97, 1);
                      break;
                    case 9:
                      openLevel(10, 95, 1);
                      break;
                    case 10:
                      openLevel(10, 98, 1);
                      break;
                    case 11:
                      openLevel(10, 99, 1);
                      break;
                  }
                  break;
                case 3:
                  game.settings.music++;
                  game.settings.music %= 2;
                  game.stopTrack();
                  // The music toggle in menu 9 requests the paused level's music, and menu 8
                  // requests track 244.
                  game.playLevelMusic(pausedState);
                  game.settings.save();
                  break;
                case 4:
                  game.settings.vibration = !game.settings.vibration;
                  if (game.settings.vibration) {
                    game.vibrate(200);
                  }
                  game.settings.save();
                  break;
              }
              break;
            case 14:
              // Starts the chosen mode with levelSelectActive set, so the restart and resume paths
              // know it came from this menu. Mode 34 also resets subLevel.
              switch (items[cursor]) {
                case 31:
                  game.levelSelectActive = true;
                  game.gameState = 7;
                  break;
                case 32:
                  game.levelSelectActive = true;
                  game.gameState = 9;
                  break;
                case 33:
                  game.levelSelectActive = true;
                  game.gameState = 6;
                  break;
                case 34:
                  game.levelSelectActive = true;
                  game.gameState = 8;
                  game.subLevel = 0;
                  break;
                case 35:
                  game.levelSelectActive = true;
                  game.gameState = 10;
                  break;
                case 36:
                  game.levelSelectActive = true;
                  game.gameState = 11;
                  break;
              }
              break;
            case 26: {
              // language chosen at first start, then the intro runs
              String language;
              // Cursor 4 or higher picks "ru".
              switch (cursor) {
                case 0:
                  language = "pt";
                  break;
                case 1:
                  language = "cz";
                  break;
                case 2:
                  language = "pl";
                  break;
                case 3:
                  language = "tr";
                  break;
                case 4:
                  language = "ru";
                  break;
                default:
                  language = "ru";
                  break;
              }
              game.setLanguage(language);
              game.settings.save();
              game.leftSoftKey = -1;
              game.rightSoftKey = -1;
              // Switches to the intro (row 8) with both soft keys off and the mascot in loop mode
              // 1.
              row = 8;
              col = -1;
              introStep = 0;
              mascot.loopMode = 1;
              break;
            }
          }
          break;
        case 1:
          // Wraps from 0 to the last entry and from the last entry to 0. lastKey 2 or 4 lights the
          // top or bottom arrow for 300 ms.
          cursor--;
          if (cursor < 0) {
            cursor = visibleCount - 1;
          }
          lastKey = 2;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          break;
        case 6:
          cursor++;
          cursor %= visibleCount;
          lastKey = 4;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          break;
      }
    } else if (row == 1) {
      switch (col) {
        case 0:
          switch (keyCode) {
            case -7:
              // On a 3-page text, page 0 goes to -1 and pops. From page 2 the key returns to page
              // 1 and puts key 3 back on the left.
              scrollPos--;
              if (scrollPos <= lineCount - 1 && scrollPos >= 0) {
                game.leftSoftKey = 3;
              }
              if (scrollPos < 0) {
                popState();
                scrollPos = 0;
              }
              break;
            case -6:
            case 8:
              // The last page shows key 0 on the left. Selecting past it runs the state's closing
              // action.
              scrollPos++;
              if (scrollPos >= lineCount - 1) {
                game.leftSoftKey = 0;
              }
              if (scrollPos >= lineCount) {
                switch (state) {
                  case 2:
                    // New-game confirmation: wipes name and progress and saves. It then pops this
                    // page and opens the profile menu as if the new-game entry had been chosen.
                    game.clearGame();
                    game.settings.playerName = "";
                    game.settings.resetProgress();
                    game.clearGame();
                    game.initGame();
                    game.progress = 0;
                    game.settings.save();
                    popState();
                    lastSelected = newGameIdx;
                    openBoardMenu(false);
                    break;
                  case 11:
                    // Quit page: ends the game loop through game.running.
                    game.running = false;
                    break;
                  case 12:
                    game.settings.resetAll();
                    game.clearGame();
                    game.initGame();
                    game.settings.save();
                    popState();
                    break;
                  case 23:
                    // Hands the link to the platform and ends the game loop. The loop ends even
                    // when the request throws.
                    try {
                      game.midlet.platformRequest(pendingUrl);
                    } catch (Exception ignored) {
                    }
                    game.running = false;
                    break;
                  case 25:
                    // Restart: level states 6..11 pop back to mode menu 14 when started from it,
                    // else stop the track and return to state 2. Either way the level starts
                    // again. Other states leave the editor, restart state 13 when paused there,
                    // and pop to the main menu.
                    if (pausedState >= 6 && pausedState <= 11) {
                      if (game.levelSelectActive) {
                        while (state != 14) {
                          popState();
                        }
                      } else {
                        game.stopTrack();
                        game.gameState = 2;
                      }
                      game.restartLevel = true;
                      game.startLevel(pausedState);
                      game.levelSelectActive = false;
                      break;
                    }
                    if (game.editingInGame) {
                      game.leaveEditor();
                    }
                    if (pausedState == 13) {
                      game.startLevel(13);
                    }
                    game.editingInGame = false;
                    while (state != 0) {
                      popState();
                    }
                    showScreen(148);
                    break;
                  default:
                    popState();
                    break;
                }
              }
              break;
          }
          break;
        case 1:
          switch (keyCode) {
            case -7:
              scrollPos--;
              if (scrollPos <= lineCount - 1 && scrollPos >= 0) {
                game.leftSoftKey = 3;
              }
              if (scrollPos < 0) {
                popState();
                scrollPos = 0;
              }
              break;
            case -6:
            case 8:
              // In mode 1 a single page ignores select, so only the right key closes it.
              if (lineCount > 1) {
                scrollPos++;
                if (scrollPos >= lineCount - 1) {
                  game.leftSoftKey = 0;
                }
                if (scrollPos >= lineCount) {
                  popState();
                }
              }
              break;
          }
          break;
      }
    } else if (row == 4) {
      switch (keyCode) {
        case -7:
          popState();
          break;
        case 1:
          // In the score list cursor is the first shown row, in the range 0..visibleCount -
          // visibleRows. With 6 modes and 4 rows, code 6 steps 0, 1, 2 and then wraps to 0.
          cursor--;
          if (cursor < 0) {
            cursor = visibleCount - visibleRows;
          }
          lastKey = 2;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          break;
        case 6:
          cursor++;
          cursor %= visibleCount - visibleRows + 1;
          lastKey = 4;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          break;
      }
    } else if (row == 3) {
      switch (keyCode) {
        case -7:
          // Leaving the promo page drops its images and names before popping.
          pieceImages = null;
          pieceNames = null;
          coinSprite = null;
          popState();
          break;
        case -6:
        case 8:
          // optionSlot picks one of the two option slots of the current entry, and its flag decides
          // the action.
          if (optionFlags[cursor][optionSlot] == 1) {
            pendingUrl = game.promoGames[cursor][0];
            openLevel(23, 129, 0);
            break;
          }
          if (optionFlags[cursor][optionSlot] == 3) {
            pendingUrl = game.promoGames[cursor][1];
            openLevel(23, 129, 0);
            break;
          }
          if (optionFlags[cursor][optionSlot] == 2) {
            openLevel(22, 124, 1);
          }
          break;
        case 1:
          // Moves one slot back, skipping empty ones, and gives up after length tries. For
          // example, {3,0} on slot 0 stays on 0.
          for (int k = 0; k < optionFlags[cursor].length; k++) {
            optionSlot--;
            if (optionSlot < 0) {
              optionSlot = optionFlags[cursor].length - 1;
            }
            if (optionFlags[cursor][optionSlot] != 0) {
              break;
            }
          }
          break;
        case 2:
          cursor--;
          if (cursor < 0) {
            // Wraps to the last entry. lastKey keeps the raw code, which paint checks as 2 or 5
            // for the side arrows.
            cursor = game.promoCount - 1;
          }
          lastKey = keyCode;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          // After a change of entry, moves optionSlot forward to a slot that is not empty.
          for (int k = 0; k < optionFlags[cursor].length && optionFlags[cursor][optionSlot] == 0; k++) {
            optionSlot++;
            optionSlot %= optionFlags[cursor].length;
          }
          updateMenuState();
          break;
        case 5:
          cursor++;
          cursor %= game.promoCount;
          lastKey = keyCode;
          keyRepeatTime = System.currentTimeMillis() + 300L;
          for (int k = 0; k < optionFlags[cursor].length && optionFlags[cursor][optionSlot] == 0; k++) {
            optionSlot++;
            optionSlot %= optionFlags[cursor].length;
          }
          updateMenuState();
          break;
        case 6:
          for (int k = 0; k < optionFlags[cursor].length; k++) {
            optionSlot++;
            optionSlot %= optionFlags[cursor].length;
            if (optionFlags[cursor][optionSlot] != 0) {
              break;
            }
          }
          break;
      }
    } else if (row == 2) {
      // Advances the gauge on every call. Its animation only reacts to keys after the intro has
      // turned both soft keys on.
      game.loadingGauge.update(System.currentTimeMillis());
      if (game.leftSoftKey != -1 && game.rightSoftKey != -1) {
        switch (keyCode) {
          case -7:
          case -6:
          case 8:
            // right soft key: sound off, left soft key: sound on
            if (keyCode == -7) {
              game.settings.music = 0;
            } else {
              game.settings.music = 1;
            }
            // Either answer hides the prompt text and plays gauge animation 1 exactly once before
            // the menu opens.
            animEndTime = System.currentTimeMillis() + 500L;
            game.leftSoftKey = -1;
            game.rightSoftKey = -1;
            game.loadingGauge.loops = 1;
            game.loadingGauge.setAnimation(1);
            break;
        }
      }
      // This check runs on every call, key or none, so the main menu opens as soon as the single
      // loop ends.
      if (game.loadingGauge.animation == 1 && game.loadingGauge.loopsLeft == 0) {
        startMenu(0, mainMenuSize, 7, 6);
      }
    } else if (row == 8) {
      // The intro steps run whenever handleKey runs, whatever the key. Step 0 waits for the
      // mascot, steps 1 and 2 move bigSprite in two legs, and step 3 shows text for 3 s.
      long now = System.currentTimeMillis();
      mascot.update(now);
      bigSprite.update(now);
      bigSprite.position.step();
      switch (introStep) {
        case 0:
          if (mascot.loopsLeft == 0) {
            introStep = 1;
            bigSprite.position = new MovingPoint(16384, 20480);
            // Starts the first leg of bigSprite's move once the mascot has no loops left. The
            // second leg, from step 1, targets a y that depends on the mascot's height.
            bigSprite.position.moveTo(64, bigSprite.height, 2, 24);
          }
          break;
        case 1:
          if (!bigSprite.position.moving) {
            bigSprite.position.moveTo(64, 80 - (mascot.height >> 1), 2, 24);
            introStep = 2;
          }
          break;
        case 2:
          if (!bigSprite.position.moving) {
            introStep = 3;
            animEndTime = now + 3000L;
            // Wraps string 55 to 128 px once and stores the result back into the string table, so
            // paint draws it already wrapped.
            game.strings[55] = new String(game.textFont.wrap(game.strings[55], 128));
          }
          break;
        case 3:
          if (System.currentTimeMillis() > animEndTime) {
            // Drops the mascot and moves to the sound prompt with a new gauge and both soft keys
            // on.
            mascot = null;
            row = 2;
            col = -1;
            game.leftSoftKey = 0;
            game.rightSoftKey = 1;
            animEndTime = -1L;
            game.loadingGauge = new Gauge(112, 112);
            game.loadingGauge.frameTime = 200;
            game.loadingGauge.setAnimation(2);
          }
          break;
      }
    } else if (row == 5) {
      // Select pops back to the main menu and restores the menu background that showHelp replaced.
      selectedCell.animation.update(time);
      switch (keyCode) {
        case 8:
          while (state != 0) {
            popState();
          }
          showScreen(148);
          break;
      }
    } else if (row == 6) {
      handleBoardKey(keyCode);
    } else if (row == 7) {
      handleGridKey(keyCode);
    } else if (row == 10) {
      long now = System.currentTimeMillis();
      game.leftSoftKey = -1;
      game.rightSoftKey = 2;
      // The panel area is the full height minus the soft-key bar.
      panelHeight = 160 - game.softKeyBar.height;
      // Tabs switch unless the map tab is shown inside the panel or a popup is open.
      if ((tabIdx != 0 || !inPanel) && popupIdx == -1) {
        switch (keyCode) {
          case 2:
            tabIdx = Math.max(0, tabIdx - 1);
            visibleCount = 0;
            scrollRow = 0;
            break;
          case 5:
            if (!game.extraTab && tabIdx == 3) {
              return true;
            }
            // Clamps the tab to 0..4. visibleCount and scrollRow reset, and drawMenu recounts the
            // new tab on the next paint.
            tabIdx = Math.min(4, tabIdx + 1);
            visibleCount = 0;
            scrollRow = 0;
            break;
        }
      }
      if (tabIdx == 0) {
        handleMenuKey(keyCode);
      } else {
        // Bits 2 and 4 of heldKeys scroll while held, one row per 500 ms. Scrolling down stops at
        // visibleCount - visibleRows.
        if ((game.heldKeys & 2) != 0 && scrollRow > 0 && now > nextScrollTime) {
          scrollRow--;
          nextScrollTime = now + 500L;
          lastKey = 2;
          keyRepeatTime = now + 300L;
        }
        // Rows of 42 px, less one. For example, a 20 px bar gives 140 / 42 - 1 = 2 rows.
        visibleRows = panelHeight / 42 - 1;
        if ((game.heldKeys & 4) != 0 && scrollRow < visibleCount - visibleRows && now > nextScrollTime) {
          scrollRow++;
          nextScrollTime = now + 500L;
          lastKey = 4;
          keyRepeatTime = now + 300L;
        }
        // && binds first: the right key closes the panel, and so does a pending key 8 while a
        // popup shows.
        if (keyCode == -7 || popupIdx >= 0 && game.pendingKey == 8) {
          popupIdx = -1;
          game.leftSoftKey = 5;
          game.rightSoftKey = 6;
          game.gameState = 2;
          game.transition = 3;
        }
      }
    }
    return true;
  }

  /**
   * Draws the screen that row selects. Rows 0..7 first get the tiled background. The last line
   * resets the clip because drawPanel leaves it narrowed to the panel inside.
   */
  final void paint(Graphics g)
  {
    if (row <= 7) {
      // scrolling tiled background
      scroll.step();
      // Restarts the offset at 0,0 each time the move ends, so the tiles keep scrolling.
      if (!scroll.moving) {
        scroll.x = 0;
        scroll.y = 0;
        scroll.moveTo(-backgroundImage.getWidth(), -backgroundImage.getHeight(), 0, 600);
      }
      // Example with 32 px tiles and an offset of -10: x runs -10, 22, 54, 86, 118, 150, covering
      // the whole width even mid-scroll.
      for (int y = scroll.y >> 8; y < 160 + backgroundImage.getHeight(); y += backgroundImage.getHeight()) {
        for (int x = scroll.x >> 8; x < 128 + backgroundImage.getWidth(); x += backgroundImage.getWidth()) {
          g.drawImage(backgroundImage, x, y, 20);
        }
      }
    }
    if (row == 0) {
      g.drawImage(title, 64, 0, 17);
      int header = state != 0 ? (font.lineHeight >> 1) * 3 : 0;
      // Scroll arrows add two arrow heights and 8 px to the panel.
      if (visibleRows < visibleCount) {
        header += (scrollbarSprite.height << 1) + 8;
      }
      TextRenderer itemFont = font;
      TextRenderer selectedFont = highlightFont;
      if (state != 0) {
        itemFont = game.textFont;
        selectedFont = game.textHighlightFont;
      }
      int panelH = visibleRows * itemFont.lineHeight + header + 10 + 4;
      // Centres the panel in the space below the title. A 40 px title and a 90 px panel give y =
      // 100 + 2 - 45 = 57.
      int y = ((160 + title.getHeight() >> 1) + 2) - (panelH >> 1);
      drawPanel(g, y, panelH);
      if (state != 0) {
        font.draw(g, game.strings[menuId], 64, y, 17);
        y += font.lineHeight;
        drawProgressBar(g, 64, y);
        y += font.lineHeight >> 1;
      }
      int first = 0;
      int last = visibleRows;
      if (visibleRows < visibleCount) {
        // Keeps the cursor near the middle of the window. With 8 entries, 5 rows and cursor 6: 6 -
        // 2 = 4, which is clamped to 3, so rows 3..7 are drawn.
        if ((first = Math.max(cursor - (visibleRows >> 1), 0)) > visibleCount - visibleRows) {
          first = visibleCount - visibleRows;
        }
        last = Math.min(first + visibleRows, visibleCount);
      }
      if (visibleRows < visibleCount) {
        if (first > 0) {
          if (keyRepeatTime > System.currentTimeMillis() && lastKey == 2) {
            scrollbarSprite.draw(g, 64, y, 0, 1, 17);
          } else {
            scrollbarSprite.draw(g, 64, y, 0, 0, 17);
          }
        }
        y += 2 + scrollbarSprite.height;
      }
      for (int i = first; i < last; i++) {
        String label = game.strings[items[i]];
        String value = "";
        switch (state) {
          case 3:
            switch (i) {
              case 0:
                // Settings rows append the current value. music 0 or 1 picks one of the two labels
                // from 23, the same pair the vibration row uses. Backlight 2 uses label 42.
                value += game.strings[23 + game.settings.music];
                break;
              case 1:
                value += game.strings[game.settings.vibration ? 24 : 23];
                break;
              case 2: {
                int id = 23;
                if (game.settings.backlight == 1) {
                  id = 24;
                } else if (game.settings.backlight == 2) {
                  id = 42;
                }
                value += game.strings[id];
                break;
              }
              case 3:
                if (game.settings.language.equals("pt")) {
                  value += game.strings[1];
                } else if (game.settings.language.equals("cz")) {
                  value += game.strings[2];
                } else if (game.settings.language.equals("pl")) {
                  value += game.strings[3];
                } else if (game.settings.language.equals("tr")) {
                  value += game.strings[4];
                } else if (game.settings.language.equals("ru")) {
                  value += game.strings[5];
                }
                break;
            }
            break;
          case 8:
          case 9:
            // In the pause menus the setting rows sit at positions 3..5, after the action entries.
            switch (i) {
              case 3:
                value += game.strings[23 + game.settings.music];
                break;
              case 4:
                value += game.strings[game.settings.vibration ? 24 : 23];
                break;
              case 5: {
                int id = 23;
                if (game.settings.backlight == 1) {
                  id = 24;
                } else if (game.settings.backlight == 2) {
                  id = 42;
                }
                value += game.strings[id];
                break;
              }
            }
            break;
        }
        String text = label + value;
        font.textWidth(text.toCharArray(), 0);
        TextRenderer rowFont = itemFont;
        if (i == cursor) {
          rowFont = selectedFont;
        }
        rowFont.draw(g, text, 64, y, 17);
        y += rowFont.lineHeight;
      }
      if (first + visibleRows < visibleCount) {
        if (keyRepeatTime > System.currentTimeMillis() && lastKey == 4) {
          scrollbarSprite.draw(g, 64, y + 2, 1, 1, 17);
        } else {
          scrollbarSprite.draw(g, 64, y + 2, 1, 0, 17);
        }
      }
    } else if (row == 4) {
      int header = (font.lineHeight >> 1) * 3;
      if (visibleRows < visibleCount) {
        header += (scrollbarSprite.height << 1) + 8;
      }
      int panelH = visibleRows * font.lineHeight + header + 10 + 4;
      int y = 80 - (panelH >> 1);
      drawPanel(g, y, panelH);
      font.draw(g, game.strings[menuId], 64, y, 17);
      y += font.lineHeight;
      drawProgressBar(g, 64, y);
      y += font.lineHeight >> 1;
      // cursor is already the first row, clamped so the last window is always full.
      int first = Math.min(cursor, visibleCount - visibleRows);
      int last = Math.min(first + visibleRows, visibleCount);
      if (visibleRows < visibleCount) {
        if (first > 0) {
          if (keyRepeatTime > System.currentTimeMillis() && lastKey == 2) {
            scrollbarSprite.draw(g, 64, y, 0, 1, 17);
          } else {
            scrollbarSprite.draw(g, 64, y, 0, 0, 17);
          }
        }
        y += 2 + scrollbarSprite.height;
      }
      for (int i = first; i < last; i++) {
        game.textFont.draw(g, game.strings[items[i]], 12, y, 20);
        // items hold the mode labels 31..36 that the menu 7 handler switches on, so items[i] - 31
        // picks score slot 0..5.
        game.textFont.draw(g, Integer.toString(game.settings.scores[items[i] - 31]), 116, y, 24);
        y += font.lineHeight;
      }
      if (first + visibleRows < visibleCount) {
        if (keyRepeatTime > System.currentTimeMillis() && lastKey == 4) {
          scrollbarSprite.draw(g, 64, y + 2, 1, 1, 17);
        } else {
          scrollbarSprite.draw(g, 64, y + 2, 1, 0, 17);
        }
      }
    } else if (row == 1) {
      if (lineCount > 1) {
        // Multi-page text draws inside a box one page tall. The clip hides the lines of other
        // pages while the text is shifted by scrollPos * lineChars.
        drawRoundBox(g, 1, 1, 125, lineChars + 10);
        g.setClip(6, 6, 115, lineChars);
        game.textFont.draw(g, currentText, 64, 6 - scrollPos * lineChars, 17);
        g.setClip(0, 0, 128, 160);
      } else {
        int height = game.textFont.textHeight(currentText.toCharArray());
        // A single page is centred vertically in the space above the soft-key bar.
        drawRoundBox(g, 0, (160 - game.softKeyBar.height >> 1) - (height >> 1) - 5, 128, height + 10);
        game.textFont.draw(g, currentText, 64, 160 - game.softKeyBar.height >> 1, 3);
      }
    } else if (row == 3) {
      char[] description = game.smallFont.wrap(game.strings[117 + items[cursor]], 124);
      int descriptionHeight = game.smallFont.textHeight(description);
      font.wrap(pieceNames[cursor], 120 - (coinSprite.width << 1));
      // Wraps each non-empty option slot and adds up the heights, so the whole block can be
      // centred.
      char[][] options = new char[optionFlags[cursor].length][];
      int optionsHeight = 0;
      for (int i = 0; i < optionFlags[cursor].length; i++) {
        if (optionFlags[cursor][i] == 1) {
          options[i] = font.wrap(game.strings[123], 124);
          optionsHeight += font.textHeight(options[i]);
        } else if (optionFlags[cursor][i] == 2 || optionFlags[cursor][i] == 3) {
          options[i] = font.wrap(game.strings[120 + items[cursor]], 124);
          optionsHeight += font.textHeight(options[i]);
        }
      }
      int imageHeight = pieceImages[cursor].getHeight();
      int imageWidth = pieceImages[cursor].getWidth();
      // Centres image, description and options around y 80, with 4 px of gaps.
      int y = 80 - (imageHeight + descriptionHeight + optionsHeight + 4 >> 1);
      g.drawImage(pieceImages[cursor], 64, y, 17);
      // Side arrows appear only when there is more than one entry. The pressed frame shows for 300
      // ms after a move.
      if (game.promoCount > 1) {
        int leftX = 64 - (imageWidth >> 1) - 2;
        int rightX = 64 + (imageWidth >> 1) + 2;
        int arrowY = y + (imageHeight >> 1);
        if (keyRepeatTime > System.currentTimeMillis() && lastKey == 2) {
          coinSprite.draw(g, leftX, arrowY, 1, 0, 10);
        } else {
          coinSprite.draw(g, leftX, arrowY, 0, 0, 10);
        }
        if (keyRepeatTime > System.currentTimeMillis() && lastKey == 5) {
          coinSprite.draw(g, rightX, arrowY, 3, 0, 6);
        } else {
          coinSprite.draw(g, rightX, arrowY, 2, 0, 6);
        }
      }
      y += imageHeight + 2;
      game.smallFont.draw(g, description, 64, y, 17);
      y += descriptionHeight + 2;
      for (int i = 0; i < optionFlags[cursor].length; i++) {
        TextRenderer optionFont = font;
        // The highlighted slot uses the highlight font, but line spacing always uses the normal
        // font.
        if (optionSlot == i) {
          optionFont = highlightFont;
        }
        if (options[i] != null) {
          optionFont.draw(g, options[i], 64, y, 17);
          y += font.textHeight(options[i]);
        }
      }
    } else if (row == 2) {
      int contentHeight = title.getHeight() + game.loadingGauge.height + font.lineHeight;
      // Centres title, gauge and prompt text in the space above the soft-key bar, although the
      // title itself is drawn from the top.
      int y = (160 - game.softKeyBar.height >> 1) - (contentHeight >> 1);
      g.drawImage(title, 64, 0, 17);
      y += title.getHeight();
      game.loadingGauge.draw(g, 64, y, game.loadingGauge.frame, game.loadingGauge.animation, 17);
      y += game.loadingGauge.height;
      // The prompt text disappears once gauge animation 1 has started.
      if (game.loadingGauge.animation != 1) {
        TextRenderer textFont = game.textFont;
        drawRoundBox(g, 0, y - 5, 128, textFont.textHeight(game.strings[54].toCharArray()) + 10);
        textFont.draw(g, game.strings[54], 64, y, 17);
      }
    } else if (row == 8) {
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      // bigSprite stays hidden until intro step 1 begins its move.
      if (introStep >= 1) {
        bigSprite.draw(g, bigSprite.position.x >> 8, bigSprite.position.y >> 8, bigSprite.frame, 0, 33);
      }
      mascot.draw(g, 64, 80, mascot.frame, 0, 3);
      if (introStep == 3) {
        game.textFont.draw(g, game.strings[55], 64, 158, 33);
      }
    } else if (row == 6) {
      drawBoard(g);
    } else if (row == 5) {
      // statistics panel
      g.setClip(0, 0, 128, 160);
      // Statistics panel: six lines plus margins, at most the full height.
      int contentHeight = font.lineHeight * 6 + 12 + 4 + 10;
      int rowHeight = font.lineHeight;
      int height = Math.min(160, contentHeight);
      TextRenderer savedFont = font;
      // Temporarily swaps the list font for the text font and puts it back at the end.
      font = game.textFont;
      g.setClip(0, 0, 128, 160);
      drawRoundBox(g, 0, 0, 128, height);
      font.draw(g, game.strings[139], 64, 7, 17);
      int y = 7 + (rowHeight + 4);
      font.draw(g, game.strings[138], 9, y, 20);
      font.draw(g, game.itemsFound + "/" + game.itemsTotal, 119, y, 24);
      y += rowHeight;
      font.draw(g, game.strings[141], 9, y, 20);
      font.draw(g, game.secretsFound + "/" + 16, 119, y, 24);
      y += rowHeight;
      font.draw(g, game.strings[136], 9, y, 20);
      font.draw(g, game.levelsCleared + "/" + 10, 119, y, 24);
      y += rowHeight;
      selectedCell.draw(g, 64, y, 33);
      font.draw(g, game.strings[137], 9, y, 20);
      font.draw(g, game.bonusesFound + "/" + 6, 119, y, 24);
      y += rowHeight + 4;
      // Example: 10 of 20 items, 8 secrets, 5 levels and 3 bonuses give (10 + 8 + 5 + 3) * 100 /
      // (20 + 16 + 10 + 6) = 2600 / 52 = 50.
      int percent = (game.itemsFound + game.secretsFound + game.levelsCleared + game.bonusesFound) * 100 / (game.itemsTotal + 16 + 10 + 6);
      font.draw(g, game.strings[140] + percent + "/100%", 64, y, 17);
      font = savedFont;
    } else if (row != 9) {
      if (row == 7) {
        drawGrid(g);
      } else if (row == 10) {
        drawMenu(g);
      }
    }
    g.setClip(0, 0, 128, 160);
  }

  // a negative width draws the box without the rotating rays
  public static void drawRoundBox(Graphics g, int x, int y, int w, int h)
  {
    // Draws a rounded frame of five nested rectangles in InputHandler.frameColors, then, clipped
    // to the inside, ten rotating wedges. The caller's clip is saved first and put back at the
    // end.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    boolean rays = w >= 0;
    int width = w < 0 ? -w : w;
    for (int i = 0; i < 5; i++) {
      g.setColor(InputHandler.frameColors[i]);
      g.fillRoundRect(x + i, y + i, width - (i << 1), h - (i << 1), 12, 12);
    }
    g.clipRect(x + 5, y + 5, width - 10, h - 10);
    g.setColor(4499677);
    if (rays) {
      // The first wedge starts between 36 and 1 degrees and moves one 36 degree period per second.
      // The ten wedges are 18 degrees wide and 36 degrees apart.
      int angle = 36 - (int) (System.currentTimeMillis() % 1000L) * 36 / 1000;
      for (int i = 0; i < 10; i++) {
        // A wedge crossing 360 is split in two. At angle 350 the overflow is 8, so one arc covers
        // 0..8 and another covers 350 for 10 degrees.
        if (angle % 360 + 18 > 360) {
          int overflow = angle % 360 + 18 - 360;
          // The ellipse is twice the box size and centred on the box, so the wedges reach its
          // corners.
          g.fillArc(x - (width >> 1), y - (h >> 1), width << 1, h << 1, 0, overflow);
          g.fillArc(x - (width >> 1), y - (h >> 1), width << 1, h << 1, angle % 360, 18 - overflow);
        } else {
          g.fillArc(x - (width >> 1), y - (h >> 1), width << 1, h << 1, angle % 360, 18);
        }
        angle += 36;
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // menu panel that grows in a few animation steps
  private void drawPanel(Graphics g, int y, int height)
  {
    // Draws the list panel around the box centre, growing through the panelAnim steps while
    // animStep is 0..3.
    int top = y + 5 - (font.lineHeight >> 1);
    int bodyHeight = height - 2;
    int width = Math.max(maxWidth, 64) + 20;
    // Settings, pause and score lists use a fixed width so the appended values fit.
    if (state == 3 || state == 8 || state == 9 || state == 27) {
      width = 115;
      if (state == 27) {
        width = 119;
      }
    }
    if (animStep <= 3) {
      // Each step targets a percentage of the full size and eases there from the previous step's
      // size. For example, a target of 100, a previous size of 40 and 150 ms into a 200 ms step
      // give 40 + 150 * 60 / 200 = 85.
      width = InputHandler.panelAnim[animStep][0] * width / 100;
      height = InputHandler.panelAnim[animStep][0] * height / 100;
      if (animEndTime > System.currentTimeMillis()) {
        int elapsed = InputHandler.panelAnim[animStep][1] - (int) (animEndTime - System.currentTimeMillis());
        width = Math.max(0, animX + elapsed * (width - animX) / InputHandler.panelAnim[animStep][1]);
        height = Math.max(0, animY + elapsed * (height - animY) / InputHandler.panelAnim[animStep][1]);
      } else {
        animX = width;
        animY = height;
        // The animation only advances while paint calls this method.
        animStep++;
        if (animStep <= 3) {
          animEndTime = System.currentTimeMillis() + InputHandler.panelAnim[animStep][1];
        }
      }
    }
    g.setClip(64 - (width >> 1), top + (bodyHeight >> 1) - (height >> 1), width, height);
    drawRoundBox(g, 64 - (width >> 1), top + (bodyHeight >> 1) - (height >> 1), width, height);
    // Leaves the clip on the panel inside for the caller's text. paint resets it at the end.
    g.setClip(64 - (width >> 1) + 5, top + (bodyHeight >> 1) - (height >> 1) + 5, width - 10, height - 10);
  }

  /**
   * Draws the thin bar under a list title, 66 px wide from x 32, in three colours.
   */
  private static void drawProgressBar(Graphics g, int x, int y)
  {
    g.setColor(7052519);
    g.drawRect(32, y, 65, 4);
    g.setColor(16777215);
    g.drawLine(32, y + 2, 96, y + 2);
    g.setColor(4883662);
    g.drawRect(32, y + 1, 65, 2);
  }

  private void popState()
  {
    // Sets busy so the reopening calls below do not push this frame again.
    busy = true;
    int[] saved = (int[]) stateStack.pop();
    // Row 0 lists are rebuilt by startMenu from the saved length, first id and title. Text pages
    // reopen through openLevel with the saved id and mode.
    if (saved[2] == 0) {
      startMenu(saved[0], saved[4], saved[5], saved[6]);
    } else if (saved[2] == 7) {
      row = 7;
      col = -1;
      state = 20;
      // The grid page is set before setupGrid, because setupGrid lays out the page that cursor
      // names. The grid focus is restored after it.
      cursor = saved[1];
      setupGrid();
      gridCol = saved[7];
      gridRow = saved[8];
    } else if (saved[2] == 3) {
      initStageSelect();
    } else {
      openLevel(saved[0], saved[5], saved[3]);
    }
    // Every opener resets cursor to 0, so the saved cursor is put back last.
    cursor = saved[1];
  }

  /**
   * Rebuilds the shoe sprites for the current body variant: 2 styles normally, 4 for the variant.
   * It also clamps shoeStyle so drawBoard never indexes past the array.
   */
  private void initShoeSprites()
  {
    game.updateLoading();
    int styles = selectedCell.variant ? 4 : 2;
    // Four palettes per style; shoeSprites is indexed by shoeStyle * 4 + shoe colour in
    // drawBoard.
    int length = styles * 4;
    selectedCell.shoeStyle = Math.min(styles - 1, selectedCell.shoeStyle);
    shoeSprites = new Sprite[length];
    int k = 0;
    for (int i = 0; i < 4; i++) {
      shoeSprites[k] = new Sprite(154, 157, game.getPalette(i + 56));
      k++;
      game.updateLoading();
    }
    // Style 0 is shared by both variants. The other styles use different sprite and palette sets.
    if (!selectedCell.variant) {
      for (int i = 0; i < 4; i++) {
        shoeSprites[k] = new Sprite(162, 165, game.getPalette(i + 60));
        k++;
        game.updateLoading();
      }
    } else {
      for (int i = 0; i < 4; i++) {
        shoeSprites[k] = new Sprite(164, 167, game.getPalette(i + 64));
        k++;
        game.updateLoading();
      }
      for (int i = 0; i < 4; i++) {
        shoeSprites[k] = new Sprite(164, 167, game.getPalette(i + 116));
        k++;
        game.updateLoading();
      }
      for (int i = 0; i < 4; i++) {
        shoeSprites[k] = new Sprite(164, 167, game.getPalette(i + 101));
        k++;
        game.updateLoading();
      }
    }
  }

  /**
   * Loads every editor sprite, one per palette, and calls updateLoading between loads so the
   * loading display keeps moving.
   */
  final void loadAllSprites()
  {
    game.updateLoading();
    showScreen(148);
    game.updateLoading();
    sprites = new Sprite[8];
    for (int i = 0; i < 8; i++) {
      sprites[i] = new Sprite(150, 153, game.getPalette(i + 68));
      game.updateLoading();
    }
    // 6 outfit styles of 8 colours each. drawBoard indexes them as outfitStyle * 8 + colour, so
    // the six loops must stay in style order.
    outfitSprites = new Sprite[48];
    int k = 0;
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(158, 161, game.getPalette(i + 0));
      game.updateLoading();
      k++;
    }
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(158, 161, game.getPalette(i + 108));
      game.updateLoading();
      k++;
    }
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(157, 160, game.getPalette(i + 8));
      game.updateLoading();
      k++;
    }
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(159, 162, game.getPalette(i + 16));
      game.updateLoading();
      k++;
    }
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(157, 160, game.getPalette(i + 24));
      game.updateLoading();
      k++;
    }
    for (int i = 0; i < 8; i++) {
      outfitSprites[k] = new Sprite(157, 160, game.getPalette(i + 32));
      game.updateLoading();
      k++;
    }
    hairSprites = new Sprite[8];
    for (int i = 0; i < 8; i++) {
      hairSprites[i] = new Sprite(151, 154, game.getPalette(i + 40));
      game.updateLoading();
    }
    initShoeSprites();
    eyeSprites = new Sprite[8];
    for (int i = 0; i < 8; i++) {
      eyeSprites[i] = new Sprite(153, 156, game.getPalette(i + 48));
      game.updateLoading();
    }
    game.updateLoading();
    cursorSprite = new Sprite(165, 168);
    coinSprite = new Sprite(168, 192);
    game.updateLoading();
    eyeStyleSprite = new Sprite(212, 190);
    hairStyleSprite = new Sprite(211, 189);
    arrowSprite = new Sprite(210, 188);
    game.updateLoading();
    buttonSprite = new Sprite(208, 186);
    buttonHighlight = new Sprite(209, 187);
    game.updateLoading();
    // Editor grid cells are 17 by 17 px.
    cellHeight = 17;
    cellWidth = 17;
    scroll = new MovingPoint(0, 0);
    game.leftSoftKey = 0;
    game.rightSoftKey = 2;
    savedLeftSoftKey = game.leftSoftKey;
    savedRightSoftKey = game.rightSoftKey;
  }

  /**
   * Handles one key in the character editor (row 6). Before the key is handled, the item under the
   * focus is copied into the matching picked field, so the preview follows the focus even before a
   * choice is applied.
   */
  private void handleBoardKey(int keyCode)
  {
    int line = gridCol;
    if (gridCol < 0) {
      line = 0;
    }
    int item = gridMap[line][gridRow];
    if (gridCol >= 0) {
      if (item >= 0 && item <= 7) {
        pickedSkin = item;
      } else if (item >= 8 && item <= 15) {
        pickedHairColor = item - 8;
      } else if (item >= 16 && item <= 23) {
        pickedEyeColor = item - 16;
      } else if (item >= 24 && item <= 31) {
        pickedOutfitColor = item - 24;
      } else if (item >= 32 && item <= 35) {
        pickedShoeColor = item - 32;
      } else if (item >= 37 && item <= 40) {
        pickedHairStyle = (gridRow >> 1) + (gridCol << 1);
      } else if (item >= 41 && item <= 44) {
        pickedEyeStyle = (gridRow >> 1) + (gridCol << 1);
      }
    }
    // During name entry, digit keys and code -8 are only typing and stop here. Code 2 also
    // deletes, but the switch below ignores it because its case needs menuState of 10 or less.
    if (menuState == 11) {
      handleTextInput(keyCode, 8);
      if (game.keyCode >= 48 && game.keyCode <= 57 || keyCode == -8) {
        return;
      }
    }
    switch (keyCode) {
      case -7:
        // Editing during play: the right key undoes the edits, frees the sprites and returns to
        // the game, except on the closing page.
        if (game.editingInGame && menuState != 10) {
          restoreSelection();
          game.settings.save();
          clearSprites();
          System.gc();
          game.gameState = 2;
          game.transition = 2;
          return;
        }
        // Otherwise the right key steps back one editor step without applying.
        if (menuState - 1 >= 0) {
          setMode(menuState - 1, false);
          return;
        }
        // Backing out of step 0 for a grid profile: an unused slot is cleared, a used one gets its
        // old look back. Then the grid frame is popped and the profile menu rebuilt.
        if (confirmed) {
          if (!selectedCell.used) {
            selectedCell.reset();
            game.settings.save();
          } else {
            restoreSelection();
          }
          popState();
          clearSprites();
          openBoardMenu(false);
          confirmed = false;
          return;
        }
        break;
      case -6:
      case 8:
        // Confirms name entry unless the key was digit 5, which also types. The closing page
        // confirms directly when editing during play.
        if (menuState == 11 && game.keyCode != 53 || menuState == 10 && game.editingInGame) {
          if (menuState == 11) {
            // Removes the trailing '_' placeholder. An empty name falls back to default string 45.
            if (nameText.indexOf(95, 0) >= 0) {
              nameText = nameText.substring(0, Math.max(nameText.length() - 1, 0));
            }
            if (nameText.compareTo("") == 0) {
              selectedCell.name = game.strings[45];
            } else {
              selectedCell.name = nameText;
            }
          }
          // A grid profile is marked used and reloaded, and the menu reopens. Any other edit
          // becomes the player and the game starts.
          if (confirmed) {
            selectedCell.used = true;
            clearSprites();
            selectedCell.load(game);
            selectedCell.setAnimDir(19, -1);
            game.settings.save();
            openBoardMenu(false);
            confirmed = false;
            return;
          }
          game.settings.save();
          clearSprites();
          game.player = selectedCell;
          game.gameState = 2;
          game.transition = 2;
          return;
        }
        // Select applies the previewed choice and moves to the next step.
        setMode(menuState + 1, true);
        break;
      case 1:
        if (menuState < 10) {
          gridCol--;
          if (gridCol < minCol) {
            if (menuState != 0 && menuState != 2 && menuState != 4 && menuState != 6) {
              setMode(menuState - 1, false);
            } else if (game.editingInGame) {
              gridCol = 0;
            } else {
              gridCol = -1;
            }
          }
        }
        break;
      case 2:
        if (menuState <= 10) {
          if (gridCol >= 0) {
            lastKey = keyCode;
            keyRepeatTime = System.currentTimeMillis() + 300L;
            // Colour items cycle through columns 0..3. Style and variant items move by two across
            // columns 0 and 2.
            if (item < 36) {
              gridRow--;
              if (gridRow < 0) {
                gridRow = 3;
              }
            } else if (item >= 45 && item <= 46) {
              gridRow -= 2;
              if (gridRow < 0) {
                gridRow = 2;
              }
              // The variant buttons toggle selectedCell.variant. The shoe sprites are rebuilt for
              // the new style count, and a normal body is kept on outfit styles 2..5.
              selectedCell.variant = gridRow != 0;
              initShoeSprites();
              if (!selectedCell.variant && selectedCell.outfitStyle < 2) {
                selectedCell.outfitStyle = 2;
              }
            } else if (item >= 37 && item <= 40) {
              gridRow -= 2;
              if (gridRow < 0) {
                gridRow = 2;
              }
            } else if (item >= 41 && item <= 44) {
              gridRow -= 2;
              if (gridRow < 0) {
                gridRow = 2;
              }
            } else if (item == 47) {
              // Outfit styles cycle 0..5 for the variant and 2..5 otherwise. Going back from 2 on
              // a normal body wraps to 5.
              selectedCell.outfitStyle--;
              if (selectedCell.variant && selectedCell.outfitStyle < 0 || !selectedCell.variant && selectedCell.outfitStyle < 2) {
                selectedCell.outfitStyle = 5;
              }
            } else if (item == 48) {
              selectedCell.shoeStyle--;
              if (selectedCell.shoeStyle < 0) {
                if (selectedCell.variant) {
                  selectedCell.shoeStyle = 3;
                } else {
                  selectedCell.shoeStyle = 1;
                }
              }
            }
          } else {
            // On the tab bar, left and right switch tabs and jump to each tab's first step: 0, 2,
            // 4 or 6. From the closing page, left returns to tab 3.
            menuTab--;
            if (menuState == 10) {
              menuTab = 3;
            }
            if (menuTab < 0) {
              menuTab = 0;
            }
            switch (menuTab) {
              case 0:
                setMode(0, false);
                break;
              case 1:
                setMode(2, false);
                break;
              case 2:
                setMode(4, false);
                break;
              case 3:
                setMode(6, false);
                break;
            }
            gridCol = -1;
          }
        }
        break;
      case 5:
        if (menuState <= 10) {
          if (gridCol >= 0) {
            lastKey = keyCode;
            keyRepeatTime = System.currentTimeMillis() + 300L;
            if (item < 36) {
              gridRow++;
              gridRow %= 4;
            } else if (item >= 45 && item <= 46) {
              gridRow += 2;
              gridRow %= 4;
              selectedCell.variant = gridRow != 0;
              initShoeSprites();
              if (!selectedCell.variant && selectedCell.outfitStyle < 2) {
                selectedCell.outfitStyle = 2;
              }
            } else if (item >= 37 && item <= 40) {
              gridRow += 2;
              gridRow %= 4;
            } else if (item >= 41 && item <= 44) {
              gridRow += 2;
              gridRow %= 4;
            } else if (item == 47) {
              selectedCell.outfitStyle++;
              if (selectedCell.variant) {
                selectedCell.outfitStyle %= 6;
              } else if (selectedCell.outfitStyle >= 6) {
                selectedCell.outfitStyle = 2;
              }
            } else if (item == 48) {
              if (selectedCell.variant) {
                selectedCell.shoeStyle++;
                selectedCell.shoeStyle %= 4;
              } else {
                selectedCell.shoeStyle++;
                selectedCell.shoeStyle %= 2;
              }
            }
          } else {
            menuTab++;
            switch (menuTab) {
              case 0:
                setMode(0, false);
                break;
              case 1:
                setMode(2, false);
                break;
              case 2:
                setMode(4, false);
                break;
              case 3:
                setMode(6, false);
                break;
              default:
                menuTab = 3;
                // Moving right past the last tab opens the closing page, step 10.
                setMode(10, false);
                break;
            }
            gridCol = -1;
          }
        }
        break;
      case 6:
        if (menuState < 10) {
          gridCol++;
          // Coming from the tab bar (-1), the focus jumps to the step's first line.
          while (gridCol < minCol) {
            gridCol++;
          }
          if (gridCol > maxCol) {
            // Past the last line, steps 0, 2, 4, 6, 7 and 8 advance to the next step. Steps 1, 3,
            // 5 and 9 stay on their last line.
            if (menuState != 1 && menuState != 3 && menuState != 5 && menuState != 9) {
              setMode(menuState + 1, false);
            } else {
              gridCol--;
            }
          }
        }
        break;
    }
  }

  // multi-tap text entry; '_' marks the character being cycled
  public final void handleTextInput(int keyCode, int maxLength)
  {
    long now = System.currentTimeMillis();
    // After 1000 ms without a key, the cycled character is kept and a '_' placeholder is added for
    // the next one, if there is room. charCycleIdx -1 and prevKeyCode 0 make the next key start a
    // new character.
    if (now >= charTimeout && keyCode == 0 && charCycleIdx != -1 && nameText.length() < maxLength) {
      charCycleIdx = -1;
      nameText = nameText + "_";
      game.prevKeyCode = 0;
    }
    if (game.keyCode >= 48 && game.keyCode <= 57) {
      int digit = game.keyCode - 48;
      if (charCycleIdx == -1) {
        charCycleIdx = 0;
      }
      // The same digit again replaces the last character with the next one from keyChars[digit],
      // wrapping round. A new digit starts at keyChars[digit][0] and first adds a placeholder if
      // there is room and none is present.
      if (game.prevKeyCode == game.keyCode) {
        charCycleIdx++;
        charCycleIdx %= game.keyChars[digit].length;
      } else {
        charCycleIdx = 0;
        if (nameText.length() < maxLength && nameText.indexOf(95, 0) < 0) {
          nameText = nameText + "_";
        }
      }
      // Drops the placeholder or the cycled character and appends the chosen one. Example: an
      // empty name and key 2 give "_", then "" and then keyChars[2][0]. At the full length a new
      // digit overwrites the last character.
      if (nameText.length() > 0) {
        nameText = nameText.substring(0, nameText.length() - 1);
      }
      nameText = nameText + game.keyChars[digit][charCycleIdx];
      charTimeout = now + 1000L;
      game.prevKeyCode = game.keyCode;
      return;
    }
    // Deleting takes one character, or two when a placeholder is present (the placeholder and the
    // character before it). A lone '_' is left as it is.
    if ((keyCode == 2 || game.keyCode == -8) && nameText.compareTo("") != 0) {
      if (nameText.length() > 1) {
        charCycleIdx = 0;
        int remove = 1;
        if (nameText.indexOf(95, 0) >= 0) {
          remove = 2;
        }
        nameText = nameText.substring(0, nameText.length() - remove);
      } else if (nameText.indexOf(95, 0) < 0) {
        nameText = "";
      }
      game.prevKeyCode = 0;
      charTimeout = now + 1000L;
    }
  }

  /**
   * Draws the editor: the layered preview figure on a pedestal, the frame, and either the tab bar
   * and item grid (steps 0..9) or the closing or name page.
   */
  private void drawBoard(Graphics g)
  {
    drawPill(g, 1 + (sprites[pickedSkin].width >> 1), 121, sprites[pickedSkin].width, 14, 4, 4233488, 557585);
    sprites[pickedSkin].draw(g, 1, 135, 0, 0, 36);
    // Sprite indexes follow initShoeSprites and loadAllSprites: shoes by style * 4 + colour,
    // outfits by style * 8 + colour.
    shoeSprites[(selectedCell.shoeStyle << 2) + pickedShoeColor].draw(g, 1, 135, 0, 0, 36);
    outfitSprites[(selectedCell.outfitStyle << 3) + pickedOutfitColor].draw(g, 1, 135, 0, 0, 36);
    // The variant uses the second half of the hair and eye frames. With 8 frames, style 1 shows
    // frame 1 + 4 = 5.
    hairSprites[pickedHairColor].draw(g, 1, 135, selectedCell.variant ? pickedHairStyle + (hairSprites[0].frameCount >> 1) : pickedHairStyle, 0, 36);
    eyeSprites[pickedEyeColor].draw(g, 1, 135, selectedCell.variant ? pickedEyeStyle + (eyeSprites[0].frameCount >> 1) : pickedEyeStyle, 0, 36);
    drawRoundBox(g, 46, 36, 78, 99);
    if (menuState < 10) {
      int tabX = 16;
      if (!game.editingInGame) {
        // One tab per frame of cursorSprite, 28 px apart. The selected tab is lit one way when the
        // focus is inside the grid and another way when it is on the bar.
        for (int tab = 0; tab < cursorSprite.frameCount; tab++) {
          int fill;
          int border;
          int inner;
          if (menuTab == tab && gridCol >= 0) {
            fill = 1285120;
            border = 3784202;
            inner = 4194118;
          } else if (menuTab == tab && gridCol < 0) {
            fill = 16776960;
            border = 13418496;
            inner = 5821918;
          } else {
            fill = 52736;
            border = 4980561;
            inner = 99840;
          }
          int shadow = 2781215;
          int left = tabX - 14;
          g.setColor(73728);
          g.fillArc(left - 1, 3, 30, 28, 0, 360);
          g.setColor(shadow);
          g.fillArc(left + 3, 7, 28, 26, 0, 360);
          g.setColor(border);
          g.fillArc(left, 4, 28, 26, 0, 360);
          g.setColor(fill);
          g.fillArc(left + 1, 5, 26, 24, 0, 360);
          g.setColor(inner);
          g.fillArc(left + 2, 6, 24, 22, 0, 360);
          cursorSprite.draw(g, tabX, 0, tab, 0, 17);
          tabX += 28;
        }
      }
      for (int line = 0; line < 5; line++) {
        for (int column = 0; column < 4; column++) {
          int item = -1;
          switch (menuTab) {
            case 0:
              item = InputHandler.bodyGrid[line][column];
              break;
            case 1:
              item = InputHandler.hairGrid[line][column];
              break;
            case 2:
              item = InputHandler.eyesGrid[line][column];
              break;
            case 3:
              item = InputHandler.outfitGrid[line][column];
              break;
          }
          if (item != -1) {
            // Cell centres start at (51, 41) in a 17 px grid. The focus is the cell at line
            // gridCol, column gridRow.
            int cx = 51 + column * cellWidth + (cellWidth >> 1);
            int cy = 41 + line * cellHeight + (cellHeight >> 1);
            boolean focused = line == gridCol && column == gridRow;
            // Item 49 draws a band four cells wide, with strips along its top and bottom edges.
            if (item == 49) {
              int left = cx - (cellWidth >> 1);
              int top = cy - (cellHeight >> 1);
              g.setColor(2789059);
              g.fillRect(left + 1, top + 1, (cellWidth << 2) - 2, 5);
              g.setColor(16769280);
              g.fillRect(left + 2, top + 2, (cellWidth << 2) - 4, 3);
              g.setColor(2789059);
              g.fillRect(left + 1, top + cellHeight - 5 - 2, (cellWidth << 2) - 2, 5);
              g.setColor(16769280);
              g.fillRect(left + 2, top + cellHeight - 5 - 1, (cellWidth << 2) - 4, 3);
            }
            if (item >= 0 && item <= 7) {
              drawCell(g, cx, cy, InputHandler.skinColors[item], focused, selectedCell.skin == item);
            } else if (item >= 16 && item <= 23) {
              drawCell(g, cx, cy, InputHandler.eyeColors[item - 16], focused, selectedCell.eyeColor == item - 16);
            } else if (item >= 8 && item <= 15) {
              drawCell(g, cx, cy, InputHandler.hairColors[item - 8], focused, selectedCell.hairColor == item - 8);
            } else if (item >= 24 && item <= 31) {
              // Outfit swatches use a second colour table for styles 0, 1 and 4.
              switch (selectedCell.outfitStyle) {
                case 0:
                case 1:
                case 4:
                  drawCell(g, cx, cy, InputHandler.outfitColorsAlt[item - 24], focused, selectedCell.outfitColor == item - 24);
                  break;
                default:
                  drawCell(g, cx, cy, InputHandler.outfitColors[item - 24], focused, selectedCell.outfitColor == item - 24);
                  break;
              }
            } else if (item >= 32 && item <= 35) {
              // Shoe swatches pick their table by shoe style, and styles 1..3 also by body
              // variant.
              switch (selectedCell.shoeStyle) {
                case 0:
                  drawCell(g, cx, cy, InputHandler.shoeColors[item - 32], focused, selectedCell.shoeColor == item - 32);
                  break;
                case 1:
                case 2:
                case 3:
                  if (selectedCell.variant) {
                    drawCell(g, cx, cy, InputHandler.shoeColorsVariant[item - 32], focused, selectedCell.shoeColor == item - 32);
                    break;
                  }
                  drawCell(g, cx, cy, InputHandler.shoeColorsAlt[item - 32], focused, selectedCell.shoeColor == item - 32);
                  break;
                default:
                  drawCell(g, cx, cy, InputHandler.outfitColorsAlt[item - 32], focused, selectedCell.shoeColor == item - 32);
                  break;
              }
            } else {
              switch (item) {
                case 36:
                  // The pressed frame of an arrow shows only on the focused line, for 300 ms after
                  // a move.
                  if (gridCol == line && keyRepeatTime > System.currentTimeMillis() && lastKey == 2) {
                    coinSprite.draw(g, cx, cy, 1, 0, 3);
                  } else {
                    coinSprite.draw(g, cx, cy, 0, 0, 3);
                  }
                  if (gridCol == line && keyRepeatTime > System.currentTimeMillis() && lastKey == 5) {
                    coinSprite.draw(g, cx + coinSprite.width, cy, 3, 0, 3);
                    break;
                  }
                  coinSprite.draw(g, cx + coinSprite.width, cy, 2, 0, 3);
                  break;
                case 37:
                case 38:
                case 39:
                case 40:
                  // The focused cell looks highlighted. Otherwise the cell holding selectedCell's
                  // current style is marked as chosen.
                  if (!focused) {
                    if (selectedCell.hairStyle == item - 37) {
                      drawSmallCell(g, cx + (cellWidth >> 1), cy, true, false);
                    } else {
                      drawSmallCell(g, cx + (cellWidth >> 1), cy, false, false);
                    }
                  } else {
                    drawSmallCell(g, cx + (cellWidth >> 1), cy, true, true);
                  }
                  hairStyleSprite.draw(g, cx + (cellWidth >> 1), cy, item - 37, 0, 3);
                  break;
                case 41:
                case 42:
                case 43:
                case 44: {
                  int frameOffset = selectedCell.variant ? eyeStyleSprite.frameCount >> 1 : 0;
                  if (!focused) {
                    if (selectedCell.eyeStyle == item - 41) {
                      drawSmallCell(g, cx + (cellWidth >> 1), cy, true, false);
                    } else {
                      drawSmallCell(g, cx + (cellWidth >> 1), cy, false, false);
                    }
                  } else {
                    drawSmallCell(g, cx + (cellWidth >> 1), cy, true, true);
                  }
                  eyeStyleSprite.draw(g, cx + (cellWidth >> 1), cy, item - 41 + frameOffset, 0, 3);
                  break;
                }
                case 45:
                case 46:
                  if (focused) {
                    buttonHighlight.draw(g, cx + (cellWidth >> 1), cy + (cellHeight >> 1), item - 45, 0, 3);
                    break;
                  }
                  buttonSprite.draw(g, cx + (cellWidth >> 1), cy + (cellHeight >> 1), item - 45, 0, 3);
                  break;
                case 47:
                case 48:
                  if (gridCol != line) {
                    drawSmallCell(g, cx + (cellWidth >> 1), cy, false, false);
                  } else {
                    drawSmallCell(g, cx + (cellWidth >> 1), cy, true, true);
                  }
                  arrowSprite.draw(g, cx + (cellWidth >> 1), cy, item - 47, 0, 3);
                  break;
              }
            }
          }
        }
      }
    } else {
      if (menuState == 11) {
        // Name entry shows the prompt and the name typed so far, wrapped to the frame's width.
        game.textFont.draw(g, game.textFont.wrap(game.strings[44], 68), 85, 60, 3);
        game.textFont.draw(g, game.textFont.wrap(nameText, 64), 85, 102, 3);
        return;
      }
      game.textFont.draw(g, game.textFont.wrap(game.strings[50], 64), 85, 85, 3);
    }
  }

  /**
   * Draws a 14 by 12 colour swatch. The cursor ring takes priority over the ring that marks the
   * chosen value.
   */
  private static void drawCell(Graphics g, int x, int y, int color, boolean isCursor, boolean isSelected)
  {
    g.setColor(16764490);
    g.fillRoundRect(x - 7, y - 6, 14, 12, 5, 5);
    g.setColor(color);
    g.fillRoundRect(x - 7 + 1, y - 6 + 1, 12, 10, 5, 5);
    int outer = -1;
    int middle = 0;
    int inner = 0;
    if (isCursor) {
      outer = 13418496;
      middle = 16773120;
      inner = 2055550;
    } else if (isSelected) {
      outer = 2781215;
      middle = 316064;
      inner = 4390728;
    }
    if (outer != -1) {
      g.setColor(outer);
      g.drawRect(x - 7 - 1 + 1, y - 6 - 1, 13, 13);
      g.drawRect(x - 7 - 1, y - 6 - 1 + 1, 15, 11);
      g.setColor(middle);
      g.drawRect(x - 7, y - 6, 13, 11);
      g.setColor(inner);
      g.drawRect(x - 7 - -1, y - 6 - -1, 11, 9);
    }
  }

  /**
   * Enters editor step mode: sets the reachable lines and puts the focus on the current value.
   * With apply it copies the picked preview into selectedCell, and otherwise it reloads the picked
   * fields from the cell.
   */
  final void setMode(int mode, boolean apply)
  {
    switch (mode) {
      case 0:
        minCol = 0;
        maxCol = 0;
        // Step 0 focuses the button for the current variant, column 2 when it is set. This is the
        // same rule as variant = gridRow != 0 in the button keys.
        if (selectedCell.variant) {
          gridRow = 2;
        } else {
          gridRow = 0;
        }
        gridCol = minCol;
        menuTab = 0;
        break;
      case 1:
        minCol = 3;
        maxCol = 4;
        gridRow = 0 + selectedCell.skin % 4;
        gridCol = minCol + selectedCell.skin / 4;
        menuTab = 0;
        break;
      case 2:
        minCol = 0;
        maxCol = 1;
        gridRow = 0 + (pickedHairStyle % 2 << 1);
        gridCol = 0 + pickedHairStyle / 2;
        menuTab = 1;
        break;
      case 3:
        minCol = 3;
        maxCol = 4;
        gridRow = 0 + selectedCell.hairColor % 4;
        gridCol = minCol + selectedCell.hairColor / 4;
        menuTab = 1;
        break;
      case 4:
        minCol = 0;
        maxCol = 1;
        gridRow = 0 + (pickedEyeStyle % 2 << 1);
        gridCol = 0 + pickedEyeStyle / 2;
        menuTab = 2;
        break;
      case 5:
        minCol = 3;
        maxCol = 4;
        gridRow = 0 + selectedCell.eyeColor % 4;
        gridCol = minCol + selectedCell.eyeColor / 4;
        menuTab = 2;
        break;
      case 6:
        minCol = 0;
        maxCol = 0;
        gridRow = 0;
        gridCol = minCol;
        menuTab = 3;
        break;
      case 7:
        minCol = 1;
        maxCol = 2;
        gridRow = 0 + selectedCell.outfitColor % 4;
        gridCol = minCol + selectedCell.outfitColor / 4;
        menuTab = 3;
        break;
      case 8:
        minCol = 3;
        maxCol = 3;
        gridRow = 0;
        gridCol = minCol;
        menuTab = 3;
        break;
      case 9:
        minCol = 4;
        maxCol = 4;
        gridRow = 0 + selectedCell.shoeColor % 4;
        gridCol = minCol + selectedCell.shoeColor / 4;
        menuTab = 3;
        break;
      case 11:
        nameText = "";
        charTimeout = 0L;
        charCycleIdx = 0;
        // fall through
      case 10:
        gridCol = -1;
        break;
    }
    // The focus is computed before apply copies the picks. Odd steps therefore start from the
    // value selectedCell held before this call, while steps 2 and 4 use the picked style.
    menuState = mode;
    if (apply) {
      selectedCell.skin = pickedSkin;
      selectedCell.hairColor = pickedHairColor;
      selectedCell.eyeColor = pickedEyeColor;
      selectedCell.outfitColor = pickedOutfitColor;
      selectedCell.shoeColor = pickedShoeColor;
      selectedCell.hairStyle = pickedHairStyle;
      selectedCell.eyeStyle = pickedEyeStyle;
    } else {
      pickedSkin = selectedCell.skin;
      pickedHairColor = selectedCell.hairColor;
      pickedEyeColor = selectedCell.eyeColor;
      pickedOutfitColor = selectedCell.outfitColor;
      pickedShoeColor = selectedCell.shoeColor;
      pickedHairStyle = selectedCell.hairStyle;
      pickedEyeStyle = selectedCell.eyeStyle;
    }
    // Steps 10 and 11 keep the tab, and so the table, of the step they came from.
    switch (menuTab) {
      case 0:
        gridMap = InputHandler.bodyGrid;
        break;
      case 1:
        gridMap = InputHandler.hairGrid;
        break;
      case 2:
        gridMap = InputHandler.eyesGrid;
        break;
      case 3:
        gridMap = InputHandler.outfitGrid;
        break;
    }
  }

  /**
   * Saves settings and drops every editor sprite so they can be collected. The arrays keep their
   * length with null entries, so loadAllSprites must run before drawBoard.
   */
  private void clearSprites()
  {
    game.settings.save();
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    for (int i = 0; i < hairSprites.length; i++) {
      hairSprites[i] = null;
    }
    for (int i = 0; i < outfitSprites.length; i++) {
      outfitSprites[i] = null;
    }
    for (int i = 0; i < shoeSprites.length; i++) {
      shoeSprites[i] = null;
    }
    for (int i = 0; i < eyeSprites.length; i++) {
      eyeSprites[i] = null;
    }
    cursorSprite = null;
    coinSprite = null;
    buttonSprite = null;
    buttonHighlight = null;
    eyeStyleSprite = null;
    hairStyleSprite = null;
    arrowSprite = null;
  }

  /**
   * Handles keys on the map tab: moves the level choice, closes the panel, or sends the player to
   * the chosen level.
   */
  private void handleMenuKey(int keyCode)
  {
    bigSprite.update(System.currentTimeMillis());
    if (inPanel) {
      // Inside the panel, select or the right key first closes an open popup. Without a popup they
      // return to game.returnState.
      if (keyCode == 8 || keyCode == -7) {
        if (popupIdx == -1) {
          game.gameState = 2;
          game.transition = 3;
          game.leftSoftKey = -1;
          game.rightSoftKey = -1;
          game.returnTo(game.returnState);
          return;
        }
        popupIdx = -1;
        return;
      }
    } else {
      game.leftSoftKey = -1;
      if (keyCode == -7) {
        game.leftSoftKey = 5;
        game.rightSoftKey = 6;
        game.gameState = 2;
        game.transition = 3;
      }
    }
    switch (keyCode) {
      case 1: {
        listIdx--;
        if (listIdx < 0) {
          listIdx = listSprite.frameCount - 1;
        }
        int tries;
        // Skips levels that are hidden or not yet discovered. If all listSprite.frameCount entries
        // fail, listIdx becomes -1 and select does nothing.
        for (tries = 0; (game.levels[GameTables.order[listIdx] - 1].hidden || !game.levels[GameTables.order[listIdx] - 1].discovered) && tries < listSprite.frameCount; tries++) {
          listIdx--;
          if (listIdx < 0) {
            listIdx = listSprite.frameCount - 1;
          }
        }
        if (tries == listSprite.frameCount) {
          listIdx = -1;
        }
        break;
      }
      case 6: {
        listIdx++;
        listIdx %= listSprite.frameCount;
        int tries;
        for (tries = 0; (game.levels[GameTables.order[listIdx] - 1].hidden || !game.levels[GameTables.order[listIdx] - 1].discovered) && tries < listSprite.frameCount; tries++) {
          listIdx++;
          listIdx %= listSprite.frameCount;
        }
        if (tries == listSprite.frameCount) {
          listIdx = -1;
        }
        break;
      }
      case 8:
        if (listIdx >= 0) {
          // travel to the chosen level on its map
          game.gameState = 2;
          game.transition = 3;
          int levelId = GameTables.order[listIdx];
          // Order values 5 and 6 live on map 318 and the others on map 114. A map is loaded only
          // when another map is current.
          if (GameTables.order[listIdx] != 5 && GameTables.order[listIdx] != 6) {
            if (game.currentMap != 114) {
              game.mapObjects.removeAllElements();
              game.mapData = null;
              game.loadMap(114, 114, 117, 116, null, 2, 0);
            }
          } else if (game.currentMap != 318) {
            game.mapObjects.removeAllElements();
            game.mapData = null;
            game.loadMap(318, 270, 272, 271, null, 2, 0);
          }
          Placement placement = game.findPlacement(levelId);
          game.cameraLocked = false;
          // A placement with links sends the player to the placement of its first link, numbered
          // from 1 and with its sign dropped.
          if (0 < placement.links.size()) {
            short[] link = (short[]) placement.links.elementAt(0);
            placement = (Placement) game.placements.elementAt(Math.abs(link[2]) - 1);
          }
          game.player.position.moveTo(placement.x, placement.y, 2, 0);
          game.teleported = true;
          game.currentPlacement = placement;
          game.updateView();
          // Centres the camera 64 px left of and 106 px above the player, clamped to 0..maxCameraX
          // and 0..maxCameraY.
          game.cameraX = Math.min(Math.max((game.player.position.x >> 8) - 64, 0), game.maxCameraX);
          game.cameraY = Math.min(Math.max((game.player.position.y >> 8) - 106, 0), game.maxCameraY);
          game.camera.x = game.cameraX << 8;
          game.camera.y = game.cameraY << 8;
          game.pendingKey = 0;
        }
        break;
    }
  }

  /**
   * Prepares the profile grid: the menu background, the cursor image, and the six slot positions
   * of page cursor, loading every used profile.
   */
  private void setupGrid()
  {
    gridMode = 3;
    menuCursor = 0;
    showScreen(148);
    cursorImage = GameMidlet.loadImage(264);
    for (int i = 0; i < 6; i++) {
      // Clears loaded on profiles 0..5, so the used ones among them are loaded again below.
      game.settings.profiles[i].loaded = false;
    }
    for (int i = 0; i < 6; i++) {
      int slot = cursor * 6 + i;
      BoardCell board = game.settings.profiles[slot];
      int area = 160 - game.softKeyBar.height - cursorImage.getHeight() - 14;
      int line = i / 3;
      // Three columns at 32, 64 and 96 px. Lines sit at half and at all of the free height below
      // the cursor image; with 106 px free and a 20 px image, y is 73 and 126.
      int x = 128 * (i % 3 + 1) / 4;
      int y = cursorImage.getHeight() + area * (line + 1) / 2;
      game.updateLoading();
      board.position.x = x << 8;
      board.position.y = y << 8;
      // The start position is stored as well as the current one.
      board.position.startX = board.position.x;
      board.position.startY = board.position.y;
      if (board.used && !board.loaded) {
        board.load(game);
        board.setAnimDir(21, -1);
      }
    }
  }

  /**
   * Runs the profile grid for one key and one tick: the menu overlay, slot choice and the page
   * slide. It ends by setting the soft keys for the phase.
   */
  private void handleGridKey(int keyCode)
  {
    long now = System.currentTimeMillis();
    if (gridMode == 3) {
      switch (keyCode) {
        case -7:
          releaseGrid();
          showScreen(148);
          popState();
          break;
        case -6:
        case 8:
        case 53:
          // A new player takes the first unused slot with the default name and the game starts.
          // When every slot is used the player is not stored, but the game still starts.
          if (menuCursor == newPlayerIdx) {
            releaseGrid();
            game.settings.playerName = "";
            game.player = game.createPlayer();
            if (game.loadState == 0) {
              game.player.load(game);
              game.player.unload();
            }
            for (int i = 0; i < game.settings.profiles.length; i++) {
              if (!game.settings.profiles[i].used) {
                game.settings.profiles[i] = game.player;
                game.settings.profiles[i].used = true;
                game.player.name = game.strings[45];
                game.settings.save();
                break;
              }
            }
            game.gameState = 2;
            game.transition = 0;
            return;
          }
          gridMode = 0;
          // The key is cleared so the same press is not handled again by the slot code below.
          keyCode = 0;
          break;
        case 1:
          menuCursor--;
          if (menuCursor < 0) {
            menuCursor = menuItems.size() - 1;
          }
          break;
        case 6:
          menuCursor++;
          menuCursor %= menuItems.size();
          break;
      }
    }
    if (gridMode != 1 && gridMode != 2) {
      if (gridMode == 0) {
        // The focused loaded profile plays animation 19. The others go back to 21 once their 19
        // has reached mode 0.
        for (int i = 0; i < 6; i++) {
          BoardCell board = game.settings.profiles[i];
          board.update(now);
          if (board.loaded) {
            int focus = cursor * 6 + gridCol * 3 + gridRow;
            if (i == focus && board.animation.animation != 19) {
              board.setAnimDir(19, -1);
            }
            if (i != focus && board.animation.animation == 19 && board.animation.mode == 0) {
              board.setAnimDir(21, -1);
            }
          }
        }
        boolean pageChange = false;
        switch (keyCode) {
          case -7:
            if (cursor > 0) {
              // The right key goes back a page when there is one. Otherwise it returns to the menu
              // overlay while keeping the grid.
              pendingCursor = cursor - 1;
              pageChange = true;
              scrollDir = 0;
              break;
            }
            openBoardMenu(true);
            break;
          case -6:
          case 8:
          case 53:
            if (gridCol >= 0) {
              int slot = cursor * 6 + gridRow + gridCol * 3;
              selectedCell = game.settings.profiles[slot];
              // The chosen menu entry decides what the slot does. Play and delete need a used
              // slot, while edit also accepts an empty one.
              if (menuCursor == playProfileIdx && selectedCell.used) {
                releaseGrid();
                game.player = selectedCell;
                game.gameState = 2;
                // Playing a profile picked through the new-game entry uses transition 0, any other
                // path uses 1.
                if (lastSelected == newGameIdx) {
                  game.transition = 0;
                  break;
                }
                game.transition = 1;
                break;
              }
              if (menuCursor == deleteProfileIdx && selectedCell.used) {
                // Deleting resets the profile but keeps its position object, so the slot stays in
                // place on the grid.
                MovingPoint position = game.settings.profiles[slot].position;
                game.settings.profiles[slot].reset();
                game.settings.profiles[slot].position = position;
                game.settings.save();
                break;
              }
              if (menuCursor == editProfileIdx) {
                // Editing switches to the editor (row 6, state 16). It takes a snapshot for undo,
                // frees the grid and loads the editor sprites.
                row = 6;
                col = -1;
                state = 16;
                saveSelection();
                confirmed = true;
                releaseGrid();
                loadAllSprites();
                setMode(0, false);
              }
              break;
            }
            if (pendingCursor > cursor) {
              pageChange = true;
              scrollDir = 1;
              break;
            }
            if (pendingCursor < cursor) {
              pageChange = true;
              scrollDir = 0;
            }
            break;
          case 1:
          case 50:
            if (gridCol > 0 && gridCol > -1) {
              pendingCursor = cursor;
              gridCol--;
            }
            break;
          case 2:
          case 52:
            // Moving left past column 0 stays on 0 and starts a slide to the previous page if
            // there is one.
            if (gridCol >= 0 && --gridRow < 0) {
              gridRow = 0;
              if (cursor > 0) {
                pendingCursor = cursor - 1;
                pageChange = true;
                scrollDir = 0;
              }
              break;
            }
            if (gridCol < 0 && pendingCursor > 0) {
              pendingCursor--;
            }
            break;
          case 5:
          case 54:
            if (gridCol >= 0 && ++gridRow >= 3) {
              gridRow = 2;
              if (cursor < 0) {
                pendingCursor = cursor + 1;
                pageChange = true;
                scrollDir = 1;
              }
              break;
            }
            if (gridCol < 0 && pendingCursor < 0) {
              pendingCursor++;
            }
            break;
          case 6:
          case 56:
            if (gridCol < 1) {
              gridCol++;
            }
            break;
        }
        if (pageChange) {
          // slide the current page out
          gridMode = 2;
          for (int i = 0; i < 6; i++) {
            int slot = cursor * 6 + i;
            BoardCell board = game.settings.profiles[slot];
            if (board.used && board.loaded) {
              if (scrollDir == 1) {
                // Boards slide 128 px off the screen over 1000 and play a walking animation that
                // matches the direction.
                board.position.moveTo(-board.animation.width, board.position.y >> 8, 0, 1000);
                board.setAnimDir(7, -1);
              } else {
                board.position.moveTo(128 + board.animation.width, board.position.y >> 8, 0, 1000);
                board.setAnimDir(5, -1);
              }
            }
          }
        }
      }
    } else {
      // During a slide the phase waits until no loaded board is moving. Boards that have stopped
      // go back to animation 21.
      boolean moving = false;
      for (int i = 0; i < 6; i++) {
        BoardCell board = game.settings.profiles[i];
        board.update(now);
        if (board.loaded) {
          if (board.position.moving) {
            moving = true;
          } else if (board.animation.animation != 21) {
            board.setAnimDir(21, -1);
          }
        }
      }
      if (!moving) {
        if (gridMode == 1) {
          gridMode = 0;
        } else if (gridMode == 2) {
          // slide the next page in
          cursor = pendingCursor;
          // Switches the page, unloads the first six profiles and collects garbage before loading
          // the new page.
          for (int i = 0; i < 6; i++) {
            game.settings.profiles[i].unload();
          }
          System.gc();
          for (int i = 0; i < 6; i++) {
            int slot = cursor * 6 + i;
            BoardCell board = game.settings.profiles[slot];
            int area = 160 - previewSprite.height - game.softKeyBar.height - cursorImage.getHeight();
            int line = i / 3;
            int x = 128 * (i % 3 + 1) / 4;
            int y = previewSprite.height + cursorImage.getHeight() + area * (line + 1) / 2;
            board.position.x = x << 8;
            board.position.y = y << 8;
            if (board.used && !board.loaded) {
              game.updateLoading();
              board.load(game);
              if (scrollDir == 1) {
                // New boards start one screen width beyond their place on the side they come from,
                // then move in.
                board.position.x = x + 128 << 8;
                board.setAnimDir(7, -1);
              } else {
                board.position.x = -(128 - x << 8);
                board.setAnimDir(5, -1);
              }
              board.position.moveTo(x, y, 0, 1000);
            }
          }
          gridMode = 1;
        }
      }
    }
    // Both soft keys start off. Slides return with them off, and the other phases turn keys on
    // below.
    game.leftSoftKey = -1;
    game.rightSoftKey = -1;
    switch (gridMode) {
      case 0: {
        // On a slot, the left key shows for edit on any slot and for the other entries only on a
        // used slot.
        if (gridCol < 0) {
          if (cursor != pendingCursor) {
            game.leftSoftKey = 0;
          }
          break;
        }
        if (menuCursor == editProfileIdx) {
          game.leftSoftKey = 0;
          break;
        }
        int slot = cursor * 6 + gridRow + gridCol * 3;
        if (game.settings.profiles[slot].used) {
          game.leftSoftKey = 0;
        }
        break;
      }
      case 3:
        game.leftSoftKey = 0;
        break;
      default:
        return;
    }
    game.rightSoftKey = 2;
  }

  /**
   * Draws the six slots of the current page on pedestals, the name of the focused profile in a box
   * without rays, and the menu overlay in phase 3.
   */
  private void drawGrid(Graphics g)
  {
    int focus = gridCol * 3 + gridRow;
    for (int i = 0; i < 6; i++) {
      BoardCell board = game.settings.profiles[cursor * 6 + i];
      // The pedestal is lit only while a slot is being chosen (phase 0) and the focus is on the
      // grid.
      boolean active = i == focus && gridCol >= 0 && gridMode == 0;
      int topColor = active ? 15785472 : 1008919;
      int sideColor = active ? 9013375 : 83207;
      drawPill(g, board.position.x >> 8, (board.position.y >> 8) - 7, 30, 8, 6, topColor, sideColor);
      board.draw(g, board.position.x >> 8, board.position.y >> 8, 33);
      if (board.loaded && i == focus) {
        int height = game.textFont.textHeight(board.name.toCharArray()) + 4;
        // A negative width draws the box without rays. The box spans the width between the
        // soft-key bar areas.
        drawRoundBox(g, game.softKeyBar.width + 2, 160 - height, -(128 - (game.softKeyBar.width + 2 << 1)), height);
        game.textFont.draw(g, board.name, 64, 158, 33);
      }
    }
    if (gridMode == 3) {
      int height = menuItems.size() * font.lineHeight;
      int y = 80 - (height >> 1);
      drawPanel(g, y, height + 10 + 4);
      for (int i = 0; i < menuItems.size(); i++) {
        TextRenderer itemFont = font;
        if (i == menuCursor) {
          itemFont = highlightFont;
        }
        itemFont.draw(g, game.strings[((Integer) menuItems.elementAt(i)).intValue()], 64, y, 17);
        y += font.lineHeight;
      }
    }
  }

  /**
   * Drops the grid images, unloads profiles 0..5 and asks for garbage collection, freeing memory
   * before the editor or the game loads.
   */
  private void releaseGrid()
  {
    previewSprite = null;
    cursorImage = null;
    for (int i = 0; i < 6; i++) {
      game.settings.profiles[i].unload();
    }
    System.gc();
  }

  /**
   * Draws the tabbed panel: the tab strip, then the map or one of the lists for tabIdx, then any
   * popup over them.
   */
  private void drawMenu(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 160);
    g.setColor(14006670);
    g.fillRoundRect(0, 20, 128, 140, 10, 10);
    g.setColor(16777215);
    g.fillRect(6, 31, 116, 129 - game.softKeyBar.height);
    int tabX = 2;
    for (int tab = 0; tab < 5; tab++) {
      // Tab 4 is skipped unless extraTab is set, so the tabs stay 24 px apart.
      if (tab != 4 || game.extraTab) {
        g.setClip(tabX, 0, 27, 20);
        g.setColor(tab == tabIdx ? 14006670 : 8743230);
        g.fillRoundRect(tabX + 2, 2, 23, 20, 6, 6);
        // The selected tab is joined to the panel by an extra strip, with dark edges on each side.
        if (tab == tabIdx) {
          g.fillRect(tabX, 14, 27, 6);
          g.setColor(0);
          g.fillRoundRect(tabX, 0, 2, 20, 10, 10);
          g.fillRoundRect(tabX + 2 + 23, 0, 2, 20, 10, 10);
          g.setClip(0, 0, 128, 160);
        }
        starSprite.draw(g, tabX + 1 + 11, 4, tab, 0, 17);
        tabX += 24;
      }
    }
    g.setClip(0, 0, 128, 160);
    switch (tabIdx) {
      case 0: {
        // map tab
        int mapIndex = -1;
        if (game.currentMap == 114) {
          mapIndex = 0;
        } else if (game.currentMap == 318) {
          mapIndex = 1;
        }
        for (int i = 0; i < listBgSprite.frameCount; i++) {
          listBgSprite.draw(g, 64, 80, i, 0, 3);
        }
        TextRenderer textFont = game.textFont;
        String playerName = game.settings.playerName;
        int nameWidth = textFont.textWidth(playerName.toCharArray(), 0);
        int nameX = 64 - (nameWidth >> 1);
        int anchor = 6;
        // A player name that would run under the soft-key bar is aligned to the bar's edge and is
        // no longer centred.
        if (nameX + nameWidth > 128 - game.softKeyBar.width) {
          nameX = 128 - game.softKeyBar.width;
          anchor = 10;
        }
        game.textFont.draw(g, game.settings.playerName, nameX, 160 - (game.softKeyBar.height >> 1), anchor);
        for (int i = 0; i < listSprite.frameCount; i++) {
          // Hidden levels have no marker. The selected one uses variant 1.
          if (!game.levels[GameTables.order[i] - 1].hidden) {
            int variant = 0;
            if (i == listIdx) {
              variant = 1;
            }
            listSprite.draw(g, 64, 80, i, variant, 3);
          }
        }
        if (game.showMarkers) {
          for (int i = 0; i < game.markers.size(); i++) {
            Placement marker = (Placement) game.markers.elementAt(i);
            boolean cleared = false;
            // A marker is left out when clearedMarkers has an entry {318, x, y} with its
            // coordinates.
            for (int j = 0; j < game.clearedMarkers.size(); j++) {
              int[] entry = (int[]) game.clearedMarkers.elementAt(j);
              if (318 == entry[0] && marker.x == entry[1] && marker.y == entry[2]) {
                cleared = true;
              }
            }
            if (marker.type != 68 && !cleared) {
              // red cross on the map
              g.setColor(16711680);
              int size = listSprite.frameInfo[2][0] >> 1;
              // Scales the marker's x from 0..worldWidth * 8 onto frameInfo[2][1] pixels of the
              // map frame, offset by frameInfo[5][1] from the frame's left edge. The y uses rows 3
              // and 4 the same way.
              int mx = listBgSprite.frameInfo[5][1] + 64 - (listBgSprite.width >> 1) - (size >> 1)
                  + marker.x * listBgSprite.frameInfo[2][1] / (game.worldWidth << 3);
              int my = listBgSprite.frameInfo[4][1] + 80 - (listBgSprite.height >> 1) - (size >> 1)
                  + marker.y * listBgSprite.frameInfo[3][1] / (game.worldHeight << 3);
              g.drawLine(mx - (size >> 1), my - (size >> 1), mx + (size >> 1), my + (size >> 1));
              g.drawLine(mx - (size >> 1) - 1, my - (size >> 1), mx + (size >> 1) - 1, my + (size >> 1));
              g.drawLine(mx - (size >> 1) - 2, my - (size >> 1), mx + (size >> 1) - 2, my + (size >> 1));
              g.drawLine(mx + (size >> 1), my - (size >> 1), mx - (size >> 1), my + (size >> 1));
              g.drawLine(mx + (size >> 1) - 1, my - (size >> 1), mx - (size >> 1) - 1, my + (size >> 1));
              g.drawLine(mx + (size >> 1) - 2, my - (size >> 1), mx - (size >> 1) - 2, my + (size >> 1));
            }
          }
        }
        int offsetX = 0;
        int offsetY = 0;
        boolean onMap = false;
        if (game.currentMap == 114 || game.currentMap == 318) {
          onMap = true;
          // The player dot uses the column of frameInfo for the current map, with the same scaling
          // against mapWidth and mapHeight.
          offsetX = listBgSprite.frameInfo[5][mapIndex] + (game.player.position.x >> 8) * listBgSprite.frameInfo[2][mapIndex] / (game.mapWidth << 3);
          offsetY = listBgSprite.frameInfo[4][mapIndex] + (game.player.position.y >> 8) * listBgSprite.frameInfo[3][mapIndex] / (game.mapHeight << 3);
        }
        if (onMap) {
          bigSprite.draw(g, 64 - (listBgSprite.width >> 1) + offsetX, 80 - (listBgSprite.height >> 1) + offsetY, bigSprite.frame, 0, 33);
        }
        break;
      }
      case 1:
      case 2:
      case 3:
      case 4: {
        // Counts the rows of the tab with the same tests the drawing loop uses, so the loop stops
        // after count shown rows.
        int count = 0;
        if (tabIdx == 1) {
          count = inventoryCount;
        } else if (tabIdx == 3) {
          count = bonusCount;
        } else if (tabIdx == 4) {
          for (int i = 0; i < game.questOrder.size(); i++) {
            int quest = ((Integer) game.questOrder.elementAt(i)).intValue();
            if (game.quests[quest].nameId > -1 && game.quests[quest].active) {
              count++;
            }
          }
        } else if (tabIdx == 2) {
          for (int i = 0; i < game.levels.length; i++) {
            if (!game.levels[i].hidden && game.levels[i].discovered && GameTables.reverseOrder[i] >= 0) {
              count++;
            }
          }
        }
        visibleCount = count;
        int listHeight = count * 42;
        // The list starts at y 31 and moves up 42 px for each scrolled row.
        int lineTop = 31 - 42 * scrollRow;
        int y = lineTop + 20 + 2;
        int clipHeight = panelHeight - 31;
        int hidden = visibleCount - visibleRows;
        if (hidden > 0) {
          // scroll bar
          int track = clipHeight - 4 - (scrollbarSprite.height << 1);
          // The track is divided into one step per scroll position. With a 93 px track and 3
          // hidden rows, step is 23, rest 1, the track 92 px, and the thumb 23 px tall at 23 *
          // scrollRow.
          int step = track / (hidden + 1);
          int rest = track - step * (hidden + 1);
          int trackHeight = track - rest;
          int trackTop = 33 + scrollbarSprite.height + (rest >> 1);
          g.setColor(11184810);
          g.fillRect(120 + (scrollbarSprite.width >> 1) - 1, trackTop, 2, trackHeight);
          g.setColor(15594758);
          g.fillRect(120 + (scrollbarSprite.width >> 1) - 4, trackTop + step * scrollRow, 8, step);
          g.setColor(0);
          g.drawRect(120 + (scrollbarSprite.width >> 1) - 4, trackTop + step * scrollRow, 7, step - 1);
          if (keyRepeatTime > System.currentTimeMillis() && lastKey == 2) {
            scrollbarSprite.draw(g, 120, trackTop, 0, 1, 36);
          } else {
            scrollbarSprite.draw(g, 120, trackTop, 0, 0, 36);
          }
          if (keyRepeatTime > System.currentTimeMillis() && lastKey == 4) {
            scrollbarSprite.draw(g, 120, trackTop + trackHeight, 1, 1, 20);
          } else {
            scrollbarSprite.draw(g, 120, trackTop + trackHeight, 1, 0, 20);
          }
        }
        g.setClip(2, 31, 116, clipHeight);
        int shown = 0;
        int index = 0;
        while (shown < count) {
          g.setColor(16754085);
          g.drawLine(9, lineTop, 9, lineTop + listHeight);
          g.setColor(9756415);
          g.drawLine(6, y + 20, 122, y + 20);
          if (tabIdx == 1) {
            // Inventory rows start at index 12 and need a count above zero and an icon frame.
            // Entry 11 takes its name from itemNameIds[50] and its amount from itemData[11][0][1].
            if (index < game.itemCounts.length && game.itemCounts[index] > 0 && index >= 12) {
              int item = index - 12;
              int amount = game.itemCounts[index];
              if (ItemTable.iconFrames[item] != -1) {
                if (item == 11) {
                  item = 50;
                  amount = game.itemData[11][0][1];
                }
                int iconX = 84 - (game.itemIcons.width >> 1);
                int textWidth = iconX + game.itemIcons.frameInfo[5][ItemTable.iconFrames[index - 12]] - 12 - 2;
                game.smallFont.draw(g, game.smallFont.wrap(game.strings[game.itemNameIds[item]], textWidth), 12, y, 6);
                game.itemIcons.draw(g, iconX, y, ItemTable.iconFrames[index - 12], 0, 6);
                game.smallFont.draw(g, " x" + Integer.toString(amount), 118, y, 10);
                y += 42;
                shown++;
              }
            }
          } else if (tabIdx == 2) {
            if (!game.levels[index].hidden && game.levels[index].discovered && GameTables.reverseOrder[index] >= 0) {
              game.smallFont.draw(g, game.strings[game.levels[index].nameId], 12, y, 6);
              game.smallFont.textWidth(game.strings[game.levels[index].nameId].toCharArray(), 0);
              medalSprite.draw(g, 48, y, GameTables.reverseOrder[index], 0, 6);
              // star rating box
              g.setColor(13484544);
              g.fillRoundRect(74, y - 9, 44, 18, 10, 10);
              g.setColor(15594758);
              g.fillRoundRect(75, y - 9 + 1, 42, 16, 10, 10);
              g.setColor(13484544);
              g.fillRoundRect(76, y - 9 + 2, 40, 14, 10, 10);
              g.setColor(5378064);
              g.fillRoundRect(77, y - 9 + 3, 38, 12, 10, 10);
              if (game.levels[index].stars > 0) {
                g.setColor(16720690);
                // Three stars at most. Each star adds 12 px to the bar, so 2 stars give 26 px.
                int barWidth = Math.min(3, game.levels[index].stars) * 12 + 2;
                g.fillRoundRect(77, y - 9 + 3, barWidth, 12, 10, 10);
                g.setColor(16676736);
                g.fillRoundRect(79, y - 9 + 3 + 2, barWidth - 4, 3, 10, 10);
              }
              // The clip is reset to the list area after each medal row.
              g.setClip(2, 31, 116, panelHeight - 31);
              y += 42;
              shown++;
            }
          } else if (tabIdx == 4) {
            int quest = ((Integer) game.questOrder.elementAt(index)).intValue();
            if (game.quests[quest].nameId > -1 && game.quests[quest].active) {
              game.smallFont.draw(g, game.textFont.wrap(game.strings[game.quests[quest].nameId], 106), 12, y, 6);
              shown++;
              y += 42;
            }
          } else {
            // A bonus that has been found shows its icon, count and value. One not found yet shows
            // the last icon frame.
            if (game.settings.bonusStats[index][0] > 0) {
              game.bonusIcons.draw(g, 12, y, index, 0, 6);
              game.smallFont.draw(g, "x" + Integer.toString(game.settings.bonusStats[index][1]), 118, y, 40);
              game.smallFont.draw(g, Integer.toString(game.settings.bonusStats[index][0]) + game.strings[93], 118, y, 24);
            } else {
              game.bonusIcons.draw(g, 12, y, game.bonusIcons.frameCount - 1, 0, 6);
            }
            shown++;
            y += 42;
          }
          index++;
        }
        break;
      }
    }
    if (popupIdx >= 0) {
      g.setClip(0, 0, 128, 160);
      // The popup sits just above the soft-key bar, wrapped to 104 px.
      char[] text = game.textFont.wrap(game.strings[popupIdx], 104);
      int height = game.textFont.textHeight(text) + 10 + 4;
      drawRoundBox(g, 8, 160 - game.softKeyBar.height - height, 112, height);
      game.textFont.draw(g, text, 64, 160 - game.softKeyBar.height - (height >> 1), 3);
    }
  }

  /**
   * Copies every look field and the name of selectedCell, so restoreSelection can undo an edit
   * that is cancelled.
   */
  final void saveSelection()
  {
    savedSkin = selectedCell.skin;
    savedHairColor = selectedCell.hairColor;
    savedEyeColor = selectedCell.eyeColor;
    savedOutfitColor = selectedCell.outfitColor;
    savedShoeColor = selectedCell.shoeColor;
    savedOutfitStyle = selectedCell.outfitStyle;
    savedShoeStyle = selectedCell.shoeStyle;
    savedHairStyle = selectedCell.hairStyle;
    savedEyeStyle = selectedCell.eyeStyle;
    savedVariant = selectedCell.variant;
    savedName = selectedCell.name;
  }

  /**
   * Writes the snapshot from saveSelection back into selectedCell. The snapshot belongs to the
   * cell that was selected when it was taken.
   */
  private void restoreSelection()
  {
    selectedCell.skin = savedSkin;
    selectedCell.hairColor = savedHairColor;
    selectedCell.eyeColor = savedEyeColor;
    selectedCell.outfitColor = savedOutfitColor;
    selectedCell.shoeColor = savedShoeColor;
    selectedCell.outfitStyle = savedOutfitStyle;
    selectedCell.shoeStyle = savedShoeStyle;
    selectedCell.hairStyle = savedHairStyle;
    selectedCell.eyeStyle = savedEyeStyle;
    selectedCell.variant = savedVariant;
    selectedCell.name = savedName;
  }

  // pedestal: side ellipse, body and top ellipse
  private static void drawPill(Graphics g, int x, int y, int width, int height, int depth, int topColor, int sideColor)
  {
    // The side ellipse is centred depth px below y, the body fills y..y + depth, and the top
    // ellipse is centred on y. With height 8 and depth 6, the side ellipse spans y + 2..y + 10.
    int offset = depth - (height >> 1);
    g.setColor(sideColor);
    g.fillArc(x - (width >> 1), y + offset, width, height, 0, 360);
    offset -= depth - (height >> 1);
    g.fillRect(x - (width >> 1), y + offset, width, depth);
    offset -= height >> 1;
    g.setColor(topColor);
    g.fillArc(x - (width >> 1), y + offset, width, height, 0, 360);
  }

  /**
   * Draws a 24 by 12 rounded button with a shadow. The cursor look takes priority over the
   * selected look.
   */
  private static void drawSmallCell(Graphics g, int x, int y, boolean isSelected, boolean isCursor)
  {
    int fill;
    int border;
    int inner;
    if (isCursor) {
      fill = 16776960;
      border = 13418496;
      inner = 5821918;
    } else if (isSelected) {
      fill = 1285120;
      border = 3784202;
      inner = 4194118;
    } else {
      fill = 52736;
      border = 4980561;
      inner = 99840;
    }
    int shadow = 2781215;
    int left = x - 12;
    int top = y - 6;
    g.setColor(shadow);
    g.fillRoundRect(left + 1, top + 1, 24, 12, 15, 15);
    g.setColor(border);
    g.fillRoundRect(left, top, 24, 12, 15, 15);
    g.setColor(fill);
    g.fillRoundRect(left + 1, top + 1, 22, 10, 15, 15);
    g.setColor(inner);
    g.fillRoundRect(left + 2, top + 2, 20, 8, 15, 15);
  }
}
