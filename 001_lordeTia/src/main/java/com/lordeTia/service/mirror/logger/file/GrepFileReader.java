package com.lordeTia.service.mirror.logger.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Helper that helps to grep a specific data in file.
 */
public class GrepFileReader {

  /**
   * Every regexp gets an entry, "" when nothing matches. Matches are appended in file order, each
   * followed by "\r\n", and a line matching several regexps goes to each of them. A regexp listed
   * twice appends each match twice.
   */
  public Map<String, String> readLineStartingWith(File file, List<String> regexps) throws IOException {
    var map = new HashMap<String, String>();
    for (var regexp : regexps) {
      map.put(regexp, "");
    }

    var modifiedRegexps = new ArrayList<String>(regexps.size());
    for (var regexp : regexps) {
      modifiedRegexps.add(".*] - " + regexp + ".*"); // regexp has to follow the common line prefix
    }

    try (Stream<String> lines = Files.lines(file.toPath())) {
      lines.forEach(line -> {
        for (int i = 0; i < modifiedRegexps.size(); i++) {
          // String.matches must match the whole line, which is why each pattern is wrapped in
          // ".*".
          if (line.matches(modifiedRegexps.get(i))) {
            // append the matching line without its common prefix
            map.put(regexps.get(i), map.get(regexps.get(i)) + line.replaceFirst("^.*] - ", "") + "\r\n");
          }
        }
      });
      return map;
    }
  }
}
