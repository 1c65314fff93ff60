// Stand-in for Sponge Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfo: a working cancel flag; no weaving.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String id;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String id, boolean cancellable) {
        this.id = id;
        this.cancellable = cancellable;
    }

    public void cancel() {
        if (!cancellable) {
            // Throws IllegalStateException here; Mixin throws its own CancellationException
            // instead.
            throw new IllegalStateException("callback " + id + " is not cancellable");
        }
        cancelled = true;
    }
}
