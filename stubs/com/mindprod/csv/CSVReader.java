// Stand-in for the outside library com.mindprod.csv: only the members this suite calls.
package com.mindprod.csv;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/** Reads comma-separated values one record at a time. */
public final class CSVReader {
    private final BufferedReader in;
    private final char separator;
    private final char quote;
    private final boolean allowMultiLineFields;
    private final boolean trim;

    /**
     * @param allowMultiLineFields a quoted field may hold line breaks
     * @param trim unquoted fields lose their surrounding whitespace
     */
    public CSVReader(Reader reader, char separator, char quote, boolean allowMultiLineFields, boolean trim) {
        this.in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        this.separator = separator;
        this.quote = quote;
        this.allowMultiLineFields = allowMultiLineFields;
        this.trim = trim;
    }

    /**
     * The fields of the next record. A quote inside a quoted field is written twice.
     *
     * @throws EOFException when there is no record left
     */
    public String[] getAllFieldsInLine() throws IOException {
        String line = in.readLine();
        if (line == null) throw new EOFException("end of CSV input");
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        int i = 0;
        while (true) {
            if (i == line.length()) {
                if (!quoted) break;
                String next = allowMultiLineFields ? in.readLine() : null;
                if (next == null) throw new IOException("unterminated quoted field in CSV input");
                field.append('\n');
                line = next;
                i = 0;
                continue;
            }
            char c = line.charAt(i++);
            if (quoted) {
                if (c != quote) field.append(c);
                else if (i < line.length() && line.charAt(i) == quote) field.append(line.charAt(i++));
                else quoted = false;
            } else if (c == quote && (wasQuoted || field.toString().trim().isEmpty())) {
                if (!wasQuoted) field.setLength(0);
                quoted = true;
                wasQuoted = true;
            } else if (c == separator) {
                fields.add(finish(field, wasQuoted));
                field.setLength(0);
                wasQuoted = false;
            } else if (!(wasQuoted && Character.isWhitespace(c))) {
                field.append(c);
            }
        }
        fields.add(finish(field, wasQuoted));
        return fields.toArray(new String[0]);
    }

    private String finish(StringBuilder field, boolean wasQuoted) {
        return trim && !wasQuoted ? field.toString().trim() : field.toString();
    }
}
