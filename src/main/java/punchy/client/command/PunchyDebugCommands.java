/*
 * Registers a command tree rooted at "punchy" whose subcommands edit the shared static fields of
 * PunchyDebug. The debugposition branch toggles the debug flag and, depending on the new state,
 * also rewrites tuning flags in PunchyConfig and saves them. The pos, rot and scale branches only
 * overwrite in-memory values and never touch the config. Every branch builds a feedback component
 * from a punchy.commands translation key and returns 1.
 */
package punchy.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

public final class PunchyDebugCommands {
    private PunchyDebugCommands() {
    }

    /**
     * The dispatcher must be passed in before any of these commands can run. Each nested then call
     * adds a child node, so pos, rot and scale only execute once all of their float arguments are
     * present; for example "punchy pos 1 2" alone has no executor.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("punchy")
                .then(Commands.m_82127_("debugposition")
                        .executes(ctx -> {
                            // The toggle happens first, and its result, the new state, decides
                            // which config changes follow.
                            boolean now = PunchyDebug.toggleDebugPosition();
                            PunchyConfig.Data data = PunchyConfig.snapshot();
                            // Turning debug on forces both enableTuning and enableMod to true.
                            // Turning it off only clears enableTuning and leaves enableMod as it
                            // was, and it skips the save entirely when tuning was already off.
                            if (now) {
                                data.enableTuning = true;
                                data.enableMod = true;
                                PunchyConfig.applyAndSave(data);
                            } else if (data.enableTuning) {
                                data.enableTuning = false;
                                PunchyConfig.applyAndSave(data);
                            }
                            // Picks punchy.toggle.on or punchy.toggle.off from the new state as
                            // the single argument of the debug_position message.
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237110_(
                                            "punchy.commands.debug_position",
                                            now ? Component.m_237115_("punchy.toggle.on") : Component.m_237115_("punchy.toggle.off")
                                    ),
                                    false
                            );
                            // Returning 1 reports one success to Brigadier; no branch here returns
                            // any other value.
                            return 1;
                        }))
                .then(Commands.m_82127_("pos")
                        .then(Commands.m_82129_("x", FloatArgumentType.floatArg())
                                .then(Commands.m_82129_("y", FloatArgumentType.floatArg())
                                        .then(Commands.m_82129_("z", FloatArgumentType.floatArg())
                                                .executes(ctx -> {
                                                    // floatArg is unbounded, so any float, including
                                                    // negative or zero, is stored as given. For example,
                                                    // pos 0.5 -1 2 sets POS_X to 0.5, POS_Y to -1 and
                                                    // POS_Z to 2. The values reset to their defaults on
                                                    // restart because nothing is saved.
                                                    PunchyDebug.POS_X = FloatArgumentType.getFloat(ctx, "x");
                                                    PunchyDebug.POS_Y = FloatArgumentType.getFloat(ctx, "y");
                                                    PunchyDebug.POS_Z = FloatArgumentType.getFloat(ctx, "z");
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237110_(
                                                                    "punchy.commands.pos_set",
                                                                    PunchyDebug.POS_X,
                                                                    PunchyDebug.POS_Y,
                                                                    PunchyDebug.POS_Z
                                                            ),
                                                            false
                                                    );
                                                    return 1;
                                                })))))
                .then(Commands.m_82127_("rot")
                        .then(Commands.m_82129_("x", FloatArgumentType.floatArg())
                                .then(Commands.m_82129_("y", FloatArgumentType.floatArg())
                                        .then(Commands.m_82129_("z", FloatArgumentType.floatArg())
                                                .executes(ctx -> {
                                                    // Same pattern as pos: the three rotation fields are
                                                    // overwritten directly and echoed back in x, y, z
                                                    // order through punchy.commands.rot_set.
                                                    PunchyDebug.ROT_X = FloatArgumentType.getFloat(ctx, "x");
                                                    PunchyDebug.ROT_Y = FloatArgumentType.getFloat(ctx, "y");
                                                    PunchyDebug.ROT_Z = FloatArgumentType.getFloat(ctx, "z");
                                                    ctx.getSource().m_288197_(
                                                            () -> Component.m_237110_(
                                                                    "punchy.commands.rot_set",
                                                                    PunchyDebug.ROT_X,
                                                                    PunchyDebug.ROT_Y,
                                                                    PunchyDebug.ROT_Z
                                                            ),
                                                            false
                                                    );
                                                    return 1;
                                                })))))
                .then(Commands.m_82127_("scale")
                        .then(Commands.m_82129_("s", FloatArgumentType.floatArg())
                                .executes(ctx -> {
                                    // A single value sets the uniform SCALE; 0 or negative input
                                    // is accepted because the argument has no bounds.
                                    PunchyDebug.SCALE = FloatArgumentType.getFloat(ctx, "s");
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237110_("punchy.commands.scale_set", PunchyDebug.SCALE),
                                            false
                                    );
                                    return 1;
                                })))
        );
    }
}
