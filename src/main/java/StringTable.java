/*
 * Loads a list of strings from a class-path resource that starts with a short text header. The
 * header holds two comma-terminated numbers: the byte length of the content that follows, then the
 * number of entries; entries are separated by '#'. findHeaderLength measures the header, and load
 * parses it, re-reads the resource and splits the entries into values, or into alternating values
 * and names. The getters then return the arrays or numeric conversions of the values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class StringTable
{
    /**
     * All entries, or with names only the even-numbered entries.
     */
    String[] values;
    /**
     * The odd-numbered entries when loaded with names; otherwise null.
     */
    String[] names;
    /**
     * Entry count from the header, counting values and names together.
     */
    private int count;
    
    public final String[] getValues() {
        return this.values;
    }
    
    public final String[] getNames() {
        return this.names;
    }
    
    /**
     * Parses each value with Integer.parseInt, which throws NumberFormatException on non-numeric
     * text.
     */
    public final int[] getIntValues() {
        final int[] result = new int[this.count];
        for (int i = 0; i < this.count; ++i) {
            result[i] = Integer.parseInt(this.values[i]);
        }
        return result;
    }
    
    /**
     * The cast keeps the low 8 bits, so "200" becomes -56.
     */
    public final byte[] getByteValues() {
        final byte[] result = new byte[this.count];
        for (int i = 0; i < this.count; ++i) {
            result[i] = (byte)Integer.parseInt(this.values[i]);
        }
        return result;
    }
    
    /**
     * Drops both arrays and asks the VM to collect garbage.
     */
    public final void clear() {
        if (this.names != null) {
            this.names = null;
        }
        if (this.values != null) {
            this.values = null;
        }
        System.gc();
    }
    
    // Reads byte by byte until the second comma of the header and returns the bytes read
    private byte findHeaderLength(final String filename) {
        byte commaCount = 0;
        // Counts the bytes read, including the second comma; e.g. "120,8," gives 6.
        byte headerLen = 0;
        final InputStream st = this.getClass().getResourceAsStream("/" + filename);
        DataInputStream dis = new DataInputStream(st);
        byte i = 0;
        for (byte rounds = 1; i < rounds; ++rounds, ++i) {
            try {
                final byte[] b = new byte[1];
                ++headerLen;
                dis.read(b);
                // Each byte is decoded on its own, which is enough to spot the ASCII comma.
                final String leadChars = new String(b, "UTF-8");
                for (byte j = 0; j < leadChars.length(); ++j) {
                    if (leadChars.substring(j, j + 1).equals(",")) {
                        ++commaCount;
                    }
                }
                if (commaCount == 2) {
                    dis.close();
                    dis = null;
                    return headerLen;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    
    /**
     * Reads the resource twice: once for the header, then again from the start for the header plus
     * the content.
     */
    public final void load(final String filename, final boolean hasNames) {
        final byte headerLen = this.findHeaderLength(filename);
        final InputStream st = this.getClass().getResourceAsStream("/" + filename);
        DataInputStream dis = new DataInputStream(st);
        this.count = 0;
        this.names = null;
        this.values = null;
        try {
            final byte[] header = new byte[headerLen];
            dis.readFully(header);
            final String headerStr = new String(header, "UTF-8");
            StringBuffer buf = new StringBuffer();
            int firstCommaIdx = 0;
            int secondCommaIdx = 0;
            int contentStart = 0;
            // buf holds the field being read. At each comma its length is stored, so firstCommaIdx
            // is the first field's length and secondCommaIdx the second's, and the first field is
            // parsed as contentStart. For example, "120,8," gives 3, 1 and 120.
            for (byte ci = 0; ci < headerStr.length(); ++ci) {
                if (secondCommaIdx == 0) {
                    if (headerStr.substring(ci, ci + 1).equals(",")) {
                        if (firstCommaIdx != 0 && secondCommaIdx == 0) {
                            secondCommaIdx = buf.length();
                        }
                        if (firstCommaIdx == 0) {
                            firstCommaIdx = buf.length();
                        }
                        if (contentStart == 0) {
                            contentStart = Integer.parseInt(headerStr.substring(0, firstCommaIdx));
                        }
                        buf = new StringBuffer();
                    }
                    else {
                        buf.append(headerStr.charAt(ci));
                    }
                }
            }
            dis.close();
            final InputStream st2 = this.getClass().getResourceAsStream("/" + filename);
            DataInputStream dis2 = new DataInputStream(st2);
            // Header length (3 + 1 + 2 = 6 in the example) plus contentStart content bytes, so 126
            // bytes.
            final byte[] allBytes = new byte[firstCommaIdx + secondCommaIdx + 2 + contentStart];
            dis2.readFully(allBytes);
            final String allStr = new String(allBytes, "UTF-8");
            StringBuffer strBuf = new StringBuffer();
            // The count is the text between the two commas, "8" in the example.
            this.count = Integer.parseInt(allStr.substring(firstCommaIdx + 1, firstCommaIdx + secondCommaIdx + 1));
            // With names the entries alternate value, name, so each array gets half the count.
            if (hasNames) {
                this.values = new String[this.count / 2];
                this.names = new String[this.count / 2];
            }
            else {
                this.values = new String[this.count];
            }
            int valIdx = 0;
            // Scanning starts one character past the header (index 7 for a 6-character header), so
            // the character right after the header is skipped. Each '#' ends an entry; e.g.
            // "a#x#b#y#" gives values {a, b} and names {x, y}. Text after the last '#' is dropped.
            for (int ci = firstCommaIdx + secondCommaIdx + 3; ci < allStr.length(); ++ci) {
                if (allStr.substring(ci, ci + 1).equals("#")) {
                    if (hasNames) {
                        if (valIdx % 2 == 0) {
                            this.values[valIdx / 2] = strBuf.toString();
                        }
                        else {
                            this.names[valIdx / 2] = strBuf.toString();
                        }
                    }
                    else {
                        this.values[valIdx] = strBuf.toString();
                    }
                    strBuf = new StringBuffer();
                    ++valIdx;
                }
                else {
                    strBuf.append(allStr.charAt(ci));
                }
            }
            dis2.close();
        }
        catch (Exception e) {
            System.out.println("WRONG:readStr");
            e.printStackTrace();
        }
    }
}
