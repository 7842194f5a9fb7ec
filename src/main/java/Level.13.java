import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level extends Canvas implements Runnable {

    // Redraws newly exposed tiles into the wrapping back buffer and copies the visible part to the screen.
    private static void updateScroll(int x, int y) {
        int tileX;
        // Tiles are 16 px. Columns tileX..tileX+15 fill the 256-px buffer width, so a 240-px view
        // that starts partway into a tile is still covered.
        int tileXEnd = (tileX = x >> 4) + 15;
        int tileY;
        int tileYEnd = (tileY = y >> 4) + columnCount;

        // Redraws everything when comboCount3Flag forces it, or when the view has moved further than
        // the buffer can patch. That means more than 16 tiles across or more than mapRowWidth/16+1
        // tiles down. Smaller moves only draw the newly exposed strips below.
        if (comboCount3Flag || (cameraY > tileX ? cameraY - tileX : tileX - cameraY) > 16 || (cameraTargetX > tileY ? cameraTargetX - tileY : tileY - cameraTargetX) > mapRowWidth / 16 + 1) {
            comboCount3Flag = false;
            cameraY = tileX;
            cameraTargetX = tileY;
            cameraTargetY = tileXEnd;
            cameraBaseY = tileYEnd;
            drawTiles(tileX, tileY, tileXEnd, tileYEnd);
        }
        // cameraY and cameraTargetY hold the first and last tile column already in the buffer.
        // Only the missing columns are drawn: on the right when moving right, on the left
        // otherwise. The new row range is used.
        if (cameraY != tileX) {
            int from;
            int to;
            if (cameraY < tileX) {
                from = cameraTargetY + 1;
                to = tileXEnd;
            } else {
                from = tileX;
                to = cameraY - 1;
            }
            int end = to;
            drawTiles(from, tileY, end, tileYEnd);
            cameraY = tileX;
            cameraTargetY = tileXEnd;
        }
        // This runs after the column update and uses the new full column range, so the corner
        // exposed by a diagonal move gets drawn. cameraTargetX and cameraBaseY hold the first and
        // last tile row already drawn.
        if (cameraTargetX != tileY) {
            int from;
            int to;
            if (cameraTargetX < tileY) {
                from = cameraBaseY + 1;
                to = tileYEnd;
            } else {
                from = tileY;
                to = cameraTargetX - 1;
            }
            int end = to;
            drawTiles(tileX, from, tileXEnd, end);
            cameraTargetX = tileY;
            cameraBaseY = tileYEnd;
        }
        // The back buffer wraps at 256 px across and at mapHeightPx down, while the view is 240 by
        // mapRowWidth. When the view's end wraps past the buffer edge, the copy is split. For
        // x=100, px0=100 and px1=84, so buffer columns 100..255 (156 px) go to screen x 0 and
        // columns 0..83 go to screen x 156.
        int px0 = x % 256;
        int py0 = y % mapHeightPx;
        int px1 = (x + 240) % 256;
        int py1 = (y + mapRowWidth) % mapHeightPx;
        int srcX;
        int srcY;
        int w;
        int h;
        int off;
        int base;
        if (px1 > px0) {
            if (py1 > py0) {
                srcX = px0;
                srcY = py0;
                w = 240;
                h = mapRowWidth;
                off = 0;
                base = mapColumn;
            } else {
                drawMapRegion(px0, py0, 240, mapRowWidth - py1, 0, mapColumn);
                srcX = px0;
                srcY = 0;
                w = 240;
                h = py1;
                off = 0;
                base = mapColumn + mapRowWidth - py1;
            }
        } else if (py1 > py0) {
            drawMapRegion(px0, py0, 240 - px1, mapRowWidth, 0, mapColumn);
            srcX = 0;
            srcY = py0;
            w = px1;
            h = mapRowWidth;
            off = 240 - px1;
            base = mapColumn;
        } else {
            drawMapRegion(px0, py0, 240 - px1, mapRowWidth - py1, 0, mapColumn);
            drawMapRegion(px0, 0, 240 - px1, py1, 0, mapColumn + mapRowWidth - py1);
            drawMapRegion(0, py0, px1, mapRowWidth - py1, 240 - px1, mapColumn);
            srcX = 0;
            srcY = 0;
            w = px1;
            h = py1;
            off = 240 - px1;
            base = mapColumn + mapRowWidth - py1;
        }
        drawMapRegion(srcX, srcY, w, h, off, base);
    }

    private static void drawTiles(int tileX0, int tileY0, int tileX1, int tileY1) {
        int unused = 0;
        int pyBase = (tileY0 << 4) % mapHeightPx;
        for (int ty = tileY0; ty <= tileY1; ty++) {
            int pxBase = (tileX0 << 4) % 256;
            for (int tx = tileX0; tx <= tileX1; tx++) {
                int idx;
                // Cells outside the activeSceneId by animFrame4 map are skipped, so the buffer
                // keeps its old pixels there. Each cell is two bytes at (ty*activeSceneId+tx)*2.
                if ((idx = tx >= 0 && tx < activeSceneId && ty >= 0 && ty < animFrame4 ? ty * activeSceneId + tx << 1 : -1) >= 0) {
                    // The low 12 bits are the tile number. In the first byte, 0x80 mirrors, 0x40
                    // flips vertically and 0x20 selects imageB. Bytes 0x21,0x05 give tile 261 from
                    // imageB. imageWidth and imageHeight serve as tiles per row of imageA and
                    // imageB.
                    int cellValue = dataBuffer[idx + 1] & 0xff | (dataBuffer[idx] & 0xf) << 8;
                    int flipX = dataBuffer[idx] & 0x80;
                    int flipY = dataBuffer[idx] & 0x40;
                    int useImageA = (dataBuffer[idx] & 0x20) == 0 ? 1 : 0;
                    int srcRow = cellValue / (useImageA != 0 ? imageWidth : imageHeight) << 4;
                    int srcCol = cellValue % (useImageA != 0 ? imageWidth : imageHeight) << 4;
                    int flags = 0;
                    // These are MIDP transform values: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180
                    // (vertical flip), and both together make 3, TRANS_ROT180.
                    if (flipX != 0) {
                        flags = 2;
                    }
                    if (flipY != 0) {
                        flags |= 1;
                    }
                    backGraphics.setClip(pxBase, pyBase, 16, 16);
                    Image image = useImageA != 0 ? imageA : imageB;
                    // Tile numbers past the bottom of the sheet are skipped, because drawRegion
                    // throws IllegalArgumentException for a source region outside the image.
                    if (srcRow + 16 <= image.getHeight()) {
                        backGraphics.drawRegion(image, srcCol, srcRow, 16, 16, flags, pxBase, pyBase, 20);
                    }
                }
                pxBase += 16;
                // Destination positions wrap with the buffer, so a strip may straddle its edge.
                if (pxBase >= 256) {
                    pxBase -= 256;
                }
            }
            pyBase += 16;
            if (pyBase >= mapHeightPx) {
                pyBase -= mapHeightPx;
            }
        }
    }

    private static void drawMapRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRect(graphics, destX, destY, width, height);
        // Clips the screen to the destination and draws the whole buffer offset so that buffer
        // point (srcX,srcY) lands on (destX,destY). The same region is then mirrored into the
        // 60x75 window.
        drawImageAt(backBuffer, destX - srcX, destY - srcY);
        drawClippedMapPart(srcX, srcY, width, height, destX, destY);
    }

    /**
     * Centres a 60x75 window on the controller when it is grounded and active. Otherwise it uses
     * currentCharacter in flowState 4, or else sprites2[drawWidth]. The window is then kept on the
     * 240x320 screen.
     */
    private static void computeDrawOrigin() {
        int dy;
        int offY;
        if (!controller.isAirborne() && ((Entity) controller).activeFlag != 0) {
            drawX = Entity.screenX(((Entity) controller).posX) - 30;
            dy = Entity.screenY(((Entity) controller).posY - ((Entity) controller).altitude);
            offY = -38;
        } else if (flowState != 0 && flowState == 4 && currentCharacter != null) {
            drawX = Entity.screenX(((Entity) currentCharacter).posX) - 30;
            dy = Entity.screenY(((Entity) currentCharacter).posY - 11008);
            offY = -38;
        } else {
            drawX = Entity.screenX(((Entity) sprites2[drawWidth]).posX) - 30;
            dy = Entity.screenY(((Entity) sprites2[drawWidth]).posY - ((Entity) sprites2[drawWidth]).altitude);
            offY = -65;
        }
        drawY = dy + offY;
        int clampX;
        if (drawX < 0) {
            clampX = 0;
            drawX = clampX;
        } else if (drawX + 60 > 240) {
            clampX = 180;
            drawX = clampX;
        }
        int clampY;
        if (drawY < 0) {
            clampY = 0;
        } else {
            if (drawY + 75 <= 320) {
                return;
            }
            clampY = 245;
        }
        drawY = clampY;
    }

    private static void drawClippedMapPart(int srcX, int srcY, int width, int height, int destX, int destY) {
        // Acts only while isPaused, and only for regions overlapping the 60x75 window at
        // drawX,drawY. The clip is reset to the full window afterwards.
        if (!isPaused || destX > drawX + 60 || destX + width < drawX || destY > drawY + 75 || destY + height < drawY) {
            return;
        }
        setClipRect(graphicsB, destX - drawX - 0, destY - drawY - 0, width, height);
        graphicsB.drawImage(backBuffer, destX - srcX - drawX, destY - srcY - drawY, 20);
        setClipRect(graphicsB, 0, 0, 60, 75);
    }

    /**
     * Acts only while isPaused. offX = 100-step moves left as step grows, and offY comes from
     * fontTable[cameraX2]. The screen clip is restored to 240x320 afterwards.
     */
    private static void drawTransition(int step) {
        if (isPaused) {
            int offX = 100 - step;
            int offY = fontTable[cameraX2];
            setClipRect(graphics, offX, offY, 40, 49);
            for (int col = 0; col < 20; col++) {
                setClipRect(graphicsB, col * 2 - 0, 0, 2, 75);
                graphicsB.drawImage(imageD, -col, 0, 20);
            }
            for (int row = 0; row < 25; row++) {
                setClipRect(graphicsB, 0, row * 2 - 0, 40, 2);
                graphicsB.drawImage(imageD, 0, -row, 20);
            }
            setClipRect(graphicsB, 0, 0, 40, 49);
            drawImageAt(imageD, offX, offY);
            sprites[21].drawFrame(graphics, 0, offX, offY, 0, 0, 0, 0, -1);
            setClipRect(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * Passing -1 as either colour skips that part. A border equal to the fill would not show, so
     * it is skipped. drawRect covers w+1 by h+1 pixels, so w-1,h-1 keeps the outline within w by
     * h.
     */
    private static void drawFilledRect(int fillColor, int borderColor, int x, int y, int w, int h) {
        // Resets the clip to the full screen before drawing.
        setClipRect(graphics, 0, 0, 240, 320);
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 0, y + 0, w, h);
        }
        if (borderColor != -1 && borderColor != fillColor) {
            graphics.setColor(borderColor);
            graphics.drawRect(x + 0, y + 0, w - 1, h - 1);
        }
    }

    public static void drawFramedBox(int color, int x, int y, int w, int h) {
        setClipRect(graphics, x, y, w, h);
        drawFilledRect(color, -1, x, y, w, h);
        setClipRect(graphics, 0, 0, 240, 320);
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x + 0, y + 0, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + 0, y1 + 0, x2 + 0, y2 + 0);
    }

    private static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x + 0, y + 0, 20);
    }

    private static void fillRectAt(int x, int y, int w, int h) {
        graphics.fillRect(x + 0, y + 0, w, h);
    }

    private static void drawRepeatedText(String text, int y, int color) {
        // The first call only measures, because drawOnlyMode is false, leaving the width in
        // drawOffsetX. Copies are then drawn every width+40 px, and drawOnlyMode is left true.
        drawOnlyMode = false;
        drawTextLine(text, 0, 0, color);
        drawOnlyMode = true;
        int spacing = drawOffsetX + 40;
        // Moves 2 px per frame and repeats every spacing/2 frames, so the row loops seamlessly.
        // With width 60 and flipFrame 30, startX is 40-60 = -20.
        int startX = 40 - flipFrame % (spacing / 2) * 2;
        int colorValue = color | 0;
        for (; startX < 240; startX += drawOffsetX + 40) {
            drawTextLine(text, startX, y, colorValue);
        }
    }

    private static int drawTextLine(String text, int x, int y, int style) {
        return drawTextLayout(text, x, y, style, 65535);
    }

    // Wraps and draws text; '^' ends a line, '[' is skipped and '|' followed by a digit selects the colour.
    private static int drawTextLayout(String text, int x, int y, int style, int maxWidth) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        // Style word layout: bits 0-3 are the colour index and bits 4-7 the alignment (16 centres
        // on x, 32 right-aligns on x). Bits 8-11 set vertical placement (256 centres on y, 512
        // ends at y), bits 12-15 pick the fontMetrics row, and bits 16-23 give the line height,
        // with 0 meaning 12.
        int fontBits = style & 0xf000;
        int colorIndex = style & 0xf;
        int fontSize;
        if ((fontSize = (style & 0xff0000) >> 16) == 0) {
            fontSize = 12;
        }
        menuY = 0;
        int align = style & 0xf0;
        int wrapMode;
        // With vertical placement set, the first pass only measures. lineY is then raised by half
        // or all of the total height, and a second pass draws.
        int measuring = (wrapMode = style & 0xf00) == 0 ? 1 : 0;
        int glyphSprite = fontMetrics[fontBits >> 12][0];
        int spaceWidth = fontMetrics[fontBits >> 12][1];
        menuAnimStep = fontMetrics[fontBits >> 12][2];
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineCount = 0;
        int lineStart = 0;
        int pos = 0;
        int lineY = y;
        // Popup paging starts at offset bonusA and stops after 6 lines. bonusB receives the next
        // page start, and bonusReady is set once the text is used up.
        if (drawingPopup) {
            lineStart = pos = bonusA;
            bonusReady = false;
        }
        while (lineStart < length) {
            int lineWidth = 0;
            int lastBreak = pos + 1;
            int breakWidth = 0;
            while (pos < length) {
                char chr;
                if ((chr = text.charAt(pos)) == '^') {
                    pos++;
                    break;
                }
                if (chr == '[') {
                    pos++;
                    continue;
                }
                if (chr == '|') {
                    pos += 2;
                    continue;
                }
                int glyphW;
                int charW;
                if (chr >= '!' && chr <= 'z') {
                    glyphW = sprites[glyphSprite].getCellWidth(chr - 33);
                    charW = glyphW;
                } else if (chr == ' ') {
                    // Spaces at a line start take no width, so wrapped lines are not indented.
                    charW = lineWidth == 0 ? 0 : spaceWidth;
                } else if (chr >= '\u00bf' && chr <= '\u00ff') {
                    glyphW = sprites[glyphSprite].getCellWidth(keyTable[chr - 191]);
                    charW = glyphW;
                } else if (chr >= '\u0410' && chr <= '\u042f') {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1040);
                    charW = glyphW;
                } else if (chr < '\u0430' || chr > '\u044f') {
                    int keyIndex = 0;
                    charW = 0;
                    for (; keyIndex < codeShorts.length; keyIndex += 2) {
                        if (chr == codeShorts[keyIndex]) {
                            charW = sprites[glyphSprite].getCellWidth(codeShorts[keyIndex + 1]);
                            break;
                        }
                    }
                    if (keyIndex >= codeShorts.length) {
                        glyphW = lineWidth == 0 ? 0 : spaceWidth;
                        charW = glyphW;
                    }
                } else {
                    glyphW = sprites[glyphSprite].getCellWidth(128 + chr - 1072);
                    charW = glyphW;
                }
                // Each glyph adds its width plus menuAnimStep, so lineWidth carries one trailing
                // spacing. Right alignment adds that spacing back.
                if ((lineWidth += charW + menuAnimStep) <= maxWidth) {
                    int w2;
                    if (chr == ' ') {
                        char nextChar = '\0';
                        if (pos + 1 < length) {
                            nextChar = text.charAt(pos + 1);
                        }
                        // A space followed by '!', ':' or '[' is not a break point, which keeps
                        // that character on the word's line. The stored width excludes the space.
                        if (nextChar != '!' && nextChar != ':' && nextChar != '[') {
                            lastBreak = pos;
                            w2 = lineWidth - spaceWidth;
                            breakWidth = w2;
                        }
                    } else {
                        int breakAt;
                        // A full stop is a break point unless it is followed by " [".
                        if (chr == '.') {
                            if (pos + 2 >= length || text.charAt(pos + 1) != ' ' || text.charAt(pos + 2) != '[') {
                                breakAt = pos;
                                lastBreak = breakAt;
                                w2 = lineWidth;
                                breakWidth = w2;
                            }
                        } else if (chr == '!' || chr == ':') {
                            breakAt = pos;
                            lastBreak = breakAt;
                            w2 = lineWidth;
                            breakWidth = w2;
                        }
                    }
                    pos++;
                    continue;
                }
                if (pos > 0) {
                    pos++;
                }
                // On overflow, the line resumes just after the last break point. With no break
                // point, the overflowing character stays on this line.
                if (breakWidth > 0) {
                    lineWidth = breakWidth;
                    pos = lastBreak + 1;
                }
                break;
            }
            if (drawOnlyMode && measuring != 0) {
                int xPos = align == 32 ? x - lineWidth + menuAnimStep : align == 16 ? x - (lineWidth >> 1) : x;
                int chr;
                for (int idx = lineStart; idx < pos && (chr = text.charAt(idx)) != 94; idx++) {
                    if (chr != 91) {
                        if (chr == 124) {
                            colorIndex = text.charAt(idx + 1) - 48;
                            idx++;
                        } else {
                            int glyphX;
                            int glyphAdv;
                            int advSpacing;
                            glyphDone:
                            {
                                if (chr < 128) {
                                    if (chr < 33 || chr > 122) {
                                        glyphX = xPos;
                                        glyphAdv = idx != lineStart ? spaceWidth : 0;
                                        advSpacing = menuAnimStep;
                                        break glyphDone;
                                    }
                                    // With dateFormat 7, 'i' is drawn with glyph 168.
                                    if (dateFormat == 7 && chr == 105) {
                                        chr = 168;
                                    } else {
                                        chr -= 33;
                                    }
                                } else if (chr >= 191 && chr <= 255) {
                                    chr = keyTable[chr - 191];
                                } else if (chr >= 1040 && chr <= 1071) {
                                    chr = 128 + chr - 1040;
                                } else if (chr < 1072 || chr > 1103) {
                                    int keyIndex;
                                    for (keyIndex = 0; keyIndex < codeShorts.length; keyIndex += 2) {
                                        if (chr == codeShorts[keyIndex]) {
                                            chr = codeShorts[keyIndex + 1];
                                            break;
                                        }
                                    }
                                    if (keyIndex >= codeShorts.length) {
                                        glyphX = xPos;
                                        glyphAdv = idx != lineStart ? spaceWidth : 0;
                                        advSpacing = menuAnimStep;
                                        break glyphDone;
                                    }
                                } else {
                                    chr = 128 + chr - 1072;
                                }
                                // Lines more than one line height outside the 320-px screen are
                                // not drawn, and xPos is not advanced.
                                if (lineY < -fontSize || lineY > 320 + fontSize) {
                                    continue;
                                }
                                // Glyphs starting left of -10 are not drawn but still advance
                                // xPos.
                                if (xPos >= -10) {
                                    sprites[glyphSprite].drawFrame(graphics, chr, xPos, lineY, 0, 0, 0, colorIndex, -1);
                                }
                                glyphX = xPos;
                                glyphAdv = sprites[glyphSprite].getCellWidth(chr);
                                advSpacing = menuAnimStep;
                            }
                            xPos = glyphX + (glyphAdv + advSpacing);
                        }
                    }
                }
            }
            lineStart = pos;
            lineY += fontSize;
            totalHeight += fontSize;
            maxLineWidth = maxLineWidth < lineWidth ? lineWidth : maxLineWidth;
            lineCount++;
            if (measuring == 0 && (lineStart >= length || drawingPopup && lineCount >= 6)) {
                int base;
                int shift;
                if (wrapMode == 256) {
                    base = y;
                    shift = totalHeight >> 1;
                    lineY = base - shift;
                } else if (wrapMode == 512) {
                    base = y;
                    shift = totalHeight;
                    lineY = base - shift;
                }
                maxLineWidth = 0;
                totalHeight = 0;
                lineCount = 0;
                lineStart = 0;
                pos = 0;
                if (drawingPopup) {
                    lineStart = pos = bonusA;
                }
                measuring = 1;
            }
            if (drawingPopup) {
                if (lineStart >= length) {
                    bonusReady = true;
                }
                if (lineCount >= 6) {
                    bonusB = lineStart;
                    break;
                }
            }
        }
        // These results describe the last pass only.
        menuY = totalHeight;
        drawOffsetX = maxLineWidth;
        return lineCount;
    }

    public static boolean hasRoundFlag(int flag) {
        if ((currentRound & flag) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasPendingFlag(int flag) {
        if ((pendingAction & flag) != 0) {
            return true;
        }
        return false;
    }

    // Maps a device key code to the game's key bit.
    private static int keyFlag(int code) {
        switch (code) {
            case -7:
                return 1048576;
            case -6:
                return 2097152;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // Digits 0..9 map to bits 256..131072, so '5' (53) gives 8192. Several letters
                // share bits: 'f' equals '5', 'e' equals '1', 's' equals '*', and 'z' equals '#'.
                return 256 << code - 48;
            case 99:
                return 65536;
            case 100:
                return 4096;
            case 101:
                return 512;
            case 102:
                return 8192;
            case 103:
                return 16384;
            case 114:
                return 1024;
            case 115:
                return 262144;
            case 116:
                return 2048;
            case 118:
                return 131072;
            case 120:
                return 32768;
            case 122:
                return 524288;
            // Unknown codes add no bit.
            default:
                return 0;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // keyRepeat holds only the latest key, while levelIndex keeps OR-ing bits in. The
        // sequences are matched against that accumulated value.
        keyRepeat = keyFlag(keyCode);
        levelIndex |= keyRepeat;
        comboCounter = 0;
        checkKeyCombos();
    }

    // Advances each key-sequence matcher and applies the effect of a completed sequence.
    private static void checkKeyCombos() {
        for (int comboIndex = 0; comboIndex < menuLayouts.length; comboIndex++) {
            // Each menuLayouts row is a key sequence, and menuValues holds the position reached. A
            // mismatch restarts at 0 without retrying the key as a first step, so sequence 1,1,2
            // is missed by input 1,1,1,2.
            if (menuLayouts[comboIndex][menuValues[comboIndex]] == levelIndex) {
                menuValues[comboIndex]++;
                // Resets the position so the sequence can be entered again.
                if (menuValues[comboIndex] == menuLayouts[comboIndex].length) {
                    menuValues[comboIndex] = 0;
                    boolean needsSync;
                    // Each effect applies only on its screenId. A continue skips saveOrLoad, so
                    // only cases 3, 6 and 7 call it, and index 5 or above 7 does nothing.
                    switch (comboIndex) {
                        case 0:
                            if (screenId != 5) {
                                continue;
                            }
                            if (gameMode <= 4) {
                                // Lifts candidates[0] to one above candidates[31] unless it is
                                // already higher, and difficulty to at least 3.
                                if (candidates[0] <= candidates[31]) {
                                    candidates[0] = (short) (candidates[31] + 1);
                                }
                                if (difficulty < 3) {
                                    difficulty = 3;
                                }
                                bytesWritten = 1000L;
                                continue;
                            }
                            if (gameMode == 8) {
                                bytesWritten = 1000L;
                                candidates[0] = 99;
                                continue;
                            }
                            if (gameMode == 16) {
                                sprites2[5].setState(-1);
                                sprites2[0].setState(33);
                                sprites2[0].subState = 112;
                                Fighter.counters[0] = 99;
                            }
                            continue;
                        case 1:
                            if (screenId != 5) {
                                continue;
                            }
                            if (candidates[31] <= candidates[0]) {
                                candidates[31] = (short) (candidates[0] + 1);
                            }
                            if (difficulty < 3) {
                                difficulty = 3;
                            }
                            bytesWritten = 1000L;
                            continue;
                        case 2:
                            if (screenId != 5) {
                                continue;
                            }
                            bytesWritten = 1000L;
                            continue;
                        case 3:
                            if (screenId != 3) {
                                continue;
                            }
                            saveBuffer[14] = 5;
                            saveBuffer[15] = 8;
                            needsSync = true;
                            break;
                        case 4:
                            if (screenId != 5) {
                                continue;
                            }
                            bytesWritten = 1000L;
                            // Sets both entries to the larger one.
                            short merged = (short) max(candidates[0], candidates[31]);
                            candidates[0] = merged;
                            candidates[31] = merged;
                            continue;
                        case 6:
                            if (screenId != 37) {
                                continue;
                            }
                            // Moves each entry from currentIndex up to debugLevel-1 by one place.
                            for (int entry = currentIndex; entry < debugLevel - 1; entry++) {
                                playOtherGames(entry, -1);
                                setCurrentDay(entry + 1);
                            }
                            needsSync = true;
                            break;
                        case 7:
                            if (screenId != 37) {
                                continue;
                            }
                            for (int entry = currentIndex; entry < audioVolume - 1; entry++) {
                                playOtherGames(entry, -1);
                                setCurrentDay(entry + 1);
                            }
                            needsSync = true;
                            break;
                        default:
                            continue;
                    }
                    saveOrLoad(needsSync);
                }
            } else {
                menuValues[comboIndex] = 0;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Released bits accumulate in hintCount, and keyRepeat is cleared on any release.
        hintCount |= keyFlag(keyCode);
        comboCounter = 0;
        keyRepeat = 0;
    }
}
