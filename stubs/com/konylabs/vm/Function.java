// Stand-in for the host framework's script callback: the host's Lua handler calls it with the arguments.
package com.konylabs.vm;

public interface Function {
    void execute(Object[] args);
}
