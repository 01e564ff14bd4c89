/*
 * Rebuilds logback's setup so log lines go to a size-capped rolling file in the app's files
 * directory, each stamped with device and app identity. configure resets the shared LoggerContext,
 * builds an identity string from DataManager and DeviceInfo and splices it into the line pattern.
 * It then wires the encoder, rolling policy and triggering policy into a file appender and
 * attaches that appender to the root logger.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

import org.slf4j.LoggerFactory;

public abstract class LogConfigurator {
    public static void configure(Context context) {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops earlier appenders and levels, so a repeat call replaces the setup instead of
        // writing each line twice.
        loggerContext.reset();
        final LazyHolder configProvider = DataManager.instance;
        String appData;
        // Until a mobile device id exists, the identity uses globalId. Afterwards it uses
        // mobileDeviceId and appId. Both forms carry the device fingerprint.
        if (((DataManager) configProvider.getOrCreate(context)).getMobileDeviceId() == null) {
            CharSequence deviceFp = DeviceInfo.getDeviceId(context);
            String globalId = ((DataManager) configProvider.getOrCreate(context)).getGlobalId();
            String appVersion = DeviceInfo.getAppVersion(context);
            String releaseVersion;
            try {
                PackageManager pckManager = context.getPackageManager();
                PackageInfo packageInfo = pckManager.getPackageInfo(context.getPackageName(), 0);
                releaseVersion = String.valueOf(packageInfo.versionCode);
            } catch (Throwable throwable) {
                releaseVersion = "NA";
            }

            // The backslashes make logback print the parentheses literally instead of reading them
            // as grouping. Example: version "1.2" with code 7 puts appVersion="1.2\(7\)" in the
            // pattern and appVersion="1.2(7)" in the file.
            appData = "deviceFp=\"" + deviceFp + "\" globalId=\"" + globalId + "\" sdkVersion=\"2.0.0\\(9237\\)\" appVersion=\"" + appVersion + "\\(" + releaseVersion + "\\)\" bundleID=\"" + context.getPackageName() + "\"  apiVersion=\"2.0\", osVersion=\"" + Build.VERSION.RELEASE + "\", model=\"" + Build.MODEL + "\", rawDevice=\"" + Build.MANUFACTURER + "\"";
        } else {
            CharSequence deviceFp = DeviceInfo.getDeviceId(context);
            String mobileDeviceId = ((DataManager) configProvider.getOrCreate(context)).getMobileDeviceId();
            String appId = ((DataManager) configProvider.getOrCreate(context)).getInstalledAppId();
            String appVersion = DeviceInfo.getAppVersion(context);
            String releaseVersion;
            try {
                PackageManager pckManager = context.getPackageManager();
                PackageInfo packageInfo = pckManager.getPackageInfo(context.getPackageName(), 0);
                releaseVersion = String.valueOf(packageInfo.versionCode);
            } catch (Throwable ignore) {
                releaseVersion = "NA";
            }
            appData = "deviceFp=\"" + deviceFp + "\" mobileDeviceId=\"" + mobileDeviceId + "\" appId=\"" + appId + "\" sdkVersion=\"2.0.0\\(9237\\)\" appVersion=\"" + appVersion + "\\(" + releaseVersion + "\\)\" bundleID=\"" + context.getPackageName() + "\"  apiVersion=\"2.0\", osVersion=\"" + Build.VERSION.RELEASE + "\", model=\"" + Build.MODEL + "\", rawDevice=\"" + Build.MANUFACTURER + "\"";
        }

        // %p, %m, %F, %M, %L and %t insert level, message, source file, method, line and thread.
        // Times are ISO 8601 in the America/Denver zone, whatever zone the device uses.
        String pattern = "[PingOne] time=\"%date{ISO8601,America/Denver}\" logLevel=\"%p\" %m  file=\"%F\" method=\"%M\" line=\"%L\" app_info thread=\"%t\"";
        // The identity is spliced in as pattern text rather than passed as a log argument, so it
        // appears on every line.
        pattern = pattern.replace("app_info", appData);
        pattern += " %n";

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern(pattern);
        // The encoder must be started before the appender starts using it.
        encoder.start();

        RollingFileAppender rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setName("FILE");
        rollingFileAppender.setContext(loggerContext);
        rollingFileAppender.setAppend(true);

        String filesPath = context.getFilesDir().getAbsolutePath();
        // Keeps exactly one separator between the directory and "pingone.log".
        if (!filesPath.endsWith(File.separator)) {
            filesPath = filesPath + File.separator;
        }

        rollingFileAppender.setFile(filesPath + "pingone.log");
        rollingFileAppender.setEncoder(encoder);

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        // Rolled files are pingone.1.log and pingone.2.log. With max index 2, a third roll
        // discards the oldest.
        rollingPolicy.setFileNamePattern(context.getFilesDir().getAbsolutePath() + File.separator + "pingone.%i.log");
        // The policy needs its parent appender to know which active file to rename.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setMaxIndex(2);
        rollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        // The file rolls when it reaches 1 MB, so the three files together hold about 3 MB.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("1mb"));
        triggeringPolicy.setContext(loggerContext);
        triggeringPolicy.start();

        // Both policies are attached before start because the appender checks them when it starts.
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setTriggeringPolicy(triggeringPolicy);
        rollingFileAppender.start();

        final Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // At INFO, LOG.debug calls are not written, such as the raw JWT dumps in ApiClient.
        rootLogger.setLevel(Level.INFO);

        rootLogger.addAppender(rollingFileAppender);

        rootLogger.info("flow=[ROOT] message=\"Logback configured\"");
    }

}
