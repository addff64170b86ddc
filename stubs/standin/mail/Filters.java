/*
 * Part of the mail stand-in (see MailServer; not part of the product): applies an account's filter
 * list, filters.txt, as the client uploads it with XSET FILTER, one "TYPE M caption" a line, the
 * caption an encoded word "=?utf-8?B?...?=". TYPE ADDR matches the sender, SUBJ the subject; M N
 * matches the sender's name, I the sender's address (for SUBJ both match the subject). A mail that
 * any rule matches (contains the caption, case ignored) is filtered out: STAT and UIDL leave it out.
 */
package standin.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

final class Filters {
    private Filters() {
    }

    static boolean filtered(File box, File mail) throws IOException {
        List<String> rules = MailServer.lines(new File(box, "filters.txt"));
        if (rules.isEmpty()) {
            return false;
        }
        Mime m = Mime.parse(MailServer.lines(mail));
        String from = m.header("From");
        int open = from.indexOf('<');
        for (String rule : rules) {
            String[] w = rule.trim().split(" ", 3);
            if (w.length < 3) {
                continue;
            }
            String field = w[0].equalsIgnoreCase("SUBJ") ? m.header("Subject")
                    : w[1].equalsIgnoreCase("N") ? (open < 0 ? "" : from.substring(0, open))
                    : from.substring(open + 1);
            if (field.toLowerCase().contains(caption(w[2]).toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static String caption(String word) {
        int b = word.toUpperCase().indexOf("?B?");
        if (!word.startsWith("=?") || b < 0 || !word.endsWith("?=")) {
            return word.trim();
        }
        return new String(Base64.getMimeDecoder().decode(word.substring(b + 3, word.length() - 2)), StandardCharsets.UTF_8).trim();
    }
}
