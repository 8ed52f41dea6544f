package at.syvafen.scripting;

import at.syvafen.scripting.ui.ScriptingSettingsPanel;
import at.syvafen.scripting.ui.ScriptingTabPanel;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.settings.SettingsPanel;

/**
 * The scripting plug-in's start: its tab joins the host's tabs and its settings page the host's
 * settings. It is installed beside a messaging plug-in's module, whose domain it runs over.
 */
public class ScriptingModule extends AbstractModule {

    @Override
    protected void configure() {
        // The plug-in's panels build Font Awesome icons as they are made, the settings page too.
        IconFontSwing.register(FontAwesome.getIconFont());
        MapBinder.newMapBinder(this.binder(), Integer.class, UITab.class)
                .addBinding(90).to(ScriptingTabPanel.class);
        Multibinder.newSetBinder(this.binder(), SettingsPanel.class)
                .addBinding().to(ScriptingSettingsPanel.class);
    }
}
