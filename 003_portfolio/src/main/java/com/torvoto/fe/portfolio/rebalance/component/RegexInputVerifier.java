/*
 * Checks that a JTextField's whole text matches a regular expression compiled once at
 * construction. Focus stays in the field until the text matches.
 */
package com.torvoto.fe.portfolio.rebalance.component;

import com.torvoto.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class RegexInputVerifier extends InputVerifier {

    private Pattern pattern;

    public RegexInputVerifier(String regex) {
        super();
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean shouldYieldFocus(JComponent input) {
        // Focus may leave only when verify passes; no reformatting or other side effect happens
        // here.
        boolean rv = verify(input);
        return rv;
    }

    @Override
    public boolean verify(JComponent input) {
        boolean rv;
        if (input instanceof JTextField) {
            JTextField tf = (JTextField) input;
            String txt = tf.getText();
            Matcher m = pattern.matcher(txt);
            // matches requires the entire text to fit the pattern, not just a part of it. Any
            // component that is not a JTextField fails.
            rv = m.matches();
            Logger.logger.debug(String.format("pattern=%s,input=%s,matches=%s", pattern.pattern(), txt, rv));
        } else {
            rv = false;
        }
        return rv;
    }

}
