/*
 * Base JCA provider that loads the native binding once, when the class is initialized, then fills
 * its service table from a properties resource named by the subclass.
 */
package com.brivira.provider;

import com.brivira.cfm2.BindingLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraProviderBase extends Provider {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger("BriviraProvider");

    private String propertiesFileName;

    static {
        // Runs before any provider constructor, so the native library is loaded before registered
        // engines are used.
        BindingLoader.loadNative();
    }

    public BriviraProviderBase(String name, double version, String info, String propertiesFileName) throws IOException {
        super(name, version, info);
        this.propertiesFileName = propertiesFileName;
        initProvider();
    }

    protected void initProvider() throws IOException {
        Properties properties = new Properties();
        // The resource is looked up through the class loader of the concrete provider class.
        InputStream in = (this.getClass().getClassLoader().getResourceAsStream(propertiesFileName));
        try {
            properties.load(in);
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                logger.trace("Registered: " + this.getClass().getName() + " : " + key + " = " + value );
                // Each entry goes into the Provider's own property table, which the JCA reads to
                // find service classes.
                put(key, value);
            }
        }
        finally {
            // The guard skips close when the resource was not found.
            if (in != null) {
                in.close();
            }
        }
    }
}
