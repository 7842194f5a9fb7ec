import javax.microedition.lcdui.Canvas;

public final class Level extends Canvas implements Runnable {

  private static void copyLayout(int mode) {
    byte[] from;
    int fromOffset;
    byte[] to;
    int toOffset;
    if (mode == 0) {
      from = paletteA;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 77;
    } else {
      from = paletteA;
      fromOffset = 0;
      to = saveBuffer;
      toOffset = 107;
    }
    System.arraycopy(from, fromOffset, to, toOffset, 30);
  }

  private static int[] countMatches(int unit, int start, int end, int rule, int target, int flag) {
    int unitRank = divideByFifteen(unit);
    int unitGroup = divideByFive(unit);
    int[] counts = new int[2];
    counts[0] = 0;
    counts[1] = 0;

    for (int record = start; record < end; record++) {
      int[] entry;
      /**
       * Owner below is the opponent: the second side when unit is first (entry[4] == 1), otherwise
       * the first side.
       */
      if ((entry = findEntry(record, unit)) != null && eventIndex(record) == 0) {
        int[] source;
        int idx;
        if (entry[4] == 1) {
          source = entry;
          idx = 2;
        } else {
          source = entry;
          idx = 0;
        }

        int owner;
        int ownerRank = divideByFifteen(owner = source[idx]);
        int ownerGroup = divideByFive(owner);
        // Rule 0 takes every opponent, 1 the same divideByFifteen value, 2 the same divideByFive
        // value, 3 and 4 the same or another divideByFifteen value with the opponent's earlier
        // place, saveBuffer[107 + owner] % 15, at most 7, and 5 only target.
        if ((rule != 1 || unitRank == ownerRank)
            && (rule != 2 || unitGroup == ownerGroup)
            && (rule != 3 || unitRank == ownerRank && saveBuffer[107 + owner] % 15 <= 7)
            && (rule != 4 || unitRank != ownerRank && saveBuffer[107 + owner] % 15 <= 7)
            && (rule != 5 || owner == target)) {
          int[] dest;
          int destIdx;
          int current;
          int add;
          // Counts results, skipping 0 to 0 entries; a draw goes to counts[1].
          if (flag == 0) {
            if (entry[1] == 0 && entry[3] == 0) {
              continue;
            }

            if (entry[5] == 1) {
              dest = counts;
              destIdx = 0;
              current = dest[destIdx];
              add = 1;
            } else {
              dest = counts;
              destIdx = 1;
              current = dest[destIdx];
              add = 1;
            }
          } else {
            // Sums points instead: the unit's into counts[0], the opponent's into counts[1].
            int prev = counts[0];
            int[] part;
            int partIdx;
            if (entry[4] == 1) {
              part = entry;
              partIdx = 1;
            } else {
              part = entry;
              partIdx = 3;
            }

            counts[0] = prev + part[partIdx];
            dest = counts;
            destIdx = 1;
            current = dest[destIdx];
            int[] part2;
            int part2Idx;
            if (entry[4] == 1) {
              part2 = entry;
              part2Idx = 3;
            } else {
              part2 = entry;
              part2Idx = 1;
            }

            add = part2[part2Idx];
          }

          dest[destIdx] = current + add;
        }
      }
    }

    return counts;
  }

  private static void solveLayout(int count) {
    // Keeps the current order in saveBuffer[107..136] before paletteA is rebuilt; rules 3 and 4
    // read it there.
    copyLayout(1);
    byte[] scores = new byte[30];

    int i;
    for (i = 0; i < 30; ++i) {
      paletteA[i] = (byte) i;
      paletteB[i * 3 + 0] = (byte) i;
      int[] counts = countMatches(i, 0, count, 0, 0, 0);
      paletteB[i * 3 + 1] = (byte) counts[0];
      paletteB[i * 3 + 2] = (byte) counts[1];
      // Wins minus losses, e.g. 9 wins and 4 losses gives 5.
      scores[i] = (byte) (counts[0] - counts[1]);
    }

    for (i = 0; i < 2; ++i) {
      // Both arrays have 30 entries, so sortPairs reads scores from i * 15 too; highest first.
      sortPairs(scores, paletteA, i * 15, 15, false);
    }

    for (i = 0; i < 2; ++i) {
      int start = i * 15;
      int run = 0;
      int change;
      if ((change = findChangeIndex(scores, start, 15)) == -1) {
        sortGroup(paletteA, start, 15, count, 0);
      }

      while (change != -1) {
        if (change - start != 1) {
          sortGroup(paletteA, start, change - start, count, 0);
        }

        run += change - start;
        start = change;
        // run counts positions already passed, so the search stays inside this half.
        change = findChangeIndex(scores, start, 15 - run);
      }
    }

    // used is shared by both halves, so the group limit covers all eight picks; divideByFive of an
    // id must be 0..5.
    int[] used = new int[6];
    int[] picked = new int[15];

    for (i = 0; i < 2; ++i) {
      int taken = 0;
      int flagSeen = 0;
      int n = 0;

      // The first four takeable ids of each half are brought to its front. An id is takeable while
      // its group has none picked yet, or has one and no group in this half has had a second.
      for (int j = 0; taken < 4 && j < 15; ++j) {
        int pos = i * 15 + j;
        int group = divideByFive(paletteA[pos]);
        int[] target;
        int slot;
        int value;
        if (used[group] != 0 && (used[group] != 1 || flagSeen != 0)) {
          // Defer this position for a later move to the front
          target = picked;
          slot = n;
          n++;
          value = pos;
        } else {
          if (used[group] == 1) {
            flagSeen = 1;
          }

          // Move this id up to the earliest deferred position, shifting the ones between down by
          // one, then drop that position from picked.
          if (n > 0) {
            byte moved = paletteA[pos];

            for (int shift = pos; shift > picked[0]; --shift) {
              paletteA[shift] = paletteA[shift - 1];
            }

            paletteA[picked[0]] = moved;
            if (--n > 0) {
              for (int shift = 0; shift < n; ++shift) {
                picked[shift] = picked[shift + 1];
              }
            }
          }

          ++taken;
          target = used;
          slot = group;
          value = target[group] + 1;
        }

        target[slot] = value;
      }
    }

    // Stores the new order in saveBuffer[77..106].
    copyLayout(0);
  }

  private static void sortGroup(byte[] values, int start, int count, int limit, int mode) {
    // A single id is already ordered; mode 6 also needs two positions to draw distinct ones.
    if (count == 1) {
      return;
    }

    byte[] work = new byte[count * 3];
    byte[] keys = new byte[count];
    // Modes are tie-breakers in turn: 0 head-to-head among the tied ids, 1 to 4 win percentage
    // under the countMatches rule of that number, 5 points for minus points against, 6 random.
    if (mode == 0) {
      int i;
      for (i = 0; i < count; ++i) {
        byte v = values[start + i];
        work[i * 3 + 0] = (byte) v;
        int j = 0;

        while (true) {
          if (j >= count) {
            keys[i] = (byte) (work[i * 3 + 1] - work[i * 3 + 2]);
            break;
          }

          if (j == i) {
            ++j;
          } else {
            // Rule 5 counts only games against values[start + j], so each key is head-to-head wins
            // minus losses.
            int[] counts = countMatches(v, 0, limit, 5, values[start + j], 0);
            work[i * 3 + 1] += (byte) counts[0];
            work[i * 3 + 2] += (byte) counts[1];
            ++j;
          }
        }
      }

      // Done if no two keys are equal; otherwise each run of equal keys goes to the next mode.
      if (sortPairs(keys, values, start, count, false)) {
        return;
      }

      splitGroup(values, keys, start, count, limit, 0);
      return;
    }

    if (mode >= 1 && mode <= 4) {
      // Mode 2 applies only when every id shares one divideByFive group; otherwise it goes
      // straight to mode 3.
      if (mode == 2) {
        boolean same = true;
        int group = divideByFive(values[start]);

        for (int i = 1; i < count; ++i) {
          if (divideByFive(values[start + i]) != group) {
            same = false;
            break;
          }
        }

        if (!same) {
          sortGroup(values, start, count, limit, mode + 1);
          return;
        }
      }

      fillScores(values, work, keys, start, count, limit, mode);
      if (sortPairs(keys, values, start, count, false)) {
        return;
      }

      splitGroup(values, keys, start, count, limit, mode);
    }

    if (mode == 5) {
      int[] diffs = new int[count];

      int from;
      int i;
      for (i = 0; i < count; ++i) {
        byte v;
        int[] counts = countMatches(v = values[start + i], 0, limit, 0, 0, 1);
        diffs[i] = counts[0] - counts[1];
      }

      boolean distinct = true;

      int j;
      // Exchange sort, highest first, moving values with diffs; any equal pair marks the group as
      // not distinct.
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (diffs[i] == diffs[j]) {
            distinct = false;
          }

          if (diffs[i] < diffs[j]) {
            int tmp = diffs[i];
            diffs[i] = diffs[j];
            diffs[j] = tmp;
            byte vt = values[i + start];
            values[i + start] = values[j + start];
            values[j + start] = vt;
          }
        }
      }

      if (distinct) {
        return;
      }

      from = 0;
      int run = 0;
      int change;
      if ((change = findChangeIndexInts(diffs, 0, count)) == -1) {
        sortGroup(values, start, count, limit, mode + 1);
      }

      while (change != -1) {
        if (change - from != 1) {
          sortGroup(values, from + start, change - from, limit, mode + 1);
        }

        run += change - from;
        from = change;
        change = findChangeIndexInts(diffs, from, count - run);
      }
    }

    if (mode == 6) {
      // Still tied: swap two different random positions, twice
      for (int i = 0; i < 2; ++i) {
        int first;
        int drawn = Entity.randomRange(0, count);

        for (first = drawn; drawn == first; drawn = Entity.randomRange(0, count)) {
        }

        int second = drawn;
        swapRange(values, start + first, start + second, 1);
      }
    }
  }

  private static void fillScores(byte[] values, byte[] work, byte[] keys, int start, int count,
      int limit, int mode) {
    for (int i = 0; i < count; ++i) {
      byte v = values[start + i];
      work[i * 3 + 0] = (byte) v;
      int[] counts = countMatches(v, 0, limit, mode, 0, 0);
      work[i * 3 + 1] = (byte) counts[0];
      work[i * 3 + 2] = (byte) counts[1];
      byte[] dest;
      int destIdx;
      byte pct;
      if (counts[0] == 0 && counts[1] == 0) {
        dest = keys;
        destIdx = i;
        pct = 0;
      } else {
        dest = keys;
        destIdx = i;
        // Win percentage, e.g. 3 wins and 1 loss gives 75; no games gives 0 instead of dividing by
        // zero.
        pct = (byte) (work[i * 3 + 1] * 100 / (work[i * 3 + 1] + work[i * 3 + 2]));
      }

      dest[destIdx] = pct;
    }
  }

  private static void splitGroup(byte[] values, byte[] keys, int start, int count, int limit,
      int mode) {
    int from = 0;
    int run = 0;
    int fromCount = 0;

    int change;
    // Each run of equal keys longer than one goes to the next mode; fromCount keeps the search
    // inside count.
    if ((change = findChangeIndex(keys, 0, count)) == -1) {
      sortGroup(values, start, count, limit, mode + 1);
    }

    while (change != -1) {
      if (change - from != 1) {
        sortGroup(values, from + start, change - from, limit, mode + 1);
      }

      fromCount += change - from;
      from = change;
      change = findChangeIndex(keys, from, count - fromCount);
    }
  }

  private static byte[] collectGroup(int side, int group) {
    byte[] result = new byte[5];
    byte[] source;
    int offset;
    if (side == 0) {
      source = paletteA;
      offset = 0;
    } else {
      source = saveBuffer;
      offset = 107;
      // The earlier order is read only once currentIndex is above 1.
      if (currentIndex <= 1) {
        return null;
      }
    }

    int n = 0;
    // Groups 0 to 2 are searched in the first half, 3 to 5 in the second.
    int half = group < 3 ? 0 : 1;

    for (int i = 0; i < 15; ++i) {
      if (divideByFive(source[offset + i + half * 15]) == group) {
        result[n++] = source[offset + i + half * 15];
      }
    }

    // Only a complete group of five is returned.
    if (n == 5) {
      return result;
    } else {
      return null;
    }
  }

  private static int findIndex(int value, int which, byte[] list) {
    int offset = 0;
    byte[] source;
    byte[] bs2;
    if (which == 0) {
      source = paletteA;
      bs2 = source;
    } else if (which == 1) {
      bs2 = saveBuffer;
      offset = 107;
    } else {
      source = list;
      bs2 = source;
    }

    if (bs2 == null) {
      return -1;
    } else {
      int i;
      if (which == 0 || which == 1) {
        for (i = 0; i < 30; ++i) {
          if (value == bs2[offset + i]) {
            // Position within its half, 0..14.
            return i - (i >= 15 ? 15 : 0);
          }
        }
      } else {
        for (i = 0; i < 5; ++i) {
          if (value == list[i]) {
            return i;
          }
        }
      }

      return -1;
    }
  }

  private static void swapRange(byte[] values, int a, int b, int n) {
    if (n == 1) {
      byte tmp = values[a];
      values[a] = values[b];
      values[b] = tmp;
    } else {
      // The blocks must not overlap, or the last copy overwrites part of the block just moved.
      byte[] buf = new byte[n];
      System.arraycopy(values, a, buf, 0, n);
      System.arraycopy(values, b, values, a, n);
      System.arraycopy(buf, 0, values, b, n);
    }
  }

  private static int findChangeIndex(byte[] values, int start, int count) {
    // Returns the absolute index of the first value differing from values[start], or -1 when the
    // range, cut at the array end, is all equal.
    for (int i = start; i < values.length && i < start + count; ++i) {
      if (values[i] != values[start]) {
        return i;
      }
    }

    return -1;
  }

  private static int findChangeIndexInts(int[] values, int start, int count) {
    for (int i = start; i < values.length && i < start + count; ++i) {
      if (values[i] != values[start]) {
        return i;
      }
    }

    return -1;
  }

  private static boolean sortPairs(byte[] keys, byte[] values, int start, int count,
      boolean ascending) {
    int offset = 0;
    // Keys are indexed from start only when both arrays are the same length; a shorter key array
    // is read from 0.
    if (keys.length == values.length) {
      offset = start;
    }

    boolean distinct = true;
    int i;
    int j;
    if (ascending) {
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (keys[i + offset] == keys[j + offset]) {
            distinct = false;
          }

          if (keys[i + offset] > keys[j + offset]) {
            swapRange(keys, i + offset, j + offset, 1);
            swapRange(values, i + start, j + start, 1);
          }
        }
      }
    } else {
      for (i = 0; i < count; ++i) {
        for (j = i + 1; j < count; ++j) {
          if (keys[i + offset] == keys[j + offset]) {
            distinct = false;
          }

          if (keys[i + offset] < keys[j + offset]) {
            swapRange(keys, i + offset, j + offset, 1);
            swapRange(values, i + start, j + start, 1);
          }
        }
      }
    }

    return distinct;
  }

  private static int[] pickTwoIndices(int first, int second) {
    if (cursorX3 == first || cursorX3 == second) {
      pickBestPlayer(cursorX3, true, true);
    }

    int lo = widths[cursorY4 * 2];
    int hi = widths[cursorY4 * 2 + 1];
    int[] picks = new int[2];
    picks[0] = Entity.randomRange(lo, hi);

    do {
      // The bounds range must hold at least two values, or this loop never ends.
      picks[1] = Entity.randomRange(lo, hi);
    } while (picks[1] == picks[0]);

    return picks;
  }

  private static void storePair(int index, int lo, int hi) {
    // Stored as the low 8 bits and read back with & 255, so scores range 0..255.
    saveBuffer[163 + index * 2] = (byte) (lo & 255);
    saveBuffer[163 + index * 2 + 1] = (byte) (hi & 255);
  }

  private static void assignSlots(int mode) {
    int from = 0;
    int to = 0;
    int limit;
    if (mode == 0) {
      // Mode 0 looks at the last seven records before currentIndex, e.g. 10 gives 3..9; mode 1 at
      // records below debugLevel; other modes count nothing.
      from = currentIndex - 7 < 0 ? 0 : currentIndex - 7;
      limit = currentIndex;
      to = limit;
    } else if (mode == 1) {
      from = 0;
      limit = debugLevel;
      to = limit;
    }

    byte[] scores = new byte[30];
    byte[] order = new byte[30];

    int i;
    int[] counts;
    byte[] dest;
    int destIdx;
    byte pct;
    for (i = 0; i < 30; ++i) {
      order[i] = (byte) i;
      paletteB[i * 3 + 0] = (byte) i;
      counts = countMatches(i, from, to, 0, 0, 0);
      paletteB[i * 3 + 1] = (byte) counts[0];
      paletteB[i * 3 + 2] = (byte) counts[1];
      if (counts[0] == 0 && counts[1] == 0) {
        dest = scores;
        destIdx = i;
        pct = 0;
      } else {
        dest = scores;
        destIdx = i;
        pct = (byte) (counts[0] * 100 / (counts[0] + counts[1]));
      }

      dest[destIdx] = pct;
    }

    for (i = 0; i < 2; ++i) {
      sortPairs(scores, order, i * 15, 15, false);
    }

    for (i = 0; i < 2; ++i) {
      byte head = order[i * 15];
      int slot = -1;
      if (head == cursorX3) {
        byte[] tally = new byte[itemCounts[head]];
        int j;
        if (mode == 0) {
          for (j = 137; j < 144; ++j) {
            // Negative bytes are skipped; the others index tally and must be below
            // itemCounts[head].
            if (saveBuffer[j] >= 0) {
              ++tally[saveBuffer[j]];
            }
          }
        } else if (mode == 1) {
          for (j = 0; j < tally.length; ++j) {
            tally[j] = saveBuffer[j + 148];
          }
        }

        byte best = 0;
        // Highest tally wins, the earliest on a tie; if every tally is 0, slot stays -1.
        for (j = 0; j < tally.length; ++j) {
          if (tally[j] > best) {
            slot = j;
            best = tally[j];
          }
        }
      } else {
        slot = pickBestPlayer(head, true, false);
      }

      writeShortBE(saveBuffer, 144 + 2 * i, sumPageSizes(head) + slot);
    }
  }

  private static void resolveFlags() {
    boolean changed = false;

    for (int i = 0; i < 2; ++i) {
      int raw;
      // High bit marks a slot that still has to be chosen
      if (((raw = readUShortBE(saveBuffer, 144 + 2 * i)) & 0x8000) != 0) {
        int team;
        // With the high bit set, the XOR leaves the team id in the low 15 bits.
        int fixed = pickBestPlayer(team = raw ^ 0x8000, true, false);
        writeShortBE(saveBuffer, 144 + 2 * i, sumPageSizes(team) + fixed);
        changed = true;
      }
    }

    if (changed) {
      saveOrLoad(true);
    }

  }

  private static int[] findEntry(int index, int owner) {
    int found = -1;
    // Per record, hudCoords holds a count and the byte offset of its first two-byte entry in
    // debugBuffer.
    short start = hudCoords[index * 2 + 1];
    byte[] packed = null;
    int unpacked = 0;

    int i;
    for (i = 0; i < hudCoords[index * 2]; ++i) {
      if (debugBuffer[start + i * 2 + 1] == -1) {
        // Second byte -1 marks a packed entry whose two sides come from decodeMatchup of the first
        // byte.
        packed = decodeMatchup(debugBuffer[start + i * 2]);
        if (packed[0] == owner || packed[1] == owner) {
          // Entry number, so its scores sit at saveBuffer[163 + found * 2].
          found = (start >> 1) + i;
          unpacked = 1;
          break;
        }
      } else {
        // The pair 31, 30 matches any owner; result[0] is then 31, so result[4] is 0.
        if (debugBuffer[start + i * 2] == 31 && debugBuffer[start + i * 2 + 1] == 30) {
          found = start / 2 + i;
          break;
        }

        if (debugBuffer[start + i * 2] == owner || debugBuffer[start + i * 2 + 1] == owner) {
          found = start / 2 + i;
          break;
        }
      }
    }

    // A packed entry counts only once one of its scores is nonzero; a plain one is returned even
    // at 0 to 0.
    if (found != -1 && (unpacked == 0 || (saveBuffer[163 + found * 2] & 255) != 0
        || (saveBuffer[163 + found * 2 + 1] & 255) != 0)) {
      int[] result;
      result = new int[6];
      byte[] src;
      int srcIdx;
      if (unpacked != 0) {
        src = packed;
        srcIdx = 0;
      } else {
        src = debugBuffer;
        srcIdx = found * 2;
      }

      result[0] = src[srcIdx];
      byte[] src2;
      int src2Idx;
      if (unpacked != 0) {
        src2 = packed;
        src2Idx = 1;
      } else {
        src2 = debugBuffer;
        src2Idx = found * 2 + 1;
      }

      result[2] = src2[src2Idx];
      result[4] = result[0] == owner ? 1 : 0;
      result[1] = saveBuffer[163 + found * 2] & 255;
      result[3] = saveBuffer[163 + found * 2 + 1] & 255;
      // 1 only when owner's score is strictly higher, so a draw gives 0.
      result[5] =
          (result[4] == 1 && result[1] > result[3]) || (result[4] == 0 && result[1] < result[3])
              ? 1 : 0;
      return result;
    } else {
      return null;
    }
  }

  private static int[] collectEntries(int index, boolean includeHidden) {
    if (index < 0) {
      return null;
    } else {
      short count;
      if ((count = hudCoords[index * 2]) == 0) {
        return null;
      } else {
        // Four ints per entry: first side, its score, second side, its score
        int[] result = new int[count * 4];
        int n = 0;

        for (int i = 0; i < count; ++i) {
          int at = hudCoords[index * 2 + 1] + i * 2;
          // Packed entries appear only with includeHidden, and raw, not unpacked; pairs -2, -2 and
          // -3, -3 are always left out.
          if ((debugBuffer[at + 1] != -1 || includeHidden) && (debugBuffer[at + 1] != -2
              || debugBuffer[at] != -2) && (debugBuffer[at + 1] != -3 || debugBuffer[at] != -3)) {
            result[n * 4 + 0] = debugBuffer[at];
            result[n * 4 + 2] = debugBuffer[at + 1];
            result[n * 4 + 1] = saveBuffer[163 + at] & 255;
            result[n * 4 + 3] = saveBuffer[163 + at + 1] & 255;
            ++n;
          }
        }

        if (n == count) {
          return result;
        } else {
          int[] trimmed = new int[n * 4];
          System.arraycopy(result, 0, trimmed, 0, trimmed.length);
          return trimmed;
        }
      }
    }
  }
}
