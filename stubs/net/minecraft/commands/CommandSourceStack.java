// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only the members Punchy calls;
// feedback goes to the sink given at construction.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> feedback;

    public CommandSourceStack(Consumer<Component> feedback) {
        this.feedback = feedback;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        feedback.accept(message.get());
    }
}
