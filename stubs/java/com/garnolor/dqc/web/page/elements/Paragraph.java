// Stand-in for the host's page paragraph.
package com.garnolor.dqc.web.page.elements;

public class Paragraph {
    final String text;

    public Paragraph(String text) {
        this.text = text;
    }
}
