/*
 * Keeps an ordered list of tracks, a cursor into it and the repeat and shuffle settings that
 * decide where the cursor goes next. PlaylistExpander builds playlists, either straight from
 * resource arrays or, on a playlist manager's thread, by reading M3U lists; it checks a cancel
 * flag that the main thread can set. PlaylistStore writes a playlist to a JSON file and reads it
 * back, checking stopMode while it loads. The static appContext is set only by
 * PlaylistExpander(Context), and an expander must be made that way before any expand reads an
 * asset list.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index (-1 = none) and its play modes. The items keep their list
 * order; the cursor steps through the play order, which is the list order in SEQUENTIAL mode and a
 * shuffled order in SHUFFLE mode. A playlist's id is its cache name, e.g.
 * "Audio370017/playlist_837238_633959_370017": the screen gives it, the playlist managers pass it on
 * when expanding and the store keeps it. The part before the '/' is the asset folder.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	// Why the cursor moves: a user's step, or the player moving on at the end of a track
	public enum AdvanceReason
	{
		MANUAL,
		TRACK_COMPLETED
	}

	public enum ExpandType
	{
		AUTOMATIC
	}

	// Track type of an entry that is an M3U list, expanded into its entries
	private static final String TYPE_PLAYLIST = "playlist";

	/**
	 * One generator is shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();
	// Application context, for reading asset lists on a playlist manager's thread
	private static Context appContext;

	public final String id;
	public final String folder;												// Asset folder, "" for none
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String ownerName;												// Class name of the owning screen, kept through expanding and saving
	// Attributes, kept through expanding and saving
	public String name;
	public String title;
	public String filename;
	public String source;
	public String options;
	public String format;
	public String extras;
	public String artist;
	public String genre;
	public String album;
	public String artworkUrl;
	public String description;
	public String author;
	public String version;

	private final List<AudioItem> items;
	/**
	 * Nothing checks this against the list size; an out-of-range value makes getItem and
	 * getCurrentItem return null.
	 */
	private int currentIndex = -1;
	/**
	 * Null until the first shuffle or a load that had one. playOrder builds it again whenever its
	 * length differs from the item count.
	 */
	private int[] order;													// Shuffled play order (item indexes)

	private Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		// Keeps the list it is given; build and load each pass in a list made just for this
		// playlist.
		this.items = items;
		folder = folderOf(id);
	}

	// The part of a cache name before the '/'
	private static String folderOf(String cacheName)
	{
		// indexOf finds the first slash, so "a/b/c" gives "a". A null name, or one with no slash,
		// gives "".
		int slash = (cacheName != null) ? cacheName.indexOf('/') : -1;
		return (slash >= 0) ? cacheName.substring(0, slash) : "";
	}

	// The asset path of a track file of the given folder ("" or null for none)
	static String assetPath(String folder, String file)
	{
		// For example, folder "Audio370017" and file "x.mp3" give "Audio370017/x.mp3"; an empty
		// folder gives "x.mp3" unchanged.
		return TextUtils.isEmpty(folder) ? file : folder + "/" + file;
	}

	// Nothing has to be prepared before the screens compare playlists
	public static void prepare()
	{
	}

	// Whether the track arrays hold an M3U list, which a playlist manager has to expand
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		// Reads only the types array and stops at the first "playlist" entry.
		for (String type : context.getResources().getStringArray(typesRes))
		{
			if (TYPE_PLAYLIST.equals(type))
				return true;
		}
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return (index >= 0) && (index < items.size());
	}

	// Null when the index is out of range
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	// Any index is taken; one out of range leaves no current item
	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isAvailable(int index)
	{
		// Compares the index with the cursor only. With no current item, -1 is the only index that
		// matches.
		return (index == currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		// Uses the list's equals-based search, so this returns the first equal item, or -1 when
		// there is none.
		return items.indexOf(item);
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// TextUtils.equals counts two nulls as equal, so a null uri matches the first item
			// whose uri is null.
			if (TextUtils.equals(uri, items.get(i).uri))
				return i;
		}
		return -1;
	}

	// The same playlist, possibly another copy of it (loaded, expanded); false for null
	public boolean sameAs(Playlist other)
	{
		// Two playlists that both have a null id also count as the same.
		return (other != null) && TextUtils.equals(id, other.id);
	}

	// The very same object
	public boolean equalsPlaylist(Object other)
	{
		return (this == other);
	}

	// Both play the same tracks in the same order
	public boolean matches(Playlist other)
	{
		if (other == this)
			return true;
		if ((other == null) || (other.size() != size()))
			return false;
		// Either playlist in SHUFFLE mode may get a fresh shuffle here, if its order is missing or
		// out of date.
		int[] playOrder = playOrder();
		int[] otherPlayOrder = other.playOrder();
		// Compares uris position by position in each list's own play order. For example, a
		// sequential [x, y] matches a shuffled list whose items are [y, x] and whose order is [1,
		// 0].
		for (int i = 0; i < playOrder.length; i++)
		{
			if (!TextUtils.equals(getUri(playOrder[i]), other.getUri(otherPlayOrder[i])))
				return false;
		}
		return true;
	}

	// Makes a new random play order, which starts with the current item
	public void shuffle()
	{
		int n = items.size();
		order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		// Fisher–Yates: each slot i swaps with a random slot j in 0..i, inclusive, so every
		// permutation is equally likely.
		for (int i = n - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Moves the current item to the front of the order. For example, order [2, 0, 1] with
		// current 1 becomes [1, 0, 2]. With no current item, or with it already first, the order
		// stays as shuffled.
		for (int i = 1; i < n; i++)
		{
			if (order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
				break;
			}
		}
	}

	public void previous()
	{
		step(-1, AdvanceReason.MANUAL);
	}

	public void advance(AdvanceReason reason)
	{
		step(1, reason);
	}

	// Indexes of the items in play order
	private int[] playOrder()
	{
		// Uses the stored shuffle while it still covers every item, and reshuffles once items have
		// been added or removed.
		if (mode == PlaylistMode.SHUFFLE)
		{
			if ((order == null) || (order.length != items.size()))
				shuffle();
			return order;
		}
		// A new identity sequence is made on each call, so sequential play has no stored order to
		// go stale.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++)
			sequence[i] = i;
		return sequence;
	}

	// Moves the cursor one place in play order. Past an end, OFF leaves it where it is and the
	// other repeat modes wrap around; ONE_TRACK keeps the current track when one has ended.
	private void step(int direction, AdvanceReason reason)
	{
		int n = items.size();
		// Only a finished track stays put under ONE_TRACK; manual steps still move, and with no
		// valid current item the step goes ahead as usual.
		if ((repeatMode == RepeatMode.ONE_TRACK) && (reason != AdvanceReason.MANUAL) && isValidIndex(currentIndex))
			return;
		int[] playOrder = playOrder();
		// With no current item, a step forward goes to the first and a step back to the last
		int position = (direction > 0) ? -1 : n;
		for (int i = 0; i < n; i++)
		{
			// Each index appears at most once in the play order, so at most one slot matches.
			if (playOrder[i] == currentIndex)
				position = i;
		}
		position += direction;
		if ((position < 0) || (position >= n))
		{
			// Returning when n is 0 also avoids the modulo by zero below.
			if ((repeatMode == RepeatMode.OFF) || (n == 0))
				return;
			// With n = 4, slot 4 wraps to 0 and slot -1 wraps to 3. ONE_TRACK wraps too, because
			// manual steps reach this point.
			position = (position + n) % n;
		}
		// Turns the play-order slot back into an item index.
		currentIndex = playOrder[position];
	}

	/**
	 * Builds a playlist: on a screen from the track arrays (or with no tracks, for a manager to
	 * expand), in a playlist manager by expanding the arrays, M3U lists included.
	 */
	public static class PlaylistExpander
	{
		public String cacheName;											// Becomes the playlist's id
		public ExpandType expandType;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerName;											// Class name of the owning screen
		public String name;
		public String title;
		public String filename;
		public String source;
		public String options;
		public String format;
		public String extras;
		public String artist;
		public String genre;
		public String album;
		public String artworkUrl;
		public String description;
		public String author;
		public String version;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * started and finished are written on the expanding thread and read from others through
		 * isPending and isRunning.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;									// Set from the main thread
		/**
		 * Set when a list cannot be read, and it makes build return null.
		 */
		private boolean failed;

		public PlaylistExpander(Context context)
		{
			// Only publishes the application context for asset lists; the other fields keep their
			// defaults, so cacheName stays null.
			appContext = context.getApplicationContext();
		}

		// For a playlist manager: the playlist with this id, named by the second argument (the
		// managers pass its name, title or filename)
		public PlaylistExpander(String id, String name)
		{
			cacheName = id;
			this.name = name;
			title = name;
			// The one value serves as name, title and filename alike.
			filename = name;
		}

		// One track per entry of the four parallel arrays
		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descsRes, int typesRes)
		{
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descs = resources.getStringArray(descsRes);
			String[] types = resources.getStringArray(typesRes);
			// The loop runs by the files array, so the other three arrays need at least that many
			// entries.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(files[i], titles[i], descs[i], null, null, null, AudioItem.Source.fromType(types[i])));
			return this;
		}

		// One track per entry, except that a "playlist" entry gives the entries of its M3U list
		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types)
		{
			// Set before the loop, so isRunning is true for the whole expand.
			started = true;
			try
			{
				// A cancel stops the loop between entries. The items added so far remain, and
				// build still returns them, because it checks only failed.
				for (int i = 0; (i < files.length) && !cancelled; i++)
				{
					if (TYPE_PLAYLIST.equals(types[i]))
						addListEntries(files[i], descs[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descs[i], null, null, null, AudioItem.Source.fromType(types[i])));
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// One unreadable list ends the whole expand, and build then gives null instead of
				// a partial playlist.
				failed = true;
			}
			finished = true;
			return this;
		}

		// Reads an M3U list: an http(s) URL by HTTP, anything else from the assets as
		// <folder>/<path>. An entry that is a URL (relative ones resolved against a remote list)
		// becomes a "url" track, any other an asset of the folder. An #EXTINF title names the next
		// entry; without one the entry's file name is the title.
		private void addListEntries(String path, String description) throws IOException
		{
			boolean remote = AudioItem.isHttp(path);
			URL listUrl = null;
			InputStream in;
			if (remote)
			{
				listUrl = new URL(path);
				URLConnection connection = listUrl.openConnection();
				connection.setConnectTimeout(15000);
				// Each of connecting and reading gives up after 15 seconds with an IOException,
				// which marks the expand as failed.
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			}
			else
			{
				in = appContext.getAssets().open(assetPath(folderOf(cacheName), path));
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try
			{
				String entryTitle = null;
				String line;
				// Checking cancelled on every line lets a long list stop early.
				while (!cancelled && ((line = reader.readLine()) != null))
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// For example, "#EXTINF:123,Song" gives "Song". A line with no comma gives
						// null, so the next entry falls back to its file name.
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
					}
					else if ((line.length() > 0) && !line.startsWith("#"))
					{
						String uri = remote ? new URL(listUrl, line).toString() : line;
						if (entryTitle == null)
							entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
						items.add(new AudioItem(uri, entryTitle, description, null, null, null,
							AudioItem.isHttp(uri) ? AudioItem.Source.URL : AudioItem.Source.ASSET));
						// Resetting here means an #EXTINF title names only the one entry that
						// follows it.
						entryTitle = null;
					}
				}
			}
			finally
			{
				// Closing the reader also closes the stream it wraps, on errors as well.
				reader.close();
			}
		}

		// Null when an M3U list could not be read
		public Playlist build()
		{
			if (failed)
				return null;
			// The playlist gets its own copy of the items, so later additions to this expander do
			// not reach it. It starts with no current item and no shuffle order.
			Playlist playlist = new Playlist(cacheName, new ArrayList<AudioItem>(items));
			playlist.repeatMode = repeatMode;
			playlist.mode = playlistMode;
			playlist.ownerName = ownerName;
			playlist.name = name;
			playlist.title = title;
			playlist.filename = filename;
			playlist.source = source;
			playlist.options = options;
			playlist.format = format;
			playlist.extras = extras;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.album = album;
			playlist.artworkUrl = artworkUrl;
			playlist.description = description;
			playlist.author = author;
			playlist.version = version;
			return playlist;
		}

		// Made, expand not begun yet
		public boolean isPending()
		{
			return !started;
		}

		public boolean isRunning()
		{
			return started && !finished;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files directory.
	 */
	public static class PlaylistStore
	{
		public enum StoreStopMode
		{
			NONE,
			CANCEL
		}

		/**
		 * Checked before each line read and each item parsed; CANCEL makes load return early.
		 */
		public volatile StoreStopMode stopMode = StoreStopMode.NONE;		// Set from the main thread, polled while loading
		public long lastModified;											// Save time (ms) of the playlist saved or loaded

		/**
		 * Given for saving by the constructor, or replaced by a successful load.
		 */
		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		private boolean failed;

		public PlaylistStore()
		{
		}

		public PlaylistStore(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isLoading()
		{
			return loading;
		}

		public boolean isSaving()
		{
			return saving;
		}

		public boolean isCancelled()
		{
			return (stopMode == StoreStopMode.CANCEL);
		}

		// The file was read but holds no playlist
		public boolean hasFailed()
		{
			return failed;
		}

		// The playlist loaded; null if loading was cancelled or failed
		public Playlist readPlaylist(Context context)
		{
			// The context is not used; this only hands back the field.
			return playlist;
		}

		// Throws FileNotFoundException when there is no such file
		public void load(Context context, String filename) throws IOException
		{
			// A cancelled load returns from inside the try, so the finally still clears loading,
			// and neither playlist nor failed changes.
			loading = true;
			try
			{
				StringBuilder text = new StringBuilder();
				// When the file is missing, openFileInput throws before any reader exists, and the
				// exception leaves load.
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				try
				{
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (isCancelled())
							return;
						// Lines are joined back with '\n' before the text is parsed as a whole.
						text.append(line).append('\n');
					}
				}
				finally
				{
					reader.close();
				}
				JSONObject json = new JSONObject(text.toString());
				// A file with no "items" array, or with text that is not JSON, ends in the catch
				// below and sets failed.
				JSONArray jsonItems = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < jsonItems.length(); i++)
				{
					if (isCancelled())
						return;
					JSONObject jsonItem = jsonItems.getJSONObject(i);
					items.add(new AudioItem(text(jsonItem, "uri"), text(jsonItem, "title"), text(jsonItem, "description"),
						text(jsonItem, "artist"), text(jsonItem, "album"), text(jsonItem, "year"),
						AudioItem.Source.valueOf(jsonItem.getString("source"))));
				}
				Playlist loaded = new Playlist(text(json, "id"), items);
				// Restored unchecked; an index outside the items leaves no current item.
				loaded.currentIndex = json.getInt("currentIndex");
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.mode = PlaylistMode.valueOf(json.getString("mode"));
				loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
				// The order is optional. One whose length does not match the items is replaced by
				// a new shuffle when playOrder next runs in SHUFFLE mode.
				JSONArray jsonOrder = json.optJSONArray("order");
				if (jsonOrder != null)
				{
					loaded.order = new int[jsonOrder.length()];
					for (int i = 0; i < loaded.order.length; i++)
						loaded.order[i] = jsonOrder.getInt(i);
				}
				loaded.name = text(json, "name");
				loaded.ownerName = text(json, "ownerName");
				loaded.title = text(json, "title");
				loaded.filename = text(json, "filename");
				loaded.source = text(json, "source");
				loaded.options = text(json, "options");
				loaded.format = text(json, "format");
				loaded.extras = text(json, "extras");
				loaded.artist = text(json, "artist");
				loaded.genre = text(json, "genre");
				loaded.album = text(json, "album");
				loaded.artworkUrl = text(json, "artworkUrl");
				loaded.description = text(json, "description");
				loaded.author = text(json, "author");
				loaded.version = text(json, "version");
				// Required: a file without it fails like any other missing key.
				lastModified = json.getLong("lastModified");
				// The field changes only after every value has parsed, so a failed or cancelled
				// load keeps the previous playlist.
				playlist = loaded;
			}
			catch (JSONException je)
			{
				je.printStackTrace();
				failed = true;
			}
			finally
			{
				loading = false;
			}
		}

		// Writes the playlist with the current time as its save time
		public void save(Context context, String filename) throws IOException
		{
			// A playlist is needed here, which means this store must have been built with one or
			// have loaded one.
			saving = true;
			try
			{
				// The save time is set before the write, so it changes even if the write then
				// fails.
				lastModified = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("lastModified", lastModified);
				json.put("id", playlist.id);
				json.put("currentIndex", playlist.currentIndex);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("mode", playlist.mode.name());
				json.put("playerState", playlist.playerState.name());
				// An order is written only once one exists; load treats "order" as optional.
				if (playlist.order != null)
				{
					JSONArray jsonOrder = new JSONArray();
					for (int index : playlist.order)
						jsonOrder.put(index);
					json.put("order", jsonOrder);
				}
				// JSONObject.put with a null value removes the key, so null attributes are left
				// out, and text() reads them back as null.
				json.put("name", playlist.name);
				json.put("ownerName", playlist.ownerName);
				json.put("title", playlist.title);
				json.put("filename", playlist.filename);
				json.put("source", playlist.source);
				json.put("options", playlist.options);
				json.put("format", playlist.format);
				json.put("extras", playlist.extras);
				json.put("artist", playlist.artist);
				json.put("genre", playlist.genre);
				json.put("album", playlist.album);
				json.put("artworkUrl", playlist.artworkUrl);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("version", playlist.version);
				JSONArray jsonItems = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("artist", item.artist);
					jsonItem.put("album", item.album);
					jsonItem.put("year", item.year);
					jsonItem.put("source", item.source.name());
					jsonItems.put(jsonItem);
				}
				json.put("items", jsonItems);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					// Written as UTF-8, which load reads back with the same charset; the indent of
					// 1 only affects layout.
					out.write(json.toString(1).getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
			catch (JSONException je)
			{
				// Wrapping the JSONException means callers handle only IOException.
				throw new IOException(je);
			}
			finally
			{
				saving = false;
			}
		}

		// A string value, null when absent
		private static String text(JSONObject json, String key) throws JSONException
		{
			// isNull is true both for a missing key and for a JSON null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
