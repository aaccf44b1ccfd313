/*
 * Turns platform key events into bit flags and tracks two soft key commands in one static input
 * state. handleKey remaps a key code and maps it through mapKeyToFlag. A soft key fires its
 * command; any other key has its flag ORed into heldKeys and pressedKeys. endFrame publishes
 * pressedKeys into lastKeyState, and isPressed reads that, so presses become visible once per
 * frame. setMirrored must run before layoutSoftKeys, which reads the bar image it loads;
 * layoutSoftKeys picks the labels and image cells that paintSoftKeys draws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Static key handling: maps key codes to flags and handles the soft keys.
 */
public class KeyInput {

    /**
     * Key state. These keys operate on bitwise and.
     */
    public static int lastKeyState; // last key states
    /**
     * Bits stay set from press until the matching release, unlike pressedKeys, which is cleared by
     * every endFrame.
     */
    public static int heldKeys; // current key states
    public static int pressedKeys; // keys pressed this frame

    /**
     * Soft key codes; need to be specified through the midlet
     * that can handle key presses.
     */
    public static int leftSoftKeyCode; // left soft key
    public static int rightSoftKeyCode; // right soft key
    public static int cancelKeyCode;

    /**
     * Whether or not the key mapping is mirrored or not.
     */
    public static boolean mirrored;

    /**
     * Left and right soft command elements.
     */
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    public static int softBarHeight;
    public static char[] leftLabelSource;
    public static char[] rightLabelSource;
    public static char[] okLabel;
    public static Sprite softBarImage;
    /**
     * Cell of the soft bar image drawn for each side: 0, 1 or 2, each a third of the image width.
     * It is -1 when that side is blank.
     */
    private static int leftIndex;
    private static int rightIndex;
    /**
     * Swapped by setMirrored and matched in fireCommand to decide which command flag a fired
     * command presses.
     */
    private static int leftPriority;
    private static int rightPriority;

    /**
     * Used to indicate whether or not to automatically remap
     * keys based on the key lookup list.
     */
    private static boolean useKeyRemap = true;
    /**
     * Lookup list used to remap keys if {@link #useKeyRemap} is set.
     */
    public static int[] keyRemap = KeyMapTable.keyRemapTable;

    /**
     * Sets mirrored key mapping, which swaps the left and right soft keys,
     * and loads the soft bar image and commands.
     *
     * @param yes whether or not to use mirrored key mapping
     */
    public static void setMirrored(boolean yes) {
        mirrored = yes;
        if (!mirrored) {
            rightPriority = 2;
            leftPriority = 1;
        } else {
            rightPriority = 1;
            leftPriority = 2;
        }

        // Loaded here, so layoutSoftKeys and paintSoftKeys rely on this method having run first.
        softBarImage = new Sprite(ResourceLoader.loadBytes(0x02000379));
        softBarHeight = softBarImage.getHeight();
        okLabel = "OK".toCharArray();

        leftCommand = new Command("+", Command.SCREEN, leftPriority);
        rightCommand = new Command("-", Command.SCREEN, rightPriority);
    }

    public static void endFrame(int delta) {
        // Order matters: presses gathered since the last call become visible to isPressed, then
        // collection restarts from zero.
        lastKeyState = pressedKeys;
        pressedKeys = 0;
    }

    public static int lastKeyCode;

    /**
     * Handles key events and returns true if events are consumed
     * to ensure consistent handling.
     */
    public static boolean handleKey(int keyCode, boolean down) {
    	// keysLocked starts true, so every event is ignored and reported as not consumed until
    	// other code clears it.
    	if (keysLocked){
    		return false;
    	}
    	
        // Pairs are (from, to), and the loop does not stop at a match. A replaced code is compared
        // against later pairs too: with {5, 6, 6, 7}, code 5 becomes 6 and then 7. With the
        // default null table this step is skipped.
        if (useKeyRemap && keyRemap != null) {
            for (int i = 0; i < keyRemap.length; i += 2) {
                if (keyRemap[i] == keyCode) {
                    keyCode = keyRemap[i + 1];
                }
            }
        }

        lastKeyCode = keyCode;
        int flag = KeyInput.mapKeyToFlag(keyCode);

        if (down) {
            logKey("keyPressed", keyCode);
            // A soft key only presses its command flag through fireCommand; its own mapped flag is
            // never held or pressed.
            if (handleSoftKey(keyCode)) {
                return true;
            } else if (keyCode == cancelKeyCode && rightLabel != blankLabel) {
                pressFlag(KEY_RIGHT_COMMAND);
                return true;
            }
            holdFlag(flag);
            pressFlag(flag);
        } else {
            logKey("keyReleased", keyCode);
            // Clears only this key's held bits; lastKeyState keeps the press until the next
            // endFrame.
            releaseFlag(flag);
            if (Main.releaseAllKeys) {
                // ~(-1) is 0, so every held bit is cleared. Zeroing lastKeyState and pressedKeys
                // also drops presses already published or still pending.
                releaseFlag(-1);
                lastKeyState = 0;
                pressedKeys = 0;
            }
        }
        
        // Only keys that mapped to FLAG_NON_NUMERIC return false, on press and on release, leaving
        // them to the caller.
        return !(flag == KEY_GAMEACTION);
    }

    private static void logKey(String method, int keyCode) {
    }

    public static final int KEY_POUND = 0x0400;
    public static final int KEY_STAR = 0x0200;

    /**
     * Several flags share bits: KEY_NUM2 contains KEY_UP (0x0100), KEY_NUM4 contains KEY_LEFT,
     * KEY_NUM6 contains KEY_RIGHT and KEY_NUM8 contains KEY_DOWN. KEY_NUM5 contains both bits of
     * KEY_FIRE, so pressing 5 also satisfies isPressed(KEY_FIRE).
     */
    public static final int KEY_NUM0 = 0x100000;
    public static final int KEY_NUM1 = 0x080000;
    public static final int KEY_NUM2 = 0x040100;
    public static final int KEY_NUM3 = 0x020000;
    public static final int KEY_NUM4 = 0x010040;
    public static final int KEY_NUM5 = 0x1008010;
    public static final int KEY_NUM6 = 0x004020;
    public static final int KEY_NUM7 = 0x002000;
    public static final int KEY_NUM8 = 0x001080;
    public static final int KEY_NUM9 = 0x000800;

    /**
     * Flag for keys that map to neither a numeric key nor a game action.
     */
    public static final int FLAG_NON_NUMERIC = 0x2000000;

    public static final int KEY_SOFT_LEFT = 0x400000;
    public static final int KEY_SOFT_RIGHT = 0x200000;
    /**
     * KEY_LEFT_COMMAND is KEY_SOFT_LEFT plus 0x1000000, a bit KEY_FIRE also uses, so a left
     * command press also satisfies isPressed(KEY_FIRE). KEY_RIGHT_COMMAND is KEY_SOFT_RIGHT plus
     * 0x800000.
     */
    public static final int KEY_LEFT_COMMAND = 0x1400000;
    public static final int KEY_RIGHT_COMMAND = 0xA00000;
    /**
     * Compared by reference: a label set to this array marks a side with no command, and its soft
     * key is swallowed without firing.
     */
    private static final char[] blankLabel = { ' ' };
    public static int barHeight = 0;
    private static boolean unusedFlagA = false;
    private static boolean unusedFlagB = false;
    public static boolean keysLocked = true;
    public static boolean unusedFlag = false;

    public static final int KEY_GAMEACTION = FLAG_NON_NUMERIC;
    public static final int KEY_UP = 0x0100;
    public static final int KEY_DOWN = 0x0080;
    public static final int KEY_LEFT = 0x0040;
    public static final int KEY_RIGHT = 0x0020;
    public static final int KEY_FIRE = 0x1000010;

    /**
     * Maps key code to flag.
     */
    public static int mapKeyToFlag(int keyCode) {
        // numeric keypad
        if (Canvas.KEY_NUM0 == keyCode) {
            return KEY_NUM0;
        } else if (Canvas.KEY_NUM1 == keyCode) {
            return KEY_NUM1;
        } else if (Canvas.KEY_NUM2 == keyCode) {
            return KEY_NUM2;
        } else if (Canvas.KEY_NUM3 == keyCode) {
            return KEY_NUM3;
        } else if (Canvas.KEY_NUM4 == keyCode) {
            return KEY_NUM4;
        } else if (Canvas.KEY_NUM5 == keyCode) {
            return KEY_NUM5;
        } else if (Canvas.KEY_NUM6 == keyCode) {
            return KEY_NUM6;
        } else if (Canvas.KEY_NUM7 == keyCode) {
            return KEY_NUM7;
        } else if (Canvas.KEY_NUM8 == keyCode) {
            return KEY_NUM8;
        } else if (Canvas.KEY_NUM9 == keyCode) {
            return KEY_NUM9;
        } else if (Canvas.KEY_POUND == keyCode) {
            return KEY_POUND;
        } else if (Canvas.KEY_STAR == keyCode) {
            return KEY_STAR;
        }

        // game actions
        int gameAction = 0;
        // Number, star and pound keys are matched first, so a key that is also a game action gets
        // its numeric flag. For 2, 4, 5, 6 and 8 that flag carries the game action bits anyway.
        // getGameAction may throw for a code the canvas does not know; gameAction then stays 0,
        // which matches no case and ends in FLAG_NON_NUMERIC.
        try {
            gameAction = Main.canvas.getGameAction(keyCode);
        } catch (Exception e) {
            //
        }
        switch (gameAction) {
            case Canvas.UP:
                return KEY_UP;
            case Canvas.DOWN:
                return KEY_DOWN;
            case Canvas.LEFT:
                return KEY_LEFT;
            case Canvas.RIGHT:
                return KEY_RIGHT;
            case Canvas.FIRE:
                return KEY_FIRE;
            case Canvas.GAME_A:
                return KEY_GAME_A;
            case Canvas.GAME_B:
                return KEY_GAME_B;
            case Canvas.GAME_C:
                return KEY_GAME_C;
            case Canvas.GAME_D:
                return KEY_GAME_D;
        }

        // no mapping found
        return FLAG_NON_NUMERIC;
    }

    protected static boolean handleSoftKey(int keyCode) {
        // soft keys fire the left or right command
        int direction = 0;
        // Unmirrored, the left soft key gives +1 and the right soft key or the cancel key gives
        // -1; mirrored swaps the signs. +1 selects the left command and -1 the right, so when
        // mirrored the left soft key fires the right command.
        int leftSideOffset = -1;
        int rightSideOffset = 1;
        int specialOffset = 0;
        if (!mirrored) {
            leftSideOffset = 1;
            rightSideOffset = -1;
        }
        if (keyCode == leftSoftKeyCode) {
            direction = leftSideOffset;
        } else if (keyCode == rightSoftKeyCode || keyCode == cancelKeyCode) {
            direction = rightSideOffset;
        } else if (keyCode == Integer.MIN_VALUE) {
            SoundPlayer.adjustVolume(true);
            return true;
        } else if (keyCode == Integer.MIN_VALUE) {
            SoundPlayer.adjustVolume(false);
            return true;
        }
        if (direction != 0) {
            Command cmd = leftCommand;
            char[] lbl = leftLabel;
            if (direction == -1) {
                cmd = rightCommand;
                lbl = rightLabel;
            }
            // Before layoutSoftKeys has run, the labels are null rather than blankLabel, so the
            // command still fires.
            if (lbl != blankLabel) {
                fireCommand(cmd);
            }
            return true;
        }
        return false;
    }

    /**
     * Check if any of the keycode events are active this time.
     */
    public static boolean isPressed(int key) {
        // True if any bit of key is set, not all of them, using the state published by the last
        // endFrame.
        return (lastKeyState & key) != 0;
    }

    public static void pressFlag(int flag) {
        KeyInput.pressedKeys |= flag;
    }

    public static void holdFlag(int flag) {
        if (flag != KEY_SOFT_LEFT && flag != KEY_SOFT_RIGHT) {
            KeyInput.heldKeys |= flag;
        }
    }

    public static void releaseFlag(int flag) {
        // Clears every bit of flag, including shared ones: releasing 2 also clears a held KEY_UP.
        KeyInput.heldKeys &= ~flag;
    }

    public static final int KEY_GAME_D = 0x0001;
    public static final int KEY_GAME_C = 0x0002;
    public static final int KEY_GAME_B = 0x0004;
    public static final int KEY_GAME_A = 0x0008;

    /**
     * Fires a command.
     */
    public static void fireCommand(final Command command) {
        if (command != null) {
            // Matched by priority: leftCommand is always built with leftPriority, so it presses
            // KEY_LEFT_COMMAND in either mirroring. A null command does nothing.
            int priority = command.getPriority();
            if (priority == leftPriority) {
                pressFlag(KEY_LEFT_COMMAND);
            } else if (priority == rightPriority) {
                pressFlag(KEY_RIGHT_COMMAND);
            }
        }
    }

    /**
     * Sets the current soft command labels to use.
     */
    public static void layoutSoftKeys(int softKeyMask) {
        // set left text
        switch (softKeyMask & 0x5) {
            // Bit 0x1 shows the OK label and bit 0x4 the left label source, both in cell 0. Both
            // bits set, or neither, leave the left side blank.
            case 0x1:
                leftLabel = okLabel;
                leftIndex = 0;
                break;
            case 0x4:
                leftLabel = leftLabelSource;
                leftIndex = 0;
                break;
            default:
                leftLabel = blankLabel;
                leftIndex = -1;
                break;
        }

        // set right text
        switch (softKeyMask & 0xa) {
            // Bit 0x2 draws cell 1 and bit 0x8 draws cell 2; both or neither blank the side.
            // Example: mask 0x3 gives OK in cell 0 on the left and cell 1 on the right.
            case 0x2:
                rightLabel = rightLabelSource;
                rightIndex = 1;
                break;
            case 0x8:
                rightLabel = rightLabelSource;
                rightIndex = 2;
                break;
            default:
                rightLabel = blankLabel;
                rightIndex = -1;
                break;
        }

        // A nonzero height is what lets paintSoftKeys draw.
        barHeight = softBarImage.getHeight();
    }

    /**
     * Draw default soft bar.
     */
    public static void paintSoftKeys() {
        if (Main.softkeysLabelDisabled) {
            return;
        }

        if (barHeight > 0) {
            ClipStack.resetClip();

            // The image holds three equal cells side by side: a 180-pixel-wide image gives
            // 60-pixel cells, and index 2 reads from x 120.
            int unitWidth = softBarImage.getWidth() / 3;

            // Draw left command
            int cmdLeftIndex = KeyInput.mirrored ? KeyInput.rightIndex : KeyInput.leftIndex;
            if (cmdLeftIndex != -1) {
                softBarImage.drawRegionAt(unitWidth * cmdLeftIndex, 0, unitWidth, barHeight, 0,
                        0, Main.screenHeight - barHeight, Graphics.TOP | Graphics.LEFT);
            }

            // Draw right command
            int cmdRightIndex = KeyInput.mirrored ? KeyInput.leftIndex : KeyInput.rightIndex;
            if (cmdRightIndex != -1) {
                // Both cells sit on the bottom edge; the right one ends 20 pixels short of the
                // screen's right edge.
                softBarImage.drawRegionAt(unitWidth * cmdRightIndex, 0, unitWidth, barHeight, 0,
                        Main.screenWidth - unitWidth - 20, Main.screenHeight - barHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

}
