/*
 * Renders a read-only status page for an execution node. It shows the register server's hostname
 * and port and the node's groups as plain text, then a table of running request handlers. The
 * dispatcher returns a fresh handler snapshot on each GET, so every page load shows current
 * counts. POST requests are accepted and ignored.
 */
package com.garnolor.simplecluster.execnode.webconsole;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.IPageHandler;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.simplecluster.execnode.component.SCExecuteNodeRequestDispatcher;
import com.garnolor.simplecluster.execnode.component.SCExecuteNodeRequestHandler;

public class ExecutionNodePage implements IPageHandler {

    /**
     * Register server location, shown on the page exactly as passed in.
     */
    private final int registerServerPort;
    private final String[] groups;
    private final String registerServerHostname;
    private final SCExecuteNodeRequestDispatcher dispatcher;

    public ExecutionNodePage(String registerServerHostname, int registerServerPort, String[] groups, SCExecuteNodeRequestDispatcher dispatcher) {
        this.registerServerHostname = registerServerHostname;
        this.registerServerPort = registerServerPort;
        this.groups = groups;
        this.dispatcher = dispatcher;
    }

    @Override
    public void doGet(IWebRequest request, Container container, IMessageResources msg) {
        container.addSection("Exection node", new Paragraph("Execution node info"));
        container.addText(registerServerHostname);
        container.addText(Integer.toString(registerServerPort));

        StringBuilder groupsStr = new StringBuilder();
        // Joins the groups with commas and no spaces, so {"batch", "etl"} becomes "batch,etl" and
        // an empty array yields empty text.
        for (int j = 0; j < groups.length; j++) {
            if (j != 0)
                groupsStr.append(',');
            groupsStr.append(groups[j]);
        }
        container.addText(groupsStr.toString());

        Section handlersSection = container.addSection("Running handlers", new Paragraph("Running handlers"));
        Table handlersTable = handlersSection.getContainer().addTable();
        // These five header cells must stay in the same order as the cells each row adds below.
        Table.TableHeader header = handlersTable.addTableHeader();
        header.addCell("Client hostname");
        header.addCell("Local temporary config dir");
        header.addCell("Input records processed");
        header.addCell("Output records processed");
        header.addCell("Started at");

        // Fetched once per request, and each element becomes one table row; an empty array leaves
        // only the header.
        SCExecuteNodeRequestHandler.SCExecuteNodeRequestHandlerInfo[] handlersInfo = dispatcher.getHandlersInfo();
        for (int i = 0; i < handlersInfo.length; i++) {
            Table.TableRow row = handlersTable.addTableRow();
            row.addCell(handlersInfo[i].getClientHostname());
            row.addCell(handlersInfo[i].getConfigDir());
            row.addCell(handlersInfo[i].getInputRecordsProcessed());
            row.addCell(handlersInfo[i].getOutputRecordsProcessed());
            // The start time is shown in the US date format produced by DateUtil.
            row.addCell(DateUtil.formatUsDate(handlersInfo[i].getStartedAt()));
        }
    }

    @Override
    public void doPost(IWebRequest request, String actionId, Container container, IMessageResources msg) {
        // No action
    }
}
