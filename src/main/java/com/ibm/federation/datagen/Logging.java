/*
 * Sets up java.util.logging for the program and defines format strings for constructor,
 * method-entry and method-exit log messages. initializeLogging loads the file named by the
 * java.util.logging.config.file system property when it exists and is readable, otherwise a
 * bundled classpath resource, then logs every system property at CONFIG level.
 */
package com.ibm.federation.datagen;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Logging {
  /**
   * CTOR_FORMAT_n takes n+1 arguments, the last one after the dash: CTOR_FORMAT_1 with "a" and "b"
   * gives "a - b".
   */
  public static final String CTOR_FORMAT_0 = "- %s";
  public static final String CTOR_FORMAT_1 = "%s - %s";
  public static final String CTOR_FORMAT_2 = "%s %s - %s";
  public static final String CTOR_FORMAT_3 = "%s %s %s - %s";
  public static final String CTOR_FORMAT_4 = "%s %s %s %s - %s";

  // formats for method entry and exit log messages
  public static final String METHOD_ENTRY_FORMAT_0 = ">";
  /**
   * METHOD_ENTRY_FORMAT_n takes n arguments after the ">" marker, so METHOD_ENTRY_FORMAT_2 with
   * "x" and "y" gives "> x y".
   */
  public static final String METHOD_ENTRY_FORMAT_1 = "> %s";
  public static final String METHOD_ENTRY_FORMAT_2 = "> %s %s";
  public static final String METHOD_ENTRY_FORMAT_3 = "> %s %s %s";
  public static final String METHOD_ENTRY_FORMAT_4 = "> %s %s %s %s";
  public static final String METHOD_ENTRY_FORMAT_5 = "> %s %s %s %s %s";

  public static final String METHOD_EXIT_FORMAT_NO_RET = "<";
  /**
   * Places a returned value after the "<" exit marker.
   */
  public static final String METHOD_EXIT_FORMAT_RETVAL = "< %s";

  // call this static method at the beginning of your main() method
  public static void initializeLogging() {
    try {
      String confFileLoc = System.getProperty("java.util.logging.config.file");
      File confFile = confFileLoc == null ? null : new File(confFileLoc);
      InputStream ins;
      if (confFile != null && confFile.exists() && confFile.canRead()) {
        ins = new FileInputStream(confFile);
      } else {
        ins = Logging.class.getClassLoader().getResourceAsStream("com/ibm/federation/datagen/default-logging.properties");
      }

      try (InputStream in = ins) {
        // readConfiguration replaces the current LogManager settings, so loggers configured
        // earlier are reset to what this stream specifies.
        LogManager.getLogManager().readConfiguration(in);
      }

      final Logger logger = Logger.getLogger(Logging.class.getName());
      logger.info("batch-create");
      logger.config("System Properties:");
      for (Map.Entry<Object,Object> entry : System.getProperties().entrySet()) {
        // These lines appear only if the loaded configuration enables the CONFIG level for this
        // logger.
        logger.config(String.format("  %s: %s", entry.getKey(),entry.getValue()));
      }
    } catch (IOException e) {
      // A read failure is reported on stderr only; the program continues with whatever logging
      // state remains.
      System.err.println(e.getMessage());
    }
  }
}
