package com.bradania.android.sdk.Public;

import app.voip.VoIPCallTaskListener;

/**
 * Listener of BradaniaSDK.VoIPTest: progress (0-100) and the VoIPCallTaskResult of the test.
 */
public interface IVoIPTestListener extends VoIPCallTaskListener {
}
