/*
 * Declares a public class with no fields or methods, so it adds no behavior.
 */
package kd.hr.hpfs.formplugin.plugin;

public class ChgPluginEditPlugin {
}
