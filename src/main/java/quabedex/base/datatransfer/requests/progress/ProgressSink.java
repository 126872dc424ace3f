/*
 * Forwards each write to the wrapped sink and then reports the running byte total, against the
 * owner's content length, to the owner's listener.
 */
package quabedex.base.datatransfer.requests.progress;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

public final class ProgressSink extends ForwardingSink
{
	private long bytesWritten = 0;
	private ProgressRequestBody owner;

	public ProgressSink(ProgressRequestBody owner, Sink sink)
	{
		super(sink);
		this.owner = owner;
	}

	@Override
	public final void write(Buffer buffer, long byteCount) throws IOException
	{
		super.write(buffer, byteCount);
		bytesWritten += byteCount;
		owner.listener.reportProgress(bytesWritten, owner.contentLength());
	}
}
