/*
 * Stand-in for the host platform's import log: a message per row of the import file, and which
 * rows failed.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private final List<String> lines = new ArrayList<>();
    private int lastLine = -1;

    public ImportLogger log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
        lastLine = lines.size() - 1;
        return this;
    }

    /** Marks the row of the last message as failed. */
    public ImportLogger fail() {
        lines.set(lastLine, lines.get(lastLine) + " (failed)");
        return this;
    }

    public List<String> getLines() {
        return lines;
    }
}
