package com.lorrilia.techanywhere;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the device log (logcat) to lorrilia/TechAnywhere/Temp/log.txt on external storage, so it
 * can be sent with the other log files.
 */
public abstract class LogcatProcessor extends Thread {

	@Override
	public void run() {
		File log = new File(Environment.getExternalStorageDirectory().getPath() + "/lorrilia/TechAnywhere/Temp/log.txt");
		log.getParentFile().mkdirs();
		Process logcat = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			in = logcat.getInputStream();
			out = new FileOutputStream(log);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (out != null) out.close(); } catch (Exception ignored) {}
			try { if (in != null) in.close(); } catch (Exception ignored) {}
			if (logcat != null) logcat.destroy();
		}
	}
}
