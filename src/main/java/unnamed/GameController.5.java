package unnamed;

public final class GameController implements Tickable, ScriptHost, LayoutConstants {
  private static int screenState;
  private static int format;
  private static boolean dirty;
  private static final String[] saveKeys = new String[]{"HPDH_OPTIONS", "HPDH_SAVE"};
  private static int savePhase;
  private static boolean loaded;
  private static int frameCounter = 0;
  private static int hoverIndex;
  private static int animPhase;
  private static int[] blockedRects = new int[32];
  private static byte[] keyBuffer = new byte[8];
  private static int blockedCount = 0;
  static Actor[] actors = null;
  static int spriteCount = 0;
  static int actorCursor = 0;
  private static int firstScripted = 0;
  private static int nextId = 0;
  private static short[] indexMap;
  private static int eventCount;
  private static Actor[] layers = null;
  private static int layerCount = 0;
  static Actor player;
  static Actor targetUnit;
  static Actor cursorSprite;
  static Actor bankParty;
  private static int mainX;
  private static int mainY;
  private static int mainZ;
  private static int[] cooldowns = new int[4];
  static int flags2;
  private static int activeSlot = -1;
  private static int pendingMenu;
  private static int scrollY = -25;
  private static int scrollOffset2 = 0;
  public static final short[] iconIdsSecond = new short[]{408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
  private static int keyCursor;
  private static int menuPage;
  private static int lastMenuPage;
  private static int choiceIndex;
  private static int choiceCount;
  private static int choiceScroll;
  private static int listLength;
  static int cameraX2;
  static int cameraY2;
  static int cameraZ;
  private static int editA;
  private static int editB;
  private static int editC;
  private static boolean autoRepeat;
  private static boolean canAdvance;
  private static boolean flagC;
  private static boolean confirmFlag;
  private static int cooldownTicks;
  private static int lineHeight;
  private static Object normalImage;
  static Tile[] sprites;
  private static int[] gateBits;
  private static int currentCellIndex;
  private static byte[] blockedMask;
  private static int blockedStride;
  private static int mapHeight;
  public static ActionVm camera;
  private static byte[][] cacheBlocks;
  private static byte[] cacheAges;
  private static short entitySerial;
  static int cursor;

  private static void loadEntities(int entityLoaderScriptIndex) {
    /*
     * Runs the entity loader script. Opcodes:
     *
     * 0 — entity whose first occurrence becomes the player.
     * 1 — rectangular region: fills blockedMask cells from x, y, width, height.
     * 50 — action queued on the script VM; for direction 0 it is skipped when a cached
     *      cell state is loaded and its cacheAges entry is non-zero.
     * 101, 102 — read and discarded.
     * 103 — rectangle appended to blockedRects.
     * Any other opcode — entity of that type.
     *
     * Coordinates map to cells of 10 units, clamped to blockedStride × mapHeight.
     */
    try {
      boolean playerRead = false;
      ResourceReader reader = new ResourceReader(entityLoaderScriptIndex);
      ByteStream cacheStream = new ByteStream();
      boolean cache = false;
      if (format == 13 && cacheBlocks[currentCellIndex] != null) {
        cache = true;
      }
      if (cache) {
        cacheStream.setBuffer(cacheBlocks[currentCellIndex]);
      }
      entitySerial = 0;
      while (reader.available() > 0) {
        int typeOp = reader.read() & 0xFF;
        switch (typeOp) {
          case 0 -> {
            Actor e = createActor(0).read(reader);
            // Only the first type-0 record becomes the player. Later ones are still read so the
            // stream stays aligned.
            if (player == null) {
              playerRead = true;
              player = e;
              mainX = player.posX;
              mainY = player.posY;
              mainZ = player.coords[0];
            }
          }
          case 1 -> {
            short x = reader.readShort();
            short y = reader.readShort();
            // Stored as 1 + value, so a filled cell is distinguishable from an untouched 0 cell.
            int v = 1 + reader.read();
            short w = reader.readShort();
            short h = reader.readShort();
            byte index = (byte) v;
            int y2 = y + h;
            short y0 = y;
            int x2 = x + w;
            short x0 = x;
            // Round to cells of 10 with halves going down: 26 gives 3, 25 and 24 give 2. For
            // negative values % is negative, so they truncate toward zero and are then clamped to
            // 0.
            int x1 = x0 % 10 > 5 ? x0 / 10 + 1 : x0 / 10;
            int x2b = x2 % 10 > 5 ? x2 / 10 + 1 : x2 / 10;
            int y1 = y0 % 10 > 5 ? y0 / 10 + 1 : y0 / 10;
            int y0b = y2 % 10 > 5 ? y2 / 10 + 1 : y2 / 10;
            if (x1 < 0) {
              x1 = 0;
            }
            if (x2b < 0) {
              x2b = 0;
            }
            if (x1 > blockedStride) {
              x1 = blockedStride;
            }
            if (x2b > blockedStride) {
              x2b = blockedStride;
            }
            if (y1 < 0) {
              y1 = 0;
            }
            if (y0b < 0) {
              y0b = 0;
            }
            if (y1 > mapHeight) {
              y1 = mapHeight;
            }
            if (y0b > mapHeight) {
              y0b = mapHeight;
            }
            int idx = y1 * blockedStride + x1;
            byte v1 = index;
            for (int xx = y1; xx < y0b; ++xx) {
              for (int i = x1; i < x2b; ++i) {
                blockedMask[idx] = v1;
                ++idx;
              }

              // Skip from the end of this row to x1 of the next row: stride minus the row width.
              idx += blockedStride + x1 - x2b;
            }
          }
          case 50 -> {
            short trigger = reader.readShort();
            int aux = reader.readShort();
            int dir = reader.read();
            int count = reader.read();
            int[] payload = null;
            if (count > 0) {
              payload = new int[count];

              for (int i = 0; i < count; ++i) {
                payload[i] = reader.readShort();
              }
            }

            int sub;
            // Integer.MIN_VALUE means no lookup result, so the script's own aux value is kept.
            if (trigger > 0 && (sub = lookupAngle(5, trigger)) != Integer.MIN_VALUE) {
              aux = sub;
            }

            if (dir == 0) {
              // Direction 0 runs only when the cell has no cached state, or its cached age is 0.
              // Direction 1 always runs. Other directions are read and dropped.
              if (!cache || cacheAges[currentCellIndex] == 0) {
                camera.enqueue(aux, payload, count);
              }
            } else if (dir == 1) {
              camera.enqueue(aux, payload, count);
            }
          }
          case 101 -> {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
          }
          case 102 -> {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.read();
            reader.read();
            reader.read();
            reader.read();
          }
          case 103 -> {
            short x = reader.readShort();
            short y = reader.readShort();
            int x2 = x + reader.readShort();
            int y2 = y + reader.readShort();
            // Four ints per rectangle, so the 32-int array holds 8 rectangles. The origin offset
            // is subtracted from the first corner only.
            int offset = blockedCount << 2;
            blockedRects[offset++] = x - Config.mapOriginX;
            blockedRects[offset++] = y - Config.mapOriginY;
            blockedRects[offset++] = x2;
            blockedRects[offset] = y2;
            ++blockedCount;
          }
          default -> {
            Actor e = createActor(typeOp).read(reader);
            addEntity(e);
            if (e.isScripted()) {
              // Serials restart at 0 per load. Cached state is read in the order scripted entities
              // appear, so the cache stream must list them in that same order.
              e.serial = ++entitySerial;
              if (cache) {
                e.applyState(cacheStream);
              }
            }

            if (actorCursor == 0 && typeOp != 3 && typeOp != 15 && typeOp != 7 && typeOp != 50 && typeOp != 52 && typeOp != 14 && typeOp != 53) {
              actorCursor = spriteCount - 1;
            }

            if (firstScripted == 0 && typeOp != 3 && typeOp != 15 && typeOp != 50 && typeOp != 14 && typeOp != 53) {
              firstScripted = spriteCount - 1;
            }
          }
        }
      }

      reader.close();
      Runtime.getRuntime().gc();
      player.init(0);
      if (cache) {
        // Extra actors saved in the cache follow the per-entity states, so they can only be read
        // after the whole script is consumed.
        int count = cacheStream.readShort();
        for (int i = 0; i < count; ++i) {
          int typeOp = cacheStream.readByte();
          Actor actor = createActor(typeOp).read(cacheStream);
          addEntity(actor);
        }

        cacheStream.clear();
      }

      Actor spawn;
      if (!playerRead) {
        // Without a player record, a positive spawn id in cooldowns[0] places the player on that
        // entity and is then consumed (-1). An id that is not found leaves the player unplaced.
        if (cooldowns[0] > 0) {
          if ((spawn = findEntity(cooldowns[0])) != null) {
            mainX = spawn.posX;
            mainY = spawn.posY;
            mainZ = spawn.coords[0];
            player.place(mainX, mainY, mainZ);
          }

          cooldowns[0] = -1;
        } else {
          player.place(mainX, mainY, mainZ);
        }
      } else {
        player.place(mainX, mainY, mainZ);
      }

      for (int i = 0; i < layerCount; ++i) {
        if (layers[i] != null && (spawn = layers[i]).kind == 9) {
          // Kind-9 layers follow the entity whose id is in slot 1 when coords[2] is 0, otherwise
          // slot 2. They fall back to the player's position.
          int slot = spawn.coords[2] == 0 ? 1 : 2;
          Actor slotEntity;
          if ((slotEntity = findEntity(cooldowns[slot])) != null) {
            spawn.setPosition(slotEntity.posX, slotEntity.posY);
            spawn.setAngle(slotEntity.coords[0]);
          } else {
            spawn.setPosition(player.posX, player.posY);
          }
        }

        if (layers[i] != null) {
          addEntity(layers[i]);
        }
      }

      // Layers are merged into actors once, then dropped.
      layers = null;
      layerCount = 0;
      loaded = true;
    } catch (Exception ex) {
      System.out.println("LoadEntities:" + ex);
      ex.printStackTrace();
    }
  }

  static Actor createActor(int opcode) {
    Actor e = new Actor(opcode);
    return e;
  }

  static int addEntity(Actor e) {
    // Capacity is 400. A rejected entity gets -1 and is not stored anywhere.
    if (spriteCount >= 400) {
      return -1;
    } else {
      int idx = spriteCount;
      actors[idx] = e;
      ++spriteCount;
      // Keeps nextId above every stored id, so addNewEntity never reuses one.
      if (nextId <= e.id) {
        nextId = e.id + 1;
      }

      return idx;
    }
  }

  static void removeEntity(Actor e) {
    for (int idx = 0; idx < spriteCount; ++idx) {
      if (actors[idx].parent != null && actors[idx].parent == e) {
        actors[idx].parent = null;
      }

      if (actors[idx] == e) {
        if (targetUnit == actors[idx]) {
          actors[idx].setActive(false);
          targetUnit = null;
        }

        // Swap-remove: the last actor fills the gap, so array order is not preserved and indices
        // held elsewhere can go stale.
        actors[idx] = null;
        --spriteCount;
        actors[idx] = actors[spriteCount];
        actors[spriteCount] = null;

        // Keep mapped slots in step with the swap-remove above.
        for (int k = 0; k < eventCount; ++k) {
          if (indexMap[k] == idx) {
            indexMap[k] = -1;
          } else if (indexMap[k] == spriteCount) {
            indexMap[k] = (short) idx;
          }
        }
      }
    }

  }

  public static Actor findEntity(int id) {
    // 16000 always means the player. Negative ids find nothing. Searching from the end returns the
    // newest of duplicate ids.
    if (id == 16000) {
      return player;
    } else {
      if (id >= 0) {
        for (int i = spriteCount - 1; i >= 0; --i) {
          if (actors[i].id == id) {
            return actors[i];
          }
        }
      }

      return null;
    }
  }

  static int addNewEntity(int kind) {
    int id = nextId;
    Actor e = createActor(kind);
    e.id = id;
    e.serial = 0;
    return addEntity(e) >= 0 ? id : -1;
  }

  static int mapEntity(Actor e) {
    int idx = -1;
    Actor tmp = e;

    int i;
    for (i = spriteCount - 1; i >= 0; --i) {
      if (actors[i] == tmp) {
        idx = i;
        break;
      }
    }

    if (idx >= 0 && idx < spriteCount) {
      // At most 50 mapped slots. When full, -1 is returned even for a free slot that could be
      // reused.
      if (eventCount >= 50) {
        return -1;
      } else {
        int freeIdx = -1;

        // An actor already mapped keeps its slot. Otherwise the last freed (-1) slot found is
        // reused before the table grows.
        for (i = 0; i < eventCount; ++i) {
          if (indexMap[i] == -1) {
            freeIdx = i;
          }

          if (indexMap[i] == idx) {
            return i;
          }
        }

        if (freeIdx == -1) {
          freeIdx = eventCount++;
        }

        indexMap[freeIdx] = (short) idx;
        return freeIdx;
      }
    } else {
      return -1;
    }
  }

  static Actor getMappedEntity(int id) {
    short idx;
    // Freed (-1) or out-of-range slots yield null, not an exception.
    return id >= 0 && id < eventCount && (idx = indexMap[id]) >= 0 && idx < spriteCount ? actors[idx] : null;
  }

  private static boolean allReady() {
    // Actors before actorCursor are not waited on.
    for (int i = actorCursor; i < spriteCount; ++i) {
      if (actors[i] != null && actors[i].isActive() && !actors[i].isDone()) {
        return false;
      }
    }

    return true;
  }

  private static void removeAllPending() {
    for (int i = 0; i < layerCount; ++i) {
      if (layers[i] != null) {
        removeEntity(layers[i]);
      }
    }

  }

  private static void drawStatusBar(Painter g, int vipId, int slot1, int slot2) {
    drawRow(g, -16777216, 0, 0, Layout.buttonBaseX, 50);
    drawRow(g, -1610612736, 0, 50, Layout.buttonBaseX, Layout.buttonOffsetX);
    drawRow(g, -16777216, 0, 50 + Layout.buttonOffsetX, Layout.buttonBaseX, 50);
    sprites[2].drawFrame(4, Config.screenWidth >> 1, 50, 0);
    sprites[2].drawFrame(4, Config.screenWidth >> 1, 50 + Layout.buttonOffsetX, 0);
    if (vipId != Integer.MIN_VALUE) {
      Assets.useImage(normalImage);
      drawSprite(vipId, Layout.buttonCenterX, 25, 1);
    }

    drawSlots(g, slot1, slot2);
  }

  private static void drawSlots(Painter g, int position, int slot) {
    Tile t = sprites[17];
    Tile.setRenderer(g);

    if (position != -1) {
      int offsetX = 0;
      if (position == 12) {
        offsetX = 5;
      }

      // Centres the frame in a 30×25 box: a width of 20 gives (30-20)>>1 = 5. Frame 12 is shifted
      // 5 left.
      int x = (30 - t.getFrameWidth(position) >> 1) - offsetX;
      int y = Config.screenHeight - 25 + (25 - t.getFrameHeight(position, 0) >> 1);
      t.drawFrame(0, 0, Config.screenHeight - t.getFrameHeight(0, 0), 0);
      t.drawFrame(position, x, y, 0);
    }

    if (slot != -1) {
      int x = Config.screenWidth - 30 + (30 - t.getFrameWidth(slot) >> 1);
      int y = Config.screenHeight - 25 + (25 - t.getFrameHeight(slot, 0) >> 1);
      t.drawFrame(1, Config.screenWidth - t.getFrameWidth(1), Config.screenHeight - t.getFrameHeight(1, 0), 0);
      t.drawFrame(slot, x, y, 0);
    }

  }

  static void setFlagBit(int bit) {
    // Bit -1 sets no flag but still records pendingMenu and activeSlot.
    int v = bit == -1 ? 0 : 1 << bit;
    if ((flags2 & v) != 0) {
      return;
    } else {
      // While in state 14, further bits from mask 3578 are ignored entirely. State 11 returns to
      // 13 instead of itself.
      if (screenState == 14) {
        if ((v & 3578) != 0) {
          return;
        }
      } else if (screenState == 11) {
        pendingMenu = 13;
      } else {
        pendingMenu = screenState;
      }

      flags2 |= v;
      if ((v & 3578) != 0) {
        setState2(14);
      }

      if (bit == 3) {
        keyCursor = 0;
      }

      if (bit == 4) {
        menuPage = 0;
        lastMenuPage = 0;
        choiceIndex = 0;
        choiceCount = 0;
        editA = cameraX2;
        editB = cameraY2;
        editC = cameraZ;
        choiceScroll = 0;
        listLength = 0;
        autoRepeat = false;
        canAdvance = false;
        confirmFlag = false;
        flagC = false;
        cooldownTicks = 0;
        lineHeight = 0;
        refreshPageItems();
      }

      activeSlot = 2;
    }
  }

  static void clearFlagBit(int bit) {
    int v = 1 << bit;
    if ((flags2 & v) == 0) {
      return;
    } else {
      flags2 &= ~v;
      if (bit == 12) {
        scrollY = -25;
        scrollOffset2 = 0;
      }

      // The saved menu is restored only when the last bit of mask 3578 clears.
      if ((v & 3578) != 0 && (flags2 & 3578) == 0) {
        setState2(pendingMenu);
      }

    }
  }
}
