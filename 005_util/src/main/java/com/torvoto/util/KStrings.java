package com.torvoto.util;

import java.util.LinkedList;

public final class KStrings {

  private KStrings(){}

  static final int SPLIT_MAX_STR_LEN_DEF = 16;
  /**
   * The default delimiters are tab, space and ideographic space (U+3000).
   */
  static final String SPLIT_DELIM_DEF = "\t \u3000";

  /**
   * <p>Same as {@link java.lang.String#trim()}.
   */
  public static String trim(String s) {
    return s.trim();
  }

  /**
   * Removes the given characters from both ends of the string.
   */
  public static String trim (String str, String whiteSpaceChars) {

    // Start
    int current = 0;
    while (current < str.length()
          && whiteSpaceChars.indexOf(str.charAt(current)) >= 0) {
      ++current;
    }
    int start = current;

    // Stop
    current = str.length() - 1;
    while (current >= 0
          && whiteSpaceChars.indexOf(str.charAt(current)) >= 0) {
      --current;
    }
    int stop = current;

    // start passes stop when str is empty or made up only of the given characters, giving "".
    String result = (start <= stop) ? str.substring(start, stop+1) : "";
    return result;
  }

  public static String [] split(String s) {
    return split(s, SPLIT_MAX_STR_LEN_DEF, SPLIT_DELIM_DEF);
  }

  public static String [] split(String s, int maxStringLength) {
    return split(s, maxStringLength, SPLIT_DELIM_DEF);
  }

  public static String [] split(String s, String delimiters) {
    return split(s, SPLIT_MAX_STR_LEN_DEF, delimiters);
  }

  /**
   * Each piece has at most maxStringLength characters and is cut at the last delimiter in its
   * window, which is dropped. With no delimiter in the window, the cut is made at the limit.
   */
  public static String [] split (String str, int maxStringLength, String delimiters) {

    LinkedList<String> list = new LinkedList<>();

    int start = 0;
    // For an empty str, stop is -1, so the loop runs once and returns one "".
    int stop = str.length() - 1;
    int current = start;

    do {
      int mark = -1;
      for (
        ;
          current <= stop
          && current < (start + maxStringLength);
        ++current) {
        if (delimiters.indexOf(str.charAt(current)) >= 0) {
          // The last delimiter in the window is kept, making each piece as long as possible.
          mark = current;
        }
      }
      // The remainder fits in the window and is taken whole.
      if (current > stop) { // Outside the string
        list.add(str.substring(start, current));
        start = current;
      } else {
        if (mark >= 0) { // delimiter arrives.
          list.add(str.substring(start, mark));
          start = mark + 1;
        } else { // delimiter does NOT arrive.
          list.add(str.substring(start, current));
          start = current;
        }
      }
    } while (current <= stop);

    String [] result = new String[list.size()];
    result = list.toArray(result);
    return result;
  } // split

  /**
   * <p>Returns a string in which all characters in rem is removed from <code>str</code>.</p>
   *
   */
  public static String remove (String str, String rem) {

    StringBuffer sbuf = new StringBuffer();
    char chars [] = str.toCharArray();
    for (int i = 0; i < chars.length; ++i) {
      char c = chars[i];
      if (rem.indexOf(c) < 0) {
        sbuf.append(c);
      }
    } // for
    return sbuf.toString();
  } // remove
} // class KStrings
