/*
 * Turns a free-form list of mail addresses into one normalized string. normalizeAddresses walks
 * the text with parseAt, which passes the rest of the string to parseEntry. Each parseEntry call
 * adds at most one entry to a shared Vector and returns how far to advance. parseEntry tracks
 * quote and angle-bracket positions so that separators inside them do not split an entry, then
 * formats the name with stripSpecial and the address with cleanAddress. joinEntries puts a ';'
 * after every collected entry.
 */
package unnamed;

import java.util.Vector;

public final class AddressParser {
    public final static String normalizeAddresses(String unformedAddrs) {
        Vector vecAddrs = new Vector();

        // Each pass moves pos on by whatever parseAt returns for the text from pos.
        // A step that is not positive (nothing left to parse, or no entry built) ends the loop.
        for (int pos = 0, step; pos < unformedAddrs.length(); pos += step) {
            if ((step = parseAt(unformedAddrs, pos, vecAddrs, true)) <= 0)
                break;
        }

        String result = joinEntries(vecAddrs);
        vecAddrs.removeAllElements();
        return result;
    }

    /**
     * Reads one entry from the start of s and appends it to vecAddrSets. On success it returns the
     * characters consumed: one past the separator, or the length at end of text. It returns -9 for
     * blank input or an unusable trailing entry, and -1 - currpos when no entry was built. dq1/dq2
     * hold the opening and closing quote positions and tstart/tend the '<' and '>' positions, with
     * -1 meaning not seen.
     */
    public final static int parseEntry(String s, Vector vecAddrSets, boolean strict) {
        String toApp = "";
        if (s == null || s.trim().equals(""))
            return -9;
        String addr = "";
        int currpos = 0;
        int slen = 0;
        int dq1 = -1;
        int dq2 = -1;
        int tstart = -1;
        int tend = -1;
        boolean success = false;
        slen = s.length();
        currpos = 0;
        // Leading spaces, ';' and ',' are skipped, so empty slots such as ',,' between entries are
        // ignored.
        while (currpos < s.length() && (s.charAt(currpos) == ' ' || s.charAt(currpos) == ';' || s.charAt(currpos) == ','))
            currpos++;
        if (currpos >= slen) {
            return -9;
        }
        int firstchar = currpos;
        if (s.charAt(currpos) == '"') {
            currpos++;
            dq1 = firstchar;
        } else if (s.charAt(currpos) == '<') {
            currpos++;
            tstart = firstchar;
        }

        // scan up to the next separator that is not inside quotes or angle brackets
        while (currpos < slen
                && ((s.charAt(currpos) != ',' && s.charAt(currpos) != ';') || dq2 < dq1 || tend < tstart)) {
            // An open quote (dq2 < dq1) or an open bracket (tend < tstart) keeps the loop going
            // past ',' and ';'. A '<' counts only outside an open quote. Any non-space character
            // after a closed <...> drops the bracket pair, so '<a@b> x' is later read as plain
            // text.
            if (s.charAt(currpos) == '"') {
                if (dq1 >= 0 && dq2 < 0)
                    dq2 = currpos;
            } else if (s.charAt(currpos) == '<') {
                if (dq1 == -1) {
                    tstart = currpos;
                } else if (dq2 > dq1) {
                    tstart = currpos;
                }
            } else if (s.charAt(currpos) == '>') {
                if (tstart >= 0)
                    tend = currpos;
            } else if (tend > tstart && s.charAt(currpos) != ' ') {
                tstart = -1;
                tend = -1;
            }
            currpos++;
        }
        // unquoted text before the <address> is taken as the name part
        if (tend > tstart && dq1 == dq2) {
            if (tstart > firstchar) {
                dq1 = firstchar;
                dq2 = tstart;
            }
        }
        if (currpos >= slen) {
            if (dq1 == dq2 && tstart == tend) {
                addr = s.substring(firstchar);
                if (addr.length() <= 0) {
                    return -9;
                }
                addr = MailUtils.decodeMimeWords(addr);
                addr = cleanAddress(addr, false);
                vecAddrSets.addElement(addr);
                return currpos;
            }
            // An unclosed quote or bracket at the end: without strict the entry is dropped. With
            // strict, only text from an opening quote is kept, with special characters stripped
            // and no angle brackets added.
            if (dq1 > dq2 || tstart > tend) {
                if (!strict) {
                    return -9;
                }
                if (dq1 >= 0 && dq1 < slen) {
                    addr = s.substring(dq1);
                    if (addr.length() <= 0) {
                        return -9;
                    }
                    addr = MailUtils.decodeMimeWords(addr);
                    addr = stripSpecial(addr);
                    vecAddrSets.addElement(addr);
                    return currpos;
                }
                return -9;
            }
        }
        success = false;
        // The name has its quote characters stripped and is quoted again unless it is blank, in
        // which case the address is used alone.
        if (dq1 >= 0 && dq2 >= dq1) {
            addr = s.substring(dq1, dq2);
            addr = MailUtils.decodeMimeWords(addr);
            addr = stripSpecial(addr);
            if (addr.trim().equals("")) {
                toApp = "";
            } else {
                toApp = new StringBuffer().append("\"").append(addr).append("\"").toString();
            }
            success = true;
        }
        if (tstart >= 0) {
            if (tend >= tstart) {
                addr = s.substring(tstart, tend);

                addr = MailUtils.decodeMimeWords(addr);
                addr = cleanAddress(addr, false);
                String addr2 = "";

                if (toApp.trim().equals("")) {
                    addr2 = addr;
                } else {
                    addr2 = new StringBuffer().append(toApp.trim()).append(addr).toString();
                }
                addr = addr2;
                vecAddrSets.addElement(addr);
                success = true;
            }
        } else {
            // A quoted name with no <address> sets success without adding anything, so it is
            // consumed and skipped.
            if (dq1 == -1) {
                addr = s.substring(firstchar, currpos);
                addr = MailUtils.decodeMimeWords(addr);
                addr = cleanAddress(addr, false);
                String addr2 = "";

                if (toApp.trim().equals("")) {
                    addr2 = addr;
                } else {
                    addr2 = new StringBuffer().append(toApp.trim()).append(addr).toString();
                }
                addr = addr2;
                vecAddrSets.addElement(addr);
                success = true;
            }
        }
        if (success) {
            return currpos + 1;
        } else {
            return -1 - currpos;
        }
    }

    /**
     * Drops ',' and ';' except as the last character, along with quotes, backslashes, angle
     * brackets, tabs, CR and LF. It then wraps a non-empty result in <> unless nosparens is set,
     * e.g. 'a,b@c' becomes '<ab@c>'.
     */
    public final static String cleanAddress(String addr, boolean nosparens) {
        String result = "";
        addr = addr.trim();
        StringBuffer sb = new StringBuffer();
        int i;
        int slen = addr.length();
        for (i = 0; i < slen; i++) {
            if (!((addr.charAt(i) == ',' || addr.charAt(i) == ';') && i != addr.length() - 1)) {
                if (!(addr.charAt(i) == '<'
                        || addr.charAt(i) == '>' || addr.charAt(i) == '"' || addr.charAt(i) == '\\' || addr.charAt(i) == '\n' || addr.charAt(i) == '\r' || addr.charAt(i) == '\t')) {
                    sb.append(addr.charAt(i));
                }
            }
        }
        result = sb.toString();
        int len = result.length();
        if (nosparens || len <= 0)
            return result;
        return new StringBuffer().append("<").append(result).append(">").toString();
    }

    /**
     * Uses the same filter as cleanAddress but keeps ',' and ';' and adds no brackets.
     */
    public final static String stripSpecial(String s) {
        StringBuffer sb = new StringBuffer();
        s = s.trim();
        int slen = s.length();
        int i;
        for (i = 0; i < slen; i++) {
            if (!(s.charAt(i) == '"' || s.charAt(i) == '\\' || s.charAt(i) == '<' || s.charAt(i) == '>' || s.charAt(i) == '\n' || s.charAt(i) == '\r' || s.charAt(i) == '\t'))
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    public final static int parseAt(String s, int startpos, Vector addrs, boolean strict) {
        String s1;

        // A start outside the string returns the full length, which ends the caller's loop.
        // Otherwise the returned step is relative to startpos.
        if (startpos < 0 || startpos >= s.length()) {
            return s.length();
        } else {
            s1 = s.substring(startpos);
        }
        return parseEntry(s1, addrs, strict);
    }

    public final static String joinEntries(Vector vecAdds) {
        String toRet = "";
        // Each element is trimmed and followed by ';', so any non-empty result ends with ';'.
        if (vecAdds == null || vecAdds.size() == 0)
            return "";
        int vecsize = vecAdds.size();
        int i;
        for (i = 0; i < vecsize; i++) {
            Object o = vecAdds.elementAt(i);
            String toApp = o.toString().trim();
            toRet = new StringBuffer().append(toRet).append(toApp).append(";").toString();
        }
        return toRet;
    }
}
