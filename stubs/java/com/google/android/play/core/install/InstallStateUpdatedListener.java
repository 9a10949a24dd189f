// Stand-in for the Play in-app update library class of the same name (no registry serves it): called members only.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
