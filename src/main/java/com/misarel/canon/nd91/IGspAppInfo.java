/*
 * Supplies the app id, secret key and server node for GSP initialization.
 */
package com.misarel.canon.nd91;

public interface IGspAppInfo {
	String getGspAppId();

	String getGspServerNode();

	String getGspSecretKey();
}
