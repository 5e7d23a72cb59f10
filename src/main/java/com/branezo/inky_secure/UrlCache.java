/*
 * Caches bitmaps by URL in two tiers: an in-memory map of loaded bitmaps and a disk index from URL
 * to file name, kept as alternating lines in the app files directory. The constructor reads that
 * index, and loadBitmap answers from memory or hands the work to a shared four-thread pool.
 * trimCache keeps both maps bounded by dropping their oldest entries. Cached files sit in the
 * cache directory with names that start with the index file name, which clearCache relies on.
 */
package com.branezo.inky_secure;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrlCache {
	/**
	 * Static, so each new cache replaces the context and the thread pool for all instances.
	 */
	static Context appContext;
	/**
	 * Insertion-ordered, so iteration starts at the oldest entries, which trimming removes first.
	 */
	LinkedHashMap<String, String> diskIndex = new LinkedHashMap<String, String>();
	LinkedHashMap<String, Bitmap> memoryBitmaps = new LinkedHashMap<String, Bitmap>();
	boolean writingIndex;
	HashMap<String, ArrayList<AvatarCallback>> pendingCallbacks = new HashMap<String, ArrayList<AvatarCallback>>();
	static final int MAX_DISK_ENTRIES = 200;
	static final int MAX_MEMORY_ENTRIES = 100;
	String indexFileName;
	static ArrayList<String> cachedFileNames = new ArrayList<String>();
	static ExecutorService executor;

	// constructor: set the cache information
	UrlCache (Context ctx, String filename) {
		appContext = ctx;
		indexFileName = filename;
		executor = Executors.newFixedThreadPool(4);

		// read the cache index from disk
		diskIndex = new LinkedHashMap<String, String>();
		// Lines alternate key then value: when the flag is true the line is kept as the URL, and
		// otherwise it is stored under the previous URL. An odd final line is dropped.
		boolean isReadingValue = true;
		String url = null;
		File cacheFile = new File(ctx.getFilesDir(), filename);
		if (cacheFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(cacheFile));
				String line;
				while ( (line = reader.readLine()) != null) {
					if (!isReadingValue) {
						diskIndex.put(url, line);
					} else {
						url = line;
					}
					isReadingValue = !isReadingValue;
				}
			} catch (Exception ex) {
				Log.e ("URLCache::URLCache", ex.toString());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
						Log.e ("URLCache::URLCache", ex.toString());
					}
				}
			}
		}
	}

	public void clearCache() {
		if (appContext != null) {
			File cacheDir = appContext.getCacheDir();
			if (cacheDir != null) {
				File[] ls = cacheDir.listFiles();
				if (ls != null) {
					for (File f : ls) {
						// delete temp files related to this cache
						if (f.getName().startsWith(indexFileName)) {
							f.delete();
						}
					}
				}
			}

			// delete the cache index
			File indexFile = new File(appContext.getFilesDir(), indexFileName);
			// The in-memory bitmaps are left as they are.
			diskIndex.clear();
			indexFile.delete();
		}
	}

	public Bitmap getBitmap (String url) {
		if (url == null) {
			return null;
		}
		// Looks only in memory, so a URL known just to the disk index returns null here.
		return memoryBitmaps.get(url);
	}

	public void loadBitmap (final String url, final AvatarCallback callback) {
		// use the bitmap from memory when it is cached
		if (memoryBitmaps.containsKey(url)) {
			Log.d("BackgroundLoader", "Sending cached memory bitmap");
			callback.onAvatarLoaded (memoryBitmaps.get (url));
		} else {
			// schedule the task on the thread pool
			executor.execute(new BackgroundLoader (this, url, callback));
		}
	}

	/**
	 * Each waiting callback receives the bitmap once, and the list is then removed. If a callback
	 * throws, the rest are skipped and the list stays.
	 */
	void notifyCallbacks (String url, Bitmap bitmap) {
		try {
			if (pendingCallbacks.containsKey (url)) {
				for (AvatarCallback cb : pendingCallbacks.get(url)) {
					cb.onAvatarLoaded(bitmap);
				}
				pendingCallbacks.remove(url);
			}
		} catch (Exception ex) {
			Log.e("clearPendingCallbacks", ex.toString());
		}
	}

	final File createTempCacheFile() throws IOException {
		// The index file name is the temp prefix, which matches the filter in clearCache.
		return File.createTempFile(indexFileName, null, appContext.getCacheDir());
	}

	final void trimCache() {
		if (diskIndex.size() > MAX_DISK_ENTRIES) {
			// remove the oldest quarter of the disk entries
			if (appContext != null) {
				File cacheFolder = appContext.getCacheDir();
				if (cacheFolder != null) {
					int removedCount = 0;
					// The post-increment lets the body run while the count was 0 to 49, so 201
					// entries drop to 151, and the index is then rewritten.
					for (Iterator<String> i = diskIndex.values().iterator(); i.hasNext() && removedCount++ < MAX_DISK_ENTRIES / 4; ) {
						File oldFile = new File(cacheFolder, i.next());
						oldFile.delete();
						i.remove();
					}

					writeIndex();
				}
			}
		}

		if (memoryBitmaps.size() > MAX_MEMORY_ENTRIES) {
			int removedCount = 0;
			// drop the oldest fifth of the bitmaps held in memory
			for (Iterator<Bitmap> i = memoryBitmaps.values().iterator(); i.hasNext() && removedCount++ < MAX_MEMORY_ENTRIES / 5; ) {
				i.remove();
			}
		}
	}

	final void writeIndex() {
		// The flag turns a nested call into a no-op while a write is underway.
		if (writingIndex) {
			return;
		}

		writingIndex = true;
		if (diskIndex != null) {
			File cacheFile = new File (appContext.getFilesDir(), indexFileName);
			OutputStreamWriter writer = null;
			try {
				cacheFile.createNewFile();
				writer = new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8");
				for (Map.Entry<String, String> entry : diskIndex.entrySet()) {
					// Each entry becomes two lines, key then value, the layout the constructor
					// parses.
					writer.write(entry.getKey() + "\n" + entry.getValue() + "\n");
				}
				writer.flush();
				writer.close();
			} catch (Exception ex) {
				Log.e("URLCache::writeCacheList", ex.toString());
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ex) {
						Log.e("URLCache::writeCacheList", ex.toString());
					}
				}
			}
		}
		writingIndex = false;
	}
}
