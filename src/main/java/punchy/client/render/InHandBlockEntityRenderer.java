package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Iterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import punchy.client.debug.PunchyDebug;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ParticleEngineAccessor;
import punchy.util.ResourceLocationCompat;

public final class InHandBlockEntityRenderer {
    /**
     * The table's pose is built from these: shifted by the Y and Z offsets, tilted about the X
     * axis by this many degrees, then scaled, in that order in renderEnchantingTable.
     */
    private static final float ENCHANT_TABLE_SCALE = 0.52F;
    private static final float ENCHANT_TABLE_Y_OFFSET = -0.15F;
    private static final float ENCHANT_TABLE_Z_OFFSET = 0.05F;
    private static final float ENCHANT_TABLE_TILT_DEG = 45.0F;
    /**
     * Upper bound on the book's lift while airborne, plus the blend factors toward a higher and
     * toward a lower target; HeldBookState.updateFallPhysics picks the RISE factor when the target
     * is above the current offset.
     */
    private static final float ENCHANT_BOOK_FLOAT_MAX = 0.65F;
    private static final float ENCHANT_BOOK_RISE_LERP = 0.1F;
    private static final float ENCHANT_BOOK_FALL_LERP = 0.06F;
    /**
     * Ticks the book stays shut after a fresh equip, and the largest gap between sightings that
     * still counts as continuous holding; see HeldBookState.onSeen.
     */
    private static final int ENCHANT_OPEN_DELAY_TICKS = 20;
    private static final int ENCHANT_REEQUIP_RESET_TICKS = 4;
    /**
     * Applied about the point (0.5, 0.75, 0.5), so that point stays fixed while the book grows
     * around it.
     */
    private static final float ENCHANT_BOOK_SCALE = 1.25F;
    /**
     * Local point, before the proxy transform, that glyph particles head toward; it sits at the
     * same 0.75 height as the book scale pivot.
     */
    private static final float BOOK_ATTRACT_X = 0.0F;
    private static final float BOOK_ATTRACT_Y = 0.75F;
    private static final float BOOK_ATTRACT_Z = 0.0F;
    private static final float PISTON_SCALE = 0.62F;
    private static final float PISTON_Y_OFFSET = -0.12F;
    private static final float PISTON_Z_OFFSET = 0.08F;
    /**
     * Head travel per unit of extension; extension aims at 0.95 when powered, so this part of the
     * head lift stays below one block unit.
     */
    private static final float PISTON_EXTEND_DISTANCE = 1.0F;
    /**
     * The lift factor for fall speed saturates at PISTON_FALL_SPEED_MAX and the factor for fall
     * distance at PISTON_FALL_DISTANCE_MAX.
     */
    private static final float PISTON_FALL_MAX = 0.65F;
    private static final float PISTON_FALL_SPEED_MAX = 0.6F;
    private static final float PISTON_FALL_DISTANCE_MAX = 6.0F;
    private static final float PISTON_FALL_RISE_LERP = 0.08F;
    private static final float PISTON_FALL_DROP_LERP = 0.35F;
    private static final ResourceLocation PARTICLE_ATLAS_ID = net.minecraft.client.renderer.texture.TextureAtlas.f_118260_;

    // Cache a dedicated enchanting table entity so the vanilla BER can animate in-hand.
    private static final EnumMap<net.minecraft.world.entity.HumanoidArm, net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity> ENCHANT_ENTITIES =
            new EnumMap<>(net.minecraft.world.entity.HumanoidArm.class);
    /**
     * Block state for the table's block model; ensureEnchantingTable reassigns it to the same
     * default state whenever it builds an entity, and it is drawn beneath the block entity
     * renderer's output.
     */
    private static net.minecraft.world.level.block.state.BlockState enchantingState =
            net.minecraft.world.level.block.Blocks.f_50201_.m_49966_();
    /**
     * Per-arm animation state; entries are created on first use and never removed, so a hand keeps
     * its timers between holds.
     */
    private static final EnumMap<net.minecraft.world.entity.HumanoidArm, HeldBookState> ENCHANT_STATES =
            new EnumMap<>(net.minecraft.world.entity.HumanoidArm.class);
    private static final EnumMap<net.minecraft.world.entity.HumanoidArm, HeldPistonState> PISTON_STATES =
            new EnumMap<>(net.minecraft.world.entity.HumanoidArm.class);
    /**
     * World position of each arm's pose origin as last stored by updateHeldPivot, with the level
     * time of that store; particles fly toward this point.
     */
    private static final EnumMap<net.minecraft.world.entity.HumanoidArm, Vec3> HELD_PIVOT_WORLD =
            new EnumMap<>(net.minecraft.world.entity.HumanoidArm.class);
    private static final EnumMap<net.minecraft.world.entity.HumanoidArm, Long> HELD_PIVOT_TICK =
            new EnumMap<>(net.minecraft.world.entity.HumanoidArm.class);
    /**
     * Live glyph particles for both arms share this one list and age together once per world tick.
     */
    private static final java.util.List<HandEnchantParticle> HAND_PARTICLES = new java.util.ArrayList<>();
    /**
     * Starts at -1 so the first real tick always runs an aging pass.
     */
    private static long lastParticleUpdateTick = -1L;

    private InHandBlockEntityRenderer() {
    }

    /**
     * Returns true only when one of the two item paths drew something; a null stack, a null
     * player, a failed m_41619_ check, a disabled config switch or an unmatched item gives false
     * with nothing drawn and no state touched. Both f_41869_ and f_41862_ take the piston path.
     */
    public static boolean renderIfSupported(
            ItemStack stack,
            LocalPlayer player,
            net.minecraft.world.entity.HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float partialTicks
    ) {
        if (stack == null || stack.m_41619_() || player == null) {
            return false;
        }
        if (stack.m_150930_(net.minecraft.world.item.Items.f_42100_)) {
            if (PunchyConfig.disableEnchantingTableModels()) {
                return false;
            }
            return renderEnchantingTable(player, arm, poseStack, buffer, combinedLight, partialTicks);
        }
        if (stack.m_150930_(net.minecraft.world.item.Items.f_41869_)
                || stack.m_150930_(net.minecraft.world.item.Items.f_41862_)) {
            if (PunchyConfig.disablePistonModels()) {
                return false;
            }
            return renderPiston(player, arm, stack, poseStack, buffer, combinedLight);
        }
        return false;
    }

    /**
     * Pushes two pose levels: the outer one tilts, scales and centres the table model, and the
     * inner one, pushed after that model is drawn, adds the book lift and scale, so the book
     * inherits the table transform. Every early return comes before the first push, so the stack
     * stays balanced.
     */
    private static boolean renderEnchantingTable(
            LocalPlayer player,
            net.minecraft.world.entity.HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight,
            float partialTicks
    ) {
        Minecraft mc = Minecraft.m_91087_();
        Camera camera = mc.f_91063_.m_109153_();

        net.minecraft.world.level.Level level = player.m_9236_();
        if (level == null) {
            return false;
        }
        // A null arm falls back to RIGHT, so it shares the right hand's entity and state.
        net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity enchantingTableEntity =
                ensureEnchantingTable(
                        level,
                        player.m_20183_(),
                        arm != null ? arm : net.minecraft.world.entity.HumanoidArm.RIGHT
                );
        if (enchantingTableEntity == null) {
            return false;
        }
        BlockEntityRenderDispatcher dispatcher = mc.m_167982_();
        dispatcher.m_173564_(level, camera, mc.f_91077_);
        var renderer = dispatcher.m_112265_(enchantingTableEntity);
        // Returning here happens before any push, so no part of the table is drawn.
        if (renderer == null) {
            return false;
        }

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, ENCHANT_TABLE_Y_OFFSET, ENCHANT_TABLE_Z_OFFSET);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(ENCHANT_TABLE_TILT_DEG));
        poseStack.m_85841_(ENCHANT_TABLE_SCALE, ENCHANT_TABLE_SCALE, ENCHANT_TABLE_SCALE);
        // Shifts the unit block so its centre, not its corner, sits on the tilted and scaled
        // origin.
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        BlockRenderDispatcher blockRenderer = mc.m_91289_();
        blockRenderer.m_110912_(
                enchantingState,
                poseStack,
                buffer,
                combinedLight,
                OverlayTexture.f_118083_
        );

        poseStack.m_85836_();
        HeldBookState state = ENCHANT_STATES.computeIfAbsent(
                arm != null ? arm : net.minecraft.world.entity.HumanoidArm.RIGHT,
                k -> new HeldBookState()
        );
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(
                EmfEtfCemCompat.ProxyPhysicsTarget.ENCHANTING_TABLE
        );
        // With physics off, the lift and every animated field are zeroed each frame, and neither
        // the update nor the particle pass below runs, so particles neither spawn nor age.
        if (disablePhysics) {
            state.bookOffset = 0.0F;
            resetEnchantingBookState(enchantingTableEntity);
        }
        if (state.bookOffset != 0.0F) {
            poseStack.m_252880_(0.0F, state.bookOffset, 0.0F);
        }
        // Translate, scale, translate back scales about (0.5, 0.75, 0.5): that point stays put,
        // while (0.5, 1.75, 0.5) becomes (0, 1, 0), then (0, 1.25, 0), and ends at (0.5, 2.0,
        // 0.5).
        poseStack.m_252880_(0.5F, 0.75F, 0.5F);
        poseStack.m_85841_(ENCHANT_BOOK_SCALE, ENCHANT_BOOK_SCALE, ENCHANT_BOOK_SCALE);
        poseStack.m_252880_(-0.5F, -0.75F, -0.5F);
        Vector3f baseTarget = new Vector3f(BOOK_ATTRACT_X, BOOK_ATTRACT_Y, BOOK_ATTRACT_Z);
        // A copy is passed so baseTarget stays untouched for the pivot below; localTarget is the
        // proxy-tuned point, or the copy itself when no profile exists.
        Vector3f localTarget = applyParticleProxy(new Vector3f(baseTarget), arm);
        if (PunchyDebug.DEBUG_POSITION_ENABLED && localTarget != null) {
            poseStack.m_85836_();
            poseStack.m_252880_(localTarget.x, localTarget.y, localTarget.z);
            renderDebugMarker(buffer, poseStack, combinedLight);
            poseStack.m_85849_();
        }
        // World positions come from the current pose, which already holds the book lift and scale,
        // so pivotPos moves with the book.
        Vec3 pivotPos = resolvePoseWorld(poseStack, camera, baseTarget);
        // The view-space gap from baseTarget to the tuned point; particles add it to the arm's
        // stored pivot.
        Vector3f pivotBiasView = resolvePivotBiasView(poseStack, camera, pivotPos, localTarget);
        if (!disablePhysics) {
            // Level time is passed, so several frames within one tick update the book only once.
            updateEnchantingBook(player, state, enchantingTableEntity, level.m_46467_(), pivotPos);
            renderHandParticles(buffer, camera, partialTicks, combinedLight, arm, pivotBiasView);
        }
        // The callback given to the EntityCullingCompat wrapper returns a value, hence the null
        // return.
        EntityCullingCompat.withBlockEntityFrustumCullingDisabled(() -> {
            renderer.m_6922_(
                    enchantingTableEntity,
                    partialTicks,
                    poseStack,
                    buffer,
                    combinedLight,
                    OverlayTexture.f_118083_
            );
            return null;
        });
        poseStack.m_85849_();

        poseStack.m_85849_();
        return true;
    }

    /**
     * Draws the base every frame and the head only when extension or fall offset passes 0.01; the
     * head rises by extension plus fall offset in the same centred, scaled frame as the base.
     */
    private static boolean renderPiston(
            LocalPlayer player,
            net.minecraft.world.entity.HumanoidArm arm,
            ItemStack stack,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int combinedLight
    ) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return false;
        }
        net.minecraft.world.level.Level level = player.m_9236_();
        if (level == null) {
            return false;
        }

        HeldPistonState state = PISTON_STATES.computeIfAbsent(
                arm != null ? arm : net.minecraft.world.entity.HumanoidArm.RIGHT,
                k -> new HeldPistonState()
        );
        // The second accepted item selects sticky variants of both base and head.
        boolean sticky = stack.m_150930_(net.minecraft.world.item.Items.f_41862_);
        // Power comes only from the block state at player.m_20183_().m_7495_(), tested by
        // isRedstoneBlock.
        boolean powered = isRedstoneBlock(level.m_8055_(player.m_20183_().m_7495_()));
        boolean disablePhysics = EmfEtfCemCompat.disableProxyPhysics(
                EmfEtfCemCompat.ProxyPhysicsTarget.PISTON
        );
        // With physics off the state is pinned at rest; extended is cleared too, so a later update
        // while powered plays the extend sound again.
        if (disablePhysics) {
            state.extension = 0.0F;
            state.fallOffset = 0.0F;
            state.extended = false;
        } else {
            state.update(player, level, powered, player.m_20096_(), player.f_19789_, (float) player.m_20184_().f_82480_);
        }
        // Eased values approach zero without reaching it, so the 0.01 threshold hides the head
        // once they have nearly settled.
        boolean showHead = state.extension > 0.01F || state.fallOffset > 0.01F;

        net.minecraft.world.level.block.state.BlockState baseState = sticky
                ? net.minecraft.world.level.block.Blocks.f_50032_.m_49966_()
                : net.minecraft.world.level.block.Blocks.f_50039_.m_49966_();
        // The base's f_60153_ property follows showHead, and base and head both face UP, so the
        // head sits directly above the base.
        baseState = baseState
                .m_61124_(net.minecraft.world.level.block.piston.PistonBaseBlock.f_60153_, showHead)
                .m_61124_(net.minecraft.world.level.block.piston.PistonBaseBlock.f_52588_, Direction.UP);
        net.minecraft.world.level.block.state.BlockState headState =
                net.minecraft.world.level.block.Blocks.f_50040_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.piston.PistonHeadBlock.f_52588_, Direction.UP)
                        .m_61124_(net.minecraft.world.level.block.piston.PistonHeadBlock.f_60235_,
                                sticky ? net.minecraft.world.level.block.state.properties.PistonType.STICKY
                                        : net.minecraft.world.level.block.state.properties.PistonType.DEFAULT);

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, PISTON_Y_OFFSET, PISTON_Z_OFFSET);
        poseStack.m_85841_(PISTON_SCALE, PISTON_SCALE, PISTON_SCALE);
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);

        BlockRenderDispatcher blockRenderer = mc.m_91289_();
        blockRenderer.m_110912_(baseState, poseStack, buffer, combinedLight, OverlayTexture.f_118083_);
        if (showHead) {
            poseStack.m_85836_();
            // Example: extension 0.5 and fall offset 0.2 raise the head 0.7 units, before the 0.62
            // scale is applied.
            poseStack.m_252880_(0.0F, state.extension * PISTON_EXTEND_DISTANCE + state.fallOffset, 0.0F);
            blockRenderer.m_110912_(headState, poseStack, buffer, combinedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
        return true;
    }

    /**
     * True when the state is any of the 21 listed blocks or carries either of the two tags; a null
     * state gives false.
     */
    private static boolean isRedstoneBlock(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) {
            return false;
        }
        return state.m_60713_(net.minecraft.world.level.block.Blocks.f_50330_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50174_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50123_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50088_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50146_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50328_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50164_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50455_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50329_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50716_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50266_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50065_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50061_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50286_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50332_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152587_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50030_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50031_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_50285_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_152500_)
                || state.m_60713_(net.minecraft.world.level.block.Blocks.f_276595_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13093_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13099_);
    }

    /**
     * Advances the table entity's fields by one step per world tick. Sightings are recorded on
     * every frame, the lastUpdateTick guard limits the rest to once per tick, and the fields are
     * then eased, swept for particle spawns and sprung toward a moving target.
     */
    private static void updateEnchantingBook(
            LocalPlayer player,
            HeldBookState state,
            EnchantmentTableBlockEntity enchantingTableEntity,
            long tick,
            Vec3 pivotPos
    ) {
        // Runs before the tick guard, so every frame refreshes lastSeenTick.
        state.onSeen(tick);
        if (state.lastUpdateTick == tick) {
            return;
        }
        state.lastUpdateTick = tick;
        state.updateFallPhysics(player.m_20096_(), player.f_19789_, (float) player.m_20184_().f_82480_);
        // Each pair copies the current value into its partner before the current one changes, so
        // the two hold values one tick apart.
        enchantingTableEntity.f_59257_ = enchantingTableEntity.f_59256_;
        enchantingTableEntity.f_59259_ = enchantingTableEntity.f_59258_;
        enchantingTableEntity.f_59253_ = enchantingTableEntity.f_59252_;

        // targetOpen turns to 1 once 20 ticks have passed since the last fresh equip; a factor of
        // 0.18 closes 18% of the remaining gap per tick, e.g. 0 → 0.18 → 0.3276.
        float targetOpen = state.shouldOpen(tick) ? 1.0F : 0.0F;
        enchantingTableEntity.f_59256_ = Mth.m_14179_(0.18F, enchantingTableEntity.f_59256_, targetOpen);
        enchantingTableEntity.f_59260_ = 0.0F;
        enchantingTableEntity.f_59258_ = 0.0F;
        enchantingTableEntity.f_59259_ = 0.0F;

        boolean particlesThisTick = false;
        // Spawning happens only while open, and at most once per tick.
        if (state.shouldOpen(tick) && state.lastParticleTick != tick) {
            state.lastParticleTick = tick;
            BlockPos centerPos = player.m_20183_();
            // Scans a ring around the player's block position at two heights; the jump at dz == -1
            // skips the inner 3×3. For dx = 0, dz = -2 is scanned, dz = -1 becomes 2 and is
            // scanned, and the loop ends; dx = ±2 scans all five dz, giving 16 columns in all.
            for (int dx = -2; dx <= 2; ++dx) {
                for (int dz = -2; dz <= 2; ++dz) {
                    if (dx > -2 && dx < 2 && dz == -1) {
                        dz = 2;
                    }
                    // The column passes only when m_188503_(16) on the player's m_217043_()
                    // returns 0; one roll covers both heights of the column.
                    if (player.m_217043_().m_188503_(16) != 0) continue;
                    for (int dy = 0; dy <= 1; ++dy) {
                        BlockPos shelfPos = centerPos.m_7918_(dx, dy, dz);
                        // The second check uses integer halves of the offsets, the cell between
                        // the column and the centre: dx = 2, dz = -1 checks (1, dy, 0), and dx =
                        // -1, dz = 2 checks (0, dy, 1).
                        if (!player.m_9236_().m_8055_(shelfPos).m_60713_(net.minecraft.world.level.block.Blocks.f_50078_) || !player.m_9236_().m_46859_(centerPos.m_7918_(dx / 2, dy, dz / 2))) continue;
                        // The spawn point is the column's corner plus one m_188500_() value per
                        // axis.
                        double sX = (double) shelfPos.m_123341_() + player.m_217043_().m_188500_();
                        double sY = (double) shelfPos.m_123342_() + player.m_217043_().m_188500_();
                        double sZ = (double) shelfPos.m_123343_() + player.m_217043_().m_188500_();
                        // Only the shelf point is kept; the particle later flies toward the arm's
                        // stored pivot, not toward pivotPos.
                        spawnHandParticle(pivotPos, new Vec3(sX, sY, sZ));
                        particlesThisTick = true;
                    }
                }
            }
        }
        // On spawn ticks f_59254_ is nudged by a random amount; on other ticks it decays by 0.6
        // per tick, e.g. 0.3 → 0.18 → 0.108.
        float flip = enchantingTableEntity.f_59254_;
        if (particlesThisTick && state.shouldOpen(tick)) {
            enchantingTableEntity.f_59254_ = (flip += (player.m_217043_().m_188501_() - 0.5f) * 0.6f);
        } else {
            enchantingTableEntity.f_59254_ = (flip *= 0.6f);
        }
        // Spring toward f_59254_: 0.4 of the gap feeds f_59255_, which keeps 90% each tick and
        // moves f_59252_. From rest with f_59254_ = 0.3, f_59255_ = 0.12 × 0.9 = 0.108, so
        // f_59252_ becomes 0.108.
        float delta = enchantingTableEntity.f_59254_ - enchantingTableEntity.f_59252_;
        enchantingTableEntity.f_59255_ += delta * 0.4f;
        enchantingTableEntity.f_59255_ *= 0.9f;
        enchantingTableEntity.f_59252_ += enchantingTableEntity.f_59255_;
        enchantingTableEntity.f_59251_++;
    }

    /**
     * Zeroes every field that updateEnchantingBook and ensureEnchantingTable touch; a null entity
     * is ignored.
     */
    private static void resetEnchantingBookState(EnchantmentTableBlockEntity enchantingTableEntity) {
        if (enchantingTableEntity == null) {
            return;
        }
        enchantingTableEntity.f_59256_ = 0.0F;
        enchantingTableEntity.f_59257_ = 0.0F;
        enchantingTableEntity.f_59258_ = 0.0F;
        enchantingTableEntity.f_59259_ = 0.0F;
        enchantingTableEntity.f_59252_ = 0.0F;
        enchantingTableEntity.f_59253_ = 0.0F;
        enchantingTableEntity.f_59255_ = 0.0F;
        enchantingTableEntity.f_59254_ = 0.0F;
        enchantingTableEntity.f_59260_ = 0.0F;
        enchantingTableEntity.f_59251_ = 0;
    }

    /**
     * Returns the arm's cached entity, first creating it at desiredPos, or at BlockPos.f_121853_
     * when that is null. When the position differs from the cached one, a new entity is built
     * there and all ten animated fields are copied across, so the book carries on without a jump.
     * The level is set on every call, new entity or not.
     */
    private static net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity ensureEnchantingTable(
            net.minecraft.world.level.Level level,
            BlockPos desiredPos,
            net.minecraft.world.entity.HumanoidArm arm
    ) {
        BlockPos pos = desiredPos != null ? desiredPos : BlockPos.f_121853_;
        net.minecraft.world.entity.HumanoidArm actualArm = arm != null
                ? arm
                : net.minecraft.world.entity.HumanoidArm.RIGHT;
        var current = ENCHANT_ENTITIES.get(actualArm);
        if (current == null) {
            enchantingState = net.minecraft.world.level.block.Blocks.f_50201_.m_49966_();
            current = new net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity(pos, enchantingState);
            ENCHANT_ENTITIES.put(actualArm, current);
        } else if (!pos.equals(current.m_58899_())) {
            enchantingState = net.minecraft.world.level.block.Blocks.f_50201_.m_49966_();
            var next = new net.minecraft.world.level.block.entity.EnchantmentTableBlockEntity(pos, enchantingState);
            next.f_59251_ = current.f_59251_;
            next.f_59252_ = current.f_59252_;
            next.f_59253_ = current.f_59253_;
            next.f_59254_ = current.f_59254_;
            next.f_59255_ = current.f_59255_;
            next.f_59256_ = current.f_59256_;
            next.f_59257_ = current.f_59257_;
            next.f_59258_ = current.f_59258_;
            next.f_59259_ = current.f_59259_;
            next.f_59260_ = current.f_59260_;
            current = next;
            ENCHANT_ENTITIES.put(actualArm, current);
        }
        current.m_142339_(level);
        return current;
    }

    /**
     * Stores the world position of the pose origin for the arm, stamped with level time, and does
     * nothing for a null player, pose stack or level. It is the only writer of HELD_PIVOT_WORLD,
     * so particles are not drawn for an arm until it has run.
     */
    public static void updateHeldPivot(
            LocalPlayer player,
            net.minecraft.world.entity.HumanoidArm arm,
            PoseStack poseStack
    ) {
        if (player == null || poseStack == null || player.m_9236_() == null) {
            return;
        }
        net.minecraft.world.entity.HumanoidArm actualArm = arm != null
                ? arm
                : net.minecraft.world.entity.HumanoidArm.RIGHT;
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 worldPos = resolvePoseWorld(poseStack, camera);
        if (worldPos == null) {
            return;
        }
        HELD_PIVOT_WORLD.put(actualArm, worldPos);
        HELD_PIVOT_TICK.put(actualArm, player.m_9236_().m_46467_());
    }

    /**
     * Returns the last stored pivot for the arm, RIGHT for null, whatever the tick; null when
     * nothing was ever stored.
     */
    private static Vec3 getHeldPivotWorld(net.minecraft.world.entity.HumanoidArm arm, long tick) {
        net.minecraft.world.entity.HumanoidArm actualArm = arm != null
                ? arm
                : net.minecraft.world.entity.HumanoidArm.RIGHT;
        Vec3 stored = HELD_PIVOT_WORLD.get(actualArm);
        if (stored == null) {
            return null;
        }
        Long lastTick = HELD_PIVOT_TICK.get(actualArm);
        if (lastTick != null && lastTick == tick) {
            return stored;
        }
        return stored;
    }

    /**
     * Treats the pose-transformed origin as camera-relative: rotating by the camera's m_253121_()
     * quaternion and adding m_90583_() turns it into world coordinates, and toViewSpace performs
     * the reverse.
     */
    private static Vec3 resolvePoseWorld(PoseStack poseStack, Camera camera) {
        if (poseStack == null || camera == null) {
            return null;
        }
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        Vector4f center = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
        pose.transform(center);
        Vector3f viewOffset = new Vector3f(center.x(), center.y(), center.z());
        viewOffset.rotate(camera.m_253121_());
        return camera.m_90583_().m_82520_(viewOffset.x(), viewOffset.y(), viewOffset.z());
    }

    /**
     * The same mapping for any local point in the current pose; w = 1 so the pose's translation
     * applies.
     */
    private static Vec3 resolvePoseWorld(PoseStack poseStack, Camera camera, Vector3f local) {
        if (poseStack == null || camera == null || local == null) {
            return null;
        }
        Matrix4f pose = new Matrix4f(poseStack.m_85850_().m_252922_());
        Vector4f point = new Vector4f(local.x, local.y, local.z, 1.0F);
        pose.transform(point);
        Vector3f viewOffset = new Vector3f(point.x(), point.y(), point.z());
        viewOffset.rotate(camera.m_253121_());
        return camera.m_90583_().m_82520_(viewOffset.x(), viewOffset.y(), viewOffset.z());
    }

    /**
     * Applies the book tuning profile for the arm's side. JOML appends each operation on the
     * right, so a point is first moved by the offsets, then rotated about Z, Y and X, then scaled.
     * Returns base itself when there is no profile, and null for null input.
     */
    private static Vector3f applyParticleProxy(Vector3f base, net.minecraft.world.entity.HumanoidArm arm) {
        if (base == null) {
            return null;
        }
        boolean left = arm == net.minecraft.world.entity.HumanoidArm.LEFT;
        EnchantParticleProxyTuning.Profile profile =
                EnchantParticleProxyTuning.get(EnchantParticleProxyTuning.Kind.BOOK, left);
        if (profile == null) {
            return base;
        }
        Matrix4f transform = new Matrix4f()
                .scale(profile.scale)
                .rotateX((float) Math.toRadians(profile.rotX))
                .rotateY((float) Math.toRadians(profile.rotY))
                .rotateZ((float) Math.toRadians(profile.rotZ))
                .translate(profile.offX, profile.offY, profile.offZ);
        Vector4f point = new Vector4f(base.x, base.y, base.z, 1.0F);
        transform.transform(point);
        return new Vector3f(point.x, point.y, point.z);
    }

    /**
     * Draws the block model of f_50504_ at 0.15 scale, centred on the current origin, which
     * renderEnchantingTable has already moved to the proxy point.
     */
    private static void renderDebugMarker(MultiBufferSource buffer, PoseStack poseStack, int combinedLight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85841_(0.15F, 0.15F, 0.15F);
        poseStack.m_252880_(-0.5F, -0.5F, -0.5F);
        var blockRenderer = mc.m_91289_();
        blockRenderer.m_110912_(
                net.minecraft.world.level.block.Blocks.f_50504_.m_49966_(),
                poseStack,
                buffer,
                combinedLight,
                OverlayTexture.f_118083_
        );
        poseStack.m_85849_();
    }

    /**
     * Queues a particle at the shelf point with a lifetime of 30 to 39 ticks, since Math.random()
     * × 10 truncates to 0..9; pivotPos only decides whether anything is added.
     */
    private static void spawnHandParticle(Vec3 pivotPos, Vec3 shelfPos) {
        if (pivotPos == null || shelfPos == null) {
            return;
        }
        int lifetime = 30 + (int) (Math.random() * 10.0);
        HAND_PARTICLES.add(new HandEnchantParticle(shelfPos, lifetime));
    }

    /**
     * Ages every particle by one and drops those whose age reaches their lifetime; the tick guard
     * stops several frames, or both arms, in one tick from aging them twice.
     */
    private static void tickHandParticles(long tick) {
        if (tick == lastParticleUpdateTick) {
            return;
        }
        lastParticleUpdateTick = tick;
        Iterator<HandEnchantParticle> it = HAND_PARTICLES.iterator();
        while (it.hasNext()) {
            HandEnchantParticle p = it.next();
            p.age++;
            if (p.age < p.lifetime) continue;
            it.remove();
        }
    }

    /**
     * Works in view space through a fresh identity PoseStack, so positions are camera-relative. It
     * ages particles, looks up the arm's stored pivot, adds the bias from resolvePivotBiasView,
     * and moves each particle from its shelf toward that target.
     */
    private static void renderHandParticles(
            MultiBufferSource buffer,
            Camera camera,
            float partialTicks,
            int combinedLight,
            net.minecraft.world.entity.HumanoidArm arm,
            Vector3f targetViewBias
    ) {
        if (camera == null || buffer == null) {
            return;
        }
        // When mc.f_91073_ is null, tick stays -1 and aging is skipped, but existing particles can
        // still be drawn.
        long tick = -1L;
        if (Minecraft.m_91087_().f_91073_ != null) {
            tick = Minecraft.m_91087_().f_91073_.m_46467_();
        }
        if (tick >= 0L) {
            tickHandParticles(tick);
        }
        // Because the list is shared, every particle is drawn toward the pivot of whichever arm is
        // rendering.
        if (HAND_PARTICLES.isEmpty()) {
            return;
        }
        Vec3 target = getHeldPivotWorld(arm, tick);
        if (target == null) {
            return;
        }
        Quaternionf invCam = new Quaternionf(camera.m_253121_()).invert();
        Vec3 camPos = camera.m_90583_();
        Vector3f targetView = toViewSpace(target, camPos, invCam);
        if (targetViewBias != null) {
            targetView.add(targetViewBias);
        }

        PoseStack particleStack = new PoseStack();
        for (HandEnchantParticle p : HAND_PARTICLES) {
            // A particle whose glyph and fallback both fail to resolve is skipped this frame but
            // still ages.
            TextureAtlasSprite sprite = getGlyphSprite(p.spriteId);
            if (sprite == null) {
                continue;
            }
            // Progress t = (age + partialTicks) / lifetime, clamped to 0..1, and curve works out
            // to t to the fourth power. With lifetime 30, age 15 and partialTicks 0, t = 0.5: the
            // particle sits halfway, 0.0625 × 1.2 = 0.075 lower. At t = 1 it reaches the target,
            // 1.2 lower.
            float age = p.age + partialTicks;
            float t = age / p.lifetime;
            t = Mth.m_14036_(t, 0.0F, 1.0F);
            float inv = 1.0F - t;
            float curve = 1.0F - inv;
            curve *= curve;
            curve *= curve;
            // The shelf point is re-projected from the current camera each frame, so the start
            // stays fixed in the world while the target follows the hand.
            Vec3 shelfDelta = p.shelf.m_82546_(camPos);
            Vector3f shelfView = new Vector3f(
                    (float) shelfDelta.f_82479_,
                    (float) shelfDelta.f_82480_,
                    (float) shelfDelta.f_82481_
            );
            shelfView.rotate(invCam);
            Vector3f deltaView = new Vector3f(shelfView).sub(targetView);
            float x = targetView.x + deltaView.x * inv;
            float y = targetView.y + deltaView.y * inv - curve * 1.2F;
            float z = targetView.z + deltaView.z * inv;

            particleStack.m_85836_();
            particleStack.m_252880_(x, y, z);
            // Size 0.04 gives a half-width of 0.02; the light is the fixed value 15728880, not
            // combinedLight.
            renderParticleQuad(buffer, particleStack, sprite, 0.04F, 15728880);
            particleStack.m_85849_();
        }
    }

    /**
     * Emits one white, opaque quad in the pose's XY plane with normal (0, 0, 1). Corners run
     * bottom-left, bottom-right, top-right, top-left, with v1 on the bottom pair so the sprite is
     * upright.
     */
    private static void renderParticleQuad(
            MultiBufferSource buffer,
            PoseStack poseStack,
            TextureAtlasSprite sprite,
            float size,
            int packedLight
    ) {
        float half = size * 0.5F;
        float u0 = sprite.m_118409_();
        float u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_();
        float v1 = sprite.m_118412_();
        var consumer = buffer.m_6299_(
                net.minecraft.client.renderer.RenderType.m_110473_(
                        net.minecraft.client.renderer.texture.TextureAtlas.f_118260_
                )
        );
        PoseStack.Pose pose = poseStack.m_85850_();
        consumer.m_252986_(pose.m_252922_(), -half, -half, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, -half, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), half, half, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), -half, half, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /**
     * Returns the view-space vector from pivotPos to localTarget, mapped through the same pose, or
     * null if any input is null; this carries the proxy tuning over to the stored pivot.
     */
    private static Vector3f resolvePivotBiasView(
            PoseStack poseStack,
            Camera camera,
            Vec3 pivotPos,
            Vector3f localTarget
    ) {
        if (poseStack == null || camera == null || pivotPos == null || localTarget == null) {
            return null;
        }
        Vec3 proxyWorld = resolvePoseWorld(poseStack, camera, localTarget);
        if (proxyWorld == null) {
            return null;
        }
        Quaternionf invCam = new Quaternionf(camera.m_253121_()).invert();
        Vector3f proxyView = toViewSpace(proxyWorld, camera.m_90583_(), invCam);
        Vector3f pivotView = toViewSpace(pivotPos, camera.m_90583_(), invCam);
        return proxyView.sub(pivotView);
    }

    /**
     * Subtracts the camera position and rotates by the inverse camera rotation, undoing the last
     * two steps of resolvePoseWorld.
     */
    private static Vector3f toViewSpace(Vec3 world, Vec3 cameraPos, Quaternionf invCam) {
        Vec3 camDelta = world.m_82546_(cameraPos);
        Vector3f view = new Vector3f(
                (float) camDelta.f_82479_,
                (float) camDelta.f_82480_,
                (float) camDelta.f_82481_
        );
        view.rotate(invCam);
        return view;
    }

    /**
     * Looks the id up in the particle engine's atlas via ParticleEngineAccessor, treating the
     * atlas's missing sprite as absent. minecraft:enchanted_hit is tried next, and null means the
     * particle is skipped.
     */
    private static TextureAtlasSprite getGlyphSprite(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return null;
        }
        ParticleEngineAccessor accessor = (ParticleEngineAccessor) mc.f_91061_;
        TextureAtlas atlas = accessor.punchy$getTextureAtlas();
        if (atlas == null) {
            return null;
        }
        TextureAtlasSprite missing = atlas.m_118316_(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.m_118071_());
        TextureAtlasSprite sprite = atlas.m_118316_(id);
        if (sprite != null && sprite != missing) {
            return sprite;
        }
        ResourceLocation fallback = ResourceLocationCompat.fromNamespaceAndPath("minecraft", "enchanted_hit");
        TextureAtlasSprite fallbackSprite = atlas.m_118316_(fallback);
        if (fallbackSprite != null && fallbackSprite != missing) {
            return fallbackSprite;
        }
        return null;
    }

    /**
     * Math.random() stays below 1, so idx is 0..25 and letter runs from 'a' to 'z', giving ids
     * minecraft:sga_a to minecraft:sga_z.
     */
    private static ResourceLocation randomGlyphId() {
        int idx = (int) (Math.random() * 26.0);
        char letter = (char) (97 + idx);
        return ResourceLocationCompat.fromNamespaceAndPath(
                "minecraft",
                "sga_" + letter
        );
    }

    /**
     * Per-arm timers and lift for the book, all timed in world ticks.
     */
    private static final class HeldBookState {
        private long lastEquipTick;
        private long lastSeenTick;
        private long lastParticleTick;
        private float bookOffset;
        private boolean wasOnGround = true;
        /**
         * Long.MIN_VALUE, so the first call never matches a real tick.
         */
        private long lastUpdateTick = Long.MIN_VALUE;

        private void onSeen(long tick) {
            // A gap of more than 4 ticks counts as a fresh equip and restarts the 20-tick delay.
            // Seen every tick from 100, the book opens at 120; hidden at 130, it stays open if
            // seen again at 133 (gap 3), but if seen again at 140 (gap 10) it waits until 160.
            if (tick - this.lastSeenTick > ENCHANT_REEQUIP_RESET_TICKS) {
                this.lastEquipTick = tick;
            }
            this.lastSeenTick = tick;
        }

        private boolean shouldOpen(long tick) {
            return tick - this.lastEquipTick >= ENCHANT_OPEN_DELAY_TICKS;
        }

        /**
         * The target lift is zero on the ground and in the air mixes fall speed with fall
         * distance. deltaY = -0.15 gives speedFactor 0.5 and fallDistance 1 gives distanceFactor
         * 0.5, so combined is 0.875 and the target 0.65 × 0.875 ≈ 0.569. The offset eases at 0.1
         * per tick toward a higher target and 0.06 toward a lower one.
         */
        private void updateFallPhysics(boolean onGround, float fallDistance, float deltaY) {
            float targetOffset = 0.0F;
            if (!onGround) {
                float fallSpeed = Mth.m_14036_(-deltaY, 0.0F, 0.3F);
                float speedFactor = fallSpeed / 0.3F;
                float distanceFactor = Mth.m_14036_(fallDistance / 2.0F, 0.0F, 1.0F);
                float combined = speedFactor + distanceFactor * 0.75F;
                targetOffset = ENCHANT_BOOK_FLOAT_MAX * Mth.m_14036_(combined, 0.0F, 1.0F);
            }
            float lerp = targetOffset > this.bookOffset ? ENCHANT_BOOK_RISE_LERP : ENCHANT_BOOK_FALL_LERP;
            this.bookOffset = Mth.m_14179_(lerp, this.bookOffset, targetOffset);
            this.wasOnGround = onGround;
        }
    }

    /**
     * Piston motion eased by System.nanoTime intervals, so it advances per frame rather than per
     * tick.
     */
    private static final class HeldPistonState {
        private boolean extended;
        private float extension;
        private float fallOffset;
        /**
         * Set at construction, so the first update's dt is the short time since the state was
         * created.
         */
        private long lastUpdateTime = System.nanoTime();

        private void update(LocalPlayer player, net.minecraft.world.level.Level level, boolean powered, boolean onGround, float fallDistance, float deltaY) {
            if (player == null || level == null) {
                return;
            }
            long now = System.nanoTime();
            float dt = (float) (now - this.lastUpdateTime) / 1.0E9F;
            this.lastUpdateTime = now;
            // A zero or negative interval changes nothing, and intervals over 0.1 s are capped, so
            // a long stall moves at most two ticks' worth.
            if (dt <= 0.0F) {
                return;
            }
            if (dt > 0.1F) {
                dt = 0.1F;
            }
            // Each factor is 1 - base^(dt × 20). At dt = 0.05 s, extendLerp is 0.75; two frames of
            // 0.025 s give 0.5 each and leave 0.5 × 0.5 = 0.25 of the gap, the same as one 0.05 s
            // frame, so frame rate does not change the speed.
            float tickLerp = dt * 20.0F;
            float extendLerp = 1.0F - (float) Math.pow(0.25, tickLerp);
            float riseLerp = 1.0F - (float) Math.pow(0.92F, tickLerp);
            float dropLerp = 1.0F - (float) Math.pow(0.65F, tickLerp);
            // Powered aims at 0.95, so extension never asks for a full block of travel.
            float target = powered ? 0.95F : 0.0F;
            this.extension = Mth.m_14179_(extendLerp, this.extension, target);
            float targetFall = 0.0F;
            if (!onGround) {
                float fallSpeed = Mth.m_14036_(-deltaY, 0.0F, PISTON_FALL_SPEED_MAX);
                float speedFactor = fallSpeed / PISTON_FALL_SPEED_MAX;
                float distanceFactor = Mth.m_14036_(fallDistance / PISTON_FALL_DISTANCE_MAX, 0.0F, 1.0F);
                // The larger factor wins, times 0.65 × 1.15, so the lift is at most 0.7475. deltaY
                // = -0.3 gives 0.5 and fallDistance 1.5 gives 0.25, so targetFall = 0.65 × 0.5 ×
                // 1.15 ≈ 0.374.
                targetFall = PISTON_FALL_MAX * Math.max(speedFactor, distanceFactor) * 1.15F;
            }
            // Rising uses the slow 0.92 base and dropping the faster 0.65 base; on landing with
            // lift still showing, the drop factor grows by half, capped at 1.
            float lerp = targetFall > this.fallOffset ? riseLerp : dropLerp;
            if (onGround && this.fallOffset > 0.0F && targetFall == 0.0F) {
                lerp = Math.min(1.0F, lerp * 1.5F);
            }
            this.fallOffset = Mth.m_14179_(lerp, this.fallOffset, targetFall);
            // The sound plays only when powered differs from the last update, at the player's
            // position with volume 0.3 and pitch 0.7 on extend or 0.6 on retract. extended starts
            // false, so a first update while powered plays the extend sound.
            if (powered != this.extended) {
                this.extended = powered;
                float volume = 0.3F;
                float pitch = powered ? 0.7F : 0.6F;
                level.m_7785_(
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        powered
                                ? net.minecraft.sounds.SoundEvents.f_12312_
                                : net.minecraft.sounds.SoundEvents.f_12311_,
                        SoundSource.BLOCKS,
                        volume,
                        pitch,
                        false
                );
            }
        }
    }

    /**
     * A glyph flying from a fixed world point; its sprite id is drawn at random once on creation,
     * and only age changes afterwards.
     */
    private static final class HandEnchantParticle {
        private final Vec3 shelf;
        private final int lifetime;
        private final ResourceLocation spriteId;
        private int age;

        private HandEnchantParticle(Vec3 shelf, int lifetime) {
            this.shelf = shelf;
            this.lifetime = lifetime;
            this.spriteId = InHandBlockEntityRenderer.randomGlyphId();
        }
    }
}
