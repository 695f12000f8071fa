import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public final class StringUtil {

    /** Replacement table for HTML entities. */
    private static Hashtable entities;
    static {
        String charDataEncoding =
                "04020403201A0453201E20262020202120AC203004092039040A040C040B040F045220182019201C201D202220132014212200980459203A045A045C045B045F00A0040E045E040800A4049000A600A7040100A9040400AB00AC00AD00AE040700B000B104060456049100B500B600B704512116045400BB0458040504550457";
        int[] intArray = new int[charDataEncoding.length() >> 2];
        int i;
        for (i = 0; i < intArray.length; i++) {
            intArray[i] =
                    Integer.parseInt(charDataEncoding.substring(i << 2, (i << 2) + 4), 16);
        }
        entities = new Hashtable();
        entities.put("&lt;", "<");
        entities.put("&gt;", ">");
        entities.put("&amp;", "&");
    }

    private static String decodeBytes(byte[] b, String enc) throws UnsupportedEncodingException {

        if (b == null) {
            return null;
        }

        // Decoding never produces more bytes than the input has.
        byte[] tmp = new byte[b.length];
        int tmpPos = 0;

        try {
            for (int i = 0; i < b.length; i++) {
                switch (b[i]) {
                case '+':
                    tmp[tmpPos++] = ' ';
                    break;
                case '%':
                    tmp[tmpPos++] =
                            (byte) ((Character.digit((char) b[++i], 16) << 4) + Character.digit((char) b[++i], 16));
                    break;
                default:
                    tmp[tmpPos++] = b[i];
                    break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // encoding not exactly prepared for illegal strings.
            throw new IllegalArgumentException("Malformed UTF-8 string?");
        }

        try {
            return new String(tmp, 0, tmpPos, enc);
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedEncodingException("UTF-8 encoding not supported on this platform");
        }
    }

    public static String urlEncode(String s) {

        if (s == null) {
            return "";
        }

        try {
            byte[] bytes = s.getBytes("UTF-8");
            StringBuffer sb = new StringBuffer(bytes.length << 1);

            for (int i = 0; i < bytes.length; ++i) {
                char c = (char) bytes[i];
                switch (c) {
                case ' ':
                    sb.append('+');
                    break;
                case '.':
                case '-':
                case '*':
                case '_':
                case '/':
                    sb.append(c);
                    break;
                default:

                    if (c >= 0x61 && c <= 0x7a || c >= 0x41 && c <= 0x5a || c >= 0x30 && c <= 0x39) {
                        sb.append(c);
                    } else {
                        sb.append('%');
                        sb.append("0123456789ABCDEF".charAt((c & 0xF0) >> 4));
                        sb.append("0123456789ABCDEF".charAt((c & 0x0F)));
                    }
                    break;
                }
            }

            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(new Exception("UTF-8 not supported!?!"));
        }
    }

    public static String urlDecode(String s) {

        if (s == null) {
            return null;
        }

        try {
            return decodeBytes(s.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(new Exception("UTF-8 or ISO-8859-1 not supported!?!"));
        }
    }

    public static void sortByCollation(Vector vec) {
        int j = 0;

        String[] lines = new String[vec.size()];
        vec.copyInto(lines);

        for (int i = 0; i < lines.length - 1; i++) {
            for (j = 0; j < lines.length - i - 1; j++) {
                String s1 = lines[j];
                String s2 = lines[j + 1];

                int comparison = 0;

                String lowerStringA = toLowerCaseString(s1);
                String lowerStringB = toLowerCaseString(s2);

                if (lowerStringA != null && lowerStringB != null) {

                    if (comparison == 0) {
                        if (!isDirectoryPath(lowerStringA) && isDirectoryPath(lowerStringB)) {
                            comparison = 1;
                        } else if (isDirectoryPath(lowerStringA) && !isDirectoryPath(lowerStringB)) {
                            comparison = -1;
                        }
                    }

                    String aw = stripTrailingSlash(lowerStringA);
                    String bw = stripTrailingSlash(lowerStringB);

                    int k = 0;
                    int l = 0;
                    while (comparison == 0) {
                        // One of the strings is used up: the shorter one goes first.
                        if (k >= aw.length() || l >= bw.length()) {
                            comparison = aw.length() - bw.length();
                            break;
                        }

                        String aNextChunk = nextRun(aw, aw.length(), k);
                        k += aNextChunk.length();
                        String bNextChunk = nextRun(bw, bw.length(), l);
                        l += bNextChunk.length();
                        if (isDigitChar(aNextChunk.charAt(0)) && isDigitChar(bNextChunk.charAt(0))) {
                            comparison = aNextChunk.length() - bNextChunk.length();
                            if (comparison == 0) {
                                for (int a = 0; a < aNextChunk.length(); a++) {
                                    comparison = aNextChunk.charAt(a) - bNextChunk.charAt(a);

                                    if (comparison != 0) {
                                        break;
                                    }

                                }
                            }

                        } else {
                            // Ok, this comparison needs to be letter aware.
                            int minLen =
                                    MathUtils.min(aNextChunk.length(), bNextChunk.length());

                            for (int c = 0; c < minLen; c++) {
                                char lowerC1 = aNextChunk.charAt(c);
                                char lowerC2 = bNextChunk.charAt(c);

                                // Treat Cyrillic 'ё' as 'е'.
                                if (lowerC1 == '\u0451' && lowerC2 != '\u0435') {
                                    lowerC1 = '\u0435';
                                }

                                if (lowerC2 == '\u0451' && lowerC1 != '\u0435') {
                                    lowerC2 = '\u0435';
                                }

                                if (lowerC1 > lowerC2) {
                                    comparison = 1;
                                    break;
                                } else if (lowerC1 < lowerC2) {
                                    comparison = -1;
                                    break;
                                }
                            }
                            if (comparison == 0) {
                                comparison = aNextChunk.length() - bNextChunk.length();
                            }
                        }

                        if (comparison != 0) {
                            break;
                        }
                    }

                    // Clamp the comparison to -1..1.
                    comparison = MathUtils.max(MathUtils.min(comparison, 1), -1);
                }
                if (comparison == 1) {
                    String tmp = lines[j];
                    lines[j] = lines[j + 1];
                    lines[j + 1] = tmp;
                }
            }
        }

        for (int i = lines.length - 1; i >= 0; i--) {
            vec.setElementAt(lines[i], i);
            lines[i] = null;
        }
    }

    private static boolean isDigitChar(char c) {
        return c >= 0x30 && c <= 0x39;
    }

    private static String nextRun(String a, int aLen, int index) {
        char firstChar = a.charAt(index);
        StringBuffer chunk = new StringBuffer();
        chunk.append(firstChar);
        index++;

        if (isDigitChar(firstChar)) {
            while (index < aLen) {
                char nextChar = a.charAt(index);

                if (!isDigitChar(nextChar)) {
                    break;
                }

                chunk.append(nextChar);
                index++;
            }
        } else {
            while (index < aLen) {
                char nextChar = a.charAt(index);

                if (isDigitChar(nextChar)) {
                    break;
                }

                chunk.append(nextChar);
                index++;
            }
        }

        return chunk.toString();
    }

    private static boolean isDirectoryPath(String path) {
        path = nullToEmpty(path);
        return path.length() > 0 && path.charAt(path.length() - 1) == '/';
    }

    public static boolean startsWithPrefix(String haystack, String prefix) {
        return haystack != null && haystack.startsWith(prefix);
    }

    /////////////////////////////////////////////////////////////////////////
    // String helpers ///////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    // Returns string, or empty string if string is null
    public static String nullToEmpty(String str) {
        if (str != null) {
            return str;
        }
        return "";
    }

    // Tests if a string is empty. Null counts as empty.
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // Tests if a string is not empty.
    // (Negation of isEmpty)
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    // returns a string lower-cased
    public static String toLowerCaseString(String value) {
        char[] array = value.toCharArray();

        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = toLowerChar(array[i]);
        }

        return new String(array);
    }

    // Returns a string upper-cased
    public static String toUpperCaseString(String value) {
        char[] valueCharArray = value.toCharArray();
        for (int i = valueCharArray.length - 1; i >= 0; i--) {
            valueCharArray[i] = toUpperChar(valueCharArray[i]);
        }
        return new String(valueCharArray);
    }

    // Does the in-place upper casing
    public static void toUpperChars(char[] charArray) {
        for (int i = charArray.length - 1; i >= 0; i--) {
            charArray[i] = toUpperChar(charArray[i]);
        }
    }

    // Lower-cases Latin, Latin-1 and Cyrillic letters directly; other
    // characters go through Character.toLowerCase.
    public static char toLowerChar(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= '\u00c0' && c <= '\u00d6') || (c >= '\u00D8' && c <= '\u00de') || (c >= '\u0400' && c <= '\u042f')) {
            if (c <= 'Z' || (c >= '\u0410' && c <= '\u042f')) {
                c += 'a' - 'A';
            } else if (c < '\u0400') {
                c += '\u00e0' - '\u00C0';
            } else {
                c += '\u0450' - '\u0400';
            }
        } else {
            c = Character.toLowerCase(c);
        }

        return c;
    }

    // Upper-cases Latin, Latin-1 and Cyrillic letters directly; other
    // characters go through Character.toUpperCase.
    public static char toUpperChar(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= '\u00e0' && c <= '\u00f6') || (c >= '\u00f8' && c <= '\u00fe') || (c >= '\u0430' && c <= '\u045f')) {
            if (c <= 'z' || (c >= '\u0430' && c <= '\u044f')) {
                c -= 'a' - 'A';
            } else if (c > '\u042f') {
                c -= '\u0450' - '\u0400';
            } else {
                c -= '\u00e0' - '\u00C0';
            }
        } else {
            c = Character.toUpperCase(c);
        }

        return c;
    }

    // Removes a trailing '/' if present.
    private static String stripTrailingSlash(String path) {
        if (isDirectoryPath(path)) {
            return path.substring(0, path.length() - 1);
        }

        return path;
    }

    private static void appendNonEmpty(StringBuffer sb, String part) {
        if (!isEmpty(part)) {
            sb.append(part);
        }
    }

    public static String concat(String part1, String part2) {
        StringBuffer sb = new StringBuffer();
        appendNonEmpty(sb, part1);
        appendNonEmpty(sb, part2);
        return sb.toString();
    }

    /** Pads text on the right with fill up to length chars. */
    public static String pad(String text, int length, char fill) {
        StringBuffer sb = new StringBuffer(text);
        while (sb.length() < length) {
            sb.append(fill);
        }
        return sb.toString();
    }

    // Concatenates 3 strings
    public static String concat3(String part1, String part2, String part3) {
        StringBuffer sb = new StringBuffer();
        appendNonEmpty(sb, part1);
        appendNonEmpty(sb, part2);
        appendNonEmpty(sb, part3);
        return sb.toString();
    }

    public static String toHex(byte[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            String s = concat("0", Integer.toHexString(array[i]).toLowerCase());

            sb.append(s.substring(s.length() - 2));
        }

        return sb.toString();
    }

    public static String[] split(String string, int elementCount, char splitChar) {
        if (string == null) {
            return null;
        }

        Vector elements = new Vector();
        StringBuffer buffer = new StringBuffer(0);
        int size = 0;
        int length = string.length();

        for (int i = 0; i < length; i++) {
            if (string.charAt(i) == splitChar) {
                elements.insertElementAt(buffer.toString(), size++);
                buffer.setLength(0);
            } else {
                buffer.append(string.charAt(i));
            }

            // Add the trailing segment when the string doesn't end with splitChar
            if (string.charAt(i) != splitChar && i == length - 1) {
                elements.insertElementAt(buffer.toString(), size++);
            }
        }

        String[] splitEl =
                new String[elementCount != 0 ? MathUtils.max(elementCount, elements.size()) : elements.size()];
        elements.copyInto(splitEl);
        return splitEl;
    }

    public static boolean equalsIgnoreCase(String originalString, String destString) {
        if (destString == null || destString.length() != originalString.length() || !originalString.regionMatches(true, 0, destString, 0, originalString.length())) {
            return false;
        }
        return true;
    }

    /**
     * Encodes chars as UTF-8 into data, starting at the beginning of both arrays,
     * or only counts the bytes when justCount is set. Returns the number of bytes.
     */
    private static int encodeUtf8(char[] chars, int offset, int inputLength, byte[] data, int offset2, boolean justCount) {
        final int lastOffset = 0 + inputLength;
        int offset3 = 0;
        int index = 0;

        char c;

        while (index < lastOffset) {
            c = chars[index];

            if (c <= 0x7F) {
                if (justCount) {
                    ++offset3;
                    ++index;
                } else {
                    data[offset3++] = (byte) c;
                    ++index;
                }
            } else if (c > 0x7FF) {
                if (justCount) {
                    offset3 += 3;
                    ++index;
                } else {
                    data[offset3++] = (byte) (0xE0 | (c >> 12) & 0xF);
                    data[offset3++] = (byte) (0x80 | (c >> 6) & 0x3F);
                    data[offset3++] = (byte) (0x80 | c & 0x3F);
                    ++index;
                }
            } else {
                if (justCount) {
                    offset3 += 2;
                    ++index;
                } else {
                    data[offset3++] = (byte) (0xC0 | (c >> 6) & 0x1F);
                    data[offset3++] = (byte) (0x80 | c & 0x3F);
                    ++index;
                }
            }
        }

        return offset3;
    }

    /*
     * Decodes up to inputLength UTF-8 bytes from the start of utf8 into chars.
     * Stops at the first malformed sequence and returns the number of chars written.
     */
    public static int decodeUtf8(byte[] utf8, int offset, int inputLength, char[] chars) {
        int readPosition = 0;
        int endReadPosition = inputLength;
        int writePosition = 0;
        int endWritePosition = chars.length;

        while (readPosition < endReadPosition && writePosition < endWritePosition) {
            final int b = utf8[readPosition] & 0xFF;
            switch (b >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx
                ++readPosition;
                chars[writePosition++] = (char) b;
                break;

            case 12:
            case 13:
                // 110x xxxx 10xx xxxx
                readPosition += 2;
                if (readPosition > endReadPosition) {
                    return writePosition;
                }

                final int b2 = utf8[readPosition - 1];
                if ((b2 & 0xC0) != 0x80) {
                    return writePosition;
                }

                chars[writePosition++] = (char) (((b & 0x1F) << 6) | (b2 & 0x3F));
                break;

            case 14:
                // 1110 xxxx 10xx xxxx 10xx xxxx
                readPosition += 3;
                if (readPosition > endReadPosition) {
                    return writePosition;
                }

                final int b3 = utf8[readPosition - 2];
                final int b4 = utf8[readPosition - 1];

                if ((b3 & 0xC0) != 0x80 || (b4 & 0xC0) != 0x80) {
                    return writePosition;
                }

                chars[writePosition++] = (char) (((b & 0x0F) << 12) | ((b3 & 0x3F) << 6) | (b4 & 0x3F));
                break;

            default:
                // 10xx xxxx, 1111 xxxx
                return writePosition;
            }
        }

        return writePosition;
    }

    public static byte[] toUtf8Bytes(String value) {
        char[] chars1 = value.toCharArray();
        byte[] o1 = new byte[encodeUtf8(chars1, 0, chars1.length, null, 0, true)];
        encodeUtf8(chars1, 0, chars1.length, o1, 0, false);
        return o1;
    }

    // Appends a name/value parameter to a string buffer.
    public static void appendParam(StringBuffer buf, String key, String val, boolean first) {
        if (key == null || key.length() == 0 || val == null) {
            return;
        }

        if (!first || buf.length() != 0) {
            buf.append("&");
        }

        appendEscaped(buf, key);
        buf.append("=");
        appendEscaped(buf, val);
    }

    // Escapes '\0', '%', '&' and '=' as %xx.
    private static void appendEscaped(StringBuffer buf, String str) {
        buf.ensureCapacity(buf.length() + str.length());

        for (int i = 0; i < str.length();) {
            char c = str.charAt(i);

            switch (c) {
            case '\u0000':
                buf.append("%00");
                i++;
                break;
            case '%':
            case '=':
            case '&':
                buf.append("%").append(Integer.toString(c, 16));
                i++;
                break;
            default:
                buf.append(c);
                i++;
            }
        }
    }

    public static int parseIntOr(String str, int defaultVal) {
        try {
            return Integer.parseInt(str);
        } catch (Throwable e) {
            return defaultVal;
        }
    }

    private static long parseLongOr(String str, long defaultVal) {
        try {
            return Long.parseLong(str);
        } catch (Throwable e) {
            return defaultVal;
        }
    }

    public static long parseLongOrMinusOne(String str) {
        return parseLongOr(str, -1);
    }

    // Handles decimal numbers and hex numbers prefixed with 0x or #.
    // Returns defaultVal for empty or unparsable input.
    public static int parseNumber(String str, int defaultVal) {
        if (isEmpty(str)) {
            return defaultVal;
        }

        boolean isHex;
        int num = 0;

        if (str.startsWith("0x")) {
            str = str.substring(2);
            isHex = true;
        } else if (str.startsWith("#")) {
            str = str.substring(1);
            isHex = true;
        } else {
            isHex = false;
        }

        try {
            if (!isHex) {
                num = Integer.parseInt(str);
            } else {
                // Parsed as a long so that values like FF00FF00 still fit.
                num = (int) Long.parseLong(str, 16);
            }
        } catch (Exception e) {
            num = defaultVal;
        }

        return num;
    }

    public static int parseSuffixInt(String padCss) {
        try {
            String suffix = padCss.substring(10, padCss.length());
            return Integer.parseInt(suffix);
        } catch (Exception e) {
            return -1;
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
