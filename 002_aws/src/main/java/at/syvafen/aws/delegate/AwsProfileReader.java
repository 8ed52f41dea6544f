/*
 * Lists profile names from the SDK's default profile file; on any failure it prints the stack
 * trace and returns a single placeholder entry holding an error message.
 */
package at.syvafen.aws.delegate;

import java.util.Collections;
import java.util.Set;

import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.profiles.ProfileFileSupplier;

public class AwsProfileReader {

	public static Set<String> listProfiles() {
		try {
			ProfileFile profileFile = ProfileFileSupplier.defaultSupplier().get();
			return profileFile.profiles().keySet();
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.singleton("Failed to initialize AWS Profile File Reader");
		}
	}

}
