/**
 * Saves and restores clip rectangles on a fixed stack: pushClip stores the current x, y, width and
 * height as four ints, and popClip reapplies the latest four. Calls must pair and nest at most ten
 * deep in the 40-int array. clear and resetClip cover the whole screen.
 */
public class ClipStack {
  private static int[] clipSaved = new int[40];
  private static int clipDepth = 0;

  public static void clear(int color) {
    Graphics2.setColor(color);
    Graphics2.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
  }

  public static void pushClip() {
    clipSaved[clipDepth] = Graphics2.getClipX();
    clipSaved[clipDepth + 1] = Graphics2.getClipY();
    clipSaved[clipDepth + 2] = Graphics2.getClipWidth();
    clipSaved[clipDepth + 3] = Graphics2.getClipHeight();
    clipDepth += 4;
  }

  public static void popClip() {
    clipDepth -= 4;
    Graphics2.setClip(clipSaved[clipDepth], clipSaved[clipDepth + 1], clipSaved[clipDepth + 2], clipSaved[clipDepth + 3]);
  }

  public static void resetClip() {
    Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);
  }
}
