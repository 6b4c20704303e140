// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The log of an import: a message per row, marked failed or not. */
public class ImportLogger {
    private final List<Entry> entries = new ArrayList<>();

    public Entry log(int rowIndex, String message) {
        Entry entry = new Entry(rowIndex, message);
        entries.add(entry);
        return entry;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public static class Entry {
        private final int rowIndex;
        private final String message;
        private boolean failed;

        Entry(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public Entry fail() {
            failed = true;
            return this;
        }

        @Override
        public String toString() {
            return "row " + rowIndex + (failed ? " failed: " : ": ") + message;
        }
    }
}
