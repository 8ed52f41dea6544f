/**
 * Declares the common module: it depends on the core, plugin API and UI modules, Guava, Guice,
 * JMS, naming and desktop, exports both packages and opens them for reflection.
 */
module messagemanager.common {
    requires messagemanager.core;
    requires messagemanager.plugin.api;
    requires com.google.common;
    requires com.google.guice;
    requires com.google.guice.extensions.assistedinject;
    // static makes Lombok a compile-time requirement that is optional at run time.
    requires static lombok;
    requires messagemanager.ui;
    requires java.desktop;
    requires java.logging;
    requires java.naming;
    requires jakarta.jms.api;

    exports at.syvafen.common.ui;
    exports at.syvafen.common.util;

    // Opening allows deep reflective access to these packages at run time.
    opens at.syvafen.common.ui;
    opens at.syvafen.common.util;
}
