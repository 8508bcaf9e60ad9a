package com.galvirex.wodconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 * BASE_URL, DOMAIN_NAME and WEB_URL take the JVM system properties wodconnect.base_url,
 * wodconnect.domain_name and wodconnect.web_url when set (the backend stand-in sets them).
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvirex.wodconnect.production";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.38-prod";
  public static final String BASE_URL = System.getProperty("wodconnect.base_url", "https://www.gymportal.example");
  public static final String DOMAIN_NAME = System.getProperty("wodconnect.domain_name", "www.gymportal.example");
  public static final String MELVINIA_BEACON_ID = "YOUR_MELVINIA_BEACON_ID";
  public static final String WEB_URL = System.getProperty("wodconnect.web_url", "https://www.gymportal.example");
}
