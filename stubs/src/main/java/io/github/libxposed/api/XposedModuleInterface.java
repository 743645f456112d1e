/*
 * Stand-in for the Xposed module API's XposedModuleInterface, not the library's code: the lifecycle
 * callbacks the framework calls in each process the module is scoped to, and their parameters.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();

        boolean isFirstPackage();
    }

    interface PackageReadyParam extends PackageLoadedParam {
        ClassLoader getClassLoader();
    }

    /** Called first, in every process. */
    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    /** Called in system_server only, before its services start. */
    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    /** Called for each scoped package, before its class loader is ready. */
    default void onPackageLoaded(PackageLoadedParam param) {
    }

    /** Called for each scoped package, with the class loader holding its classes. */
    default void onPackageReady(PackageReadyParam param) {
    }
}
