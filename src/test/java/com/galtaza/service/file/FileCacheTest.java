/*
 * Tests the app's file cache and its size tracker, both reached through ServiceLocator. restart
 * uses Start.newProcess so the cache and its index load again from the files that were written.
 * The tests cover a file surviving a restart, eviction of the oldest file when the 50 MB limit
 * would be passed, and purgeUnused removing only files the tracker does not list.
 */
package com.galtaza.service.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galtaza.host.Start;
import com.galtaza.service.ServiceLocator;
import com.galtaza.util.CommonUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application, so the manifest's Application class is not created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileCacheTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        restart();
    }

    /** A new start of the app: the cache and its index load again from its files. */
    private FileCache restart() throws Exception {
        Start.newProcess();
        return ServiceLocator.getInstance(context).getFileStore();
    }

    private void write(FileCache cache, String key, int length) throws Exception {
        // Writes length zero bytes; writeStream must report success.
        assertTrue(cache.writeStream(new ByteArrayInputStream(new byte[length]), key));
    }

    @Test
    public void fileIsReturnedByItsKeyAfterRestart() throws Exception {
        byte[] data = "photo bytes".getBytes("UTF-8");
        assertTrue(ServiceLocator.getInstance(context).getFileStore()
                .writeStream(new ByteArrayInputStream(data), "http://127.0.0.1/a.png"));

        FileCache cache = restart();
        assertArrayEquals(data, CommonUtils.readBytes(cache.openStream("http://127.0.0.1/a.png")));
        // After the reload, the tracker's total counts the written bytes.
        assertEquals(data.length, ServiceLocator.getInstance(context).getFileManager().getTotalSize());
    }

    @Test
    public void fullCacheEvictsOnlyTheOldestFile() throws Exception {
        FileCache cache = ServiceLocator.getInstance(context).getFileStore();
        FileCacheTracker tracker = ServiceLocator.getInstance(context).getFileManager();
        write(cache, "old", 10);
        write(cache, "mid", 10);
        // The two files are the newest of a cache 15 bytes short of its 50 MB.
        tracker.setTotalSize((50 << 20) - 15);

        write(cache, "new", 20);
        assertFalse(cache.exists("old"));
        assertTrue(cache.exists("mid"));
        List<String> tracked = new ArrayList<String>();
        for (FileRecord<String> record : tracker.records) {
            tracked.add(record.fileName);
        }
        // The records stay in age order, oldest first.
        assertEquals(Arrays.asList("mid", "new"), tracked);
        assertEquals((50 << 20) - 15 - 10 + 20, tracker.getTotalSize());
    }

    @Test
    public void purgeDeletesOnlyUntrackedFiles() throws Exception {
        FileCache cache = ServiceLocator.getInstance(context).getFileStore();
        write(cache, "tracked", 10);
        // saveObject writes a file that the tracker does not record.
        cache.saveObject("a note", "untracked");

        cache.purgeUnused();
        assertTrue(cache.exists("tracked"));
        assertFalse(cache.exists("untracked"));
    }
}
