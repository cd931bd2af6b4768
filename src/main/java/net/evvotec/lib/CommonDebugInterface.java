package net.evvotec.lib;

/**
 * A screen that can show a line of debug information about the playing stream.
 */
public interface CommonDebugInterface {
    void showDebugInfo(String message);
}
