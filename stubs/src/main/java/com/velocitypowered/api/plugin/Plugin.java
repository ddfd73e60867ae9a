// Stand-in for the Velocity proxy API's Plugin: describes the plug-in's main class.
package com.velocitypowered.api.plugin;

public @interface Plugin {
    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default {};

    Dependency[] dependencies() default {};
}
