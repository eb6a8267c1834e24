/*
 * Receives progress percentages from 0 to 100 from VoIPCallTask.execute, then its final result.
 */
package app.voip;

import com.bradania.android.sdk.Public.VoIPCallTaskResult;

public interface VoIPCallTaskListener
{
    void onResult(VoIPCallTaskResult result);
    void onProgress(int progress);
}
