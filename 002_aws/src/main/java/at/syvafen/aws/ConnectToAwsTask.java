/*
 * Task that connects the singleton AwsDomain using one connection descriptor. TaskFactory supplies
 * the descriptor as the assisted argument, and execute simply calls connect, letting any
 * IOException propagate.
 */
package at.syvafen.aws;

import at.syvafen.aws.delegate.AwsConnectionDescriptor;

import com.google.common.eventbus.EventBus;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import nl.queuemanager.core.task.Task;

public class ConnectToAwsTask extends Task {

    private final AwsDomain domain;
    private final AwsConnectionDescriptor descriptor;

    @Inject
    public ConnectToAwsTask(AwsDomain domain, EventBus eventBus, @Assisted AwsConnectionDescriptor descriptor) {
        super(domain, eventBus);
        this.domain = domain;
        this.descriptor = descriptor;
    }

    @Override
    public void execute() throws Exception {
        this.domain.connect(this.descriptor);
    }

    @Override
    public String toString() {
        // Relies on the descriptor's toString, which gives its description, or an empty string
        // when none is set.
        return "Connecting to AWS at " + this.descriptor.toString();
    }
}
