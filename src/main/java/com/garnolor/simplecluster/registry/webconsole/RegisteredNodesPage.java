/*
 * Renders a web-console page that lists every execution node in the registry as a table of
 * hostname, port and comma-joined groups. A GET builds the table from the registry each time; a
 * POST is accepted and changes nothing.
 */
package com.garnolor.simplecluster.registry.webconsole;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.FastStringBuffer;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.simplecluster.registry.component.ExecNode;
import com.garnolor.simplecluster.registry.component.ExecNodesRegistry;

/**
 * Page shows the currently registered execution nodes.
 *
 */
public class RegisteredNodesPage implements IPageHandler {

    public static final String PATH_ROOT = "pathvariables";

    private final ExecNodesRegistry register;

    public RegisteredNodesPage(ExecNodesRegistry register) {
        super();
        this.register = register;
    }

    /** {@inheritDoc} */
    @Override
    public void doGet(IWebRequest request, Container container, IMessageResources msg) {
        // Reads all nodes regardless of group, unlike the step service, which filters by a single
        // group.
        ExecNode [] nodes = register.getNodes();
        Section section = container.addSection("Registered Execution Nodes", new Paragraph("List of path registered execution nodes."));
        Table t = section.getContainer().addTable();
        Table.TableHeader h = t.addTableHeader();
        h.addCell("Hostname");
        h.addCell("Port");
        h.addCell("Groups");
        for (int i = 0; i < nodes.length; i++) {
            ExecNode n = nodes[i];
            Table.TableRow r = t.addTableRow();
            r.addCell(n.getHostname());
            r.addCell(n.getDataPort());
            FastStringBuffer groupsStr = new FastStringBuffer();
            String [] groups = n.getGroups();
            // A comma goes only between entries, so groups {"a","b"} give "a,b", a single group
            // gives just its name, and an empty array gives an empty cell.
            for (int j = 0; j < groups.length; j++) {
                if(j != 0) {
                    groupsStr.append(',');
                }
                groupsStr.append(groups[j]);
            }
            r.addCell(groupsStr.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doPost(IWebRequest request, String actionId, Container container, IMessageResources msg) {
        // Do nothing
    }

}
