/*
 * Runs demonstrations of DateStream, KStrings and KStringTokenizer in a fixed order from go(),
 * printing results through the shared SLF4J logger or to standard error. Each demo builds its own
 * inputs, so none depends on another's state, and main reports any Exception's message and stack
 * trace instead of letting it escape.
 */
package com.torvoto.util;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Examples {

  private void exampleOfDateStream() {

    Date fromDate = new Date();
    // From current date to (current date + 10 days)
    Date toDate = new Date(fromDate.getTime() + (10 * DateStream.MILLISECS_A_DAY));
    DateStream ds = new DateStream(fromDate, toDate);

    // nextDate yields a date only while it is before toDate, so with a ten-day span this logs ten
    // dates, at offsets of 0 through 9 days, then gets null and stops.
    for (
      Date date = ds.nextDate();
      date != null;
      date = ds.nextDate()) {
      Logger.logger.info(date.toString());
    }
  } // exampleOfDateStream

  private void exampleOfKStrings() {

    System.err.println("<Examples>");

    // 1. trim(String)
    String s = "  ab c  de f   ";
    String t;
    t = KStrings.trim(s);
    System.err.println(String.format(" KStrings.trim(\"%s\") returns \"%s\".", s, t));

    // 2. trim(String, String)
    s = "  ab c  de f   ";
    String sp = "";
    // An empty set of characters strips nothing, so s comes back unchanged, unlike trim(String),
    // which gives "ab c  de f".
    t = KStrings.trim(s, sp);
    System.err.println(String.format(" KStrings.trim(\"%s\", \"%s\") returns \"%s\".", s, sp, t));

    // 3. trim(String, String)
    s = "◎あいうえお※○";
    sp = "※○◎";
    t = KStrings.trim(s, sp);
    System.err.println(String.format(" KStrings.trim(\"%s\", \"%s\") returns \"%s\".", s, sp, t));

    // 4. split(String)
    s = "架空県 見本市 例区仮町一丁目 9-9";
    // The defaults are 16 chars and tab, space or ideographic space; the 19-char s breaks at its
    // last space within the first 16 chars (index 15), giving "架空県 見本市 例区仮町一丁目" and "9-9", with
    // the breaking space dropped.
    String[] u = KStrings.split(s);
    System.err.println(String.format(" KStrings.split(\"%s\") returns", s));
    for (int i = 0; i < u.length; i++) {
      System.err.println(String.format("  %d:%s", i, u[i]));
    }

    // 5. split(String, int)
    int maxLength = 8;
    // With 8, the windows break at the spaces at index 7 and 15, giving "架空県 見本市", "例区仮町一丁目" and
    // "9-9".
    u = KStrings.split(s, maxLength);
    System.err.println(String.format(" KStrings.split(\"%s\", %d) returns", s, maxLength));
    for (int i = 0; i < u.length; i++) {
      System.err.println(String.format("  %d:%s", i, u[i]));
    }

    // 6. remove(String, String)
    s = "123,456.7890";
    t = ",";
    // Every comma is dropped, giving "123456.7890".
    String r = KStrings.remove(s, t);
    System.err.println(String.format("KStrings.remove(\"%s\",\"%s\") returns \"%s\".", s, t, r));
  } // exampleOfKStrings

  private void exampleOfKStringTokenizer(String str, String delim, String quote) {

    List<String> list = new LinkedList<>();
    // Drains the tokenizer into a list first so the count can be logged before the tokens.
    KStringTokenizer stknz = new KStringTokenizer(str, delim, quote);
    while (stknz.hasMoreTokens()) {
      String tkn = stknz.nextToken();
      list.add(tkn);
    }

    Logger.logger.info(String.format("Input string is \"%s\".", str));
    Logger.logger.info(String.format("Delimiters are \"%s\".", delim));
    Logger.logger.info(String.format("Quote chars are \"%s\".", quote));
    Logger.logger.info(String.format("The number of tokens is %d.", list.size()));
    int i = 0;
    for (String s : list) {
      Logger.logger.info(String.format("index=%d,token=%s", i++, s));
    }
  } // exampleOfKStringTokenizer

  private void exampleOfKStringTokenizer0() {
    // Quoted text keeps its commas and the escaped comma is literal, so this yields "a",
    // "bcd,,e,fg" and ","; the final comma ends the last token without adding an empty one.
    String str   = "a,bc'd,,e,'fg,\\,,";
    String delim = ",";
    String quote = "\'\"";
    exampleOfKStringTokenizer(str, delim, quote);
  }

  private void exampleOfKStringTokenizer1() {
    String str   = "a,b,c";
    String delim = ",";
    String quote = "\'\"";
    exampleOfKStringTokenizer(str, delim, quote);
  }

  private void exampleOfKStringTokenizer2() {
    String str   = "a,,c";
    String delim = ",";
    String quote = "\'\"";
    exampleOfKStringTokenizer(str, delim, quote);
  }

  private void exampleOfKStringTokenizer3() {
    // A lone delimiter gives exactly one empty token.
    String str   = ",";
    String delim = ",";
    String quote = "\'\"";
    exampleOfKStringTokenizer(str, delim, quote);
  }

  private void exampleOfKStringTokenizer4() {
    // Empty input gives zero tokens, since hasMoreTokens is false at once.
    String str   = "";
    String delim = ",";
    String quote = "\'\"";
    exampleOfKStringTokenizer(str, delim, quote);
  }

  public void go() {
    exampleOfDateStream();
    exampleOfKStrings();
    exampleOfKStringTokenizer0();
    exampleOfKStringTokenizer1();
    exampleOfKStringTokenizer2();
    exampleOfKStringTokenizer3();
    exampleOfKStringTokenizer4();
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String[] args) {
    Examples examples = new Examples();
    try {
      examples.go();
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace();
    }
  } // main
} // class Examples
