// Stand-in for the plug-in framework.
package net.xeoh.plugins.base.annotations.events;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Shutdown {
}
