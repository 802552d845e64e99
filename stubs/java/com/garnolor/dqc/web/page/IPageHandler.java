// Stand-in for the host's web console page.
package com.garnolor.dqc.web.page;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.elements.Container;

public interface IPageHandler {
    void doGet(IWebRequest request, Container container, IMessageResources msg);

    void doPost(IWebRequest request, String actionId, Container container, IMessageResources msg);
}
