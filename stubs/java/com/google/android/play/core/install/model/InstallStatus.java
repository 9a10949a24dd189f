// Stand-in for the Play in-app update library class of the same name (no registry serves it): called members only.
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int UNKNOWN = 0;
    public static final int DOWNLOADED = 11;
}
