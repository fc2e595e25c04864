package de.vertico.starface.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.impl.SimpleLog;

/**
 * A log that also keeps every line it writes, for the tests to read.
 */
public class RecordingLog extends SimpleLog {

    private static final long serialVersionUID = 1L;

    public final List<String> lines = new CopyOnWriteArrayList<>();

    public RecordingLog() {
        super("Test");
    }

    @Override
    protected void log(int type, Object message, Throwable t) {
        lines.add(String.valueOf(message));
        super.log(type, message, t);
    }

    public boolean contains(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }
}
