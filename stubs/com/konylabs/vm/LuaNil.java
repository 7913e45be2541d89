// Stand-in for the host framework's script nil value.
package com.konylabs.vm;

public final class LuaNil {
    public static final LuaNil nil = new LuaNil();

    private LuaNil() {
    }
}
