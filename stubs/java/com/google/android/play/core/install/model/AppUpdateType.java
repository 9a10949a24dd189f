// Stand-in for the Play in-app update library class of the same name (no registry serves it): called members only.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
