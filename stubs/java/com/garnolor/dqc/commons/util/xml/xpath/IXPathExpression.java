// Stand-in for the host's compiled XPath expression.
package com.garnolor.dqc.commons.util.xml.xpath;

import java.util.List;

import org.w3c.dom.Element;

public interface IXPathExpression {
    /** The matching nodes, in document order. */
    List<Object> evaluateList(Element context);

    /** The text of the first match, or null when nothing matches. */
    String evaluateSingleAsString(Element context);
}
