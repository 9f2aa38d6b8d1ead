/*
 * Holds one of two shared instances. Because the constructor is private, each factory returns
 * either SHARDED or NOT_SHARDED, and no other instance is ever created.
 */
package com.lordeTia.mirrordb;

public class ShardConfig {
    private static final ShardConfig NOT_SHARDED = new ShardConfig(false);
    private static final ShardConfig SHARDED = new ShardConfig(true);
    private final boolean isSharded;

    private ShardConfig(boolean isSharded) {
        this.isSharded = isSharded;
    }

    public boolean isSharded() {
        return isSharded;
    }

    public static ShardConfig fromBoolean(boolean isSharded) {
        return isSharded ? SHARDED : NOT_SHARDED;
    }

    public static ShardConfig notSharded() {
        return NOT_SHARDED;
    }
}
