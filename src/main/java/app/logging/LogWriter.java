/*
 * Turns a character Writer into Android log output. Characters collect in a buffer, and each
 * finished line is logged at debug level under the tag. A partial line is logged on flush or
 * close.
 */
package app.logging;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {
    private StringBuilder buffer = new StringBuilder(128);
    private final String tag;
    
    public LogWriter(String tag) {
        this.tag = tag;
    }
    
    /**
     * Empty lines are never logged. For example, writing "ab\n\ncd" logs "ab", skips the blank
     * line, and keeps "cd" until the next flush.
     */
    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override public void close() {
        flushLine();
    }
    
    @Override public void flush() {
        flushLine();
    }
    
    @Override public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; ++i) {
            char c = cbuf[off + i];
            // Only '\n' ends a line, so a '\r' stays in the buffered text.
            if (c == '\n') flushLine();
            else buffer.append(c);
        }
    }
}
