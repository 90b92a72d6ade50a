package app.validation;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A regular expression that hands back its groups when a whole value matches it. */
public class RegexMatcher implements Serializable {
    private final Pattern pattern;

    public RegexMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** The groups of a full match in order, or null when value is null or does not match. */
    public String[] matchGroups(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }
}
