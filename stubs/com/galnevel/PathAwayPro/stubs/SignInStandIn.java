/*
 * Stand-in for the account sign-in service: a plain stand-in that accepts a non-empty user and
 * password and gives a stable numeric id derived from the user name.
 */
package com.galnevel.PathAwayPro.stubs;

public class SignInStandIn {
	/**
	 * Returns the account id, or -1 when the user name or password is empty.
	 */
	public static long signIn(String userName, String password) {
		if (userName == null || userName.length() == 0 || password == null || password.length() == 0)
			return -1;
		return userIDFor(userName);
	}

	/**
	 * The id signIn gives this user name.
	 */
	public static long userIDFor(String userName) {
		return userName.hashCode() & 0x7fffffffL;
	}
}
