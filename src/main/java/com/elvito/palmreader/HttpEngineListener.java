/*
 * Receives whether an HttpEngine request got a 200 response and body.
 */
package com.elvito.palmreader;

public interface HttpEngineListener {
	void notification(boolean aResult);
}
