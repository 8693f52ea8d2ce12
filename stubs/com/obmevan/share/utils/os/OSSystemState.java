// Stand-in for the host program.
package com.obmevan.share.utils.os;

import java.io.File;

public final class OSSystemState {

    public static String getDesktopPath() {
        return System.getProperty("user.home") + File.separator + "Desktop";
    }
}
