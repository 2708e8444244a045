package plugins;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.annotation.CapacitorPlugin;

// Finds the instance of a plugin class that the bridge registered, under the
// name its @CapacitorPlugin gives.
public final class PluginLookup {
	private PluginLookup() {
	}

	/** The registered instance of pluginClass, or null when there is no bridge or it holds none. */
	public static Plugin find(Bridge bridge, Class<? extends Plugin> pluginClass) {
		CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
		PluginHandle handle = annotation == null || bridge == null ? null : bridge.getPlugin(annotation.name());
		if (handle == null || !pluginClass.isInstance(handle.getInstance())) return null;
		return handle.getInstance();
	}
}
