/*
 * Stand-in for Google and Facebook sign-in, which this machine lacks: signs in with the service
 * asked for and returns a new access token each time.
 */
package stubs;

import java.util.UUID;

public class SignIn {

	public static String Token(String service) {
		return service + "-" + UUID.randomUUID();
	}
}
