/*
 * Splits a string into tokens at any delimiter character, while a backslash escapes the next
 * character and text between a matching pair of quote characters keeps delimiters literally; the
 * quote characters themselves are dropped. Callers alternate hasMoreTokens and nextToken, and each
 * call resumes at charIdx with the escape, quote and buffer state left by the previous one. A
 * delimiter at the very end finishes the input, so no trailing empty token follows it.
 */
package com.torvoto.util;

import java.util.Enumeration;

/**
 * A StringTokenizer with escape characters and quote characters to embed
 * delimiting characters.
 *
 */
public class KStringTokenizer implements Enumeration<Object> {

  private static char ESCAPE_CHAR = '\\';

  private char chars[]; // Input chars
  private int charIdx;  // Index of current char
  private String delims;  // Delims
  private String quotes;  // Quote characters
  /**
   * Only compared while quoted, which always assigns it first, so its initial value is never
   * matched.
   */
  private char quoteChar; // Char of quoted string
  private StringBuffer sbuf;
  private boolean escaped;
  private boolean quoted;

  public KStringTokenizer(String str, String dlm, String qot) {
    chars = str.toCharArray();
    charIdx = 0;
    delims = dlm;
    quotes = qot;
    quoteChar = (char) 0xff;
    sbuf = new StringBuffer();
    escaped = false;
    quoted = false;
  }

  public KStringTokenizer(String str, String dlm) {
    this(str, dlm, "");
  }

  @Override
  public boolean hasMoreElements() {
    boolean b;
    if (charIdx < chars.length) {
      b = true;
    } else {
      b = false;
    }
    return b;
  }

  @Override
  public Object nextElement() {
    Object rv;

    if (charIdx < chars.length) {
      while (charIdx < chars.length) {
        char ch = chars[charIdx];
        // After a backslash, b, f, n, r, t and 0 become control characters; any other char,
        // including a delimiter or quote, is taken literally.
        if (escaped) {
          switch (ch) {
          case 'b':
            sbuf.append('\b');
            break;
          case 'f':
            sbuf.append('\f');
            break;
          case 'n':
            sbuf.append('\n');
            break;
          case 'r':
            sbuf.append('\r');
            break;
          case 't':
            sbuf.append('\t');
            break;
          case '0': // NUL
            sbuf.append('\0');
            break;
          case '\'':
            sbuf.append('\'');
            break;
          case '"':
            sbuf.append('"');
            break;
          case '\\':
            sbuf.append('\\');
            break;
          default:
            sbuf.append(ch);
            break;
          }
          escaped = false;
          ++charIdx;
        } else if (quoted) {
          if (ch == ESCAPE_CHAR) {
            escaped = true;
            ++charIdx;
          } else if (ch == quoteChar) {
            quoted = false;
            ++charIdx;
          } else {
            sbuf.append(ch);
            ++charIdx;
          }
        } else {
          if (ch == ESCAPE_CHAR) {
            escaped = true;
            ++charIdx;
          } else if (delims.indexOf(ch) >= 0) { // delimiter
            rv = sbuf.toString();
            sbuf.delete(0, sbuf.length());
            ++charIdx;
            return rv;
          } else if (quotes.indexOf(ch) >= 0) { // quote
            quoteChar = ch;
            quoted = true;
            ++charIdx;
          } else {
            sbuf.append(ch);
            ++charIdx;
          }
        }
      } // while (charIdx < chars.length)
      // Input ran out without a delimiter, so the buffer is the last token; it stays uncleared
      // because hasMoreElements is now false.
      rv = sbuf.toString();
      return rv;
    } else {
      rv = "";
      ++charIdx;
      return rv;
    }
  } // nextElement

  public boolean hasMoreTokens() {
    return hasMoreElements();
  }

  public String nextToken() {
    return (String) nextElement();
  }
} // class KStringTokenizer
