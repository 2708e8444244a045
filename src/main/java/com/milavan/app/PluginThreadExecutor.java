package com.milavan.app;

import com.getcapacitor.Bridge;

import java.util.concurrent.Executor;

// Executes tasks by posting them to the bridge's handler.
public final class PluginThreadExecutor implements Executor {
    public final Bridge bridge;

    public PluginThreadExecutor(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void execute(Runnable command) {
        // Nothing runs inline. Each command is posted to the plugin thread, so execute returns before it
        // runs.
        bridge.execute(command);
    }
}
