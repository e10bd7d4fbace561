/*
 * Stand-in for the logging library com.lazy.library.logging (obfuscated, not served): one write to
 * a named log file, as VBoxDataFragment and FileLogger use it. a(String) names the file, each
 * a(Object) adds a piece of text, a(boolean) says whether to append (true, the default) or to
 * rewrite the file, and a() writes one line "yyyy-MM-dd HH:mm:ss.SSS piece piece ..." to the file
 * in e's log directory and to android.util.Log (tag: the file name).
 */
package com.lazy.library.logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class d_2 {
    private String fileName;
    private final List<Object> pieces = new ArrayList<>();
    private boolean append = true;

    public d_2 a(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public d_2 a(Object piece) {
        pieces.add(piece);
        return this;
    }

    public d_2 a(boolean append) {
        this.append = append;
        return this;
    }

    public void a() {
        StringBuilder text = new StringBuilder();
        for (Object piece : pieces) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(piece);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        e.log(Log.DEBUG, fileName == null ? "Logging" : fileName, text.toString());
        e.write(fileName, time + " " + text, append);
    }
}
