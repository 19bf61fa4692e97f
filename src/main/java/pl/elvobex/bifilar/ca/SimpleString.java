/*
 * A growable byte-buffer string: bytes live in value, and count marks how much of it is in use, so
 * capacity can be larger than length. Text becomes bytes through getStringBytes using charset_name
 * and turns back into text in toString; the char overloads simply cast to or from a byte. Mutators
 * change the buffer in place and return this for chaining, growing it through growBy, which
 * doubles capacity. Search, compare and copy methods work on the first count bytes, and the
 * Boyer-Moore-style indexOf reuses a skip table held in a field. A main method runs self-checks
 * and timing comparisons against String and StringBuilder.
 */
package pl.elvobex.bifilar.ca;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Comparable<Object> lets compareTo take either a SimpleString or a String. equals and hashCode
 * both look at the used bytes only, so two buffers with different spare capacity still compare
 * equal.
 */
public final class SimpleString implements Serializable, Comparable<Object>, Cloneable {
    private static final long serialVersionUID = 3581656219289720766L;

    /**
     * Package-visible and not final, so getStringBytes and toString() follow whatever it is set
     * to. If the name is unsupported, getStringBytes falls back to the platform default, while
     * toString() returns an empty string.
     */
    static String charset_name = "utf8";

    /**
     * Capacity of the no-arg constructor and the floor growBy doubles from; without it a
     * zero-length buffer would double 0 forever.
     */
    private final static int MIN_ALLOC = 16;

    /**
     * Bytes at index count and above are spare capacity and may still hold old data after deletes,
     * clear or shortening.
     */
    private byte[] value;
    /**
     * Number of used bytes; reads, searches and comparisons stop here rather than at value.length.
     */
    private int count = 0;

    /**
     * Built from the platform line.separator property; appendln does not use it and writes CR LF
     * instead.
     */
    public final static SimpleString endl = new SimpleString(System.getProperties().getProperty("line.separator"));

    public SimpleString() {
        value = new byte[MIN_ALLOC];
    }

    /**
     * Allocates exactly length bytes, so the copy has no spare room and its first append
     * reallocates.
     */
    public SimpleString(SimpleString s) {
        count = s.length();
        value = new byte[s.length()];
        System.arraycopy(s.value, 0, value, 0, s.length());
    }

    /**
     * Copies the array, so later changes to arr do not reach this string.
     */
    public SimpleString(byte[] arr) {
        count = arr.length;
        value = new byte[arr.length];
        System.arraycopy(arr, 0, value, 0, arr.length);
    }

    /**
     * Copies the first cnt bytes; a cnt above arr.length makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    public SimpleString(byte[] arr, int cnt) {
        count = cnt;
        value = new byte[cnt];
        System.arraycopy(arr, 0, value, 0, cnt);
    }

    /**
     * Argument order is count before start; the bytes copied are arr[start] up to
     * arr[start+cnt-1].
     */
    public SimpleString(byte[] arr, int cnt, int start) {
        count = cnt;
        value = new byte[cnt];
        System.arraycopy(arr, start, value, 0, cnt);
    }

    /**
     * If charset_name is unsupported, the platform default charset is used instead, so the byte
     * length of a string can differ from its length() for non-ASCII characters.
     */
    static byte[] getStringBytes(String s) {
        byte[] result;
        try {
            result = s.getBytes(charset_name);
        } catch (UnsupportedEncodingException e) {
            result = s.getBytes();
        }
        return result;
    }

    public SimpleString(String s) {
        this(getStringBytes(s));
    }

    /**
     * Gives size bytes of capacity with length zero; size 0 is allowed because growBy raises it to
     * MIN_ALLOC on the first growth.
     */
    public SimpleString(int size) {
        value = new byte[size];
    }

    /**
     * size is only the starting capacity; append grows past it when the text needs more.
     */
    public SimpleString(String s, int size) {
        this(size);
        append(s);
    }

    /**
     * Makes room for cnt more bytes past count by doubling from the current capacity, starting no
     * lower than MIN_ALLOC. Example: capacity 16, count 10, cnt 30 needs 40, so 16 becomes 32 and
     * then 64, and the buffer is reallocated once to 64.
     */
    public SimpleString growBy(int cnt) {
        int new_size = value.length;

        if (new_size < MIN_ALLOC) {
            new_size = MIN_ALLOC;
        }

        while (count + cnt > new_size) {
            new_size *= 2;
        }

        if (new_size > value.length) {
            ensureCapacity(new_size);
        }
        return this;
    }

    /**
     * Reallocates to exactly minimumCapacity when that is larger, copying just the used prefix; it
     * never shrinks the buffer.
     */
    public SimpleString ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > value.length) {
            byte[] new_value = new byte[minimumCapacity];
            System.arraycopy(value, 0, new_value, 0, count);
            value = new_value;
        }
        return this;
    }

    public int capacity() {
        return value.length;
    }

    public int length() {
        return count;
    }

    /**
     * The bound is count, not capacity, so byteAt and setByteAt cannot reach the spare bytes.
     */
    private void check_idx(int index) {
        if ((index >= 0) && (index < count)) {
            return;
        }
        throw new StringIndexOutOfBoundsException(index);
    }

    public byte byteAt(int index) {
        check_idx(index);
        return value[index];
    }

    /**
     * The byte is sign-extended by the cast, so bytes 0x80 to 0xFF become chars 0xFF80 to 0xFFFF;
     * no charset decoding happens.
     */
    public char charAt(int index) {
        return (char)byteAt(index);
    }

    public SimpleString setByteAt(int index, byte b) {
        check_idx(index);
        value[index] = b;
        return this;
    }

    /**
     * Only the low 8 bits of ch are stored.
     */
    public SimpleString setCharAt(int index, char ch) {
        return setByteAt(index, (byte)ch);
    }

    public SimpleString append(byte b) {
        // Growing first keeps value[count] inside the array for the write below.
        growBy(1);
        value[count] = b;
        count++;
        return this;
    }

    public SimpleString append(char c) {
        return append((byte)c);
    }

    /**
     * A cnt larger than the bytes available after start is cut down to them; for example, a
     * 10-byte arr with start 4 and cnt 20 copies 6 bytes.
     */
    public SimpleString append(byte[] arr, int cnt, int start) {
        if (cnt < 0) {
            cnt = arr.length - start - 1;
        }
        if (cnt > arr.length - start) {
            cnt = arr.length - start;
        }
        growBy(cnt);
        System.arraycopy(arr, start, value, count, cnt);
        count += cnt;
        return this;
    }

    public SimpleString append(byte[] arr, int cnt) {
        return append(arr, cnt, 0);
    }

    public SimpleString append(byte[] arr) {
        return append(arr, arr.length);
    }

    /**
     * Passes str.count, so the spare capacity of str is not copied.
     */
    public SimpleString append(SimpleString str) {
        return append(str.value, str.count);
    }

    public SimpleString append(SimpleString str, int cnt, int start) {
        // A negative cnt takes everything from start to the end of str.
        if (cnt < 0) {
            cnt = str.length() - start;
        }
        return append(str.value, cnt, start);
    }

    public SimpleString append(SimpleString str, int cnt) {
        if (cnt < 0) {
            cnt = str.length();
        }
        return append(str.value, cnt);
    }

    /**
     * Encodes with getStringBytes, so a single non-ASCII character may add several bytes.
     */
    public SimpleString append(String s) {
        return append(getStringBytes(s));
    }

    public SimpleString append(Object o) {
        return append(o.toString());
    }

    /**
     * Lines always end in CR LF here, whatever the platform separator is.
     */
    public SimpleString appendln(SimpleString s) {
        append(s);
        return appendln();
    }

    public SimpleString appendln(String s) {
        append(getStringBytes(s));
        return appendln();
    }

    public SimpleString appendln(Object o) {
        return appendln(o.toString());
    }

    public SimpleString appendln() {
        append((byte)0x0d);
        return append((byte)0x0a);
    }

    // Start Boyer-Moore like search

    private int MAXCHAR = 256;
    /**
     * Bad-character shift table with one slot per byte value. It is created on the first
     * indexOf(byte[], int, int) and refilled on each call, so the table is state shared by
     * searches on one instance.
     */
    private int[] skip;

    /**
     * Maps a signed byte to a slot: 0 to 127 map to themselves, and -1 to -128 map to 128 to 255
     * (for example -1 gives 1+127 = 128, and -128 gives 255), so all 256 byte values get distinct
     * slots.
     */
    private int getFromByteArr(int[] arr, byte idx) {
        int iidx = (int)idx;
        if (iidx < 0) {
            iidx *= -1;
            iidx += 127;
        }
        return arr[iidx];
    }

    /**
     * Must use the same mapping as getFromByteArr, or shifts would be read from different slots
     * than they were written to.
     */
    private void setInByteArr(int[] arr, byte idx, int value) {
        int iidx = (int)idx;
        if (iidx < 0) {
            iidx *= -1;
            iidx += 127;
        }
        arr[iidx] = value;
    }

    /**
     * Horspool-style search: a window whose last byte sits at text index k is compared right to
     * left, and on a mismatch the window moves by the skip value of the text byte at k. Example:
     * for pattern "abc", every byte gets shift 3, 'a' gets 2 and 'b' gets 1; a 'b' at k moves the
     * window by 1 so the pattern's 'b' lines up with it.
     */
    public int indexOf(byte[] pattern, int fromIndex, int cnt) {
        int i, j;
        int k;

        if (skip == null) {
            skip = new int[MAXCHAR];
        }

        // A negative cnt or one longer than the pattern means the whole pattern, which lets String
        // callers pass -1.
        if ((cnt < 0) || (cnt > pattern.length)) {
            cnt = pattern.length;
        }

        if (fromIndex < 0) {
            return -1;
        }

        // An empty pattern matches at fromIndex, even when fromIndex is past count.
        if (cnt == 0) {
            return fromIndex;
        }

        for (k = 0; k < MAXCHAR; k++) {
            skip[k] = cnt;
        }

        // The last pattern byte is left out so its shift stays cnt; later occurrences overwrite
        // earlier ones, so each byte's shift is the distance from its rightmost occurrence to the
        // pattern's end, and every shift is at least 1.
        for (k = 0; k < cnt - 1; k++) {
            setInByteArr(skip, pattern[k], cnt - k - 1);
        }

        // k is the text index lined up with the pattern's last byte; the loop ends once the window
        // would pass count.
        k = fromIndex + cnt - 1;
        while (k < count) {
            j = cnt - 1;
            i = k;
            while ((j >= 0) && (value[i] == pattern[j])) {
                i--;
                j--;
            }
            // j at -1 means all cnt bytes matched, and i then sits one before the match start.
            if (j == -1) {
                return i + 1;
            }

            k += getFromByteArr(skip, value[k]);
        }
        return -1;
    }

    public int indexOf(byte[] pattern) {
        return indexOf(pattern, 0, pattern.length);
    }

    public int indexOf(String pattern, int fromIndex) {
        return indexOf(getStringBytes(pattern), fromIndex, -1);
    }

    public int indexOf(String pattern) {
        return indexOf(pattern, 0);
    }

    public int indexOf(SimpleString pattern, int fromIndex, int cnt) {
        return indexOf(pattern.value, fromIndex, cnt);
    }

    /**
     * Passes length() so the spare capacity in the pattern's buffer is not treated as pattern
     * bytes.
     */
    public int indexOf(SimpleString pattern, int fromIndex) {
        return indexOf(pattern.value, fromIndex, pattern.length());
    }

    public int indexOf(SimpleString pattern) {
        return indexOf(pattern.value, 0, pattern.length());
    }

    /**
     * Linear scan; a negative fromIndex throws ArrayIndexOutOfBoundsException on value[-1].
     */
    public int indexOf(byte b, int fromIndex) {
        for (int i = fromIndex; i < count; i++) {
            if (value[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(byte b) {
        return indexOf(b, 0);
    }

    /**
     * Only the low 8 bits of chr are compared.
     */
    public int indexOf(char chr, int fromIndex) {
        return indexOf((byte)chr, fromIndex);
    }

    public int indexOf(char chr) {
        return indexOf(chr, 0);
    }

    // Scans backwards for the pattern's last byte, then compares the bytes before it.
    public int lastIndexOf(byte[] pattern, int fromIndex, int cnt) {
        if ((cnt < 0) || (cnt > pattern.length)) {
            cnt = pattern.length;
        }
        // An empty pattern returns fromIndex unchanged.
        if (cnt == 0) {
            return fromIndex;
        }

        // rightIndex is the last start where the whole pattern still fits, and fromIndex is
        // clamped to it. If the pattern is longer than the text, rightIndex is negative, i ends up
        // below min, and the result is -1.
        int rightIndex = count - cnt;
        if (fromIndex < 0) {
            return -1;
        }
        if (fromIndex > rightIndex) {
            fromIndex = rightIndex;
        }

        byte[] text = value;
        int strLastIndex = cnt - 1;
        byte strLastChar = pattern[strLastIndex];
        int min = cnt - 1;
        // i is the text index lined up with the pattern's last byte. Example: text length 10,
        // pattern length 3, fromIndex 9 is clamped to 7, so i = 2 + 7 = 9.
        int i = min + fromIndex;

	      startSearchForLastChar:
        while (true) {
            // Keeping i at or above min leaves room for the rest of the pattern to its left.
            while (i >= min && text[i] != strLastChar) {
                i--;
            }
            if (i < min) {
                return -1;
            }
            // j walks the text leftwards from i-1 and k walks the pattern from its second-to-last
            // byte; start is one before the candidate match start, so the loop checks the
            // remaining cnt-1 bytes.
            int j = i - 1;
            int start = j - (cnt - 1);
            int k = strLastIndex - 1;

            while (j > start) {
                if (text[j--] != pattern[k--]) {
                    // On a mismatch the backward search resumes one position left of the current
                    // i.
                    i--;
                    continue startSearchForLastChar;
                }
            }
            return start + 1;
        }
    }

    /**
     * count-1 is clamped inside the call to the last start where the pattern fits.
     */
    public int lastIndexOf(byte[] pattern) {
        return lastIndexOf(pattern, count - 1, pattern.length);
    }

    public int lastIndexOf(String pattern, int fromIndex) {
        return lastIndexOf(getStringBytes(pattern), fromIndex, -1);
    }

    public int lastIndexOf(String pattern) {
        return lastIndexOf(pattern, count - 1);
    }

    public int lastIndexOf(SimpleString pattern, int fromIndex, int cnt) {
        return lastIndexOf(pattern.value, fromIndex, cnt);
    }

    public int lastIndexOf(SimpleString pattern, int fromIndex) {
        return lastIndexOf(pattern.value, fromIndex, pattern.length());
    }

    public int lastIndexOf(SimpleString pattern) {
        return lastIndexOf(pattern.value, count - 1, pattern.length());
    }

    /**
     * A negative fromIndex returns -1 without reading anything.
     */
    public int lastIndexOf(byte b, int fromIndex) {
        for (int i = fromIndex; i >= 0; i--) {
            if (value[i] == b) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(byte b) {
        return lastIndexOf(b, count - 1);
    }

    public int lastIndexOf(char chr, int fromIndex) {
        return lastIndexOf((byte)chr, fromIndex);
    }

    public int lastIndexOf(char chr) {
        return lastIndexOf(chr, count - 1);
    }

    public SimpleString substring(int begin) {
        return substring(begin, -1);
    }

    /**
     * A negative endArg means the end of the string, and an end past count is clamped to count. An
     * end before begin returns null instead of throwing. Otherwise the result is a new copy, for
     * example "abcdef" with (2, 4) gives "cd".
     */
    public SimpleString substring(int begin, int endArg) {
        int end = endArg;
        if (end < 0) {
            end = count;
        }
        if (end == 0) {
            return this;
        }
        if (end > count) {
            end = count;
        }
        int ret_size = end - begin;
        if (ret_size < 0) {
            return null;
        }
        byte[] tmp = new byte[ret_size];
        System.arraycopy(value, begin, tmp, 0, ret_size);
        return new SimpleString(tmp);
    }

    /**
     * Returns a java.lang.String decoded through toString(), unlike substring, which returns a
     * SimpleString.
     */
    public String subString(int begin) {
        return substring(begin).toString();
    }

    public String subString(int begin, int end) {
        return substring(begin, end).toString();
    }

    /**
     * Finds the first start marker, then the first stop marker at or after its end. A missing stop
     * runs to the end of the text, and a missing start gives "". Example: "a[xy]b" with "[" and
     * "]" gives p1 = 1 + 1 = 2 and p2 = 4, so the result is "xy".
     */
    public String getStringBetween(String start, String stop) {
        String result = "";
        int p1 = indexOf(start);
        if (p1 < 0) {
            return result;
        }
        p1 += start.length();
        int p2 = indexOf(stop, p1);
        if (p2 < 0) {
            p2 = this.length();
        }
        return subString(p1, p2);
    }

    /**
     * Compares the bytes from offset start against the first cnt bytes of pattern. The first
     * differing byte decides, by its signed difference; otherwise the length difference
     * count-start-cnt decides. Example: "abc" against "abd" gives 'c' - 'd' = -1, and "ab" against
     * "abc" gives 2 - 0 - 3 = -1. Bytes of 0x80 or more are negative, so they sort below ASCII.
     */
    public int compareTo(byte[] pattern, int cnt, int start) {
        int min = Math.min(count - start, cnt);
        for (int i = 0; i < min; i++) {
            if (value[start + i] != pattern[i]) {
                return (int)value[start + i] - (int)pattern[i];
            }
        }
        return count - start - cnt;
    }

    public int compareTo(SimpleString pattern) {
        return compareTo(pattern.value, pattern.count, 0);
    }

    public int compareTo(String pattern) {
        return compareTo(new SimpleString(pattern));
    }

    /**
     * Any argument that is not a SimpleString is cast to String, so other types throw
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof SimpleString) {
            return compareTo((SimpleString)o);
        }
        return compareTo((String)o);
    }

    /**
     * True only when the tail from start has exactly cnt bytes and they match, since a zero result
     * also needs the length difference to be zero.
     */
    public boolean equals(byte[] pattern, int cnt, int start) {
        return (compareTo(pattern, cnt, start) == 0);
    }

    /**
     * The length check rejects mismatches before any bytes are compared.
     */
    public boolean equals(byte[] pattern) {
        if (pattern.length != count) {
            return false;
        }
        return equals(pattern, pattern.length, 0);
    }

    public boolean equals(SimpleString pattern) {
        if (pattern.length() != count) {
            return false;
        }
        return equals(pattern.value, pattern.length(), 0);
    }

    /**
     * Compares encoded bytes, so the result depends on charset_name.
     */
    public boolean equals(String pattern) {
        byte[] bytes = getStringBytes(pattern);
        if (bytes.length != count) {
            return false;
        }
        return equals(bytes, bytes.length, 0);
    }

    /**
     * cnt 0 always matches, and a negative cnt means the whole pattern.
     */
    public boolean startsWith(byte[] pattern, int cntArg) {
        int cnt = cntArg;
        if (cnt == 0) {
            return true;
        }
        if (cnt < 0) {
            cnt = pattern.length;
        }
        if (count < cnt) {
            return false;
        }
        for (int i = 0; i < cnt; i++) {
            if (pattern[i] != value[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean startsWith(byte[] pattern) {
        return startsWith(pattern, pattern.length);
    }

    public boolean startsWith(String pattern) {
        return startsWith(getStringBytes(pattern));
    }

    public boolean startsWith(SimpleString pattern) {
        return startsWith(pattern.value, pattern.length());
    }

    public boolean endsWith(byte[] pattern, int cntArg) {
        int cnt = cntArg;
        if (cnt == 0) {
            return true;
        }
        if (cnt < 0) {
            cnt = pattern.length;
        }
        if (count < cnt) {
            return false;
        }
        // last_idx is where the suffix must begin; for "abcdef" and "ef" it is 6 - 2 = 4.
        int last_idx = count - cnt;
        for (int i = 0; i < cnt; i++) {
            if (value[last_idx + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(byte[] pattern) {
        return endsWith(pattern, pattern.length);
    }

    public boolean endsWith(String pattern) {
        return endsWith(getStringBytes(pattern));
    }

    public boolean endsWith(SimpleString pattern) {
        return endsWith(pattern.value, pattern.length());
    }

    /**
     * Drops one trailing CR LF pair only, and only by lowering count; a lone LF or CR stays.
     */
    public SimpleString EatLastCRLF() {
        if ((count >= 2) && (value[count - 1] == 0x0a) && (value[count - 2] == 0x0d)) {
            count -= 2;
        }
        return this;
    }

    /**
     * Trailing whitespace is cut by lowering count, then leading whitespace is removed through
     * deleteFirst, which shifts the rest of the bytes left.
     */
    public SimpleString trim() {
        while ((count > 0) && (Character.isWhitespace((char)value[count - 1]))) {
            count--;
        }
        int cnt = 0;
        while ((cnt < count) && (Character.isWhitespace((char)value[cnt]))) {
            cnt++;
        }
        if (cnt < 1) {
            return this;
        }
        return deleteFirst(cnt);
    }

    /**
     * Removes the range from start up to end by shifting the tail left. start is clamped to 0 and
     * end to count, and a start past end changes nothing. Example: "abcdef" with (2, 5) has len 3,
     * moves "f" to index 2 and sets count to 3, giving "abf".
     */
    public SimpleString delete(int startArg, int endArg) {
        int start = startArg;
        int end = endArg;

        if (start < 0) {
            start = 0;
        }
        if (end > count) {
            end = count;
        }
        if (start > end) {
            return this;
        }

        int len = end - start;
        if (len > 0) {
            System.arraycopy(value, start + len, value, start, count - end);
            count -= len;
        }
        return this;
    }

    public SimpleString deleteFirst(int end) {
        return delete(0, end);
    }

    /**
     * Throws on an index outside the string, whereas delete clamps its range.
     */
    public SimpleString deleteAt(int index) {
        if ((index < 0) || (index >= count)) {
            throw new StringIndexOutOfBoundsException();
        }
        System.arraycopy(value, index + 1, value, index, count - index - 1);
        count--;
        return this;
    }

    /**
     * Resets only the length; the capacity and old bytes stay.
     */
    public SimpleString clear() {
        count = 0;
        return this;
    }

    /**
     * A negative length or one that is not shorter is ignored.
     */
    public SimpleString shortenTo(int new_len) {
        if ((new_len >= 0) && (new_len < count)) {
            count = new_len;
        }
        return this;
    }

    public SimpleString shortenBy(int dec_cnt) {
        // Removing count or more bytes empties the string instead of making count negative.
        if (dec_cnt < count) {
            count -= dec_cnt;
        }
        else {
            count = 0;
        }
        return this;
    }

    /**
     * Opens a gap of cnt bytes at index by moving the tail right, then copies the source bytes
     * into it. The tail must move first, or its bytes would be overwritten. index may equal count,
     * which appends.
     */
    public SimpleString insert(int index, byte[] str, int cntArg, int start) {
        int cnt = cntArg;
        if (cnt == 0) {
            return this;
        }
        if (cnt < 0) {
            cnt = str.length;
        }
        if ((index < 0) || (index > count)) {
            throw new StringIndexOutOfBoundsException();
        }
        if ((start < 0) || (start + cnt < 0) || (start + cnt > str.length)) {
            throw new StringIndexOutOfBoundsException(start);
        }

        // Growing first ensures index+cnt plus the moved tail fits in the buffer.
        growBy(cnt);

        // System.arraycopy handles overlapping source and destination as if through a temporary
        // copy, so shifting right within value is correct.
        System.arraycopy(value, index, value, index + cnt, count - index);
        System.arraycopy(str, start, value, index, cnt);

        count += cnt;
        return this;
    }

    public SimpleString insert(int index, SimpleString str, int cnt, int start) {
        // A negative cnt takes the rest of str after start.
        if (cnt < 0) {
            cnt = str.length() - start;
        }
        return insert(index, str.value, cnt, start);
    }

    public SimpleString insert(int index, SimpleString str) {
        return insert(index, str.value, str.length(), 0);
    }

    public SimpleString insert(int index, String str, int cnt, int start) {
        return insert(index, getStringBytes(str), cnt, start);
    }

    public SimpleString insert(int index, String str) {
        // -1 makes the inner call insert the whole encoded str.
        return insert(index, str, -1, 0);
    }

    /**
     * Returns a new array of exactly count bytes, with no spare capacity.
     */
    public byte[] getBytes() {
        byte[] result = new byte[count];
        System.arraycopy(value, 0, result, 0, count);
        return result;
    }

    /**
     * A stop beyond count or before start becomes count, and a negative start becomes 0. Example:
     * with count 10, (3, 2) becomes (3, 10) and returns 7 bytes.
     */
    public byte[] getBytes(int startArg, int stopArg) {
        int start = startArg;
        int stop = stopArg;
        int cnt;

        if ((stop > count) || (stop < start)) {
            stop = count;
        }
        if (start < 0) {
            start = 0;
        }
        cnt = stop - start;

        byte[] result = new byte[cnt];
        System.arraycopy(value, start, result, 0, cnt);
        return result;
    }

    /**
     * Writes cnt copies of chr from start onward. If the run passes the end, capacity becomes at
     * least start+cnt and the length extends to it; bytes between the old length and start are not
     * written.
     */
    public SimpleString fillByte(byte chr, int cnt, int start) {
        if (cnt <= 0) {
            return this; // no bytes count, nothing to do...
        }
        if (start + cnt > count) {
            ensureCapacity(start + cnt);
            count = start + cnt;
        }
        for (int i = 0; i < cnt; i++) {
            value[start + i] = chr;
        }
        return this;
    }

    public SimpleString fillChar(char chr, int cnt, int start) {
        return fillByte((byte)chr, cnt, start);
    }

    /**
     * Pads to width cnt: writes cnt - str.length() fill bytes at start, then appends str. Example
     * on an empty string with the three-argument form: "42", '0', 5 writes "000" at 0 and then
     * appends to give "00042". When str is already cnt or longer, no fill is written.
     */
    public SimpleString appendWithStartFill(String str, char fill, int cnt, int start) {
        fillChar(fill, cnt - str.length(), start);
        return append(str);
    }

    public SimpleString appendWithStartFill(String str, char fill, int cnt) {
        return appendWithStartFill(str, fill, cnt, count);
    }

    /**
     * Decodes only the used bytes; an unknown encoding yields "" instead of an exception.
     */
    public String toString(String encoding) {
        if (count == 0) {
            return "";
        }
        try {
            return new String(value, 0, count, encoding);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public String toString() {
        return toString(charset_name);
    }

    /**
     * super.clone copies count and the array reference, so value is cloned separately to keep the
     * copy's bytes independent.
     */
    public Object clone() {
        try {
            SimpleString result = (SimpleString)super.clone();
            result.value = this.value.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleString && equals((SimpleString)o);
    }

    /**
     * Uses the same 31-multiplier fold as String.hashCode, but over signed bytes; for ASCII text
     * each byte equals its char, so both give the same hash.
     */
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < count; i++) {
            h = 31 * h + value[i];
        }
        return h;
    }

    /**
     * Reads to end of stream in requests of 8192 bytes, each landing at count. The growBy after
     * each read keeps room for the next full request.
     */
    public SimpleString readFromStream(InputStream in) throws IOException {
        clear();
        int portion = 8192;
        growBy(portion);
        int read_cnt;
        while (true) {
            read_cnt = in.read(value, count, portion);
            if (read_cnt < 0) {
                break;
            }
            count += read_cnt;
            growBy(portion);
        }
        return this;
    }

    /**
     * A single read of up to the whole capacity, which can exceed cnt; it may return fewer bytes
     * than are available, and end of stream leaves an empty string.
     */
    public SimpleString readFromStream(InputStream in, int cnt) throws IOException {
        clear();
        ensureCapacity(cnt);
        int read_cnt = in.read(value);
        count = (read_cnt < 0) ? 0 : read_cnt;
        return this;
    }

    /**
     * One read of up to cnt bytes appended at count; end of stream (-1) or a zero read leaves the
     * length unchanged.
     */
    public SimpleString appendFromStream(InputStream in, int cnt) throws IOException {
        growBy(cnt);
        int read_cnt = in.read(value, count, cnt);
        if (read_cnt > 0) {
            count += read_cnt;
        }
        return this;
    }

    /**
     * Writes only the used bytes, not the spare capacity.
     */
    public SimpleString writeToStream(OutputStream out) throws IOException {
        out.write(value, 0, count);
        return this;
    }

    public SimpleString writeToStreamWithCRLF(OutputStream out) throws IOException {
        out.write(value, 0, count);
        out.write(0x0d);
        out.write(0x0a);
        return this;
    }

    static SimpleString readFromFile(String FileName) throws FileNotFoundException, IOException {
        return readFromFile(FileName, 0);
    }

    /**
     * A size of zero or less uses available() as the size. The contents come from a single read,
     * and the finally block closes the file even when that read fails.
     */
    static SimpleString readFromFile(String FileName, int sizeArg) throws FileNotFoundException, IOException {
        int size = sizeArg;
        SimpleString result = new SimpleString();
        FileInputStream fis = new FileInputStream(FileName);
        try {
            if (size <= 0) {
                size = fis.available();
            }
            result.ensureCapacity(size);
            result.appendFromStream(fis, size);
        } finally {
            fis.close();
        }
        return result;
    }

    /**
     * FileOutputStream replaces any existing file, and the finally block closes it even if the
     * write fails.
     */
    SimpleString saveToFile(String FileName) throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(FileName);
        try {
            writeToStream(out);
        } finally {
            out.close();
        }
        return this;
    }

    public SimpleString replaceFirstStr(String fromstr, String tostr) {
        return replaceFirstStr(new SimpleString(fromstr), new SimpleString(tostr));
    }

    /**
     * The result is built in a new buffer and then copied into this through setFromString, so this
     * object itself changes. Equal from and to strings return at once.
     */
    public SimpleString replaceFirstStr(SimpleString fromstr, SimpleString tostr) {
        if (fromstr.equals(tostr)) {
            return this;
        }

        int idx = 0;
        int nidx;
        SimpleString result = new SimpleString(this.length());

        if ((nidx = this.indexOf(fromstr, idx)) >= 0) {
            // The guard is needed because substring with an end of 0 returns the whole string, not
            // an empty one.
            if (nidx > 0) {
                result.append(substring(idx, nidx));
            }
            result.append(tostr);
            idx = nidx + fromstr.length();
        }

        // Appends the text after the match, or the whole text when nothing matched.
        result.append(substring(idx));
        return setFromString(result);
    }

    public SimpleString replaceAllStrs(String fromstr, String tostr) {
        return replaceAllStrs(new SimpleString(fromstr), new SimpleString(tostr));
    }

    /**
     * Each search resumes just past the previous match, so replaced text is never scanned again.
     * Example: "/a/b" with "/" to "_" matches at 0 and 2, giving "_" + "a" + "_" + "b".
     */
    public SimpleString replaceAllStrs(SimpleString fromstr, SimpleString tostr) {
        if (fromstr.equals(tostr)) {
            return this;
        }

        int idx = 0;
        int nidx;
        SimpleString result = new SimpleString(this.length());
        while ((nidx = this.indexOf(fromstr, idx)) >= 0) {
            if (nidx > 0) {
                result.append(substring(idx, nidx));
            }
            result.append(tostr);
            idx = nidx + fromstr.length();
        }
        result.append(substring(idx));
        return setFromString(result);
    }

    /**
     * Takes a clone of the whole buffer of s, spare capacity included, so later changes to s do
     * not affect this.
     */
    public SimpleString setFromString(SimpleString s) {
        value = s.value.clone();
        count = s.count;
        return this;
    }

    /**
     * An unknown encoding throws UnsupportedEncodingException, while setFromString(String) falls
     * back to the default charset.
     */
    public SimpleString setFromString(String s, String encoding) throws UnsupportedEncodingException {
        value = s.getBytes(encoding).clone();
        count = value.length;
        return this;
    }

    public SimpleString setFromString(String s) {
        value = getStringBytes(s).clone();
        count = value.length;
        return this;
    }

    /**
     * Strings longer than MaxLen keep PartLen bytes from each end joined by sReduce. Example: 20
     * bytes, MaxLen 10, PartLen 3 and "..." give 3 + 3 + 3 = 9 bytes.
     */
    public String reduceTxtLength(String sReduce, int MaxLen, int PartLen) {
        if (count <= MaxLen) {
            return this.toString();
        }
        SimpleString result = new SimpleString(2 * PartLen + sReduce.length());
        result.append(substring(0, PartLen));
        result.append(sReduce);
        result.append(substring(count - PartLen, -1));
        return result.toString();
    }

    // self tests and benchmarks

    static int testnr = 0;
    /**
     * Set by any failing testStr; main checks it before running the benchmarks.
     */
    static boolean TestFailed = false;

    /**
     * Checks are numbered in call order, so the printed number identifies which check failed.
     */
    static void testStr(boolean b) {
        testnr++;
        if (b) {
            System.out.println("test " + testnr + " ok");
        }
        else {
            TestFailed = true;
            System.out.println("test " + testnr + " NOT OK!!!");
        }
    }

    /**
     * Prints the value with no pass or fail judgment.
     */
    static void testInt(int b) {
        testnr++;
        System.out.println("test " + testnr + ": " + b);
    }

    /**
     * Runs the same pattern through String and SimpleString so that timings and checksums print
     * side by side.
     */
    static void TestIndexOf(SimpleString str, SimpleString pat) {
        System.out.println("\nl1: " + str.length() + "; l2: " + pat.length() + " " + pat);
        StrTestIndexOf(str.toString(), pat.toString());
        SStrTestIndexOf(str, pat);
    }

    /**
     * Times 1000 indexOf calls, then sums the match positions plus one as a checksum. The
     * lastIndexOf part adds idx2-1 for the later matches; SStrTestIndexOf uses the same formulas,
     * so their outputs can be compared.
     */
    static void StrTestIndexOf(String str, String pat) {
        long t0 = System.currentTimeMillis();
        int j;
        int idx, idx2, idx_sum;
        for (j = 0; j < 1000; j++) {
            // The empty statement leaves only the search being timed.
            if ((idx = str.indexOf(pat)) > 0) {
                ;
            }
        }
        idx = str.indexOf(pat);
        idx_sum = 0;
        if (idx >= 0) {
            idx_sum = idx + 1;
            idx2 = idx;
            while ((idx2 = str.indexOf(pat, idx2 + 1)) >= 0) {
                idx_sum += idx2 + 1;
            }
        }
        long t1 = System.currentTimeMillis();
        System.out.println("s  idx: " + idx + "; " + idx_sum + "; " + (t1 - t0) + " [ms]");
        t0 = System.currentTimeMillis();

        for (j = 0; j < 1000; j++) {
            if ((idx = str.lastIndexOf(pat)) > 0) {
                ;
            }
        }
        idx = str.lastIndexOf(pat);
        idx_sum = 0;
        if (idx >= 0) {
            idx_sum = idx + 1;
            idx2 = idx;
            while ((idx2 = str.lastIndexOf(pat, idx2 - 1)) >= 0) {
                idx_sum += idx2 - 1;
            }
        }

        t1 = System.currentTimeMillis();
        System.out.println("s  ldx: " + idx + "; " + idx_sum + "; " + (t1 - t0) + " [ms]");
    }

    /**
     * Mirrors StrTestIndexOf using the byte-level searches of this class.
     */
    static void SStrTestIndexOf(SimpleString str, SimpleString pat) {
        long t0 = System.currentTimeMillis();
        int j;
        int idx, idx2, idx_sum;
        for (j = 0; j < 1000; j++) {
            str.indexOf(pat.value, 0, pat.count);
        }
        idx = str.indexOf(pat.value);
        idx_sum = 0;
        if (idx >= 0) {
            idx_sum = idx + 1;
            idx2 = idx;
            while ((idx2 = str.indexOf(pat, idx2 + 1)) >= 0) {
                idx_sum += idx2 + 1;
            }
        }
        long t1 = System.currentTimeMillis();
        System.out.println("bm idx: " + idx + "; " + idx_sum + "; " + (t1 - t0) + " [ms]");
        t0 = System.currentTimeMillis();

        for (j = 0; j < 1000; j++) {
            str.lastIndexOf(pat);
        }
        idx = str.lastIndexOf(pat);
        idx_sum = 0;
        if (idx >= 0) {
            idx_sum = idx + 1;
            idx2 = idx;
            while ((idx2 = str.lastIndexOf(pat, idx2 - 1)) >= 0) {
                idx_sum += idx2 - 1;
            }
        }

        t1 = System.currentTimeMillis();
        System.out.println("bm ldx: " + idx + "; " + idx_sum + "; " + (t1 - t0) + " [ms]");
    }

    /**
     * The first argument replaces the default test text, but the expected values in the checks are
     * fixed, so other text makes checks fail.
     */
    public static void main(String[] args) {
        try {
            SimpleString s1;
            if ((args != null) && (args.length >= 1)) {
                s1 = new SimpleString(args[0]);
            }
            else {
                s1 = new SimpleString("Zoltar");
            }

            System.out.println("startsWith");
            testStr(s1.startsWith("Zo"));
            testStr(!s1.startsWith("Zor"));
            System.out.println("endsWith");
            testStr(s1.endsWith("tar"));
            testStr(!s1.endsWith("ta"));

            System.out.println("equals");
            testStr(s1.equals(s1));
            testStr(s1.equals("Zoltar"));
            testStr(!s1.equals("Zolatr"));
            testStr(!s1.equals("Z"));
            testStr(!s1.equals("ZolatrZoltar"));

            System.out.println("indexOf");
            SimpleString s2 = new SimpleString("Zoltar is the best");
            int idx = s2.indexOf("is");
            testStr(idx == 7);
            idx = s2.indexOf("Vader");
            testStr(idx == -1);
            idx = s2.indexOf("Zoltar");
            testStr(idx == 0);
            idx = s2.indexOf("best");
            testStr(idx == 14);
            idx = s2.indexOf("oltar");
            testStr(idx == 1);

            System.out.println("substring");
            s2 = s1.substring(2, 4);
            System.out.println(s2);
            testStr(s2.equals("lt"));
            System.out.println(s2);
            s2 = s1.substring(2);
            testStr(s2.equals("ltar"));

            System.out.println("length");
            testStr(s1.length() == 6);
            testStr(s2.length() == 4);

            System.out.println("clone");
            SimpleString s3 = (SimpleString)s1.clone();
            testStr(s1 != s3); // not same address 
            testStr(s1.equals(s3)); // still the same value
            System.out.println("==" + s1.compareTo(s3));
            // Changes the first byte directly to alter the text without changing its length; the
            // byte is put back below.
            s3.value[0] = 71; // same length, altered char.
            testStr(!s1.equals(s3));
            System.out.println(">" + s1.compareTo(s3));
            System.out.println("<" + s3.compareTo(s1));
            s3.value[0] = 90; // restore Z
            s3.append("z"); // lengthen s3
            System.out.println("<" + s1.compareTo(s3));
            System.out.println(">" + s3.compareTo(s1));

            System.out.println("deleteFirst");
            s2 = (SimpleString)s1.clone();
            s2.deleteFirst(3);
            testStr(s2.equals("tar"));

            System.out.println("delete");
            s2 = (SimpleString)s1.clone();
            s2.delete(2, 5);
            testStr(s2.equals("Zor"));

            System.out.println("deleteAt");
            s2 = (SimpleString)s1.clone();
            s2.deleteAt(2);
            testStr(s2.equals("Zotar"));

            System.out.println("insert0");
            s2 = (SimpleString)s1.clone();
            s2.insert(0, "Debesciak");
            testStr(s2.equals("DebesciakZoltar"));

            System.out.println("insert3");
            s2 = (SimpleString)s1.clone();
            s2.insert(3, "zz");
            testStr(s2.equals("Zolzztar"));

            System.out.println("append");
            s2 = (SimpleString)s1.clone();
            s2.append("ZZ");
            testStr(s2.equals("ZoltarZZ"));

            System.out.println("shorten");
            s2 = (SimpleString)s1.clone();
            s2.shortenTo(3);
            testStr(s2.equals("Zol"));

            // Each replaceAllStrs call rewrites z in place, so the replacements apply one after
            // another.
            String URL = "/isof/logowanie/login.hdb";
            SimpleString z = new SimpleString(URL);
            z.replaceAllStrs("/", "_");
            z.replaceAllStrs("\\", "_");
            z.replaceAllStrs(":", "_");
            System.out.println(URL + " -> " + z);

            System.out.println("hash");
            System.out.println("h: " + s1.hashCode());
            System.out.println("h: " + "Zoltar".hashCode());
            System.out.println("h: " + s3.hashCode());

            // Benchmarks run only when every check above passed.
            if (TestFailed) {
                return; // a test failed, skip the benchmarks
            }

            String TEST1 = "super wielki test stringowy";
            String TEST2 = "abrakadabra";
            SimpleString STR_TEST2 = new SimpleString(TEST2);

            // Times 1000 appends through String, StringBuilder and SimpleString, printing each
            // final length for comparison.
            long t0 = System.currentTimeMillis();
            String str1 = TEST1;
            String str2 = TEST2;
            int j;
            for (j = 0; j < 1000; j++) {
                str1 = str1 + str2;
            }
            long t1 = System.currentTimeMillis();
            System.out.println("String: " + (t1 - t0) + " [ms], l: " + str1.length());

            t0 = System.currentTimeMillis();
            StringBuilder sb1 = new StringBuilder(TEST1);
            StringBuilder sb2 = new StringBuilder(TEST2);
            for (j = 0; j < 1000; j++) {
                sb1.append(sb2);
            }
            t1 = System.currentTimeMillis();
            System.out.println("StringBuf: " + (t1 - t0) + " [ms], l: " + sb1.length());

            t0 = System.currentTimeMillis();
            SimpleString ss1 = new SimpleString(TEST1);
            SimpleString ss2 = new SimpleString(TEST2);
            for (j = 0; j < 1000; j++) {
                ss1.append(ss2);
            }
            t1 = System.currentTimeMillis();
            System.out.println("SimpleString: " + (t1 - t0) + " [ms], l: " + ss1.length());

            SimpleString TEST3 = new SimpleString("baca");
            SimpleString TEST4 = new SimpleString("bacabaca");
            SimpleString TEST5 = new SimpleString("qqryq");
            SimpleString TEST6 = new SimpleString("abrakababra");
            SimpleString TEST7 = new SimpleString("Nie ze mna te numery Bruner");
            SimpleString TEST8 = new SimpleString("public int instr_Mail(final String to)");
            SimpleString TEST9 = new SimpleString("function TSimpleStream.Write(str: AnsiString): integer;");
            SimpleString TEST10 = new SimpleString("value-type: text/html");
            SimpleString TEST11 = new SimpleString("GET /isof/isof_top.hdb HTTP 1.1");
            SimpleString TEST12 = new SimpleString("Jan Przykladowy");
            SimpleString TEST13 = new SimpleString("Przykladowo");
            SimpleString TEST14 = new SimpleString("00-000");
            SimpleString TEST15 = new SimpleString("Polska");
            SimpleString TEST16 = new SimpleString("Testowa");
            System.out.println("idx:");
            // Two passes over the same patterns; after the first pass the text is replaced by a
            // file's contents.
            for (int i = 0; i < 2; i++) {
                TestIndexOf(ss1, STR_TEST2);
                TestIndexOf(ss1, TEST3);
                TestIndexOf(ss1, TEST4);
                TestIndexOf(ss1, TEST5);
                TestIndexOf(ss1, TEST6);
                TestIndexOf(ss1, TEST7);
                TestIndexOf(ss1, TEST8);
                TestIndexOf(ss1, TEST9);
                TestIndexOf(ss1, TEST10);
                TestIndexOf(ss1, TEST11);
                TestIndexOf(ss1, TEST12);
                TestIndexOf(ss1, TEST13);
                TestIndexOf(ss1, TEST14);
                TestIndexOf(ss1, TEST15);
                TestIndexOf(ss1, TEST16);
                System.out.println();
                // A missing file throws here, and the catch below prints its stack trace.
                ss1 = readFromFile("/SimpleString.java");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
