/*
 * Runs the node registry inside the server. The constructor creates one ExecNodesRegistry and
 * shares it with two RPC services and a web console page. start launches a background thread that
 * sweeps the registry at a fixed interval and deregisters every node that fails its liveness
 * check. stop ends the sweep loop.
 */
package com.garnolor.simplecluster.registry.component;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.server.config.ConfigException;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.services.BaseServerComponentInstance;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentExecService;
import com.garnolor.simplecluster.registry.service.ISCRegistryComponentStepService;
import com.garnolor.simplecluster.registry.service.SCRegisterComponentExecServiceImpl;
import com.garnolor.simplecluster.registry.service.SCRegistryComponentStepServiceImpl;
import com.garnolor.simplecluster.registry.webconsole.RegisteredNodesPage;

public class SCRegistryServerComponentInstance extends BaseServerComponentInstance {

    /**
     * In seconds; gives a sweep every ten seconds unless changed.
     */
    private static final long DEFAULT_CHECK_TIME = 10;
    private ExecNodesRegistry registry;
    /**
     * Read again before every sleep, so a changed value takes effect from the next pause.
     */
    private long checkNodesEachTimeInSecs = DEFAULT_CHECK_TIME;

    public long getCheckNodesEachTimeInSecs() {
        return checkNodesEachTimeInSecs;
    }

    private CheckAvailableExecNodesThreadRunner checkThreadRunner = new CheckAvailableExecNodesThreadRunner();
    /**
     * The thread is created once, so start can succeed only once per instance; a second
     * Thread.start throws IllegalThreadStateException.
     */
    private Thread checkThread = new Thread(checkThreadRunner);


    public void setCheckNodesEachTimeInSecs(long checkNodesEachTimeInSecs) {
        this.checkNodesEachTimeInSecs = checkNodesEachTimeInSecs;
    }


    public SCRegistryServerComponentInstance(IServerConfig serverConfig, ILogger logger, SCRegistryServerComponent configBean)
            throws ConfigException {
        super(configBean, logger);
        registry = new ExecNodesRegistry(getLogger());

        INamingContainer nc = serverConfig.getNamingContainer();
        nc.registerService(ISCRegistryComponentExecService.class, new SCRegisterComponentExecServiceImpl(registry));
        nc.registerService(ISCRegistryComponentStepService.class, new SCRegistryComponentStepServiceImpl(registry));

        // The web console found here is the capability this component declares as required.
        IWebConsole webConsole = serverConfig.getServiceRegistry().findService(IWebConsole.class);
        webConsole.registerPageHandler("registeredNodesPage", new RegisteredNodesPage(registry));        
        webConsole.registerMenuItem("webconsole.sc.registerserver", "webconsole.sc.registerednodes", "registeredNodesPage");
    }

    @Override
    public void start() throws Exception {
        checkThread.start();
    }

    @Override
    public void stop() throws Exception {
        // The flag is set before the interrupt, so a thread woken from sleep sees it and leaves
        // the loop. An interrupt during a liveness check only ends the loop after the current
        // pass.
        checkThreadRunner.stop();
        checkThread.interrupt();
    }
    private class CheckAvailableExecNodesThreadRunner implements Runnable {
        private volatile boolean stopped = false;
        @Override
        public void run() {
            while (!stopped) {
                // Works on a snapshot, so deregistering inside the loop does not disturb the
                // iteration. The lock is also not held during slow remote calls.
                ExecNode []nodes = registry.getNodes();
                for (int i=0; i<nodes.length; i++) {
                    if (!nodes[i].isAlive()) {
                        registry.deregisterNode(nodes[i]);
                    }
                }
                try {
                    // Converts seconds to milliseconds; the default 10 gives 10000 ms.
                    Thread.sleep(checkNodesEachTimeInSecs * 1000);
                } catch (InterruptedException e) {
                }
            }
        }

        public void stop() {
            stopped = true;
        }
    }

}
