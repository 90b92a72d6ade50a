/*
 * Tests whether a string is an IPv4 dotted quad or an IPv6 address. isValidIp tries IPv4 first and
 * then falls back to IPv6. An IPv6 address may end in a dotted quad, which isValidIpv4 checks. The
 * only state is the four-group pattern built in the constructor, and getInstance exposes one
 * shared instance.
 */
package app.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class IpAddressValidator implements Serializable {

    private final RegexMatcher ipv4Pattern;

    private static final IpAddressValidator INSTANCE = new IpAddressValidator();

    public IpAddressValidator() {
        this.ipv4Pattern = new RegexMatcher("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
    }

    public static IpAddressValidator getInstance() {
        return INSTANCE;
    }

    public boolean isValidIp(String ip) {
        return isValidIpv4(ip) || isValidIpv6(ip);
    }

    public boolean isValidIpv4(String ip) {
        // A null result means the four-group pattern did not match.
        String[] groups = ipv4Pattern.matchGroups(ip);

        if (groups == null) {
            return false;
        }

        for (int index = 0; index < groups.length; index++) {
            String group = groups[index];

            if (group == null || group.length() == 0) {
                return false;
            }

            int octet;

            try {
                octet = Integer.parseInt(group);
            } catch (NumberFormatException ex) {
                return false;
            }

            // Each octet must be at most 255 and carry no leading zero, so 256 and 01 both fail.
            if (octet > 255) {
                return false;
            }

            if (group.length() > 1 && group.startsWith("0")) {
                return false;
            }
        }

        return true;
    }

    public boolean isValidIpv6(String ip) {
        boolean doubleColon = ip.contains("::");

        // More than one "::" fails, including ":::", where the two matches overlap.
        if (doubleColon && ip.indexOf("::") != ip.lastIndexOf("::")) {
            return false;
        }

        // A single leading or trailing colon fails; a doubled one is the compression.
        if ((ip.startsWith(":") && !ip.startsWith("::")) ||
                (ip.endsWith(":") && !ip.endsWith("::"))) {
            return false;
        }

        // String.split drops trailing empty strings, so the fix-ups below leave one empty group
        // for the compression: "::1" gives two leading empties, trimmed to one, and "::" gives
        // none, so one is added.
        String[] groups = ip.split(":");

        if (doubleColon) {
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(groups));
            if (ip.endsWith("::")) {
                list.add("");
            } else if (ip.startsWith("::") && !list.isEmpty()) {
                list.remove(0);
            }
            groups = list.toArray(new String[list.size()]);
        }

        if (groups.length > 8) {
            return false;
        }

        int groupCount = 0;
        int zeroPattern = 0;

        for (int index = 0; index < groups.length; index++) {
            String group = groups[index];

            // an empty group stands for the "::" compression and is not parsed
            if (group.length() == 0) {
                zeroPattern++;

                // A second empty group in a row would stand for another compression.
                if (zeroPattern > 1) {
                    return false;
                }

                groupCount++;
                continue;
            }

            zeroPattern = 0;

            groupCount++;

            if (index == groups.length - 1 && group.contains(".")) {
                if (!isValidIpv4(group)) {
                    return false;
                }

                groupCount++;
                continue;
            }

            if (group.length() > 4) {
                return false;
            }

            try {
                // Groups are parsed as hex; a minus sign, as in -1, parses and then fails the
                // lower bound.
                int value = Integer.parseInt(group, 16);

                if (value < 0 || value > 0xFFFF) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }

        // Without "::", exactly eight groups are needed, so 1:2:3:4:5:6:7 fails with seven; with
        // "::", eight or fewer are enough.
        return groupCount <= 8 && (groupCount >= 8 || doubleColon);
    }

}
