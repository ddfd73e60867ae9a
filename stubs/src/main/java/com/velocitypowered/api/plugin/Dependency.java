// Stand-in for the Velocity proxy API's Dependency: another plug-in this one may need.
package com.velocitypowered.api.plugin;

public @interface Dependency {
    String id();

    boolean optional() default false;
}
