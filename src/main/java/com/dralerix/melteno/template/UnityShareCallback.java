package com.dralerix.melteno.template;

/**
 * Told by UnityShare's receiver when the chooser hands a share to a target.
 */
public interface UnityShareCallback {
    void onUnityShareResult(boolean success);
}
