// Stand-in for the host's page section: a heading, a paragraph and its own container.
package com.garnolor.dqc.web.page.elements;

public class Section {
    private final String title;
    private final Paragraph paragraph;
    private final Container container = new Container();

    Section(String title, Paragraph paragraph) {
        this.title = title;
        this.paragraph = paragraph;
    }

    public Container getContainer() {
        return container;
    }

    void render(StringBuilder html) {
        html.append("<h2>").append(Container.escape(title)).append("</h2>\n<p>")
                .append(Container.escape(paragraph.text)).append("</p>\n");
        container.render(html);
    }
}
