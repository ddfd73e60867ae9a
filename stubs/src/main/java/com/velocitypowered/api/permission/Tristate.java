// Stand-in for the Velocity proxy API's Tristate: a permission set true, false or not at all.
package com.velocitypowered.api.permission;

public enum Tristate {
    TRUE, FALSE, UNDEFINED
}
