/*
 * Keeps a size-bounded set of files in one directory, evicting least recently used entries. open
 * replays the journal to rebuild the in-memory order and sizes, rewrites a compact journal and
 * trims. After that, every change is appended to the journal as it happens. A write goes through
 * an Editor whose commit or abort calls back into complete, and get hands out Snapshots over the
 * committed file. All public methods synchronize on the cache, and the ordered map, running byte
 * total and journal writer are shared state that must stay in step.
 */
package com.mivavan.enhancedcalls.cache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small least-recently-used cache of files in one directory. Each entry is the file named by its
 * key; a value is written to "key.tmp" and renamed into place on commit. The journal file lists
 * the committed, read and removed keys so the cache survives a restart; past maxSize bytes the
 * least recently used entries are deleted.
 */
public final class DiskLruCache {

    /**
     * The name stays fixed because readJournal and rebuildJournal both look the file up by it.
     */
    static final String JOURNAL_FILE = "journal";
    private static final String CLEAN = "CLEAN";
    private static final String READ = "READ";
    private static final String REMOVE = "REMOVE";

    private final File mDirectory;
    private final int mAppVersion;
    private final int mValueCount;
    /**
     * Not final: setMaxSize may lower or raise it later and trims at once.
     */
    private long mMaxSize;
    /**
     * Sum of the byte sizes in mEntries. readJournal, complete, remove and delete keep it equal to
     * that sum, and trimToSize compares it with mMaxSize.
     */
    private long mSize;
    /**
     * Append-mode writer opened by rebuildJournal. journal(), flush and delete need it non-null,
     * so the cache is usable only after open has run.
     */
    private Writer mJournalWriter;
    /** Key to byte size, in access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(0, 0.75f, true);
    /**
     * Keys that have an open Editor. complete removes a key whether the edit commits or aborts.
     */
    private final Map<String, Editor> mEditors = new LinkedHashMap<String, Editor>();

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        mDirectory = directory;
        mAppVersion = appVersion;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    /**
     * The order matters. readJournal fills the entries, and rebuildJournal compacts the file and
     * opens the writer. Only then may trimToSize run, because each eviction appends a REMOVE line
     * through that writer.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0 || valueCount <= 0) {
            throw new IllegalArgumentException("maxSize and valueCount must be positive");
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        directory.mkdirs();
        cache.readJournal();
        cache.rebuildJournal();
        cache.trimToSize();
        return cache;
    }

    private void readJournal() throws IOException {
        File journal = new File(mDirectory, JOURNAL_FILE);
        // No journal means a fresh cache: no entries and a size of zero.
        if (!journal.exists()) {
            return;
        }
        BufferedReader reader = new BufferedReader(new FileReader(journal));
        try {
            String header = reader.readLine();
            // A header other than "appVersion valueCount" (for example "3 1") discards the old
            // history. The entries stay empty, and the rebuilt journal starts over under the new
            // header.
            if (!(mAppVersion + " " + mValueCount).equals(header)) {
                return;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                // Replay in file order. A later CLEAN of the same key overwrites its size, and
                // REMOVE drops the key. Lines with another word count are skipped, so a key
                // containing a space never comes back.
                if (parts.length == 3 && CLEAN.equals(parts[0])) {
                    mEntries.put(parts[1], Long.parseLong(parts[2]));
                } else if (parts.length == 2 && REMOVE.equals(parts[0])) {
                    mEntries.remove(parts[1]);
                } else if (parts.length == 2 && READ.equals(parts[0])) {
                    // The get result is unused; the lookup only moves the key to the most-recent
                    // end. For example, "CLEAN a 10", "CLEAN b 5", "READ a" leaves the order b, a,
                    // so b is evicted first.
                    mEntries.get(parts[1]);
                }
            }
        } finally {
            reader.close();
        }
        // Entries whose file no longer exists are dropped, and the size is summed from the rest
        // only.
        mSize = 0;
        for (Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (new File(mDirectory, entry.getKey()).exists()) {
                mSize += entry.getValue();
            } else {
                it.remove();
            }
        }
    }

    /**
     * Rewrites the journal with one line per current entry, least recently used first.
     */
    public synchronized void rebuildJournal() throws IOException {
        // The old writer is closed first so nothing appends to the file that the rename below
        // replaces.
        if (mJournalWriter != null) {
            mJournalWriter.close();
        }
        mDirectory.mkdirs();
        // Writing to a temporary file and renaming keeps the previous journal intact if writing
        // fails part way.
        File tmp = new File(mDirectory, JOURNAL_FILE + ".tmp");
        Writer writer = new FileWriter(tmp);
        try {
            writer.write(mAppVersion + " " + mValueCount + "\n");
            for (Map.Entry<String, Long> entry : mEntries.entrySet()) {
                writer.write(CLEAN + " " + entry.getKey() + " " + entry.getValue() + "\n");
            }
        } finally {
            writer.close();
        }
        File journal = new File(mDirectory, JOURNAL_FILE);
        if (!tmp.renameTo(journal)) {
            throw new IOException("cannot write " + journal);
        }
        // Append mode, so later lines follow the compacted list and replay sees them in order.
        mJournalWriter = new FileWriter(journal, true);
    }

    /**
     * Flushing after every line gets each record to the file at once, not when the writer is
     * closed.
     */
    private void journal(String line) throws IOException {
        mJournalWriter.write(line + "\n");
        mJournalWriter.flush();
    }

    public synchronized Snapshot get(String key) throws IOException {
        // get, not containsKey, so the read counts as a use in the access order
        if (mEntries.get(key) == null) {
            return null;
        }
        File file = new File(mDirectory, key);
        // A known key whose file is gone returns null, but the entry and its size stay in the map.
        if (!file.exists()) {
            return null;
        }
        // Logged so that replaying the journal after a restart keeps the same access order.
        journal(READ + " " + key);
        return new Snapshot(new FileInputStream(file));
    }

    /**
     * Returns null while another edit of the same key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        // A second edit of the same key returns null instead of waiting.
        if (mEditors.containsKey(key)) {
            return null;
        }
        Editor editor = new Editor(key);
        mEditors.put(key, editor);
        return editor;
    }

    /**
     * The editor is removed first, so the key can be edited again even if the rename below throws.
     */
    private synchronized void complete(Editor editor, boolean success) throws IOException {
        mEditors.remove(editor.mKey);
        File tmp = editor.tmpFile();
        // On abort, or when nothing was written, the temporary file is removed and the committed
        // entry, if any, is left unchanged.
        if (!success || !tmp.exists()) {
            tmp.delete();
            return;
        }
        File file = new File(mDirectory, editor.mKey);
        // The old file is deleted first so the rename does not have to replace an existing target.
        file.delete();
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot commit " + file);
        }
        Long old = mEntries.put(editor.mKey, file.length());
        // Adjusts the total by the difference. For example, replacing a 100-byte value with 40
        // bytes lowers mSize by 60, and a new key adds its full length.
        mSize += file.length() - (old == null ? 0 : old);
        journal(CLEAN + " " + editor.mKey + " " + file.length());
        // The new entry is now the most recent, so older ones go first. With a max of 100, a=60
        // and a new b=50, the total of 110 evicts a and leaves 50. A value larger than the max
        // alone is evicted as well.
        trimToSize();
    }

    private void trimToSize() throws IOException {
        // The isEmpty check ends the loop when nothing is left to evict.
        while (mSize > mMaxSize && !mEntries.isEmpty()) {
            // In an access-ordered LinkedHashMap the first key is the least recently used.
            String eldest = mEntries.keySet().iterator().next();
            remove(eldest);
        }
    }

    /**
     * Expects the key to be present; the size returned by the map is subtracted from the total.
     */
    private void remove(String key) throws IOException {
        Long size = mEntries.remove(key);
        new File(mDirectory, key).delete();
        mSize -= size;
        journal(REMOVE + " " + key);
    }

    public synchronized void flush() throws IOException {
        mJournalWriter.flush();
    }

    /**
     * Deletes every file of the cache and leaves it empty and usable.
     */
    public synchronized void delete() throws IOException {
        // The directory listing includes the journal, so it is deleted along with the values.
        // rebuildJournal then recreates the directory and writes an empty journal.
        mJournalWriter.close();
        File[] files = mDirectory.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        mEntries.clear();
        mSize = 0;
        rebuildJournal();
    }

    public File getDirectory() {
        return mDirectory;
    }

    /**
     * Eviction errors are printed, not thrown, so callers get no IOException here.
     */
    public synchronized void setMaxSize(long maxSize) {
        mMaxSize = maxSize;
        try {
            trimToSize();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A committed value being read; close releases its stream. */
    public static final class Snapshot implements Closeable {
        private final InputStream mIn;

        Snapshot(InputStream in) {
            mIn = in;
        }

        @Override
        public void close() {
            try {
                mIn.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }

    /** An open write of one entry. */
    public final class Editor {
        private final String mKey;

        Editor(String key) {
            mKey = key;
        }

        File tmpFile() {
            return new File(mDirectory, mKey + ".tmp");
        }

        /**
         * The index is only checked against valueCount; every valid index writes the same
         * temporary file.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= mValueCount) {
                throw new IllegalArgumentException("index " + index);
            }
            return new FileOutputStream(tmpFile());
        }

        /**
         * Renames the temporary file onto the key's file, records the new size and may evict older
         * entries.
         */
        public void commit() throws IOException {
            complete(this, true);
        }

        public void abort() throws IOException {
            complete(this, false);
        }
    }
}
