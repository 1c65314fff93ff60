// Stand-in for Sponge Mixin's org.spongepowered.asm.mixin.injection.At: only the members Punchy writes; no weaving.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();

    String target() default "";
}
