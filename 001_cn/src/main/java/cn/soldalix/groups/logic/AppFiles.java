/*
 * Builds a File for the given name inside the directory returned by MGApp.getAudioDir().
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.MGApp;

import java.io.File;

public class AppFiles {

    public static File resolveAppFile(String fileName) {
        return new File(MGApp.getAudioDir(), fileName);
    }

}
