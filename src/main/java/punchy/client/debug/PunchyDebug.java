/*
 * Holds process-wide mutable tuning state as public static fields: a debug position flag, a grip
 * pivot display flag, and position, rotation, scale and pivot offsets. These offsets cover a
 * generic target, both arms and both held items. Offsets start at 0 and scales at 1, and nothing
 * here persists them.
 */
package punchy.client.debug;

public class PunchyDebug {
    public static boolean DEBUG_POSITION_ENABLED = false;
    public static float POS_X = 0.0f, POS_Y = 0.0f, POS_Z = 0.0f;
    public static float ROT_X = 0.0f, ROT_Y = 0.0f, ROT_Z = 0.0f;
    public static float SCALE = 1.0f;

    public static float ARM_R_POS_X = 0.0f, ARM_R_POS_Y = 0.0f, ARM_R_POS_Z = 0.0f;
    public static float ARM_R_ROT_X = 0.0f, ARM_R_ROT_Y = 0.0f, ARM_R_ROT_Z = 0.0f;

    public static float ARM_L_POS_X = 0.0f, ARM_L_POS_Y = 0.0f, ARM_L_POS_Z = 0.0f;
    public static float ARM_L_ROT_X = 0.0f, ARM_L_ROT_Y = 0.0f, ARM_L_ROT_Z = 0.0f;
    public static float ARM_L_SCALE_X = 1.0f, ARM_L_SCALE_Y = 1.0f, ARM_L_SCALE_Z = 1.0f;
    public static float ARM_R_SCALE_X = 1.0f, ARM_R_SCALE_Y = 1.0f, ARM_R_SCALE_Z = 1.0f;

    public static float ITEM_R_POS_X = 0.0f, ITEM_R_POS_Y = 0.0f, ITEM_R_POS_Z = 0.0f;
    public static float ITEM_R_ROT_X = 0.0f, ITEM_R_ROT_Y = 0.0f, ITEM_R_ROT_Z = 0.0f;
    public static float ITEM_R_SCALE_X = 1.0f, ITEM_R_SCALE_Y = 1.0f, ITEM_R_SCALE_Z = 1.0f;

    public static float ITEM_L_POS_X = 0.0f, ITEM_L_POS_Y = 0.0f, ITEM_L_POS_Z = 0.0f;
    public static float ITEM_L_ROT_X = 0.0f, ITEM_L_ROT_Y = 0.0f, ITEM_L_ROT_Z = 0.0f;
    public static float ITEM_L_SCALE_X = 1.0f, ITEM_L_SCALE_Y = 1.0f, ITEM_L_SCALE_Z = 1.0f;

    public static float ITEM_R_PIVOT_X = 0.0f, ITEM_R_PIVOT_Y = 0.0f, ITEM_R_PIVOT_Z = 0.0f;
    public static float ITEM_L_PIVOT_X = 0.0f, ITEM_L_PIVOT_Y = 0.0f, ITEM_L_PIVOT_Z = 0.0f;
    public static boolean SHOW_GRIP_PIVOT = false;  // Toggle for showing the grip pivot

    /**
     * Enabling leaves SHOW_GRIP_PIVOT untouched, while disabling always clears it, so through this
     * method the pivot display cannot stay on while debug positioning is off.
     */
    public static void setDebugPositionEnabled(boolean v) {
        DEBUG_POSITION_ENABLED = v;
        if (!v) {
            SHOW_GRIP_PIVOT = false;  // Auto-disable grip pivot when debug is off
        }
    }

    /**
     * Returns the state after flipping: if the flag was false it becomes true, and true is
     * returned.
     */
    public static boolean toggleDebugPosition() {
        setDebugPositionEnabled(!DEBUG_POSITION_ENABLED);
        return DEBUG_POSITION_ENABLED;
    }
}
