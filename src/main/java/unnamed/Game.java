package unnamed;

/**
 * All state is held in static fields, so every instance shares one game.
 */
public final class Game implements Tickable, InputHandler, Renderable {
    static int messageTicks;
    private static int auxState;
    private static int auxTimer;
    private static boolean auxEnabled = false;
    private static Module activeModule;
    static int viewX;
    static int viewY;
    private static int auxIndex;
    private static int auxOffset;
    private static int auxCount = 0;
    private static int auxWidth;
    private static int auxHeight;
    private static byte[] scratchBytes = new byte[8];
    static Actor[] actors = null;
    static int actorCount = 0;
    private static int firstActorIndex = 0;
    static Actor player;
    static Actor target;
    static Actor focusActor;
    static int stateFlags;
    private static int messageState = -1;
    private static TextBuilder textBuffer = new TextBuilder();
    /**
     * The counts are bytes, so each must stay within -128..127. The quest checks index this array
     * by goal id.
     */
    static byte[] itemCounts = new byte[41];
    private static int progressPoints = 0;
    private static boolean refreshPending = false;
    private static int selectedTool = -1;
    private static boolean[] unlockedFlags;
    private static int selectionTicks = 0;
    static int primaryStock;
    static int secondaryStock;
    static int tertiaryStock;
    private static boolean hintSuppressed = false;
    /**
     * These two arrays are sized together; the sort indexes sortKeys with sortOrder values, so
     * each of those values must be below 400.
     */
    private static short[] sortOrder = new short[400];
    private static int[] sortKeys = new int[400];
    public static int alertCount = 0;
    /**
     * tabGroups[menuTab] picks one of these groups. Group 2 is the only one with hideable entries.
     */
    private static short[][] menuGroups = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    private static int menuTab;
    private static int menuScroll;
    private static int[] tabGroups = new int[4];
    private static int[] tabSelection = new int[4];
    private static int[] menuItems = null;
    private static int[] menuItemSlots = null;
    private static int visibleCount = 0;
    private static int[] auxValues;
    private static int[] auxTable;
    private static int linkedIndex;
    private static int storedCount;
    static int auxMode;
    public static Overlay overlay;
    public static int pointerAction;
    private static int targetTag;
    public static int pointerDown;
    public static int pointerX;
    public static int pointerY;
    static int gameMode;
    private static int pendingStage;
    static int modeTicks;
    static int[] questIds;
    static int[] questStates;
    private static int[] questTypes;
    private static int[][] questGoals;
    private static int[] questTimers;
    private static int lastEventType;
    private static int lastEventId;
    private static int frameCounter;
    static int activeTutorials;
    private static Actor tutorialActor;
    private static Actor tutorialFocus;
    private static TextBuilder tutorialText;
    private static int pointerDirections;
    static int tutorialStep;
    private static int tutorialTicks;
    private static int holdTicks;
    private static int lastViewX;
    private static int lastViewY;
    public static int softKeyState;
    private static int pendingAchievements;
    private static int achievementDelay;
    private static final FeatureSet features;
    private static boolean walkHintActive;

    private static void updateFrame() {
        // tutorialTicks counts calls of this method and is the clock for every tutorial wait
        // below.
        tutorialTicks++;
        // Each of the 23 bits is either a tutorial that may start or one that is running. A bit
        // marked available is started, and it is not advanced on the same tick.
        tutorials: for (int index = 0; index < 23; index++) {
            int bit;
            if (isTutorialAvailable(bit = 1 << index)) {
                // start a tutorial once its trigger condition is met
                switch (bit) {
                    case 2:
                        if (target != null && target.kind == 2) {
                            startTutorial(2, 583, 0);
                            if ((tutorialActor = target) == null) {
                                cancelTutorial(bit);
                                // Leaving the labelled loop skips every later bit on this tick.
                                break tutorials;
                            }
                        }
                        break;
                    case 4:
                        if (player.action == 6 && player.params[2] == 18) {
                            startTutorial(4, 584, 0);
                        }
                        break;
                    case 32:
                        if (gameMode == 1 && player.stats[2] <= 62) {
                            startTutorial(32, 587, 0);
                        }
                        break;
                    case 64:
                        if (gameMode == 0 && player.stats[2] <= 62 && selectedTool == 0) {
                            startTutorial(64, 589, 0);
                        }
                        break;
                    case 128:
                        if (gameMode == 1 && player.stats[2] <= 62 && selectedTool == 1) {
                            startTutorial(128, 590, 0);
                        }
                        break;
                    case 256:
                        if (!hintSuppressed && gameMode == 1 && player.stats[2] <= 62 && itemCounts[3] > 0) {
                            startTutorial(256, 591, 0);
                        }
                        break;
                    case 1024:
                        if (gameMode == 3 && itemCounts[1] > 0 && target != null && target.kind == 12) {
                            startTutorial(1024, 593, 0);
                        }
                        break;
                    case 2048:
                        if (gameMode == 1 && target != null && target.kind == 12) {
                            startTutorial(2048, 594, 0);
                        }
                        break;
                    case 4096:
                        if (selectedTool == 2) {
                            startTutorial(4096, 595, 0);
                        }
                        break;
                    case 65536:
                        if (gameMode == 0) {
                            startTutorial(65536, 599, 0);
                        }
                        break;
                    case 524288:
                        if (gameMode == 0 && progressPoints >= 100) {
                            startTutorial(524288, 602, 0);
                        }
                        break;
                    default:
                        break;
                }
            } else if ((activeTutorials & bit) != 0) {
                // advance the running tutorial
                switch (bit) {
                    case 1:
                        // This is cleared every tick, so it only reflects the pointer as it is
                        // now. It stays 0 while pointerDown is Integer.MIN_VALUE or the pointer is
                        // off the negative edges.
                        pointerDirections = 0;
                        if (pointerDown != Integer.MIN_VALUE && pointerX >= 0 && pointerY >= 0) {
                            int direction;
                            // directionTo gives a value in 0..7. A value rounded down to even
                            // picks one cardinal mask. An odd, diagonal value also adds the next
                            // cardinal. For example, 7 gives 6 and 0, which are mask indices
                            // (5-3)&3=2 and (5-0)&3=1.
                            int evenDirection = (direction = directionTo(pointerX - player.x, pointerY - player.y)) / 2 << 1;
                            int nextDirection = -1;
                            if ((direction & 1) != 0) {
                                nextDirection = (direction + 1) % 8;
                            }
                            pointerDirections |= Actor.DIRECTION_MASKS[5 - (evenDirection >> 1) & 3];
                            if (nextDirection != -1) {
                                pointerDirections |= Actor.DIRECTION_MASKS[5 - (nextDirection >> 1) & 3];
                            }
                        }
                        continue;
                    case 2:
                        // This completes only while the target is still the actor recorded when
                        // the tutorial started.
                        if (isKeyHeld(4112) && target == tutorialActor) {
                            completeTutorial(2);
                        }
                        continue;
                    case 4:
                        if (player.action == 6 && player.params[2] == 18) {
                            // The text is shown only once; clearing it stops later ticks from
                            // showing it again while completion waits for the tag to match.
                            if (tutorialText != null) {
                                showMessage(tutorialText);
                                messageState = 0;
                                messageTicks = 0;
                                tutorialText = null;
                            }
                            if (target != null && targetTag == target.props[4]) {
                                completeTutorial(4);
                            }
                        }
                        continue;
                    case 8:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(197116);
                                    holdTicks = 0;
                                }
                                continue;
                            case 8:
                                // This step can cancel or complete and still update holdTicks
                                // below on the same tick. holdTicks counts held ticks up to 10 and
                                // drops to 0 on release.
                                if (target == null) {
                                    cancelTutorial(bit);
                                } else if (player.action == 6) {
                                    completeTutorial(bit);
                                    walkHintActive = false;
                                }
                                if (isKeyHeld(4112)) {
                                    if (holdTicks < 10) {
                                        holdTicks++;
                                    }
                                    continue;
                                }
                                holdTicks = 0;
                                continue;
                            default:
                                continue;
                        }
                    case 16:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(2088956);
                                    tutorialTicks = 0;
                                }
                                continue;
                            case 8:
                                if (tutorialActor != null) {
                                    int dx = tutorialActor.x - target.x;
                                    int dy = tutorialActor.y - target.y;
                                    // A squared distance under 900 means the two actors are less
                                    // than 30 units apart. A missing tutorialActor completes the
                                    // tutorial at once.
                                    if (dx * dx + dy * dy < 900) {
                                        completeTutorial(bit);
                                    }
                                    continue;
                                }
                                completeTutorial(bit);
                                continue;
                            default:
                                continue;
                        }
                    case 32:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                // Flying swaps in text 588 and completes. Outside mode 1 with tool
                                // 4 the tutorial is cancelled.
                                if (player.isFlying()) {
                                    showMessage(tutorialText = Texts.get(588, tutorialText));
                                    completeTutorial(32);
                                    continue;
                                }
                                if (gameMode == 1 && selectedTool == 4) {
                                    // -131073 equals ~0x20000, so any action except that bit shows
                                    // the hint again.
                                    if (isActionPressed(-131073)) {
                                        showMessage(tutorialText);
                                    }
                                    continue;
                                }
                                cancelTutorial(32);
                                continue;
                            default:
                                continue;
                        }
                    case 64:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                if (selectedTool != 0) {
                                    cancelTutorial(64);
                                    continue;
                                }
                                // Action 0x20000 completes this tutorial, while any other action
                                // only repeats the hint.
                                if (isActionPressed(131072)) {
                                    completeTutorial(64);
                                    continue;
                                }
                                if (isActionPressed(-131073)) {
                                    showMessage(tutorialText);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 128:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                if (player.isClimbing()) {
                                    completeTutorial(128);
                                    continue;
                                }
                                if (selectedTool != 1) {
                                    cancelTutorial(128);
                                    continue;
                                }
                                if (isActionPressed(-131073)) {
                                    showMessage(tutorialText);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 256:
                        if (tutorialText != null) {
                            showMessage(tutorialText);
                            tutorialText = null;
                        }
                        completeTutorial(256);
                        continue;
                    case 1024:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    stopMovement();
                                    setAllowedActions(1032190);
                                }
                                continue;
                            case 8:
                                if (isActionPressed(43535)) {
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 2048:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 8;
                                    setAllowedActions(1048574);
                                }
                                continue;
                            case 8:
                                if (isActionPressed(128)) {
                                    tutorialTicks = 0;
                                    // The camera is moved to the focus actor, and the tutorial
                                    // completes 10 ticks later.
                                    focusOn(tutorialFocus);
                                    tutorialStep = 9;
                                }
                                continue;
                            case 9:
                                if (tutorialTicks >= 10) {
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 4096:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(198140);
                                }
                                continue;
                            case 2:
                                // Entering mode 3 or 4 moves on to step 3, where action 43535
                                // completes. Leaving tool 2 in any other mode cancels.
                                if (gameMode != 3 && gameMode != 4) {
                                    if (selectedTool != 2) {
                                        cancelTutorial(4096);
                                        continue;
                                    }
                                    if (isActionPressed(-131073)) {
                                        showMessage(tutorialText);
                                    }
                                    continue;
                                }
                                tutorialStep = 3;
                                continue;
                            case 3:
                                if (isActionPressed(43535)) {
                                    completeTutorial(4096);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 8192:
                        switch (tutorialStep) {
                            case 1:
                                setAllowedActions(2097150);
                                tutorialStep = 5;
                                // The previous view position is recorded so step 5 can tell when
                                // the scroll has settled.
                                lastViewX = viewX;
                                lastViewY = viewY;
                                scrollTo(tutorialActor.x, tutorialActor.y);
                                continue;
                            case 4:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialText = null;
                                }
                                if ((stateFlags & 2) == 0) {
                                    // The step is set to 11 before completing, and only once
                                    // stateFlags bit 2 is clear; the camera then follows the
                                    // player again.
                                    tutorialStep = 11;
                                    followActor(player, 0, 0);
                                    completeTutorial(bit);
                                }
                                continue;
                            case 5:
                                // wait until the view stops moving
                                if (viewX == lastViewX && viewY == lastViewY) {
                                    tutorialStep = 10;
                                    tutorialTicks = 0;
                                }
                                lastViewX = viewX;
                                lastViewY = viewY;
                                continue;
                            case 10:
                                // The view is held for 6 ticks after it settles before step 4
                                // shows the text.
                                if (tutorialTicks >= 6) {
                                    tutorialStep = 4;
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 16384:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialText = null;
                                    setAllowedActions(2097150);
                                }
                                // Scrolling waits until stateFlags bit 2 is clear. The text is
                                // shown and cleared first, so it appears only once.
                                if ((stateFlags & 2) == 0) {
                                    tutorialStep = 5;
                                    lastViewX = viewX;
                                    lastViewY = viewY;
                                    scrollTo(tutorialActor.x, tutorialActor.y);
                                }
                                continue;
                            case 5:
                                if (viewX == lastViewX && viewY == lastViewY) {
                                    tutorialStep = 10;
                                    tutorialTicks = 0;
                                }
                                lastViewX = viewX;
                                lastViewY = viewY;
                                continue;
                            case 10:
                                // After the scroll settles and 6 ticks pass, the camera returns to
                                // the player and the tutorial ends.
                                if (tutorialTicks >= 6) {
                                    followActor(player, 0, 0);
                                    completeTutorial(bit);
                                }
                                continue;
                            default:
                                continue;
                        }
                    case 65536:
                        switch (tutorialStep) {
                            case 1:
                                if (tutorialText != null) {
                                    showMessage(tutorialText);
                                    tutorialStep = 2;
                                    setAllowedActions(197118);
                                }
                                break;
                            case 2:
                                if (isActionPressed(32)) {
                                    completeTutorial(bit);
                                }
                                break;
                            default:
                                break;
                        }
                        // This case breaks instead of continuing, so after its own step switch it
                        // also runs the shared step sequence below in the same tick. A step moved
                        // to 2 here can therefore reach 7 at once if action 32 is pressed.
                        break;
                    case 524288:
                    case 1048576:
                    case 2097152:
                        break;
                    default:
                        continue;
                }
                // This is the shared step sequence for every bit that breaks out of the switch
                // above. Step 1 shows the text and opens all actions, step 2 waits for action 32,
                // and step 7 completes once stateFlags bit 0x10 is clear.
                switch (tutorialStep) {
                    case 1:
                        if (tutorialText != null) {
                            showMessage(tutorialText);
                            tutorialStep = 2;
                            setAllowedActions(2097150);
                        }
                        break;
                    case 2:
                        if (isActionPressed(32)) {
                            tutorialStep = 7;
                        }
                        break;
                    case 7:
                        if ((stateFlags & 0x10) == 0) {
                            completeTutorial(bit);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // alertCount is reset before the actor updates, so the check below sees only what was
        // counted during this tick's updates.
        alertCount = 0;
        // Actors below firstActorIndex are not updated here.
        for (int index = firstActorIndex; index < actorCount; index++) {
            actors[index].update();
        }
        if (alertCount > 0) {
            if (Actor.isAlarmRaised()) {
                showAlert(318, 1, 289, 1, 2);
            } else if (itemCounts[5] < alertCount) {
                showAlert(318, 1, 289, 1, 2);
            }
        }
        overlay.update();
        updateEffects();
        updateCamera();
        updateSpawns();
        switch (gameMode) {
            case 0:
                // Button 0 gets state 1 only with stat 2 at most 31, stat 5 at 0 and some of item
                // 2. Taking it skips the button 2 check in this mode.
                if (isButtonEnabled(0) && player.stats[2] <= 31 && player.stats[5] == 0 && itemCounts[2] > 0) {
                    setButton(0, 1, 3);
                    break;
                }
                setButton(0, 2, 3);
                if (isButtonEnabled(2) && itemCounts[0] > 0) {
                    setButton(2, 1, 2);
                }
                break;
            case 1:
            case 2:
                if (isButtonEnabled(0) && player.stats[2] <= 31 && player.stats[5] == 0 && itemCounts[2] > 0) {
                    setButton(0, 1, 3);
                } else {
                    setButton(0, 2, 3);
                    // Buttons 1 and 4 are only offered when the player is neither climbing nor
                    // flying. Button 1 takes priority.
                    if (!player.isClimbing() && !player.isFlying()) {
                        if (isButtonEnabled(1) && target != null && target.kind == 33 && itemCounts[4] > 0) {
                            setButton(1, 1, 2);
                        } else if (isButtonEnabled(4) && (player.params[10] & 0x4000) != 0) {
                            setButton(4, 1, 2);
                        }
                    }
                }
                // Leaving modes 2 and 4 waits 10 ticks. Pending stage 1 finishes the level;
                // otherwise mode 2 always enters stage 0, while mode 4 enters the pending stage.
                if (gameMode == 2 && modeTicks >= 10) {
                    if (pendingStage == 1) {
                        finishLevel();
                        break;
                    }
                    enterStage(0);
                }
                break;
            case 4:
                if (modeTicks >= 10) {
                    if (pendingStage == 1) {
                        finishLevel();
                        break;
                    }
                    enterStage(pendingStage);
                }
                break;
            default:
                break;
        }
        // This is incremented after the mode switch, so the first tick in a mode sees modeTicks as
        // it was set on entry.
        modeTicks++;
        // check the goals of the active quests
        for (int slot = 0; slot < 3; slot++) {
            if (questIds[slot] != -1 && questStates[slot] == 1) {
                int questId = questIds[slot];
                int type = questTypes[slot];
                int state = questStates[slot];
                int[] goals = questGoals[slot];
                if (state == 1) {
                    int done = 1;
                    switch (type) {
                        case 1:
                            if (questTimers[slot] <= 0) {
                                // Goals are flat groups of four: kind, id, required and progress.
                                // Only kind 4 is checked. Once every goal holds, the timer is set
                                // to 10 and the quest moves to state 2 after ten more ticks. Goals
                                // are not rechecked during that countdown.
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int required = goals[g + 2];
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 4:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    // For these types a goal holds only when its progress is
                                    // exactly 1.
                                    if (goals[g] == 4 && goals[g + 3] != 1) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 7:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int goalId = goals[g + 1];
                                        int required = goals[g + 2];
                                        // Progress is counted inside the check loop. That loop
                                        // stops at the first unmet goal, so a matching goal after
                                        // an unmet one is not incremented on that tick.
                                        if (lastEventType == 2 && goalId == lastEventId) {
                                            goals[g + 3]++;
                                        }
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 8:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int resource = goals[g + 1];
                                        // Goal amounts are in hundreds of stock; a goal of 5 needs
                                        // a stock of at least 500. This loop does not stop early,
                                        // so every stock goal is checked.
                                        int required = goals[g + 2] * 100;
                                        switch (resource) {
                                            case 0:
                                                if (primaryStock < required) {
                                                    done = 0;
                                                }
                                                break;
                                            case 1:
                                                if (secondaryStock < required) {
                                                    done = 0;
                                                }
                                                break;
                                            case 2:
                                                if (tertiaryStock < required) {
                                                    done = 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 13:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4 && goals[g + 3] != 1) {
                                        done = 0;
                                        break;
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 16:
                            // This type has no countdown. It moves to state 2 on the first tick
                            // that every goal actor has props[6] equal to props[9].
                            for (int g = 0; g < goals.length; g += 4) {
                                Actor actor;
                                if (goals[g] == 4 && (actor = actorById(goals[g + 1])).props[6] != actor.props[9]) {
                                    done = 0;
                                    break;
                                }
                            }
                            if (done != 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 17:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int required = goals[g + 2];
                                        if (goals[g + 3] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        case 18:
                            if (questTimers[slot] <= 0) {
                                for (int g = 0; g < goals.length; g += 4) {
                                    if (goals[g] == 4) {
                                        int item = goals[g + 1];
                                        int required = goals[g + 2];
                                        // The goal id indexes itemCounts, so it must lie in 0..40.
                                        if (itemCounts[item] < required) {
                                            done = 0;
                                            break;
                                        }
                                    }
                                }
                                if (done != 0) {
                                    questTimers[slot] = 10;
                                }
                                break;
                            }
                            questTimers[slot]--;
                            if (questTimers[slot] <= 0) {
                                setQuestState(slot, questId, 2);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        frameCounter++;
        achievementDelay++;
        // announce at most one pending achievement per call
        if (pendingAchievements != 0) {
            int index = 0;
            while (index < 18) {
                // && binds tighter than ||, so an index is skipped when its bit is clear, or when
                // it is above 6 and no more than 10 ticks have passed. Bits 0..6 are announced on
                // any tick, and bits 7..17 only once achievementDelay exceeds 10.
                if (achievementDelay <= 10 && index > 6 || (pendingAchievements & 1 << index) == 0) {
                    index++;
                    continue;
                }
                TextBuilder notice = new TextBuilder(200, 0);
                // The title is text 545+index and the description is text 563+index, for the 18
                // indices 0..17. Menu group 3 lists the same 545..562 range.
                TextBuilder title = Texts.get(index + 545, null);
                notice.append(title);
                notice.append(" : ");
                notice.append(Texts.get(index + 563, title));
                showNotice(notice, 1, 582, 0);
                pendingAchievements &= ~(1 << index);
                // Resetting the delay spaces the later bits. With bits 8 and 9 pending, bit 8 is
                // shown when the delay reaches 11 and bit 9 eleven ticks after that.
                achievementDelay = 0;
                // Only one achievement is announced per call; the rest stay in the mask for later
                // ticks.
                return;
            }
        }
    }

    private static void clearScreen(Surface surface) {
        surface.setColor(0);
        surface.fillRect(0, 0, Screen.width, Screen.height);
    }

    // quicksorts sortOrder[low..high] by the keys in sortKeys
    private static void sortRange(int low, int high) {
        int split;
        for (; high > low; low = split + 1) {
            // sortOrder holds indices into sortKeys; only sortOrder is reordered, and the keys
            // stay where they are.
            int pivot = sortKeys[sortOrder[low]];
            short first = sortOrder[low];
            sortOrder[low] = sortOrder[high];
            sortOrder[high] = first;
            split = low;
            for (int index = low; index < high; index++) {
                // Keys equal to the pivot go to the left part, so the order of equal keys is not
                // kept.
                if (sortKeys[sortOrder[index]] <= pivot) {
                    short swap = sortOrder[split];
                    sortOrder[split] = sortOrder[index];
                    sortOrder[index] = swap;
                    split++;
                }
            }
            short swap = sortOrder[split];
            sortOrder[split] = sortOrder[high];
            sortOrder[high] = swap;
            sortRange(low, split - 1);
        }
    }

    private static void buildMenuItems() {
        short[] group;
        int length = (group = menuGroups[tabGroups[menuTab]]).length;
        int count = 0;
        int[] items = new int[length];
        int[] slots = new int[length];
        visibleCount = 0;
        for (int index = 0; index < length; index++) {
            short item;
            // Negative entries are never listed. 279 needs the feature unlocked, 281 needs a
            // linked index, and 319 needs at least one stored item.
            if ((item = group[index]) >= 0 && (item != 279 || features.isUnlocked()) && (item != 281 || linkedIndex != -1) && (item != 319 || storedCount > 0)) {
                items[count] = item;
                // The item's position in its group is kept so a choice can be mapped back to the
                // group entry.
                slots[count] = index;
                count++;
                // Group 2 holds 321..327, so item-321 gives a hidden-flag index of 0..6.
                if (tabGroups[menuTab] == 2 && !isItemHidden(item - 321)) {
                    visibleCount++;
                }
            }
        }
        menuItems = new int[count];
        menuItemSlots = new int[count];
        System.arraycopy(items, 0, menuItems, 0, count);
        System.arraycopy(slots, 0, menuItemSlots, 0, count);
        int selection;
        // The window is kept inside the list. With 4 visible rows and 10 items, selection 2 gives
        // scroll 0, selection 5 gives scroll 5, and selection 7 is clamped to 10-4=6.
        if ((selection = tabSelection[menuTab]) < Layout.visibleRows) {
            menuScroll = 0;
            return;
        }
        if (selection >= Layout.visibleRows && selection < menuItems.length - Layout.visibleRows) {
            menuScroll = selection;
            return;
        }
        menuScroll = menuItems.length - Layout.visibleRows;
    }

    private static void moveSelection(int step) {
        int rows = Layout.visibleRows;
        // On tab group 2 only the entries that are not hidden count, so wrapping uses visibleCount
        // instead of the full list length.
        int total = tabGroups[menuTab] == 2 ? visibleCount : menuItems.length;
        int previous = tabSelection[menuTab];
        // Scrolling only changes when the selection sits on an edge row of the visible window.
        // Moving past the top edge at scroll 0 jumps the window to the end. Moving past the bottom
        // edge at the last window returns it to 0, matching the wrap of the selection.
        if (total > rows) {
            if (step < 0) {
                if (menuScroll == previous) {
                    if (menuScroll == 0) {
                        menuScroll = total - rows;
                    } else if (menuScroll <= total - rows) {
                        menuScroll--;
                    }
                }
            } else if (menuScroll + rows - 1 == previous) {
                if (menuScroll < total - rows) {
                    menuScroll++;
                } else {
                    menuScroll = 0;
                }
            }
        } else {
            menuScroll = 0;
        }
        // The added total keeps the result non-negative for a step down to -total. For example,
        // with 5 entries, selection 0 and step -1, the result is (-1+0+5)%5=4. total must be
        // non-zero, or the modulo throws ArithmeticException.
        tabSelection[menuTab] = (step + tabSelection[menuTab] + total) % total;
        if (previous != tabSelection[menuTab]) {
            selectionTicks = 0;
        }
    }
}
