package com.milavan.app;

import java.util.concurrent.Executor;

// Executes tasks by posting them to the bridge's handler.
public final class MainThreadExecutor implements Executor {
    public final com.getcapacitor.f_2 bridge;

    public MainThreadExecutor(com.getcapacitor.f_2 bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void execute(Runnable command) {
        // Nothing runs inline. Each command is posted to bridge.s, so execute returns before it
        // runs.
        bridge.s.post(command);
    }
}
