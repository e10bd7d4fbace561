/*
 * Loads the system build.prop file from the device root directory into a Properties table and
 * answers key lookups from it. getInstance builds a new reader on each call, so each call rereads
 * the file; open or load failures reach the caller as IOException, while a failed close is
 * ignored.
 */
package cn.soldalix.groups.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildPropReader {

    private final Properties properties;

    private BuildPropReader() throws IOException {
        properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            properties.load(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    public static BuildPropReader getInstance() throws IOException {
        return new BuildPropReader();
    }

    public String getProperty(String key, String defValue) {
        return properties.getProperty(key, defValue);
    }
}
