// Stand-in for the host server: reads a settings file, creates the named component bean, sets its
// properties ("property.<name>") through its setters, serves RPC and the web console, calls
// init(..) then start(), and stop() at shutdown.
package com.garnolor.dqc.launcher;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.logging.loggers.StderrLogger;
import com.garnolor.dqc.communication.logging.CommunicationLoggerAdapter;
import com.garnolor.dqc.communication.rpc.common.INamingContainer;
import com.garnolor.dqc.communication.rpc.common.NamingContainerImpl;
import com.garnolor.dqc.communication.server.RpcServer;
import com.garnolor.dqc.resources.local.IFileSystem;
import com.garnolor.dqc.resources.local.LocalFileSystem;
import com.garnolor.dqc.server.config.IServerComponentInstance;
import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.server.config.IServiceRegistry;
import com.garnolor.dqc.server.services.BaseServerComponent;
import com.garnolor.dqc.web.console.IWebConsole;
import com.garnolor.dqc.web.console.WebConsole;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Properties;

public class ServerLauncher {
    private final RpcServer rpcServer;
    private final WebConsole console;
    private final IServerComponentInstance instance;

    public ServerLauncher(Properties settings) throws Exception {
        BaseServerComponent bean = (BaseServerComponent) Class.forName(settings.getProperty("component")).getConstructor().newInstance();
        for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            String value = settings.getProperty("property." + pd.getName());
            if (value != null) {
                pd.getWriteMethod().invoke(bean, convert(value.trim(), pd.getWriteMethod()));
            }
        }
        ILogger logger = new StderrLogger(bean.getClass().getSimpleName());
        final INamingContainer naming = new NamingContainerImpl();
        rpcServer = new RpcServer(Integer.parseInt(settings.getProperty("rpcPort")), naming, new CommunicationLoggerAdapter(logger));
        console = new WebConsole(settings.getProperty("consoleHost", "localhost"), Integer.parseInt(settings.getProperty("consolePort")));
        final IFileSystem fs = new LocalFileSystem(new File(settings.getProperty("workDir", ".")));
        instance = bean.init(new IServerConfig() {
            public IServiceRegistry getServiceRegistry() {
                return new IServiceRegistry() {
                    public <T> T findService(Class<T> type) {
                        return type == IWebConsole.class ? type.cast(console) : null;
                    }
                };
            }

            public IFileSystem getFileSystem() {
                return fs;
            }

            public INamingContainer getNamingContainer() {
                return naming;
            }
        }, logger);
        instance.start();
        logger.info("Started; RPC port " + rpcServer.getPort() + ", web console http://"
                + settings.getProperty("consoleHost", "localhost") + ":" + console.getPort() + "/");
    }

    private static Object convert(String value, Method setter) {
        Class<?> type = setter.getParameterTypes()[0];
        if (type == int.class) {
            return Integer.valueOf(value);
        } else if (type == long.class) {
            return Long.valueOf(value);
        } else if (type == boolean.class) {
            return Boolean.valueOf(value);
        } else if (type == String[].class) {
            return value.split("\\s*,\\s*");
        }
        return value;
    }

    public IServerComponentInstance getInstance() {
        return instance;
    }

    public int getConsolePort() {
        return console.getPort();
    }

    public void stop() throws Exception {
        try {
            instance.stop();
        } finally {
            console.stop();
            rpcServer.stop();
        }
    }

    public static Properties load(String file) throws Exception {
        Properties p = new Properties();
        try (Reader r = new FileReader(file)) {
            p.load(r);
        }
        return p;
    }

    /** Usage: ServerLauncher settings.properties */
    public static void main(String[] args) throws Exception {
        final ServerLauncher server = new ServerLauncher(load(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                System.err.println("Stop failed: " + e);
            }
        }));
        Thread.currentThread().join();
    }
}
