// Stand-in for the AdMogo ad SDK's banner listener.
package com.admogo;

public interface AdMogoListener {

	void onFailedReceiveAd();

	void onReceiveAd();
}
