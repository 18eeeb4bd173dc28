package com.telreno.spades.util;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.telreno.spades.BuildConfig;
import com.telreno.spades.SRActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class FileUtils {


	private static final String TAG = FileUtils.class.getSimpleName();

	public static void configureLogbackDirectly(SRActivity activity) {
		// Release builds keep the default logging; the file logging below is for other builds.
		String env = BuildConfig.BUILD_TYPE;
		if (!"release".equals(env)) {
			// reset the default context (which may already have been initialized)
			// since we want to reconfigure it
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			lc.reset();

			// setup FileAppender
			String logFile = activity.getFileStreamPath("log.txt").getAbsolutePath();
			Log.i(TAG, "logFile:" + logFile);
			RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
			rollingFileAppender.setAppend(true);
			rollingFileAppender.setContext(lc);
			rollingFileAppender.setFile(logFile);

			// the rolling policy needs a reference to the rolling appender.
			TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
			// %d starts a new file each day. %i numbers the files within a day when the size limit
			// forces a rollover.
			String logPattern = activity.getFileStreamPath("log.%d{yyyy-MM-dd}.%i.txt").getAbsolutePath();
			Log.d(TAG, "logPattern:" + logPattern);

			SizeAndTimeBasedFNATP<ILoggingEvent> timeBasedFileNamingAndTriggeringPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
			// A file that grows past 1MB within a day rolls over to the next %i index.
			timeBasedFileNamingAndTriggeringPolicy.setMaxFileSize("1MB");

			rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(timeBasedFileNamingAndTriggeringPolicy);
			rollingPolicy.setFileNamePattern(logPattern);
			// Only one period of archives is kept, and older archives are removed on rollover.
			rollingPolicy.setMaxHistory(1);
			rollingPolicy.setParent(rollingFileAppender); // parent and context required!
			rollingPolicy.setContext(lc);
			// The policy and the encoder are both started before the appender starts, because the
			// appender uses both of them.
			rollingPolicy.start();

			rollingFileAppender.setRollingPolicy(rollingPolicy);

			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setPattern("%d %logger{35}:%L - %msg%n");
			encoder.setContext(lc);
			encoder.start();

			rollingFileAppender.setEncoder(encoder);
			rollingFileAppender.start();

			// add the newly created appenders to the root logger;
			// qualify Logger to disambiguate from org.slf4j.Logger
			ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
			// TRACE on the root logger sends every level to the file.
			root.setLevel(Level.TRACE);
			root.addAppender(rollingFileAppender);

			// print any status messages (warnings, etc) encountered in logback config
			StatusPrinter.print(lc);
		}
	}

	/**
	 * Returns the deserialized object, or null if the file is absent, unreadable or holds an
	 * unknown class. Checking fileList first means a missing file gives null without an exception.
	 */
	public static Object readFromFile(Context context, String filename) {
		Object value = null;
		ObjectInputStream ois = null;
		FileInputStream in = null;
		String[] files = context.fileList();
		if (files != null && Arrays.asList(files).contains(filename)) {
			try {
				in = context.openFileInput(filename);
				ois = new ObjectInputStream(in);
				value = ois.readObject();

			} catch (IOException e) {
				Log.e(TAG, "Unable to save Mode!", e);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Unable to save Mode!", e);
			} finally {
				if (ois != null) {
					try {
						// A close failure is ignored, and a value that was already read is still
						// returned.
						ois.close();
					} catch (IOException e) {
					}
				} else if (in != null) {
					// A stream header that cannot be read leaves only the file to close.
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return value;
	}

	/**
	 * Serializes value into a private app file and replaces its previous contents. Failures are
	 * only logged, so the caller cannot tell that the save failed.
	 */
	public static void saveToFile(Context context, String filename, Serializable value) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
			oos.writeObject(value);
			oos.flush();

		} catch (IOException e) {
			Log.e(TAG, "Unable to save Mode!", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
