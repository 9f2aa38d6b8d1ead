package com.lordeTia.util;

/**
 * Formats session ids to a short fixed length.
 *
 */
public class SessionFormatterUtils {
  
  private static final int ID_LENGTH = 6;
  private  static final String ID_FORMAT = "%06d";
  
  private SessionFormatterUtils() {
    
  }

  /**
   * Instead of using the real ID, creates a hash from this id and uses just the first
   * ID_LENGTH characters of its zero-padded form.
   * 
   * @param sessionId session id to format
   * @return formatted session id of ID_LENGTH characters
   */
  public static String formatSessionId(String sessionId) {
    // Short hashes are zero-padded, so 42 gives "000042", while longer ones keep their leading six
    // digits, so 1234567890 gives "123456"; different ids can share a result.
    int hash = Math.abs(sessionId.hashCode());
    return String.format(ID_FORMAT, hash).substring(0, ID_LENGTH);
  }
  
}
