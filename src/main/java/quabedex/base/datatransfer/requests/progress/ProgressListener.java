/*
 * Turns upload byte counts into a percentage and status message on a Progress object, switching to
 * the server-wait message once 100 percent is reached.
 */
package quabedex.base.datatransfer.requests.progress;

import quabedex.base.Ressources;
import quabedex.base.json.model.Progress;

public class ProgressListener
{
	private Progress progress;

	public void reportProgress(long bytesWritten, long totalBytes)
	{
		if (progress == null)
			return;

		String sMsg;
		// Whole percent, e.g. 512 of 2048 bytes gives 25; totalBytes must be nonzero here.
		int percent = (int) (bytesWritten * 100L / totalBytes);
		if (percent < 100)
			sMsg = Ressources.resourceMap.get("MSG_UPLOADING_FILE");
		else
			sMsg = Ressources.resourceMap.get("SERVER_WAIT");
		progress.setMessage(sMsg);
		progress.setPercent(percent);
	}

	public ProgressListener(Progress progress)
	{
		this.progress = progress;
	}
}
