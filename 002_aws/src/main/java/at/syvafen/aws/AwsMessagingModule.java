/*
 * Wires the AWS plugin into the injector. The assisted-inject factory lets callers create a
 * ConnectToAwsTask through TaskFactory.connectAws: they supply the descriptor, and the domain and
 * event bus are injected. JMSDomain resolves to AwsDomain in singleton scope. The map binder
 * collects three tabs under keys 10, 20 and 40, and AwsConnectivityProvider receives them as its
 * tab map.
 */
package at.syvafen.aws;

import at.syvafen.aws.ui.AwsConnectionTabPanel;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import nl.queuemanager.ConnectivityProviderPlugin;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.ui.MessageSendTabPanel;
import nl.queuemanager.ui.QueuesTabPanel;
import nl.queuemanager.ui.UITab;

public class AwsMessagingModule extends AbstractModule {

    @Override
    protected void configure() {
        this.install(new FactoryModuleBuilder().build(TaskFactory.class));

        this.bind(ConnectivityProviderPlugin.class).to(AwsConnectivityProvider.class);
        this.bind(JMSDomain.class).to(AwsDomain.class).in(Scopes.SINGLETON);

        // Tabs
        MapBinder<Integer, UITab> tabsBinder = MapBinder.newMapBinder(this.binder(), Integer.class, UITab.class);
        tabsBinder.addBinding(10).to(AwsConnectionTabPanel.class);
        tabsBinder.addBinding(20).to(QueuesTabPanel.class);
        tabsBinder.addBinding(40).to(MessageSendTabPanel.class);
    }
}
