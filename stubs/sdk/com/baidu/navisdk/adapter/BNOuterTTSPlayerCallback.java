/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback),
 * written from the app's callers: an outside text-to-speech player the navigator could speak
 * through. The app implements it but passes null to BaiduNaviManager.init; the stand-in navigator
 * never speaks.
 */
package com.baidu.navisdk.adapter;

public interface BNOuterTTSPlayerCallback {
	int getTTSState();

	void initTTSPlayer();

	int playTTSText(String speech, int bPreempt);

	void pauseTTS();

	void resumeTTS();

	void stopTTS();

	void phoneCalling();

	void phoneHangUp();

	void releaseTTSPlayer();
}
