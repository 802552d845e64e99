// Stand-in for the host's plug-in configuration: serves the texts of the plug-in's
// messages.properties and of the stand-in host's host-messages.properties from the class path.
package com.garnolor.dqc.commons.plugin;

import com.garnolor.dqc.commons.messages.IMessageResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class PluginConfiguration {
    private static final PluginConfiguration INSTANCE = new PluginConfiguration();
    private final Properties texts = new Properties();

    private PluginConfiguration() {
        for (String name : new String[] {"host-messages.properties", "messages.properties"}) {
            try (InputStream is = PluginConfiguration.class.getClassLoader().getResourceAsStream(name)) {
                if (is != null) {
                    texts.load(new InputStreamReader(is, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + name, e);
            }
        }
    }

    public static PluginConfiguration getInstance() {
        return INSTANCE;
    }

    public IMessageResources getMessageResources() {
        return (key, args) -> {
            String text = texts.getProperty(key);
            return text == null ? key : new MessageFormat(text).format(args == null ? new Object[0] : args);
        };
    }
}
