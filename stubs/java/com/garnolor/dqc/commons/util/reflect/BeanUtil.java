// Stand-in for the host's bean helpers: writes each readable property as a child element.
package com.garnolor.dqc.commons.util.reflect;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.w3c.dom.Element;

public class BeanUtil {
    public static void serialize(Element el, Object bean) throws ReflectionException {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                if (pd.getReadMethod() != null) {
                    Element child = el.getOwnerDocument().createElement(pd.getName());
                    Object value = pd.getReadMethod().invoke(bean);
                    if (value != null) {
                        child.setTextContent(String.valueOf(value));
                    }
                    el.appendChild(child);
                }
            }
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }
}
