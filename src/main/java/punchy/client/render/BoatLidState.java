/*
 * Declares per-object render state for boats: chest-boat and in-hand flags, a vertical velocity, a
 * lid-applied flag, a chest pose with its own validity flag, and lid openness, velocity, update
 * time and light values.
 */
package punchy.client.render;

public interface BoatLidState {
    void punchy$setChestBoat(boolean isChest);

    boolean punchy$isChestBoat();

    void punchy$setInHand(boolean inHand);

    boolean punchy$isInHand();

    void punchy$setVy(double vy);

    double punchy$getVy();

    void punchy$setLidApplied(boolean applied);

    boolean punchy$isLidApplied();

    /**
     * All three position values and all three rotation values are set in one call, while validity
     * is read and set through its own pair of methods.
     */
    void punchy$setChestPose(float x, float y, float z, float rotX, float rotY, float rotZ);

    boolean punchy$isChestPoseValid();

    void punchy$setChestPoseValid(boolean valid);

    float punchy$getChestX();

    float punchy$getChestY();

    float punchy$getChestZ();

    float punchy$getChestRotX();

    float punchy$getChestRotY();

    float punchy$getChestRotZ();

    void punchy$setLidOpen(float open);

    float punchy$getLidOpen();

    void punchy$setLidVel(float vel);

    float punchy$getLidVel();

    void punchy$setLidLastUpdateNanos(long nanos);

    long punchy$getLidLastUpdateNanos();

    void punchy$setLight(int light);

    int punchy$getLight();
}
