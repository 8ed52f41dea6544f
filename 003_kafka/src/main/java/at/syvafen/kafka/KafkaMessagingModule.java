/*
 * Binds the Kafka plug-in into the host through Guice: its connectivity provider and domain
 * classes, and three tabs added to the host's tab map.
 */
package at.syvafen.kafka;

import at.syvafen.kafka.ui.KafkaConnectionTabPanel;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import nl.queuemanager.ConnectivityProviderPlugin;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.ui.MessageSendTabPanel;
import nl.queuemanager.ui.TopicSubscriberTabPanel;
import nl.queuemanager.ui.UITab;

public class KafkaMessagingModule extends AbstractModule {

    @Override
    protected void configure() {
        // Guice generates the TaskFactory implementation; the descriptor passed to
        // connectToKafkaCluster fills the @Assisted parameter of ConnectToKafkaClusterTask.
        this.install(new FactoryModuleBuilder().build(TaskFactory.class));

        this.bind(ConnectivityProviderPlugin.class).to(KafkaConnectivityProvider.class);
        // Singleton scope makes every injection of JMSDomain share one KafkaDomain instance.
        this.bind(JMSDomain.class).to(KafkaDomain.class).in(Scopes.SINGLETON);

        // Tabs
        MapBinder<Integer, UITab> tabsBinder = MapBinder.newMapBinder(this.binder(), Integer.class, UITab.class);
        // Keys must not clash with other modules' entries in this map, such as ScriptingModule's
        // 90, since MapBinder rejects duplicate keys by default.
        tabsBinder.addBinding(10).to(KafkaConnectionTabPanel.class);
        tabsBinder.addBinding(30).to(TopicSubscriberTabPanel.class);
        tabsBinder.addBinding(40).to(MessageSendTabPanel.class);
    }
}
