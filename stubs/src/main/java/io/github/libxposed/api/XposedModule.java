/*
 * Stand-in for the Xposed module API's XposedModule, not the library's code: the base of a module entry.
 * The framework creates the entry through its public no-arg constructor, attaches itself, then calls the
 * lifecycle callbacks.
 */
package io.github.libxposed.api;

public abstract class XposedModule extends XposedInterfaceWrapper implements XposedModuleInterface {
}
