package com.norvavex.bronline.launcher.custom;

/**
 * What LanrelixChecks.guard runs once the status and update checks let the player in.
 */
public interface LaunchCallback {
    void go();
}
