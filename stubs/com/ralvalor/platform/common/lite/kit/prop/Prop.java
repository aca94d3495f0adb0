/*
 * Stand-in for the platform library's Prop, which no registry serves. It holds only the members
 * that this project calls: it reads a properties file and hands out its values.
 */
package com.ralvalor.platform.common.lite.kit.prop;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Settings read from a properties file in UTF-8.
 */
public class Prop {
    private final Properties properties = new Properties();

    public Prop(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            properties.load(new InputStreamReader(in, "utf-8"));
        }
    }

    /**
     * @return the value of the key, or null when the file has none
     */
    public String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * @throws NumberFormatException when the value is missing or not a whole number
     */
    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }
}
