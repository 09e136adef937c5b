package com.dorvito.armedwarriors;

import com.dorvito.armedheroes.google.BillingActivity;
import com.dorvito.armedheroes.google.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class Bridge {

	// the native engine sends its messages here
	public static void sendMessage(int id, String[] val) {
		MainActivity.main.handler.handleMessage(id, val, MainActivity.main);
	}

	// reads the key=value lines of a file into prop; no file leaves prop as it is
	public static void loadProperties(String path, HashMap<String, String> prop) {
		try (FileInputStream in = new FileInputStream(path)) {
			Properties lines = new Properties();
			lines.load(in);
			for (String key : lines.stringPropertyNames()) {
				prop.put(key, lines.getProperty(key));
			}
		} catch (IOException e) {
		}
	}

	public static String getResPath(String path) {
		return BillingActivity.getPackagePath(path);
	}
}
