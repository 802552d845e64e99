// Stand-in for the host's page container: sections, texts and tables, rendered to HTML.
package com.garnolor.dqc.web.page.elements;

import java.util.ArrayList;
import java.util.List;

public class Container {
    private final List<Object> parts = new ArrayList<>();

    public Section addSection(String title, Paragraph paragraph) {
        Section s = new Section(title, paragraph);
        parts.add(s);
        return s;
    }

    public void addText(String text) {
        parts.add(text);
    }

    public Table addTable() {
        Table t = new Table();
        parts.add(t);
        return t;
    }

    public void render(StringBuilder html) {
        for (Object p : parts) {
            if (p instanceof Section) {
                ((Section) p).render(html);
            } else if (p instanceof Table) {
                ((Table) p).render(html);
            } else {
                html.append("<p>").append(escape((String) p)).append("</p>\n");
            }
        }
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
