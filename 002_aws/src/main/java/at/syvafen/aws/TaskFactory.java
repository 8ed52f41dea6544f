/*
 * Assisted-inject factory that Guice implements to build ConnectToAwsTask with the given
 * descriptor.
 */
package at.syvafen.aws;

import at.syvafen.aws.delegate.AwsConnectionDescriptor;

public interface TaskFactory {
    ConnectToAwsTask connectAws(AwsConnectionDescriptor descriptor);
}
