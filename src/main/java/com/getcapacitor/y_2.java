/*
 * A Runnable that carries a target object, two strings, two extra arguments and a kind code, and
 * on run dispatches on the kind. Kind 0 casts the target to z_2 and passes the strings and
 * string-cast arguments to a on its c field; any other kind hands everything to
 * DeviceFilesPlugin.runSaveInBackground.
 */
package com.getcapacitor;

import com.milavan.app.DeviceFilesPlugin;
import com.milavan.app.StreamOpener;
import com.milavan.app.SaveResultListener;

public final class y_2 implements Runnable {
    public final int b;
    public final Object e;
    public final String c;
    public final String d;
    public final Object f;
    public final Object g;

    /**
     * Arguments land in fields out of declaration order: first goes to c, second to d, firstArg to
     * f, secondArg to g, kind to b.
     */
    public y_2(final Object target, final String first, final String second, final Object firstArg, final Object secondArg, final int kind) {
        b = kind;
        e = target;
        c = first;
        d = second;
        f = firstArg;
        g = secondArg;
    }

    @Override
    public final void run() {
        switch (b) {
            case 0:
                z_2 callTarget = (z_2) e;
                callTarget.c.a(c, d, (String) f, (String) g);
                break;
            // Any kind other than 0 lands here, so the arguments must then be a StreamOpener and a
            // SaveResultListener or the casts throw ClassCastException.
            default:
                DeviceFilesPlugin callTarget0 = (DeviceFilesPlugin) e;
                DeviceFilesPlugin.runSaveInBackground(
                    callTarget0,
                    c,
                    d,
                    (StreamOpener) f,
                    (SaveResultListener) g);
                break;
        }
    }
}
