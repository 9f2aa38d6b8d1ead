package com.lordeTia.util;

import com.azure.core.implementation.SemanticVersion;
import com.lordeTia.service.LordeTiaException;

/**
 * Semantic version for snow, compared using the Azure core SemanticVersion.
 * SNOW only has MAJOR and MINOR number so that is why we need to create own implementation of Semantic version. 
 *
 */
public record SemVersion(int major, int minor) {

  /**
   * Extracts main version number from version provided in parameter.
   * 
   * For example
   * 
   * 2.3 =&gt; 2
   * 3.1 =&gt; 3
   * 
   * @param version version to parse.
   * @return main version number
   */
  public static int extractMainVersion(String version) {
    // Null and empty input are rejected before any parsing.
    if (version == null || version.isEmpty()) {
      throw new LordeTiaException("Invalid version: " + version);
    }

    int firstDotIdx = version.indexOf('.');
    // A version without a dot, such as "3", is rejected even though it is a number.
    if (firstDotIdx == -1) {
      throw new LordeTiaException("Invalid version: " + version);
    }

    // "10.2.1" gives "10"; a non-numeric leading part such as "v2" throws.
    String mainPart = version.substring(0, firstDotIdx);
    try {
      return Integer.parseInt(mainPart);
    } catch (NumberFormatException e) {
      throw new LordeTiaException("Invalid version: " + version, e);
    }
  }

  /**
   * Compares current version with version specified in parameter and if it is higher (higher major version or bigger minor version) or equals returns true. False
   * otherwise.
   * 
   * @param semVersion Version to compare with
   * @return true if version put in parameter is smaller or equals.
   */
  public boolean equalOrHigherThan(SemVersion semVersion) {
    // Both sides are rendered as "major.minor" before parsing, so only these two numbers take part
    // in the comparison.
    return SemanticVersion.parse(toString()).compareTo(SemanticVersion.parse(semVersion.toString())) >= 0;
  }
  
  // returns for example 2.3
  @Override
  public String toString() {
    // equalOrHigherThan parses this text, so changing the format changes how versions compare.
    return this.major + "." + this.minor;
  }
}
