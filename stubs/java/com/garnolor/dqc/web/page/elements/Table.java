// Stand-in for the host's page table.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class Table {
    private final List<TableRow> rows = new ArrayList<>();

    public TableHeader addTableHeader() {
        TableHeader h = new TableHeader();
        rows.add(h);
        return h;
    }

    public TableRow addTableRow() {
        TableRow r = new TableRow();
        rows.add(r);
        return r;
    }

    void render(StringBuilder html) {
        html.append("<table border=\"1\">\n");
        for (TableRow r : rows) {
            String tag = r instanceof TableHeader ? "th" : "td";
            html.append("<tr>");
            for (String c : r.cells) {
                html.append('<').append(tag).append('>').append(Container.escape(c)).append("</").append(tag).append('>');
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n");
    }

    public static class TableRow {
        private final List<String> cells = new ArrayList<>();

        public void addCell(String text) {
            cells.add(text);
        }

        public void addCell(int value) {
            cells.add(Integer.toString(value));
        }
    }

    public static class TableHeader extends TableRow {
    }
}
