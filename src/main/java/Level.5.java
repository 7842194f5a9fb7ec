import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {
  private static void runIntroStep() {
    // phase counts steps, one per call, so loading is spread over many frames; -1 only clears the
    // screen.
    if (phase == -1)
      drawFilledRect(0, -1, 0, 0, 240, 320);
    else if (phase == 0) {
      // Records are synced before saveBuffer[44] is checked. A non-negative value resets state and
      // syncs again with true.
      saveOrLoad(false);

      if (saveBuffer[44] >= 0) {
        resetSeason(true);
        saveOrLoad(true);
      }

      // The string table must load in this phase, because every later phase takes its resource
      // names from messages.
      messages = loadStrings("/0str.bin");
      dateFormat = countryIndex(messages[54]);
      // dateFormat chooses imperial or metric output in formatDistance and formatWeight.
      saveBuffer[5] = (byte) dateFormat;
      sprites = new Gauge[39];
      openResource(messages[0]);
      sprites[24] = new Gauge(readResource(0));
      sprites[24].buildImages(0, 0, -1, -1, true);
      drawFilledRect(0, -1, 0, 0, 240, 320);
    } else if (phase >= 41 && phase < 64) {
      // Phases 41..63 call pages 0 to 22 in turn; all sounds are stopped once, at phase 41, before
      // the first.
      if (phase == 41) showMenuPage(-1);
      showMenuPage(phase - 40 - 1);
    } else if (phase == 64) {
      openResource(messages[31]);
      sprites[11] = new Gauge(readResource(0));
      sprites[11].loadImages(messages[31], 6, true);
      sprites[11].releasePixelData();
    } else if (phase == 65) {
      loadScript();

      openResource(messages[46]);
      sprites[25] = new Gauge(readResource(0));
      sprites[25].buildImages(0, 0, -1, -1, true);
      System.out.println("IGP.initialize");

      try {
        Promo.initialize(midlet, GameMidlet.canvas, 240, 320);
      } catch (Exception ex) {
        ex.printStackTrace();
      }


      System.out.println("--IGP.initialize");
    } else if (phase == 66) {
      openResource(messages[48]);
      sprites[26] = new Gauge(readResource(0));
      sprites[26].buildImages(0, 0, -1, -1, true);
      openResource(messages[45]);
      loadLevelData(readResource(0));
    } else if (phase == 67) {
      openResource(messages[33]);
      sprites[38] = new Gauge(readResource(0));
      sprites[38].loadImages(messages[33], 4, true);
    } else if (phase == 68) {
      openResource(messages[32]);
      sprites[20] = new Gauge(readResource(0));
      sprites[20].buildImages(0, 0, -1, -1, true);
      openResource(messages[25]);
      sprites[19] = new Gauge(readResource(0));
      sprites[19].buildImages(0, 0, -1, -1, true);
    } else if (phase >= 108) {
      // The increment at the end turns -1 into 0, so the next screen's steps start from phase 0.
      phase = -1;
      screenId = 2;
      changeScreen(8, 1);
      nextScreen = 5;
    }

    if (phase >= 1) {
      drawFilledRect(0xFFFFFF, -1, 0, 0, 240, 320);
      drawAnimatedSprite(24, 0, phase - 1, 120, 160, 0, 0);
      if (phase >= 40 && phase < 40 + 38) {
        drawFilledRect(-1, 0, 59, 240 + 50, 122, 4);
        // The bar fills over 38 phases: phase 40 draws 3 pixels and phase 77 draws the full 120.
        drawFilledRect(0xFF0000, -1, 59 + 1, 240 + 51, 120 * (phase - 40 + 1) / 38, 2);
      } else if (phase >= 40 + 38) runScript(1, true);
    }

    phase++;
  }

  private static void runSplashStep() {
    if (phase != 0) {
      if (phase == 1) {
        labels2 = loadStrings(messages[38]);
        labelsB = loadStrings(messages[43]);
      } else if (phase == 2) {
        try {
          splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) { }
      } else if (phase == 3) {
        loadManSprites();
      } else if (phase == 4) {

      } else if (phase == 5) {
        openResource(messages[50]);
        sprites[34] = new Gauge(readResource(0));
        for (int frame = 0; frame < 3; frame++)
          sprites[34].buildImages(frame, 0, -1, -1, frame == 2);
      } else if (phase == 6) {
        openResource(messages[21]);
        sprites[33] = new Gauge(readResource(0));
        sprites[33].buildImages(0, 0, -1, -1, true);
      } else if (phase == 7) {
        loadShowSprites();
      } else if (phase == 8) {
        openResource(messages[5]);
        byteBuffer = readResource(0);
        openResource(messages[39]);
        dataBufferC = readResource(0);
      } else if (phase == 9) {
        openResource(messages[4]);
        dataBufferB = readResource(0);
      } else if (phase >= 12) {
        attackTable = new int[5];
        ammo = new int[5];
        for (int idx = 10; idx <= 14; idx++) {
          int packed = packedItemPosition(10, idx);
          // Each packed value holds two 16-bit fields, with the low half first.
          attackTable[idx - 10] = packed & 0xFFFF;
          ammo[idx - 10] = packed >> 16 & 0xFFFF;
        }

        classCounts = new int[20];
        for (int idx = 0; idx < 10; idx++) {
          int packed = packedItemPosition(17, 0 + idx);
          // Values are stored with 8 fractional bits, so 48 becomes 12288.
          classCounts[(idx << 1) + 0] = (packed & 0xFFFF) << 8;
          classCounts[(idx << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        speedTable = new int[10];
        for (int idx = 0; idx <= 4; idx++) {
          int packed = packedItemPosition(11, idx);
          speedTable[(idx - 0 << 1) + 0] = (packed & 0xFFFF) << 8;
          speedTable[(idx - 0 << 1) + 1] = (packed >> 16 & 0xFFFF) << 8;
        }

        // After the increment phase is 0, and the bar is not drawn on this last step.
        phase = -1;
        screenId = 29;
        Sound.playMusic(7, false);
        nextScreen = 5;
      }
    }

    if (phase >= 0) {
      runScript(25, true);
      drawLoadingBar(phase * 100 / 10);
    }

    phase++;
    resetInput();
    collectGarbage();
  }

  private static void drawLoadingBar(int percent) {
    // The bar is five segments of 20 percent each: 55 percent gives two full segments and 15 of
    // the 20 pixels of the third.
    final int units = percent / 20;
    final int frac = percent % 20;
    int barRecord = getRecordByte(25, 11);

    for (int row = 0; row < 5; row++) {
      int packed = packedItemPosition(25, 6 + row);

      if (row < units) {
        drawSpriteFrame(barRecord, 25, 6 + row, false);
      } else {
        drawScriptItem(25, 6 + row);

        if (row == units && frac != 0) {
          // draw only the filled part of the current segment
          setClipRect(graphics, packed & 0xFFFF, packed >> 16 & 0xFFFF, 20 * frac / 20, 21);
          drawSpriteFrame(barRecord, 25, 6 + row, false);
          setClipRect(graphics, 0, 0, 240, 320);
        }
      }
    }
  }

  private static void runProgressStep() {
    runScript(25, true);

    if (phase <= 25 + scoreLimit) {
      drawLoadingBar(phase * 100 / (25 + scoreLimit));
    } else if (frameTick % 8L < 5L) {
      drawScriptItem(25, 5);
    }

    setClipRect(graphics, 0, 0, 240, 320);
    drawTextAt(messages[bannerX], 25, 3, false);

    if (phase > 25 + scoreLimit + 1) {
      // phase is held one past the end of the bar so that waiting for a key cannot push it higher.
      phase = 25 + scoreLimit + 2;

      if (hasPendingFlag(8208)) {
        if (gameMode <= 4) changeScreen(7, -1);
        else screenId = 5;

        if (gameMode != 32 && gameMode != 16) releaseManSprites(true);

        phase = 0;
        resetInput();
      }
    }
  }

  private static void runGameStartStep() {
    // Loading advances only while screen 4 is shown and not hidden.
    if (screenId != 4 || hidden)
      return;
  
    if (phase == 0) {
      closeMenu();
    } else if (phase < 1 || phase > 1 + scoreLimit) {
      if (phase == 1 + scoreLimit + 1) {
        mapColumn = 0;
        mapRowWidth = 320;
        // The height is rounded up to whole 16-pixel tiles: 320 gives 20.
        columnCount = (short) (mapRowWidth + 16 - 1 >> 4);
        mapHeightPx = columnCount + 1 << 4;
        mapHeightPx = 320;
        // The back buffer is created once and reused on later calls.
        if (backBuffer == null)
          backBuffer = Image.createImage(256, mapHeightPx);
  
        backGraphics = backBuffer.getGraphics();
      } else if (phase == 1 + scoreLimit + 2) {
        try {
          int pos, col;
          if (gameMode == 32) {
            pos = cursorX3;
            // The chosen position is reduced to one of 30 frames, and the same frame is used for
            // both images below.
            col = pos % 30;
          } else if (isSpecialScreen()) {
            col = cachedCursor;
          } else {
            pos = flipped ? cursorX3 : cursorY5;
            col = pos % 30;
          }

          cameraY2 = col;
          DataInputStream stream = openResource(messages[1]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          imageA = loadFrameImage(buf, cameraY2);
        } catch (Exception ex) { }
      } else if (phase == 1 + scoreLimit + 3) {
        try {
          DataInputStream stream = openResource(messages[2]);
          byte[] buf = new byte[46686];
          stream.read(buf, 0, buf.length);
          closeResource();
          imageB = loadFrameImage(buf, cameraY2);
          imageWidth = imageA.getWidth() / 16;
          imageHeight = imageB.getWidth() / 16;
          cameraTargetY = -1;
          cameraY = -1;
          cameraBaseY = -1;
          cameraTargetX = -1;
        } catch (Exception ex) { }
      } else if (phase == 1 + scoreLimit + 4) {
        try {
          openResource(messages[3]);
          dataBuffer = readResource(0);
          // The header holds two big-endian sizes in 16-pixel tiles. Shifting the data down four
          // bytes puts the tile data at index 0, and the last four bytes keep their old contents.
          activeSceneId = readUShortBE(dataBuffer, 0);
          animFrame4 = readUShortBE(dataBuffer, 2);
          System.arraycopy(dataBuffer, 4, dataBuffer, 0, dataBuffer.length - 4);
          imageD = Image.createImage(60, 75);
          graphicsB = imageD.getGraphics();
        } catch (Exception ex) { }
      } else if (phase >= 1 + scoreLimit + 5 && phase <= 1 + scoreLimit + 13) {
        loadMenuSprites(1 + scoreLimit + 5, phase);
      } else if (phase >= 1 + scoreLimit + 14 && phase <= 1 + scoreLimit + 22) {
        loadHudSprites(1 + scoreLimit + 14, phase);
      } else if (phase == 1 + scoreLimit + 23) {
        initBattle();
        loadPortraits(cursorX3, cursorY5, false);
      } else if (phase == 1 + scoreLimit + 24) {
        initEntities();
        initPlayers();
      } else if (phase == 1 + scoreLimit + 25) {
        initRound();
        setupMode();
        activeSheet = new Fighter(0, 1);
        activeSheet.applyTuning(seasonData[0][0]);
        activeSheet.posX = activeSheet.homeX + 0;
        activeSheet.rosterIndex = 0;
      }
    }
  
    collectGarbage();
    phase++;
  }

  private static void showMenuPage(int page) {
    if (page == -1) Sound.stopAll();
    else Sound.playSound(page);
  }

  private static byte[] readRecord(int index) {
    byte[] record = new byte[19];
    // Records are fixed 19-byte slots, so index 2 covers bytes 38 to 56. An index past the end of
    // the buffer makes arraycopy throw.
    System.arraycopy(dataBufferB, index * 19, record, 0, 19);
    return record;
  }

  private static byte[] readStringRecord(int index) {
    byte[] record = new byte[12];
    // This uses the same layout with 12-byte slots in byteBuffer.
    System.arraycopy(byteBuffer, index * 12, record, 0, 12);
    return record;
  }

  private static int sumPageSizes(int count) {
    int total = 0;
    for (int i = 0; i < count; i++)
      total += itemCounts[i];

    return total;
  }

  private static int findPageIndex(int offset) {
    int idx = 0;
    // Page sizes are subtracted until the offset goes negative, which returns the page that holds
    // it: with itemCounts {3, 4}, offset 5 gives page 1. A negative offset gives -1. An offset at
    // or past the total of all pages runs off the end of itemCounts and throws.
    while (offset >= 0)
      if ((offset -= itemCounts[idx]) < 0) return idx;
      else idx++;

    return -1;
  }

  private static int localPageIndex(int offset) {
    // This is the position inside the page: offset 5 with {3, 4} gives 5 - 3 = 2. For a negative
    // offset sumPageSizes(-1) is 0, so the offset comes back unchanged.
    return offset - sumPageSizes(findPageIndex(offset));
  }

  private static String formatStatText(int stat, int type) {
    if (dataBufferC == null) return null;

    // Each stat owns ten bytes and the type picks the field. Type 6 reads two bytes, type 8 a
    // big-endian short, and type 1 three bytes with the year counted from 1900. The result is null
    // before dataBufferC is loaded and for any other type.
    int index = stat * 10 + type;
    if (type == 4)
      return "" + dataBufferC[index];

    else if (type == 5)
      return itemNames[dataBufferC[index]];

    else if (type == 0)
      return messages[451 + dataBufferC[index]];

    else if (type == 6)
      return formatDistance(dataBufferC[index], dataBufferC[index + 1]);

    else if (type == 8)
      return formatWeight(readShortBE(dataBufferC, index));

    else if (type == 1)
        return formatDate(1900 + dataBufferC[index + 2], dataBufferC[index], dataBufferC[index + 1]);

    else
      return null;
  }

  private static String formatDistance(int feet, int inches) {
    // dateFormat 0 keeps imperial units; any other value converts to metric.
    if (dateFormat == 0)
      return "" + feet + "'" + inches + "\"";

    int mm;
    // Inches go to millimetres by ×25.4, then to centimetres rounded half up, printed as metres
    // with a comma: 6'2" is 74 in, 1879 mm, 188 cm, "1,88 M".
    int rounded = (mm = (feet * 12 + inches) * 254 / 10) / 10 + (mm % 10 > 4 ? 1 : 0);
    return new StringBuffer().append("").append(rounded / 100).append(",")
        .append(rounded % 100 < 10 ? "0" : "").append(rounded % 100).append(" M").toString();
  }

  private static String formatWeight(int lbs) {
    if (dateFormat == 0) return "" + lbs + " LBS";
    long scaled;
    // Pounds go to tenths of a kilogram, rounded half up: 200 lbs gives 9072, then 907, printed
    // "90,7 KG".
    int kg = (int) ((scaled = lbs * 4536 / 100) / 10L + (scaled % 10L > 4L ? 1 : 0));
    String sep = ",";
    String unit = " KG";
    if (dateFormat == 9) unit = " KG";
    return new StringBuffer().append("").append(kg / 10).append(sep).append(kg % 10).append(unit).toString();
  }

  private static void loadPortraits(int leftIndex, int rightIndex, boolean noScale) {
    // textData holds the first 12 bytes of the team record, then up to 15 big-endian item
    // positions (12 + 15 * 2 = 42 bytes). seasonData holds up to 15 item records of 12 bytes for
    // each side.
    textData = new byte[2][42];
    seasonData = new byte[2][15][12];

    int slot = 0;
    // An index outside 0..32 leaves that side all zeros.
    if (leftIndex >= 0 && leftIndex <= 32) {
      System.arraycopy(readRecord(leftIndex), slot, textData[0], 0, 12);
      for (int j = 0; j < itemCounts[leftIndex]; j++) {
        int pos = sumPageSizes(leftIndex) + j;
        seasonData[0][j] = readStringRecord(pos);
        writeShortBE(textData[0], 12 + j * 2, pos);
      }
    }

    if (rightIndex >= 0 && rightIndex <= 32) {
      System.arraycopy(readRecord(rightIndex), slot, textData[1], 0, 12);
      for (int j = 0; j < itemCounts[rightIndex]; j++) {
        int pos = sumPageSizes(rightIndex) + j;
        seasonData[1][j] = readStringRecord(pos);
        writeShortBE(textData[1], 12 + j * 2, pos);
      }

      // These overrides and early returns apply only when rightIndex is valid, and they skip the
      // scaling below.
      if (gameMode == 16) {
        seasonData[0][0] = readStringRecord(fadeStep);
        seasonData[1][0] = readStringRecord(endSlot);
        return;
      }

      if (gameMode == 8) {
        seasonData[0][0] = readStringRecord(fadeStep);
        return;
      }

      // Bytes 4..11 of each right-side row are scaled by a percentage: 80 at 120 percent becomes
      // 96. A result above 127 wraps when cast to byte.
      if (!noScale)
        for (int row = 0; row < 15; row++)
          for (int col = 4; col <= 11; col++)
            seasonData[1][row][col] = (byte) ((seasonData[1][row][col] * Fighter.tuningPct[selectedMode]) / 100);
    }
  }

  private static void initBattle() {
    cameraX3 = 240;
    // The cameras start at the far edges. With 40 tile rows, cameraY3 is 640 - 320 = 320; cameraX
    // is the map width minus the 240-pixel screen.
    cameraY3 = animFrame4 * 16 - 320 + 0 - 0;
    flagAd = false;
    canScroll = true;

    cameraX = activeSceneId * 16 - 240;

    sprites[0].mode = 6;
    sprites[8].mode = 6;
    sprites[8].current_sid = 1;
    // This starts at -1 so that the first initRound raises it to 0.
    difficulty = -1;
    cachedIndex = -1;
    drawWidth = 0;
    animationFrame = 0;
    meterValues = new int[2];
    enabledFlags = new boolean[2];
    candidates = new short[62];
    bandCoords = new short[930];

    if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
      flagP = true;
      focusIndex = flipped ? 0 : 5;
      lineIndex = 0;
      flagQ = false;
    }

    Fighter.lastHitBy = -1;
    Fighter.lastHitTo = -1;
    flagK = false;
    columnNames = new short[75];
    inventory = new byte[15];
    codeIndex = 0;
    codeLength = 5;
    codeState = 33;
    int tuning = readShortBE(saveBuffer, 45);

    // codeState defaults to 33. In mode 4 the saved short at saveBuffer[45] replaces it when that
    // value is non-zero.
    if (gameMode == 4 && tuning != 0) codeState = tuning;

    int roll = Entity.randomRange(0, 6);
    altRotation = 0;
    codeChecksum = 5;
    codeFlags = 18;

    // A roll below 5 offsets altRotation, and codeChecksum by 3 per step. Otherwise flag bit 0x80
    // is set and the defaults stay.
    if (roll < 5) {
      altRotation = 0 + roll;
      codeChecksum = 5 + roll * 3;
    } else {
      codeFlags |= 0x80;
    }

    statusFlag = false;
    Fighter.baseSpeed = Fighter.speedByLevel[cursorY4];
    hudRight = 0;
    hudLeft = 0;
    cursorColumn = -1;
  }

  private static void initRound() {
    autoPlayDelay = 0;
    flowState = 0;
    cellPadY = -1;
    achievementCount = -1;
    animPhase = -1;
    blinkTimer2 = -1;
    activeLevel = -1;
    activeIndex = -1;
    actorScreenX = -1;
    bombTimer = 0;
    effectVolume = -1;
    brightness = -1;
    flagAc = true;
    eventQueue = new byte[45];
    Fighter.comboHits = 0;
    Fighter.lastAction = -1;
    Entity.lastSpawnId = -1;
    Fighter.lockedTarget = -1;
    Fighter.bonusHits = 0;
    Fighter.tauntCount = 0;
    Fighter.defeatCount = 0;
    Fighter.streakCount = 0;
    Fighter.roundOver = false;
    Fighter.matchOver = false;
    Entity.windDrift = Entity.randomRange(0, 100) % 8 - 2;
    blinkTimer = 0;

    // This needs both itemBuffer and emptyBytes to hold at least 33 bytes.
    System.arraycopy(emptyBytes, 0, itemBuffer, 0, 33);

    hpMax = 24;
    currentPosition = hpMax;
    elapsedMs = 5500;
    flagAb = false;
    flagAa = false;
    savedTime = lastTickTime;
    flagX = false;
    bgScroll = 72;
    // difficulty counts the rounds since initBattle.
    difficulty++;

    // Rounds 0..3 use timeLimits[cursorY4]. Later rounds use the entries from index 4 on, and the
    // counter is capped at 5. From the seventh round on, every round is a bonus round.
    if (difficulty < 4) {
      bytesWritten = timeLimits[cursorY4];
      // The meters are reset at the start of round 2.
      if (difficulty == 2) {
        meterValues = new int[2];
        enabledFlags = new boolean[2];
      }
    } else {
      if (difficulty > 5)
        statusFlag = true;

      difficulty = difficulty <= 5 ? difficulty : 5;
      bytesWritten = timeLimits[4 + cursorY4];
    }

    boolean leftSide = differs(flipped, difficulty == 2 || difficulty == 3);
    // Fighters 0-4 and 5-9 are two teams on opposite sides. Before round 4 the side comes from
    // differs(flipped, round is 2 or 3); from round 4 on it follows flipped directly.
    for (int i = 0; i < 10; i++) {
      if (difficulty < 4)
        sprites2[i].isRightSide = i < 5 ? leftSide : !leftSide;
      else
        sprites2[i].isRightSide = i < 5 ? flipped : !flipped;

      // facing is 0 on the right side and 1 on the left.
      sprites2[i].facing = sprites2[i].isRightSide ? 0 : 1;
      sprites2[i].setAnimation(0, sprites2[i].facing);
      sprites2[i].applyDamage(-Fighter.baseSpeed / 10);
      sprites2[i].tierLevel = 100;
      // Team i / 5 takes its item record from its own row of seasonData.
      sprites2[i].applyTuning(seasonData[i / 5][sprites2[i].rosterIndex]);
      sprites2[i].idleTimer = 3500L;
      sprites2[i].pendingAnim = -1;
    }

    exitRequested = false;
    historyHead = 0;
    historyTail = historyHead;
    hudWidth = 0;
    animating = false;
    readIndex = 0;
    bonusFlag = true;
  }
}
