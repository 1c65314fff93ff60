// Stand-in for Sponge Mixin's org.spongepowered.asm.mixin.injection.Redirect: only the members Punchy writes; no weaving.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Redirect {
    String[] method();

    At at();

    int require() default -1;
}
