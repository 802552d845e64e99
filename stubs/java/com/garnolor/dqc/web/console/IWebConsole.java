// Stand-in for the host's web console.
package com.garnolor.dqc.web.console;

import com.garnolor.dqc.web.page.IPageHandler;

public interface IWebConsole {
    void registerPageHandler(String pageId, IPageHandler handler);

    void registerMenuItem(String categoryKey, String itemKey, String pageId);
}
