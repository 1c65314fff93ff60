// Stand-in for Sponge Mixin's org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable: holds the return value; no weaving.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Unlike Mixin's class, this stub has no primitive getters such as getReturnValueZ.
 */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String id, boolean cancellable) {
        super(id, cancellable);
    }

    public CallbackInfoReturnable(String id, boolean cancellable, R returnValue) {
        super(id, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R returnValue) {
        cancel();
        this.returnValue = returnValue;
    }
}
