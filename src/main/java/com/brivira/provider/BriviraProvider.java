/*
 * Registers its services from BriviraProvider.properties. The no-argument constructor takes name,
 * version and info from MessageUtil and parses the version as a double.
 */
package com.brivira.provider;

import com.brivira.utils.MessageUtil;

import java.io.IOException;

public final class BriviraProvider extends BriviraProviderBase {

    private static final long serialVersionUID = 1L;
    private static final String propertiesFileName = "BriviraProvider.properties";

    public BriviraProvider() throws IOException {
        super(MessageUtil.getInfo("PROVIDER_NAME"), Double.parseDouble(MessageUtil.getInfo("PROVIDER_VERSION")), MessageUtil.getInfo("PRODUCT"), propertiesFileName);
    }

    public BriviraProvider(String name, double version, String info) throws IOException {
        super(name, version, info, propertiesFileName);
    }

}
