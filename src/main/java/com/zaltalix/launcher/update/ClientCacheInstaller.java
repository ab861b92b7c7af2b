/*
 * Bridges the CacheActivator interface to a cache installer class inside a downloaded client jar.
 * open builds an isolated class loader over the jar, loads the class and looks up three static
 * methods once. usable, recover and install then call those methods through one reflective helper,
 * which turns every failure into an IOException. The loader stays open for the object's whole life
 * and close releases it, so each instance should be closed after use.
 */
package com.zaltalix.launcher.update;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * Calls the downloaded client's own cache installer through reflection.
 */
public final class ClientCacheInstaller implements CacheActivator {
    static final String CLASS_NAME = "org.necrotic.client.cache.CacheInstaller";

    private final URLClassLoader loader;
    private final Method usable;
    private final Method recover;
    private final Method install;

    private ClientCacheInstaller(URLClassLoader loader, Class<?> type) throws NoSuchMethodException {
        this.loader = loader;
        // getMethod finds only public methods. call invokes them with a null receiver, so they
        // must be static. A missing method throws NoSuchMethodException, which open reports as an
        // IOException.
        usable = type.getMethod("usable", Path.class);
        recover = type.getMethod("recover", Path.class);
        install = type.getMethod("install", Path.class, String.class, Path.class, String.class);
    }

    /** Loads the installer from the client jar; a jar without a compatible installer fails with an IOException. */
    public static ClientCacheInstaller open(Path clientJar) throws IOException {
        // The parent is the platform loader, not the launcher's application loader, so the
        // client's classes cannot resolve against launcher classes. The method signatures
        // therefore use only JDK types such as Path and String.
        URLClassLoader loader = new URLClassLoader(
                "hn-client-cache", new URL[] {clientJar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
        try {
            // Passing true runs the class's static initializers now, so a broken installer fails
            // inside open rather than at the first call.
            return new ClientCacheInstaller(loader, Class.forName(CLASS_NAME, true, loader));
        } catch (ReflectiveOperationException | LinkageError e) {
            // The loader is closed before rethrowing so that a failed open does not keep the jar
            // file open.
            loader.close();
            throw new IOException("The client jar does not contain a compatible cache installer.", e);
        }
    }

    @Override
    public boolean usable(Path cacheDir) throws IOException {
        // The reflected method returns a boxed Boolean, and this cast unboxes it.
        return (Boolean) call(usable, cacheDir);
    }

    @Override
    public void recover(Path cacheDir) throws IOException {
        call(recover, cacheDir);
    }

    @Override
    public void install(Path archive, String sha256, Path cacheDir, String version) throws IOException {
        call(install, archive, sha256, cacheDir, version);
    }

    private Object call(Method method, Object... args) throws IOException {
        try {
            // The receiver is null because all three reflected methods are static.
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("Cache installer failed: " + cause, cause);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        loader.close();
    }
}
