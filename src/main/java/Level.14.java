import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {

public static void resetInput() { hintCount = levelIndex = currentRound = keyRepeat = pendingAction = baseOffset = cursorPosition = 0; }
public static void clearKeyFlags() { currentRound &= ~0x2010; currentRound &= ~0x100; }
/**
 * Runs once per tick. levelIndex and hintCount collect bits since the last tick and are moved out
 * and zeroed here. currentRound keeps the held state.
 */
private static void updateKeys() {
    pendingAction = levelIndex; baseOffset = hintCount;
    // Setting comes before clearing, so a bit in both masks ends up not held. cursorPosition still
    // sees it through pendingAction, so a press released within one tick is not lost.
    currentRound |= pendingAction; currentRound &= ~baseOffset;
    levelIndex = hintCount = 0;
    if ((screenId==13 || screenId==17 || screenId==6) && (hasRoundFlag(4100) || hasRoundFlag(16392))) comboCounter++;
    cursorPosition = 0;
    cursorPosition |= currentRound;
    cursorPosition |= pendingAction;
}

public final void hideNotify() {
    if (hidden) return;  messageTarget = -1;
    hidden = true;
    // messageTarget stays -1, meaning nothing to resume, on screen 5 with bonusFlag set.
    if (screenId!=5||!bonusFlag) messageTarget = Sound.currentId;
    Sound.stopAll(); Sound.update();
    // The stop gets a pause and thirty update passes with yields before this returns.
    yieldThread(); sleepMillis(600L);
    for (int i=0; i<30; i++) { Sound.update(); yieldThread(); }
    yieldThread(); resetInput(); nextScreen = 4;
}

public final void showNotify() {
	// lastTickTime is reset so the time spent hidden is not measured as one long tick.
	resetInput(); nextScreen = 4; lastTickTime = System.currentTimeMillis();
	if (screenId==5) {
		if (bonusFlag) changeScreen(23, 0);
	} else if (screenId2 == 8) {
		if (screenId == 33 || screenId == 2 || screenId == 36 || (screenId == 6 && 1 == frameTimer)) cursorIndex = 1;
	} else if (screenId2 == 34 || screenId2 == 16) {
		cursorIndex = 0;
	} else if (screenId2 == 13) {
		cursorIndex = 1;
	} 
	hidden=true;
	try { Thread.sleep(600L); } catch (Exception e) {}
}

/**
 * Codes map to 1..11. Any other string, including lowercase, gives 0.
 */
private static int countryIndex(String s) {
    if (s.equals("FR")) return 1;
    if (s.equals("IT")) return 2;
    if (s.equals("DE")) return 3;
    if (s.equals("SP")) return 4;
    if (s.equals("PT")) return 5;
    if (s.equals("BR")) return 6;
    if (s.equals("TR")) return 7;
    if (s.equals("PL")) return 8;
    if (s.equals("RU")) return 9;
    if (s.equals("JP")) return 10;
    if (s.equals("CZ")) return 11;
    return 0;
}

private static String[] loadStrings(String resourcePath) {
    try {
        DataInputStream in = openResource(resourcePath);
        // Layout is an unsigned 16-bit count, then that many strings in the
        // DataOutputStream.writeUTF format.
        String[] list = new String[in.readUnsignedShort()];
        // == compares references, so only a caller passing this exact literal gets the
        // caret-separated text added to entries 381 and 382.
        for (int i=0; i<list.length; i++) { list[i] = in.readUTF(); if (resourcePath=="/0str.bin") { if (i==381) list[i]+="Ada Bell^Bo Cray^Cy Dunn^^"; else if (i==382) list[i]+="Dana Frost^Eli Grant^Fay Hill^Gus Irwin^Hal Jones^Ivy Keane^Jay Lowe ^kim moss^lee nash^max orr^ned park^oli quinn^pat reed^^"; } }
        closeResource();
        return list;
    } catch (Exception e) {
    }
    return null;
}

// Joins the shared header, the chosen frame chunk and the shared trailer into one image
public static Image loadFrameImage(byte[] data, int frameIndex) {
    // Input is three little-endian shorts (header, trailer and frame lengths), the header, the
    // trailer, two skipped bytes, then equal-sized frames. Output is header, frame, trailer. With
    // 10, 4, 8 and frameIndex 2 the frame starts at 6+10+4+2+16 = 38.
    int hdrOffset = readShortLE(data, 0);
    int groupSize = readShortLE(data, 2);
    int rowSize   = readShortLE(data, 4);
    byte[] buf = new byte[hdrOffset + groupSize + rowSize];
    System.arraycopy(data,  6,                        buf, 0,                        hdrOffset);
    System.arraycopy(data,  6 + hdrOffset,            buf, hdrOffset + rowSize,    groupSize);
    System.arraycopy(data,  6 + hdrOffset + groupSize + 2 + frameIndex * rowSize,  buf, hdrOffset,    rowSize);
    return Image.createImage(buf, 0, hdrOffset + rowSize + groupSize);
}

private static int readShortLE(byte[] data, int idx) {
    return (data[idx] & 0xFF) | ((data[idx + 1] & 0xFF) << 8);
}

public static boolean differs(boolean flag1, boolean flag2) { return flag1 != flag2; }

public static void setKeepOpen(boolean bool) { inputReady = bool; } 

/**
 * The open stream is reused while the path matches. A new path or a closed stream reopens it and
 * marks the offset table unread.
 */
public static DataInputStream openResource(String path) {
    try {
        currentResourcePath = path;
        if (inputStream == null || !path.equals(lastResourcePath)) {
            inputStream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            lastResourcePath = path;
            currentEntry = -1;
            inputActive = true;
        }
    } catch (Exception e) {
        return null;
    }
    return inputStream;
}

/**
 * The entry is read whole, leaving the stream just past it, which seekEntry relies on. Unless
 * setKeepOpen(true) was called the stream is then closed.
 */
public static byte[] readResource(int index) {
    try {
        seekEntry(index);
        byte[] result = new byte[entrySize];
        inputStream.readFully(result);
        if (!inputReady) closeResource();
        return result;
    } catch (Exception e) {
        // Dropping the stream makes the next openResource reopen it.
        inputStream = null;
        return null;
    }
}

// The offset table holds the cumulative end offset of each entry
private static void seekEntry(int index) {
    // The table, read once per opening, is a count and then that many big-endian ints, each an
    // entry's end offset after the table. The stream only moves forward, so an index at or before
    // the current entry reopens it. With ends 100, 250, 400, entry 0 read and index 2, this skips
    // 150 and the size is 150.
    try {
        if (index <= currentEntry) { closeResource(); openResource(currentResourcePath); }
        if (inputActive) { entrySize = inputStream.readUnsignedShort(); lastBuffer = new byte[entrySize * 4]; inputStream.readFully(lastBuffer); inputActive = false; }
        int prevPos = 0;
        int startPos = 0;
        if (currentEntry >= 0) startPos = readIntBE(lastBuffer, currentEntry << 2);
        if (index > 0) prevPos = readIntBE(lastBuffer, (index - 1) << 2) - startPos;
        entrySize = readIntBE(lastBuffer, index << 2) - prevPos - startPos;
        // skip may move fewer bytes than asked, so it repeats until the gap is consumed.
        for (long n = prevPos; n > 0L; n -= inputStream.skip(n)) {}
        currentEntry = index;
    } catch (Exception e) {}
}

public static void closeResource() {
    try {
        if (inputStream != null) {
            // Clearing lastResourcePath and currentEntry makes the next openResource of any path
            // start afresh.
            inputStream.close(); inputStream = null; lastResourcePath = ""; currentEntry = -1;
        }
    } catch (Exception e) {}
    collectGarbage();
}

private static int readUShortBE(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 8) | (data[offset+1] & 0xff);
}

private static int readShortBE(byte[] data, int offset) {
    // The high byte stays signed, so the result is -32768..32767.
    return (data[offset] << 8) | (data[offset+1] & 0xff);
}

private static int readIntBE(byte[] data, int offset) {
    // The top byte needs no mask because shifting by 24 drops its sign-extension bits.
    return (data[offset] << 24) | ((data[offset+1] & 0xff) << 16) | ((data[offset+2] & 0xff) << 8) | (data[offset+3] & 0xff);
}

private static void writeShortBE(byte[] data, int offset, int value) {
    // Only the low 16 bits are stored.
    data[offset+1] = (byte) (value & 0xff);
    data[offset] = (byte) ((value >> 8) & 0xff);
}

private static void openMainMenu() {
	changeScreen(33, 0);
	bonusType = -1;
}

private static void openSubMenu(int index, int newMode) {
	changeScreen(35, 0);
	cursorIndex = index;
	mode = newMode;
	frameTicks = 0;
}

/**
 * Six items in two columns, 0-2 and 3-5. Items 1 and 4 stay locked until currentIndex reaches 1,
 * and item 2 until it reaches 5. Locked items draw with colour 2 and ignore selection.
 */
private static void handleMainMenu() {
	runScript(33, true);
	drawSpriteFrame(cursorX3, 33, 3, false);
	drawTextAt(labelsB[cursorX3 * 3], 33, 6, false);
	for (int i = 0; i < 6; ++i) {
		if (cursorIndex == i) highlightColor = 1;
		if (((i == 1 || i == 4) && currentIndex < 1) || (i == 2 && currentIndex < 5)) highlightColor = 2;
		drawSpriteFrame((i == 4 && currentIndex >= debugLevel) ? 6 : i, 33,  7 + i, false);
		if (cursorIndex == i) drawScriptItem(33, 13 + i);
		highlightColor = -1;
	}
	int i = 291 + cursorIndex;
	if (currentIndex >= debugLevel) { if (cursorIndex == 2) i = 297; else if (cursorIndex == 4) i = 298; }
	drawTextAt(messages[i], 33, 20, false);
	if ((cursorIndex == 1 || cursorIndex == 4) && currentIndex < 1) { } else if (cursorIndex == 2 && currentIndex < 5) { } else drawScriptItem(33, 4);
	// Keys 1025 and 65538 switch columns, so 4 plus 3 wraps to 1. Keys 4100 and 16392 step within
	// a column and wrap, 0 to 2 and 5 to 3.
	int prevCursor = cursorIndex;
	if (hasPendingFlag(2105360)) {
		if (cursorIndex == 0) { openSubMenu(currentIndex, 0); Sound.playEffect(13); }
		else if (cursorIndex == 1 && currentIndex >= 1) { changeScreen(37, 0); Sound.playEffect(13); }
		else if (cursorIndex == 2 && currentIndex >= 5) { setCursor(findPageIndex(readUShortBE(saveBuffer, 0x90)), 39, localPageIndex(readUShortBE(saveBuffer, 0x90))); bonusFlag2 = 1; Sound.playEffect(13); }
		else if (cursorIndex == 5) { changeScreen(40, 0); cursorTeam = cursorX3; loadPortraits(cursorTeam, -1, false); setCursor(saveBuffer[40], 40, 0); Sound.playEffect(13); }
		else if (cursorIndex == 3) { openSubMenu(currentIndex, 1); Sound.playEffect(13); }
		else if (cursorIndex == 4 && currentIndex >= 1) {
			if (currentIndex >= debugLevel) changeScreen(46, 0);
			else if (currentIndex >= 1) changeScreen(38, 0);
			if ((cursorIndex == 1 || cursorIndex == 4) && currentIndex < 1) { } else if (cursorIndex == 2 && currentIndex < 5) { } else Sound.playEffect(13);
		}
	} else if (hasPendingFlag(1048576)) { changeScreen(27, 0); }
	else if (hasPendingFlag(1025)) cursorIndex = ((cursorIndex + 6) - 3) % 6;
	else if (hasPendingFlag(65538)) cursorIndex = ((cursorIndex + 6) + 3) % 6;
	else if (hasPendingFlag(4100)) cursorIndex = (cursorIndex == 0) ? 2 : ((cursorIndex == 3) ? 5 : (cursorIndex - 1));
	else if (hasPendingFlag(16392)) cursorIndex = (cursorIndex == 2) ? 0 : ((cursorIndex == 5) ? 3 : (cursorIndex + 1));
	if (cursorIndex != prevCursor) flipFrame = 0;
}

/**
 * frameTicks picks the view: 0 calendar, 1 match confirmation, 2 past result, 3 and 4 ranking, 5
 * and 7 two-choice prompts.
 */
private static void updateSelectionScreen() {
 int[] info = (mode == 0) ? findEntry((frameTicks == 1) ? currentIndex : cursorIndex, cursorX3) : collectEntries(cursorIndex, false);
 int year = 0; int month = 0; int day = 0;
 if (frameTicks == 0) {
  hudPhase = (currentIndex < debugLevel) ? (debugLevel - 1) : changedTile;
  // The month index counts from 2008, so 2009 with month field 3 gives 15. startTable gives day
  // one's column and monthDays gives the month's length.
  year = dateField(cursorIndex, 2); month = (year - 2008) * 12 + dateField(cursorIndex, 0); day = dateField(cursorIndex, 1);
  byte startOffset = startTable[month];
  runScript(35, true);
  int packed = packedItemPosition(35, 21);
  int startX = packed & 0xFFFF; int startY = (packed >> 16) & 0xFFFF;
  int dX = (packedItemPosition(35, 22) & 0xFFFF) - startX;
  int dY = ((packedItemPosition(35, 23) >> 16) & 0xFFFF) - startY;
  if (mode == 0) drawSpriteFrame(cursorX3, 35, 5, false);
  drawTextAt("" + year, 35, 7, false);
  drawTextAt(messages[396 + ((month >= 12) ? (month - 12) : month)], 35, 8, false);
  for (int i = 0; i < monthDays[month]; ++i) {
   // cursorIndex is an absolute day and day its place in the month, so cell i is day cursorIndex +
   // i - day. Cells below 0 or past hudPhase are skipped.
   int dayIdx = (cursorIndex + ((i - day))); if (dayIdx >= 0 && dayIdx <= hudPhase) {
    int showHp = eventIndex(dayIdx);
    // startOffset 3 and i 10 give column 6, row 1.
    int col = (startOffset + i) % 7; int row = (startOffset + i) / 7;
    int[] dayInfo = (mode == 0) ? findEntry(dayIdx, cursorX3) : collectEntries(dayIdx, false);
    int iconType = (dayInfo == null) ? 0 : ((mode == 1) ? 3 : ((dayInfo[4] == 1) ? 1 : 2));
    offsetX = dX * col; offsetY = dY * row;
    // The cursor cell plays its group up to the last frame. With 4 frames, idleTicks 2 shows frame
    // 1 and idleTicks 9 shows frame 3.
    if (i != day) drawSpriteFrame(getRecordByte(35, 21 + ((showHp != 0) ? 3 : iconType)), 35, 21, false);
    else { int animFrame = 2 + ((showHp != 0) ? 3 : iconType); int frames = sprites[26].getGroupLength(animFrame); drawSprite(animFrame, (((idleTicks - 1) < frames) ? idleTicks : frames) - 1, 35, 21); drawSprite(0, -1, 35, 31); }
    if (iconType == 2 || iconType == 3 || showHp != 0) highlightColor = 1;
    drawTextAt("" + (i + 1), 35, 27, false);
    if ((iconType != 0) && (iconType != 3) && (showHp == 0)) drawTextAt(labelsB[dayInfo[((iconType == 1) ? 2 : 0)] * 3 + 1], 35, 28, false);
    highlightColor = -1;
    if ((iconType == 1 || iconType == 2) && dayIdx < currentIndex && showHp == 0) drawSpriteFrame(getRecordByte(35, (dayInfo[5] == 1) ? 25 : 26), 35, 25, false);
    if (showHp != 0) drawSpriteFrame(getRecordByte(35, 32 + ((showHp == 3) ? 1 : 0)), 35, 33, false);
   }
  }
  offsetX = 0; offsetY = 0;
  if (mode == 0) { for (int i = 16; i <= 19; i++) drawScriptItem(35, i); }
  if (info != null || (mode == 0 && cursorIndex >= currentIndex)) drawScriptItem(35, 3);
  drawScriptItem(35, 30);
 } else if (frameTicks == 1) {
  runScript(41, true); drawTextAt(dateString(currentIndex), 41, 6, false);
  drawTextAt(labelsB[info[2] * 3], 41, 7, false); drawTextAt(labelsB[info[0] * 3], 41, 9, false);
  drawSpriteFrame(info[2], 41, 8, false); drawSpriteFrame(info[0], 41, 10, false);
 } else if (frameTicks == 2) {
  runScript(42, true); drawTextAt(dateString(cursorIndex), 42, 5, false);
  drawTextAt(labelsB[info[2] * 3] + ((cursorIndex < currentIndex) ? ("  " + info[3]) : ""), 42, 6, false);
  drawTextAt(labelsB[info[0] * 3] + ((cursorIndex < currentIndex) ? ("  " + info[1]) : ""), 42, 8, false);
  drawSpriteFrame(info[2], 42, 7, false); drawSpriteFrame(info[0], 42, 9, false);
 } else if (frameTicks == 5) { runScript(8, true); drawTextAt(messages[115], 8, 4, false); }
 else if (frameTicks == 3) drawRankingScreen(heroIndex, cursorX3);
 else if (frameTicks == 4) drawRankingScreen(hudLimit, cursorX3);
 else if (frameTicks == 7) { runScript(8, true); drawTextAt(messages[116 + ((eventIndex(hudLimit) == 1) ? 0 : 1)], 8, 4, false); }
 // Selection acts on the current view and returns, so navigation is not read in the same tick.
 if (hasPendingFlag(2105360)) {
  // In view 1 the choice is written to saveBuffer 41 and 42 before saveOrLoad. View 4 increments
  // hudLimit before testing it. View 7 rerolls comboCount2 until its page differs from cursorX3.
  if (frameTicks == 0) { if (mode == 0) { if (cursorIndex < currentIndex) { if (info != null) { frameTicks = 2; changeScreen(42, cursorIndex); } } else { frameTicks = 5; hudScale = cursorIndex; hudLimit = currentIndex; changeScreen(8, 0); } } else { if (info != null) { frameTicks = 3; heroIndex = cursorIndex; changeScreen(44, 0); } } }
  else if (frameTicks == 5) { if (cursorIndex == 0) advanceDay(0); else openSubMenu(lastCursor, 0); }
  else if (frameTicks == 1) { if (cursorIndex == 0) { saveBuffer[41] = (byte) selectedMode; saveBuffer[42] = (byte) cursorY4; saveOrLoad(true); if (eventIndex(currentIndex) == 3) { activeSide = 1 - divideByFifteen(cursorX3) + 30; cursorY5 = divideByFifteen(cursorX3) + 30; cursorX3 = activeSide; } else { cursorY5 = info[(info[4] == 1) ? 2 : 0]; activeSide = info[0]; } flipped = activeSide == cursorX3; changeScreen((saveBuffer[8] == 0) ? 16 : 25, 0); } else { frameTicks = 4; playOtherGames(hudLimit, -1); setCurrentDay(hudLimit + 1); changeScreen(44, 0); saveOrLoad(true); } }
  else if (frameTicks == 4) { hudLimit++; if (hudLimit - 1 > debugLevel && findEntry(hudLimit - 1, cursorX3) != null) { groupIndex = flagAj ? audioChannel - 1 : audioChannel; changeScreen(47, bracketPosition(groupIndex, cursorX3)); screenId = 44; return; } else { if (currentIndex == debugLevel) changeScreen(37, divideByFifteen(cursorX3)); else { if (bonusType == -1) advanceDay(2); else changeScreen(34, 0); } } }
  else if (frameTicks == 7) { int t = eventIndex(hudLimit); if (cursorIndex == 0) { if (t == 1) gameMode = 8; else gameMode = 16; setCursor(cursorX3, 4, 0); autoPlay = true; } else { do comboCount2 = pickOpponent((t == 1) ? 0 : 1); while (findPageIndex(comboCount2) == cursorX3); bonusType = 7; setCurrentDay(hudLimit + 1); saveOrLoad(true); changeScreen(34, 0); } }
  Sound.playEffect(13); return;
 }
 // Back is ignored in views 4 and 5.
 if (hasPendingFlag(1048576) && frameTicks != 4 && frameTicks != 5) { if (frameTicks == 0) openMainMenu(); else openSubMenu(lastCursor, (frameTicks == 3) ? 1 : 0); return; }
 if (frameTicks == 0) {
  // Keys 1025 and 65538 move a week and 4100 and 16392 a day, within the shown month only. 512
  // goes to day one of the previous month: day 4 after a 31-day month subtracts 35. 2048 goes to
  // day one of the next, capped at hudPhase.
  int prevCursor = cursorIndex;
  if (hasPendingFlag(262144)) cursorIndex = currentIndex;
  else if (hasPendingFlag(1025)) cursorIndex = day - 7 < 0 ? cursorIndex : cursorIndex - 7;
  else if (hasPendingFlag(65538)) cursorIndex = day + 7 >= monthDays[month] ? cursorIndex : cursorIndex + 7;
  else if (hasPendingFlag(4100)) cursorIndex = day - 1 < 0 ? cursorIndex : cursorIndex - 1;
  else if (hasPendingFlag(16392)) cursorIndex = day + 1 >= monthDays[month] ? cursorIndex : cursorIndex + 1;
  else if (hasPendingFlag(512)) { cursorIndex -= monthDays[month - 1] + day; if (cursorIndex < 0) cursorIndex = 0; }
  else if (hasPendingFlag(2048)) { cursorIndex += (monthDays[month] - day); if (cursorIndex > hudPhase) cursorIndex = hudPhase; }
  // Moves outside 0..hudPhase are undone, and a real move restarts the cursor animation.
  if (cursorIndex < 0 || cursorIndex > hudPhase) cursorIndex = prevCursor;
  if (prevCursor != cursorIndex) idleTicks = 0;
 } else if (frameTicks == 1 || frameTicks == 5 || frameTicks == 7) { moveCursorStep(); }
}

}
