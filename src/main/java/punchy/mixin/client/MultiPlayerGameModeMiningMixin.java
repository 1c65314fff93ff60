/*
 * Mixin into MultiPlayerGameMode that reports block mining to MiningActionTracker. The HEAD hooks
 * on startDestroyBlock and continueDestroyBlock decide whether the target block is trackable and
 * store that in per-instance flags. The matching RETURN hooks read those flags together with the
 * call's result. startDestroyBlock reports either a start or an attempt, while
 * continueDestroyBlock reports only successful calls. stopDestroyBlock is reported at its HEAD
 * with no checks. Each report carries the crosshair hit location only when f_91077_ matches the
 * mined block and face, and null otherwise.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;

/**
 * Captures player-driven mining/attack actions on block targets.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMiningMixin {

    /**
     * Written at the HEAD of startDestroyBlock and read at its RETURN. Keeping it separate from
     * the continue flag stops the two calls from overwriting each other's result.
     */
    @Unique
    private boolean punchy$startTargetWasTrackable;

    @Unique
    private boolean punchy$continueTargetWasTrackable;

    @Inject(
            method = "startDestroyBlock",
            at = @At("HEAD")
    )
    private void punchy$captureStartDestroy(BlockPos blockPos, Direction direction,
                                            CallbackInfoReturnable<Boolean> cir) {
        // The check runs before the method body, so it reflects the block as it was when the call
        // began.
        punchy$startTargetWasTrackable = punchy$isTrackableMiningTarget(blockPos);
    }

    @Inject(
            method = "startDestroyBlock",
            at = @At("RETURN")
    )
    private void punchy$onStartDestroy(BlockPos blockPos, Direction direction,
                                       CallbackInfoReturnable<Boolean> cir) {
        if (!punchy$startTargetWasTrackable) {
            return;
        }
        Vec3 hitLocation = punchy$resolveHitLocation(blockPos, direction);
        // A true result records a start, while false or null records an attempt, so refused starts
        // on trackable blocks are still reported.
        if (Boolean.TRUE.equals(cir.getReturnValue())) {
            MiningActionTracker.recordStart(blockPos, direction, hitLocation);
        } else {
            MiningActionTracker.recordAttempt(blockPos, direction, hitLocation);
        }
    }

    @Inject(
            method = "continueDestroyBlock",
            at = @At("HEAD")
    )
    private void punchy$captureContinueDestroy(BlockPos blockPos, Direction direction,
                                               CallbackInfoReturnable<Boolean> cir) {
        punchy$continueTargetWasTrackable = punchy$isTrackableMiningTarget(blockPos);
    }

    @Inject(
            method = "continueDestroyBlock",
            at = @At("RETURN")
    )
    private void punchy$onContinueDestroy(BlockPos blockPos, Direction direction,
                                          CallbackInfoReturnable<Boolean> cir) {
        // Reporting happens only when the call returned true and the block was trackable at HEAD.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || !punchy$continueTargetWasTrackable) {
            return;
        }
        Vec3 hitLocation = punchy$resolveHitLocation(blockPos, direction);
        MiningActionTracker.recordContinue(blockPos, direction, hitLocation);
    }

    @Inject(
            method = "stopDestroyBlock",
            at = @At("HEAD")
    )
    private void punchy$onStopDestroy(CallbackInfo ci) {
        // No trackable check is made here, so every stop is reported even if no start was recorded
        // before it.
        MiningActionTracker.recordStop();
    }

    @Unique
    private boolean punchy$isTrackableMiningTarget(BlockPos blockPos) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91073_ == null || blockPos == null) {
            return false;
        }
        BlockState state = client.f_91073_.m_8055_(blockPos);
        // A block is trackable only when its state is non-null and m_60795_ is false. A missing
        // client, a missing f_91073_ or a null position all give false.
        return state != null && !state.m_60795_();
    }

    @Unique
    private Vec3 punchy$resolveHitLocation(BlockPos blockPos, Direction direction) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91077_ == null || blockPos == null) {
            return null;
        }

        // The pattern binding requires f_91077_ to be a BlockHitResult whose type is also BLOCK,
        // otherwise there is no location to report.
        if (!(client.f_91077_ instanceof BlockHitResult blockHitResult)
                || client.f_91077_.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }

        // For example, mining a position that differs from m_82425_ returns null, so a location
        // taken from another block is never reported.
        if (!blockPos.equals(blockHitResult.m_82425_())) {
            return null;
        }
        // A null direction skips the face check, so only the position has to match.
        if (direction != null && blockHitResult.m_82434_() != direction) {
            return null;
        }

        // Every mismatch above returns null, so trackers receive either this exact location or
        // null.
        return blockHitResult.m_82450_();
    }
}
