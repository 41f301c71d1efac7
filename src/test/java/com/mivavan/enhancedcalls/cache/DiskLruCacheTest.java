/*
 * Checks DiskLruCache on a fresh temporary folder per test: entries written through an Editor and
 * committed, read back as Snapshots, evicted by recency against the size cap, blocked during an
 * open edit, and wiped by delete. Every test writes through put, which stores one zero-filled
 * value at index 0 and commits it.
 */
package com.mivavan.enhancedcalls.cache;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void put(DiskLruCache cache, String key, int size) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        OutputStream out = editor.newOutputStream(0);
        out.write(new byte[size]);
        out.close();
        editor.commit();
    }

    @Test
    public void entriesAreFilesNamedByTheirKeyAndSurviveAReopen() throws Exception {
        File dir = folder.getRoot();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 1000);
        put(cache, "photo-1", 10);
        cache.flush();
        // The flushed entry is a file named exactly by its key, holding the bytes written.
        assertEquals(10, new File(dir, "photo-1").length());

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 1000);
        DiskLruCache.Snapshot snapshot = reopened.get("photo-1");
        assertNotNull(snapshot);
        snapshot.close();
        assertNull(reopened.get("absent"));
    }

    @Test
    public void theLeastRecentlyUsedEntriesGoPastTheMaximumSize() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 25);
        put(cache, "a", 10);
        put(cache, "b", 10);
        cache.get("a").close();
        // Reading a made b the least recently used; c brings the total to 30 of 25, so b alone is
        // evicted.
        put(cache, "c", 10);
        assertNull(cache.get("b"));
        assertFalse(new File(folder.getRoot(), "b").exists());
        assertNotNull(cache.get("a"));

        // a was read just before, so shrinking the cap to 10 evicts c and keeps a's 10 bytes.
        cache.setMaxSize(10);
        assertNull(cache.get("c"));
        assertNotNull(cache.get("a"));
    }

    @Test
    public void theNextProcessCountsTheEntryCommittedLast() throws Exception {
        File dir = folder.getRoot();
        // Each open is a separate instance; the second counts last's 2000 bytes, so adding next
        // reaches 4000 of 3000 and evicts last.
        put(DiskLruCache.open(dir, 1, 1, 3000), "last", 2000);
        put(DiskLruCache.open(dir, 1, 1, 3000), "next", 2000);
        assertFalse(new File(dir, "last").exists());
    }

    @Test
    public void anOpenEditBlocksAnotherAndAnAbortLeavesNothing() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 100);
        DiskLruCache.Editor editor = cache.edit("k");
        // A second edit of a key with an open editor is refused with null.
        assertNull(cache.edit("k"));
        editor.newOutputStream(0).close();
        editor.abort();
        assertNull(cache.get("k"));
        assertFalse(new File(folder.getRoot(), "k").exists());
        assertNotNull(cache.edit("k"));
    }

    @Test
    public void deleteEmptiesTheCacheAndKeepsItUsable() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 100);
        put(cache, "k", 5);
        cache.delete();
        assertNull(cache.get("k"));
        put(cache, "k", 5);
        assertNotNull(cache.get("k"));
        // Opening the same folder with 2 as the second argument finds no entry.
        assertNull(DiskLruCache.open(folder.getRoot(), 2, 1, 100).get("k"));
    }
}
