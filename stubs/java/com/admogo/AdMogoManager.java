// Stand-in for the AdMogo ad SDK's manager: holds nothing, so clear has nothing to release.
package com.admogo;

public class AdMogoManager {

	public static void clear() {
	}
}
