/*
 * Fetches a SHOUTcast status page off the main thread and hands the parsed statistics to a
 * Listener on the main thread. doInBackground builds the page URL and reads about 16 KB at most;
 * parse splits the body. Failures are recorded in errorCode rather than thrown, and onPostExecute
 * reports them before delivering the result.
 */
package com.albetro.QosidahLengkap;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream from its SHOUTcast server: the status page 7.html at the
 * stream's scheme, host and port. Its body holds "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle". Execute it with the stream URL.
 *
 * On failure the listener first gets onError with that URL and a code: -1 when the URL is not
 * usable or the server gives no readable status page, -3 when it answers with an HTTP status
 * other than 200, -2 when the connection fails (the listeners keep the URL only for -1 and -3). Then, as after success, onTrackData delivers the result, TrackData.empty()
 * when there is none.
 */
public class AudioCallbacks extends AsyncTask<String, Void, TrackData> implements AsyncTaskHandle
{
	public interface Listener
	{
		void onTrackData(TrackData trackData);

		void onError(String url, int code);
	}

	static final int ERROR_NOT_STATUS_PAGE = -1;
	static final int ERROR_CONNECTION = -2;
	static final int ERROR_HTTP_STATUS = -3;

	/**
	 * The timeout applies separately to connecting and to each read, at 15 seconds each.
	 */
	private static final int TIMEOUT = 15000;
	// SHOUTcast servers send the stream instead of the page unless the client looks like a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
	// The page is a few hundred bytes; a server that streams audio instead is not read on.
	private static final int MAX_PAGE_LENGTH = 16384;
	// The tags in any case; the text between them as it is (lower-casing it first can shift its indexes).
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	/**
	 * Both fields are set in doInBackground and read in onPostExecute; AsyncTask makes the
	 * background writes visible on the main thread. errorCode stays 0 on success.
	 */
	private String url;
	private int errorCode;

	public AudioCallbacks(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackData doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// getResponseCode makes the connection, so failing to reach the server throws
			// IOException here and gives ERROR_CONNECTION.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_HTTP_STATUS;
				return TrackData.empty();
			}

			StringBuilder page = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				char[] buffer = new char[1024];
				int count;
				// The cap is checked before each read, so the page may exceed it by less than one
				// buffer: at 16383 chars, one more read can bring it to 17407.
				while (page.length() < MAX_PAGE_LENGTH && (count = reader.read(buffer)) != -1)
					page.append(buffer, 0, count);
			}
			finally
			{
				reader.close();
			}

			TrackData trackData = parse(page.toString());
			if (trackData == null)
			{
				errorCode = ERROR_NOT_STATUS_PAGE;
				return TrackData.empty();
			}
			return trackData;
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException is an IOException caught first, so an unusable URL gives -1,
			// not -2.
			errorCode = ERROR_NOT_STATUS_PAGE;
			return TrackData.empty();
		}
		catch (IOException e)
		{
			errorCode = ERROR_CONNECTION;
			return TrackData.empty();
		}
		finally
		{
			// This runs on every return and exception path.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The statistics in the body of a 7.html page, null when the page has no such body.
	 */
	static TrackData parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find())
			return null;

		// The song title comes last and may itself hold commas.
		String[] fields = body.group(1).split(",", 7);
		// Limit 7 leaves any further commas in the title: "3,1,10,100,5,128,A, B" gives fields[6]
		// = "A, B". Fewer than seven fields means this is not a status page.
		if (fields.length < 7)
			return null;
		try
		{
			// The six counts are trimmed before parsing; the title is kept as it is.
			return new TrackData(
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()),
					fields[6]);
		}
		catch (NumberFormatException e)
		{
			// A non-numeric count makes the page count as not a status page.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackData trackData)
	{
		// onError comes first and onTrackData always follows it, both on the main thread.
		if (errorCode != 0)
			listener.onError(url, errorCode);
		listener.onTrackData(trackData);
	}
}
