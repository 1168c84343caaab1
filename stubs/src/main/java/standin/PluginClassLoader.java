// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;
import org.bukkit.plugin.PluginDescriptionFile;

/** Child-first for the plugin's own classes, never for the server's API; the Folia marker loads only in Folia mode. */
public final class PluginClassLoader extends URLClassLoader {
    private static final String FOLIA_MARKER = "io.papermc.paper.threadedregions.RegionizedServer";

    static {
        registerAsParallelCapable();
    }

    private final StandInServer server;
    PluginDescriptionFile description;
    File dataFolder;
    Logger logger;

    PluginClassLoader(StandInServer server, URL location, ClassLoader parent) {
        super(new URL[] {location}, parent);
        this.server = server;
    }

    public StandInServer server() {
        return server;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.equals(FOLIA_MARKER) && !server.folia()) {
            throw new ClassNotFoundException(name);
        }
        if (name.startsWith("java.") || name.startsWith("org.bukkit.") || name.startsWith("io.papermc.")
                || name.startsWith("standin.")) {
            return super.loadClass(name, resolve);
        }
        // Plugin classes load from the jar first here; Bukkit's plugin loader asks the server's
        // class loader before the jar.
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException notOurs) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }
}
