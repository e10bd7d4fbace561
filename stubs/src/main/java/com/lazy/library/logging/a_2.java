/*
 * Stand-in for the logging library com.lazy.library.logging (obfuscated, not served): the settings
 * builder that e.i() hands out and e.a(Context, a_2) takes. Read from MGApp's calls:
 * a(File) is the directory of the files that d_2 writes, a(int) the lowest android.util.Log
 * priority that reaches logcat (MGApp passes 3 = Log.DEBUG). The other setters are kept as given;
 * this stand-in does not use them. a() gives a copy of the settings.
 */
package com.lazy.library.logging;

import android.util.Log;

import java.io.File;

public class a_2 {
    File directory;
    int lowestPriority = Log.VERBOSE;
    private int b;
    private int c;
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;
    private boolean flagD;
    private boolean flagE;
    private boolean flagF;

    public a_2 a(File directory) {
        this.directory = directory;
        return this;
    }

    public a_2 a(int lowestPriority) {
        this.lowestPriority = lowestPriority;
        return this;
    }

    public a_2 b(int value) {
        this.b = value;
        return this;
    }

    public a_2 c(int value) {
        this.c = value;
        return this;
    }

    public a_2 a(boolean value) {
        this.flagA = value;
        return this;
    }

    public a_2 b(boolean value) {
        this.flagB = value;
        return this;
    }

    public a_2 c(boolean value) {
        this.flagC = value;
        return this;
    }

    public a_2 d(boolean value) {
        this.flagD = value;
        return this;
    }

    public a_2 e(boolean value) {
        this.flagE = value;
        return this;
    }

    public a_2 f(boolean value) {
        this.flagF = value;
        return this;
    }

    /** The finished settings (a copy, so later setter calls do not change them). */
    public a_2 a() {
        a_2 copy = new a_2();
        copy.directory = directory;
        copy.lowestPriority = lowestPriority;
        copy.b = b;
        copy.c = c;
        copy.flagA = flagA;
        copy.flagB = flagB;
        copy.flagC = flagC;
        copy.flagD = flagD;
        copy.flagE = flagE;
        copy.flagF = flagF;
        return copy;
    }
}
