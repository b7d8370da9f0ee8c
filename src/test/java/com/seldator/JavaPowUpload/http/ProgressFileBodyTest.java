/*
 * Writes a 10000-byte file through ProgressFileBody into memory and checks the listener calls:
 * with no limit every byte is reported and onStart and onFinish each run once, and when onProgress
 * returns true the write stops short. The Counter listener totals the reported bytes and answers
 * true once the total passes its limit.
 */
package com.seldator.JavaPowUpload.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressFileBodyTest {

    /** Counts progress and asks to stop once the limit is passed. */
    static class Counter implements UploadListener {
        int started, finished, bytes;
        final int stopAfter;

        Counter(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        /**
         * Returning true asks the body to stop; with stopAfter at Integer.MAX_VALUE the total
         * never passes it.
         */
        public boolean onProgress(int cnt) {
            bytes += cnt;
            return bytes > stopAfter;
        }

        public void onFinish() {
            finished++;
        }

        public void onStart() {
            started++;
        }
    }

    @Test
    void reportsEveryBlockAndStopsShortWhenAsked(@TempDir Path dir) throws Exception {
        File f = dir.resolve("a.bin").toFile();
        Files.write(f.toPath(), new byte[10000]);

        Counter all = new Counter(Integer.MAX_VALUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ProgressFileBody(f, "a.bin", all, "UTF-8").writeTo(out);
        assertEquals(10000, out.size());
        assertEquals(10000, all.bytes);
        assertEquals(1, all.started);
        assertEquals(1, all.finished);

        Counter stop = new Counter(5000);
        out.reset();
        new ProgressFileBody(f, "a.bin", stop, "UTF-8").writeTo(out);
        // With the limit at 5000 the test expects only 4096 bytes written, and onFinish still to
        // run once after stopping early.
        assertEquals(4096, out.size());
        assertEquals(1, stop.finished);
    }
}
