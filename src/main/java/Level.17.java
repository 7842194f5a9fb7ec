import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Level
  extends Canvas
  implements Runnable
{
  
  /**
   * Reads a text record that follows its x and y shorts: attribute byte, message id short, width
   * short, font byte, alignment byte. Nothing is drawn when the id is out of range and no text is
   * given.
   */
  private static void drawMenuText(final int kind, int offset, final boolean isActive, String text, final int flags)
  {
    final int x = Level.cursorX2;
    final int y = Level.cursorY3;
    offset += 2;
    int attrs = Level.entryBuffer[offset];
    offset++;
    final int messageId = Level.readShortBE(Level.entryBuffer, offset);
    if ((messageId >= 0 && messageId < Level.messages.length) || text != null)
    {
      offset += 2;
      final int width = Level.readShortBE(Level.entryBuffer, offset);
      offset += 2;
      final int font = Level.entryBuffer[offset] & 255;
      if (isActive)
      {
        Level.highlightIndex = messageId;
        attrs = kind == 3 ? 3 : 1;
      }
      // A set highlightColor replaces both the record's attributes and the active colour.
      if (Level.highlightColor >= 0)
      {
        attrs = Level.highlightColor;
      }
      // The font goes in bits 16 to 23, above the placement and kind flags.
      attrs |= font << 16;
      offset++;
      // horizontal placement
      final byte align = Level.entryBuffer[offset];
      // Alignment 0 to 8 forms a 3 by 3 grid. align % 3 picks horizontal (none, 16, 32) and align
      // / 3 picks vertical (none, 256, 512), so 5 gives 32 | 256.
      if (align != 0 && align != 3 && align != 6)
      {
        if (align == 1 || align == 4 || align == 7)
        {
          attrs |= 16;
        }
        else
        {
          attrs |= 32;
        }
      }
      // vertical placement
      if (align == 3 || align == 4 || align == 5)
      {
        attrs |= 256;
      }
      else if (align == 6 || align == 7 || align == 8)
      {
        attrs |= 512;
      }
      if (kind == 2)
      {
        attrs |= 4096;
      }
      else if (kind == 4)
      {
        attrs |= 0x2000;
      }
      if (text == null)
      {
        text = Level.messages[messageId];
      }
      // Flag 8 draws using only cursorY3; x, the offsets and width are ignored.
      if ((flags & 8) != 0)
      {
        Level.drawRepeatedText(text, Level.cursorY3, attrs);
        return;
      }
      Level.drawTextLayout(text, x + Level.offsetX, y + Level.offsetY, attrs, width);
    }
  }
  
  private static void setCursorAndDraw(int kind, int offset, boolean isActive, String text, int x, int y, int flags)
  {
    // -1 for x or y means the coordinate stored in the record is used.
    if (x == -1)
      x = Level.readShortBE(Level.entryBuffer, offset);
    Level.cursorX2 = x;
    offset += 2;
    if (y == -1)
      y = Level.readShortBE(Level.entryBuffer, offset);
    Level.cursorY3 = y;
    Level.drawMenuText(kind, offset, isActive, text, flags);
  }
  
  private static void drawTextAt(final String text, final int menu, final int entry, final boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.entryBuffer[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    // Kind is at idx+1, a value byte at idx+2 and flags at idx+3. Coordinates start at idx+4, or 5
    // bytes later when flag 4 is set, so with idx 10 that is 14 or 19.
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawTextCommand(kind, extStart, isActive, text, flags);
  }
  
  private static void drawTextAtSized(String text, int menu, int entry, int x, int y, boolean isActive)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte kind = Level.entryBuffer[idx + 1];
    if (Level.commandKind(kind) != 2)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.setCursorAndDraw(kind, extStart, isActive, text, x, y, flags);
  }
  
  private static void showItemAt(final int itemIndex, final int menu, final int entry, final int dir)
  {
    final int idx = Level.findItemOffset(menu, entry);
    if (idx == -1)
      return;
    byte commandKind = Level.entryBuffer[idx + 1];
    // Unlike the text helpers, this tests the raw kind byte against 1 instead of going through
    // commandKind.
    if (commandKind != 1)
      return;
    byte flags = Level.entryBuffer[idx + 1 + 1 + 1];
    int extStart = (flags & 4) != 0 ? idx + 1 + 1 + 1 + 1 + 5 : idx + 1 + 1 + 1 + 1;
    Level.drawSpriteCommand(extStart, itemIndex, true, dir);
  }
  
  private static void showItem(final int itemIndex, final int menu, final int entry)
  {
    showItemAt(itemIndex, menu, entry, 0);
  }
  
  private static void drawSprite(int frame, int animHint, int menu, int entry)
  {
    int offset = Level.findItemOffset(menu, entry);
    if (offset == -1)
      return;
    offset++;
    byte kind = Level.entryBuffer[offset++];
    byte sprite = Level.entryBuffer[offset++];
    byte meta = Level.entryBuffer[offset++];
    if ((meta & 4) != 0)
      offset += 5;
    Level.cursorX2 = Level.readShortBE(Level.entryBuffer, offset);
    offset += 2;
    Level.cursorY3 = Level.readShortBE(Level.entryBuffer, offset);
    offset += 2;
    int color = Level.entryBuffer[offset];
    if (Level.highlightColor >= 0)
      color = Level.highlightColor;
    int layer = Level.commandLayer(kind);
    // A frame of -1 takes the record's sprite byte; an animHint of -1 animates from frameTick.
    if (frame == -1)
      frame = sprite;
    long time = animHint == -1 ? Level.frameTick : animHint;
    Level.drawAnimatedSprite(layer, frame, time, Level.cursorX2 + Level.offsetX, Level.cursorY3 + Level.offsetY, color, 0);
  }
  
  private static int getRecordByte(int menu, int entry)
  {
    int idx = Level.findItemOffset(menu, entry);
    byte type = Level.entryBuffer[idx + 1];
    if (Level.commandKind(type) != 0)
      return -1;
    byte value = Level.entryBuffer[idx + 1 + 1];
    return value;
  }
  
  private static void drawSpriteFrame(int anim, int menu, int item, boolean useNext)
  {
    int idx = Level.findItemOffset(menu, item);
    if (idx != -1)
    {
      byte layer = Level.entryBuffer[idx + 1];
      byte sprite = Level.entryBuffer[idx + 1 + 1];
      byte flag = Level.entryBuffer[idx + 1 + 1 + 1];
      int offset2 = idx + 1 + 1 + 1 + 1;
      if ((flag & 4) != 0)
        offset2 += 5;
      Level.cursorX2 = Level.readShortBE(Level.entryBuffer, offset2);
      offset2 += 2;
      Level.cursorY3 = Level.readShortBE(Level.entryBuffer, offset2);
      offset2 += 2;
      int color = Level.entryBuffer[offset2];
      if (Level.highlightColor >= 0)
        color = Level.highlightColor;
      int sprIdx = Level.commandLayer(layer);
      int frame = anim == -1 ? sprite : anim;
      // useNext draws the frame after the chosen one.
      if (useNext)
        frame++;
      Level.sprites[sprIdx].drawFrame(Level.graphics, frame, Level.cursorX2 + Level.offsetX, Level.cursorY3 + Level.offsetY, 0, 0, 0, color, -1);
    }
  }
  
  /**
   * Steps the cursor by one with wrap-around: mask 65538 goes forward, 1025 goes back. Adding
   * itemCount before % keeps it non-negative, so 0 - 1 + 5 gives 4 with 5 items. A zero itemCount
   * makes % throw ArithmeticException.
   */
  private static void moveCursorVertical()
  {
    int lastIdx = Level.cursorIndex;
    if (Level.hasRoundFlag(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (Level.hasRoundFlag(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
      Level.resetInput();
    }
    if (lastIdx != Level.cursorIndex)
    {
      Level.idleTicks = 0;
    }
  }
  
  /**
   * Moves within a window of itemCount rows over count entries. At the top or bottom row the
   * window scrolls instead, kept within 0 to count - itemCount, so with 10 entries and 4 rows
   * scrollOffset stays in 0 to 6. Input is reset even when nothing moved.
   */
  private static void moveCursorWrap(final int count)
  {
    if (Level.hasRoundFlag(1025))
    {
      if (Level.cursorIndex <= 0)
      {
        if (Level.scrollOffset > 0)
        {
          Level.scrollOffset = (Level.scrollOffset - 1 + count) % count;
          Level.idleTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
        Level.idleTicks = 0;
      }
      Level.resetInput();
    }
    if (Level.hasRoundFlag(65538))
    {
      if (Level.cursorIndex >= Level.itemCount - 1)
      {
        if (Level.scrollOffset < count - Level.itemCount)
        {
          Level.scrollOffset = (Level.scrollOffset + 1 + count) % count;
          Level.idleTicks = 0;
        }
      }
      else
      {
        Level.cursorIndex = (Level.cursorIndex + 1 + Level.itemCount) % Level.itemCount;
        Level.idleTicks = 0;
      }
      Level.resetInput();
    }
  }
  
  /**
   * Unlike moveCursorVertical, this does not reset input, and the back key wins when both are
   * held.
   */
  private static void moveCursorStep()
  {
    if (Level.hasRoundFlag(1025))
    {
      Level.cursorIndex = (Level.cursorIndex - 1 + Level.itemCount) % Level.itemCount;
    }
    else if (Level.hasRoundFlag(65538))
    {
      Level.cursorIndex = (Level.cursorIndex + 1) % Level.itemCount;
    }
    else
    {
      return;
    }
    Level.idleTicks = 0;
  }
  
  private static void drawMenuItems(final int offset, final int cmdItem)
  {
    final int menuLength = Level.menuTable[Level.activeMenuIndex][1];
    for (int i = offset; i < offset + Level.itemCount; i++)
    {
      // menuTable rows hold the menu id at 0, the entry count at 1 and message ids from 3. Rows
      // wrap through the list: with 6 entries, scrollOffset 4 and row 3, column is 3 + 7 % 6 = 4.
      int column = 3 + (Level.scrollOffset + i - offset + menuLength) % menuLength;
      int messageId = Level.menuTable[Level.activeMenuIndex][column];
      // Message ids 81 to 83 use colour 2 unless under the cursor, and get an extra sprite when
      // saveBuffer[11] is 1.
      if ((messageId == 81 || messageId == 82 || messageId == 83) && Level.cursorIndex + offset != i)
        Level.highlightColor = 2;
      Level.drawTextAt(Level.messages[messageId], Level.menuTable[Level.activeMenuIndex][0], i, Level.cursorIndex + offset == i);
      if ((messageId == 81 || messageId == 82 || messageId == 83) && Level.saveBuffer[11] == 1)
        Level.drawAnimatedSprite(26, 6, Level.frameTick, Level.cursorX2 + Level.drawOffsetX + 7, Level.cursorY3 - 2, 0, 0);
      // Reset for each row so the override never reaches the next entry.
      Level.highlightColor = -1;
    }
    // Replaces the id that drawMenuText stored for the active row.
    Level.highlightIndex = Level.currentMenuItem();
    // arrows when more entries lie above or below
    if (Level.cursorIndex > 0 || Level.scrollOffset != 0)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], cmdItem);
    // cmdItem is the upper arrow and cmdItem + 1 the lower one.
    if (Level.cursorIndex < Level.itemCount - 1 || Level.scrollOffset < menuLength - Level.itemCount)
      Level.drawScriptItem(Level.menuTable[Level.activeMenuIndex][0], cmdItem + 1);
  }
  
  /**
   * Screens not listed keep screenId but still get the cursor reset at the end. Only screens 23
   * and 27 choose a menu; every other screen leaves activeMenuIndex at -1.
   */
  static void changeScreen(final int screen, final int cursor)
  {
    Level.activeMenuIndex = -1;
    if (screen == 25)
    {
      Level.setState(4);
      // bannerX is 338 or 339 in mode 8 and 335 or 336 in mode 16, otherwise one of seven values
      // from 320, given a non-negative random result.
      if (Level.gameMode == 8)
      {
        Level.bannerX = 338 + Entity.randomRange(0, 10) % 2;
      }
      else if (Level.gameMode == 16)
      {
        Level.bannerX = 335 + Entity.randomRange(0, 10) % 2;
      }
      else
      {
        Level.bannerX = 320 + Entity.randomRange(0, 21) % 7;
      }
    }
    else if (screen != 23)
    {
      if (screen != 52)
      {
        if (screen != 7)
        {
          if (screen != 29)
          {
            if (screen != 24)
            {
              if (screen != 9)
              {
                if (screen != 4)
                {
                  if (screen != 27)
                  {
                    if (screen != 53)
                    {
                      if (screen != 6)
                      {
                        if (screen != 15)
                        {
                          if (screen != 18)
                          {
                            if (screen != 3)
                            {
                              if (screen != 16)
                              {
                                if (screen != 19)
                                {
                                  if (screen != 21)
                                  {
                                    if (screen != 0)
                                    {
                                      if (screen != 33)
                                      {
                                        if (screen != 35)
                                        {
                                          if (screen != 38)
                                          {
                                            if (screen != 37)
                                            {
                                              if (screen != 46)
                                              {
                                                if (screen != 34)
                                                {
                                                  if (screen == 40 || screen == 39)
                                                  {
                                                    Level.setState(43);
                                                  }
                                                  else if (screen == 31)
                                                  {
                                                    Level.screenId = 9;
                                                    Level.animFrame = Level.cursorX3;
                                                    Level.lastSelection = 0;
                                                    Level.bonusTimer = 0;
                                                  }
                                                }
                                                else
                                                {
                                                  Level.screenId = 45;
                                                }
                                              }
                                              else
                                              {
                                                Level.screenId = 44;
                                              }
                                            }
                                            else
                                            {
                                              Level.screenId = 39;
                                              Level.cursorRow2 = 0;
                                            }
                                          }
                                          else
                                          {
                                            Level.screenId = 42;
                                            Level.cursorRow2 = 0;
                                          }
                                        }
                                        else
                                        {
                                          Level.setState(38);
                                        }
                                      }
                                      else
                                      {
                                        Level.setState(37);
                                      }
                                    }
                                    else
                                    {
                                      Level.screenId = 22;
                                    }
                                  }
                                  else
                                  {
                                    Level.resetCounters();
                                  }
                                }
                                else
                                {
                                  Level.screenId = 50;
                                }
                              }
                              else
                              {
                                Level.screenId = 21;
                              }
                            }
                            else
                            {
                              Level.screenId = 25;
                              Level.frameTicks = 0;
                            }
                          }
                          else
                          {
                            Level.screenId = 26;
                          }
                        }
                        else
                        {
                          Level.setState(14);
                        }
                      }
                      else
                      {
                        Level.screenId = 16;
                      }
                    }
                    else
                    {
                      Level.screenId = 49;
                    }
                  }
                  else
                  {
                    Level.screenId = 3;
                    Level.frameTicks = 0;
                    Level.bonusType = -1;
                    Level.eventTimer = -1;
                    // A pending command on connected input selects menu 3 and sets flag 83 for
                    // command 1 or flag 82 for command 2.
                    if (Promo.isConnected() && Promo.pendingCommand() != -1)
                    {
                      Level.activeMenuIndex = 3;
                      if (Promo.pendingCommand() == 1)
                        Level.setMenuEntry(83);
                      else if (Promo.pendingCommand() == 2)
                        Level.setMenuEntry(82);
                    }
                    else
                    {
                      Level.activeMenuIndex = 2;
                    }
                    Sound.playMusic(7, false);
                  }
                }
                else
                {
                  Level.screenId = 10;
                }
              }
              else
              {
                Level.screenId = 10;
              }
            }
            else
            {
              Level.screenId = 36;
              Level.comboCount = 0;
            }
          }
          else
          {
            Level.screenId = 36;
            Level.comboCount = 0;
          }
        }
        else
        {
          Level.screenId = 35;
          Level.flagAg = false;
          Level.bonusCount = -1;
        }
      }
      else
      {
        Level.setState(34);
      }
    }
    else
    {
      Level.screenId = 33;
      // Modes 8 to 64 use menu 1; all others use menu 0.
      Level.activeMenuIndex = Level.gameMode < 8 || Level.gameMode > 64 ? 0 : 1;
      Level.flagAg = false;
    }
    // The previous screen and cursor must be saved before the lines below overwrite them.
    Level.lastScreen = Level.screenId2;
    Level.lastCursor = Level.cursorIndex;
    Level.screenId2 = screen;
    Level.cursorIndex = cursor;
    Level.scrollOffset = 0;
    Level.itemCount = 0;
    Level.animFrame3 = 0;
    Level.idleTicks = 0;
    Level.flipFrame = 0;
    Level.blinkCounter = 0;
    Level.highlightIndex = -1;
  }
  
  private static int divideByFive(int val)
  {
    return val / 5;
  }
  
  private static int divideByFifteen(int val)
  {
    return val / 15;
  }
  
  private static void loadLevelData(final byte[] levelData)
  {
    // The saved position is a big-endian short at byte 37 of saveBuffer.
    Level.currentIndex = Level.readShortBE(Level.saveBuffer, 37);
    int pos = 0;
    int entry = 0;
    int slot = 0;
    Level.debugLevel = Level.readShortBE(levelData, 0);
    pos += 2;
    Level.debugFlags = Level.readShortBE(levelData, 2) + Level.debugLevel;
    pos += 2;
    // Two shorts per entry: the item count and the byte offset of its first pair in debugBuffer
    // (slot * 2). An entry starting at pair 7 stores 14.
    Level.hudCoords = new short[Level.debugFlags * 2];
    // 2676 bytes hold 1338 pairs; more items than that throw ArrayIndexOutOfBoundsException.
    Level.debugBuffer = new byte[2676];
    Level.boardBackup = new byte[210];
    Level.nameLengths = new int[4];
    int segment = -1;
    boolean flag = false;
    // Level data after the two header shorts is a run of entries, each a count byte followed by
    // its items. The first debugLevel entries hold two bytes per item. Later entries hold one
    // packed byte per item, and its partner in debugBuffer is set to -1 until buildTileMap resolves
    // it. The last byte of levelData is never read as a count.
    while (pos < levelData.length - 1)
    {
      byte count = levelData[pos++];
      Level.hudCoords[entry * 2] = (short)count;
      Level.hudCoords[entry * 2 + 1] = (short)(slot * 2);
      for (int i = 0; i < count; i++)
        {
          Level.debugBuffer[(slot + i) * 2] = levelData[pos++];
          if (!flag)
            {
              Level.debugBuffer[(slot + i) * 2 + 1] = levelData[pos++];
            }
          else
            {
              // entries past the first section are stored as one packed byte, the pair is still open
              Level.debugBuffer[(slot + i) * 2 + 1] = -1;
              // The low two bits of a packed byte give its segment. When they first exceed the
              // current segment, a new segment begins at this entry, moved back over any empty
              // entries just before it so they belong to it. nameLengths has four slots, so
              // segments run 0 to 3.
              if ((Level.debugBuffer[(slot + i) * 2] & 0x3) > segment)
                {
                  segment++;
                  int k = entry;
                  while (Level.hudCoords[(k - 1) * 2] == 0)
                    k--;
                  Level.nameLengths[segment] = k;
                }
            }
          // Marker pairs (-2,-2), (-3,-3) and (31,30) store their entry index in audioVolume,
          // audioPan and audioPitch. Only first-section pairs can match, since packed items carry
          // -1 as their second byte.
          if (Level.debugBuffer[(slot + i) * 2] == -2 && Level.debugBuffer[(slot + i) * 2 + 1] == -2)
            Level.audioVolume = entry;
          else if (Level.debugBuffer[(slot + i) * 2] == -3 && Level.debugBuffer[(slot + i) * 2 + 1] == -3)
            Level.audioPan = entry;
          else if (Level.debugBuffer[(slot + i) * 2] == 31 && Level.debugBuffer[(slot + i) * 2 + 1] == 30)
            Level.audioPitch = entry;
        }
      slot += count;
      entry++;
      if (entry == Level.debugLevel)
        flag = true;
    }
    // Keeps the first 210 bytes (105 pairs) of the packed section before buildTileMap overwrites
    // pairs in place.
    System.arraycopy(Level.debugBuffer, Level.hudCoords[Level.debugLevel * 2 + 1], Level.boardBackup, 0, Level.boardBackup.length);
    // 30 bytes, 15 per side, which buildTileMap reads as col + side * 15.
    System.arraycopy(Level.saveBuffer, 77, Level.paletteA, 0, 30);
    // The tile map is built only once the saved position has reached the packed section.
    if (Level.currentIndex >= Level.debugLevel)
      buildTileMap(true);
  }
  
  private static void buildTileMap(final boolean forceAll)
  {
    Level.audioChannel = findSegment(Level.currentIndex);
    // Built once and then kept: 16 rows, 8 per side, of 10 bytes each. Byte 0 is the side's value
    // from paletteA and byte 1 its countMatches result over the first section. Bytes 2+2s and
    // 3+2s are the two costs for segment s, so segment 3 uses bytes 8 and 9.
    if (Level.itemData == null)
      {
        Level.itemData = new byte[16][10];
        for (int side = 0; side < 2; side++)
          for (int col = 0; col < 8; col++)
            {
              byte b = Level.paletteA[col + side * 15];
              Level.itemData[col + side * 8][0] = b;
              int k = countMatches(b, 0, Level.debugLevel, 0, -1, 0)[0];
              Level.itemData[col + side * 8][1] = (byte)k;
            }
      }
    int defId = -1;
    
    // Once the next stage has been opened, results are still settled for the stage before it.
    int max = (Level.flagAj ? Level.audioChannel - 1 : Level.audioChannel);
    if (Level.currentIndex > Level.debugLevel && max <= 3)
      {
        updateTileCosts(max);
        // Shift binds looser than minus, so stage 0 has 8 cells, stage 1 has 4, stage 2 has 2, and
        // stage 3 also has 2. Each page takes half.
        int trainingCount = (max < 3) ? 1 << 3 - max : 2;
        for (int page = 0; page < 2; page++)
          for (int cell = 0; cell < trainingCount / 2; cell++)
            {
              int j = bracketTeam(max, page, cell, true);
              int col = bracketTeam(max, page, cell, false);
              int baseSlot = divideByFifteen(j);
              int baseRow = findIndex(j, 0, null) + baseSlot * 8;
              // Stages below 3 store winners from saveBuffer 107 plus the next stage's bit offset,
              // 15 bytes apart per side. Stage 3 uses the single slot 44.
              int saveSlot = (max < 3) ? 107 + Level.roundOffset(max + 1) + cell + baseSlot * 15 : 44;
              // A cell is decided the first time either cost byte reaches 4 while its save slot is
              // still -1. After that the slot is never written again.
              if ((Level.itemData[baseRow][2 + max * 2] == 4 || Level.itemData[baseRow][3 + max * 2] == 4) &&
                  Level.saveBuffer[saveSlot] == -1)
                {
                  int combo = (Level.itemData[baseRow][2 + max * 2] == 4) ? j : col;
                  Level.saveBuffer[saveSlot] = (byte)combo;
                  // bonusType is 1 or 2 if the cursorX3 side won its cell, and 4 or 5 if it took
                  // part and lost, the higher value on stage 3. It is 6 when stage 3 is settled
                  // without that side. Otherwise it keeps its old value.
                  if (j == Level.cursorX3 || col == Level.cursorX3)
                    if (combo == Level.cursorX3)
                      Level.bonusType = (max == 3) ? 2 : 1;
                    else
                      Level.bonusType = (max == 3) ? 5 : 4;
                  else
                  if (max == 3)
                    Level.bonusType = 6;
                  if (Level.bonusType == 2 || Level.bonusType == 5 || Level.bonusType == 6)
                    {
                      if (combo != Level.cursorX3)
                        Level.bestPage = sumPageSizes(combo) + pickBestPlayer(combo, true, false);
                      else
                        {
                          int m;
                          int[] playCount = new int[Level.itemCounts[Level.cursorX3]];
                          for (m = 0; m < Level.itemCounts[Level.cursorX3]; m++)
                            for (int n = 0; n < 7; n++)
                              playCount[m] += Level.seasonData[0][m][4 + n];
                          byte minMatches = -1;
                          // Picks the index in saveBuffer 148 to 162 with the highest value,
                          // breaking ties by the larger summed seasonData count. minMatches holds
                          // the highest value seen so far; starting it at -1 lets any non-negative
                          // value win.
                          for (int p = 148; p < 163; p++)
                            if (Level.saveBuffer[p] > minMatches || Level.saveBuffer[p] == minMatches && playCount[Level.bestPage] < playCount[p - 148])
                              {
                                Level.bestPage = p - 148;
                                minMatches = Level.saveBuffer[p];
                              }
                          Level.bestPage = Level.bestPage + sumPageSizes(combo);
                        }
                    }
                }
            }
        if (max < 3)
          {
            // every slot of the next stage is filled
            boolean cleared = true;
            // total is the slot count per side of the next stage, half of this stage's cells, e.g.
            // 4 for stage 0.
            int b = Level.roundOffset(max + 1);
            int total = 1 << 3 - max - 1;
            for (int side = 0; side < 2; side++)
              for (int m = 0; m < total; m++)
                if (Level.saveBuffer[107 + b + m + side * 15] == -1)
                  cleared = false;
            // Jumps to the first entry of the next segment; flagAj keeps this from
            // happening twice.
            if (cleared && !Level.flagAj && max + 1 <= 3)
              {
                Level.setCurrentDay(Level.nameLengths[max + 1]);
                Level.flagAj = true;
              }
          }
      }
    // Resolves packed items from debugLevel when forceAll is set, otherwise from the entry before
    // currentIndex. It runs up to the end of the current segment, or to debugFlags for the last
    // segment.
    for (int i = forceAll ? Level.debugLevel : Level.currentIndex - 1; i < ((Level.audioChannel >= Level.nameLengths.length - 1) ? Level.debugFlags : Level.nameLengths[Level.audioChannel + 1]); i++)
      {
        short count = Level.hudCoords[i * 2];
        short start = Level.hudCoords[i * 2 + 1];
        int seg = findSegment(i);
        // Costs are recomputed only when the loop crosses into another segment.
        if (defId != seg)
          {
            defId = seg;
            updateTileCosts(seg);
          }
        for (int k = 0; k < count; k++)
          {
            int idx = (start >> 1) + k;
            // Only unresolved items, marked by -1, are touched.
            if (Level.debugBuffer[idx * 2 + 1] == -1)
              {
                byte value = Level.debugBuffer[idx * 2];
                // A packed byte holds the page in bit 7 and the row in bits 2 to 4. For example
                // 0x94 gives page 1, row 5, segment 0. Segment 3 decides the page from the
                // unpacked pair instead.
                int page = (value & 0x80) >> 7;
                int row = (value & 0x1C) >> 2;
                byte[] pair = Level.decodeMatchup(value);
                if (seg == 3)
                  page = (pair[0] >= pair[1]) ? 1 : 0;
                int col = findIndex(pair[0], 0, null);
                int index = col + 8 * page;
                int m = Level.min(Level.itemData[index][2 + seg * 2], Level.itemData[index][3 + seg * 2]);
                // The item opens once its row is below the smaller of its two costs plus 4. The
                // unpacked pair then replaces the packed byte and the -1 marker, and changedTile
                // records the entry.
                if (row < m + 4)
                  {
                    Level.debugBuffer[idx * 2] = pair[0];
                    Level.debugBuffer[idx * 2 + 1] = pair[1];
                    Level.changedTile = i;
                  }
              }
          }
      }
  }
  
  /**
   * Writes the two countMatches results over one segment's entries into every itemData row. The
   * last segment ends at debugFlags.
   */
  private static void updateTileCosts(final int segment)
  {
    for (int side = 0; side < 2; side++)
      for (int col = 0; col < 8; col++)
        {
          byte target = Level.itemData[col + side * 8][0];
          int start = Level.nameLengths[segment];
          int end = (segment >= Level.nameLengths.length - 1) ? Level.debugFlags : Level.nameLengths[segment + 1];
          int[] costs = countMatches(target, start, end, 0, -1, 0);
          Level.itemData[col + side * 8][2 + segment * 2] = (byte)costs[0];
          Level.itemData[col + side * 8][3 + segment * 2] = (byte)costs[1];
        }
  }
  
  /**
   * Returns the last segment whose start is at or before level, or -1 before the first. This
   * relies on nameLengths being ascending.
   */
  private static int findSegment(final int level)
  {
    int segment = -1;
    for (int i = 0; i < Level.nameLengths.length; i++)
      if (level >= Level.nameLengths[i])
        segment = i;
    return segment;
  }
  
  /**
   * Returns the pair index, not the byte offset, of the first pair in the entry with either byte
   * equal to pos. Returns -1 if none matches or no board is loaded.
   */
  private static int findTileIndex(final int level, final int pos)
  {
    if (Level.debugBuffer == null)
      return -1;
    if (level >= 0 && level < Level.debugBuffer.length / 2)
      {
        short val = Level.hudCoords[level * 2 + 1];
        for (int i = 0; i < Level.hudCoords[level * 2]; i++)
          if (Level.debugBuffer[val + i * 2] == pos || Level.debugBuffer[val + i * 2 + 1] == pos)
            return val / 2 + i;
        return -1;
      }
    return -1;
  }
}
