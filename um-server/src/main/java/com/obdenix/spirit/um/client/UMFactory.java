package com.obdenix.spirit.um.client;

/**
 * Hands out the UM client.
 */
public class UMFactory {

	private static final UMClient CLIENT = new UMClient();

	private UMFactory() {
	}

	public static UMClient getUMClient() {
		return CLIENT;
	}
}
