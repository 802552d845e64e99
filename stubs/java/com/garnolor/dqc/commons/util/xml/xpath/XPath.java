// Stand-in for the host's XPath compiler, on javax.xml.xpath.
package com.garnolor.dqc.commons.util.xml.xpath;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XPath {
    public IXPathExpression compile(String expression) {
        final XPathExpression expr;
        try {
            expr = XPathFactory.newInstance().newXPath().compile(expression);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
        return new IXPathExpression() {
            public List<Object> evaluateList(Element context) {
                try {
                    NodeList nodes = (NodeList) expr.evaluate(context, XPathConstants.NODESET);
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        list.add(nodes.item(i));
                    }
                    return list;
                } catch (XPathExpressionException e) {
                    throw new IllegalStateException(e);
                }
            }

            public String evaluateSingleAsString(Element context) {
                List<Object> nodes = evaluateList(context);
                return nodes.isEmpty() ? null : ((org.w3c.dom.Node) nodes.get(0)).getTextContent();
            }
        };
    }
}
