/*
 * Wraps an OkHttp request body so that writing it goes through a ProgressSink, which reports each
 * chunk to the listener; content type and length come from the wrapped body.
 */
package quabedex.base.datatransfer.requests.progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

public final class ProgressRequestBody extends RequestBody
{
	private RequestBody body;
	protected ProgressListener listener;
	private ProgressSink progressSink;

	public ProgressRequestBody(RequestBody body, ProgressListener listener)
	{
		this.body = body;
		this.listener = listener;
	}

	@Override
	public final MediaType contentType()
	{
		return body.contentType();
	}

	@Override
	public final long contentLength()
	{
		try
		{
			return body.contentLength();
		} catch (IOException e)
		{
			e.printStackTrace();
			// In OkHttp, -1 means the length is unknown.
			return -1;
		}
	}

	@Override
	public final void writeTo(BufferedSink sink) throws IOException
	{
		// A fresh sink on every write, so the byte count restarts at zero on each attempt.
		progressSink = new ProgressSink(this, sink);
		BufferedSink bufferedSink = Okio.buffer(progressSink);
		body.writeTo(bufferedSink);
		bufferedSink.flush();
	}
}
