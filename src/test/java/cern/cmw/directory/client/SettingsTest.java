/*
 * Checks that with the cache off, direct name resolution and cmw.direct set to DS1, a repeated
 * device lookup reaches the server each time with an @direct DS1 hint.
 */
package cern.cmw.directory.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The cache turned off, direct name resolution and direct servers
 */
public class SettingsTest
{
    private static final ScriptedServer SERVER = new ScriptedServer();

    static
    {
        System.setProperty("cmw.directory.list", "localhost:" + SERVER.port());
        System.setProperty("cmw.directory.useCache", "false");
        System.setProperty("cmw.nameresolution", "direct");
        System.setProperty("cmw.direct", "DS1");
    }

    @Test
    public void repeatedLookupIsSentWithDirectHints() throws Exception
    {
        SERVER.answer("N1 S1 rda://h:1");
        SERVER.answer("N1 S1 rda://h:1");
        Directory.getInstance().getDeviceInfo("N1");
        Directory.getInstance().getDeviceInfo("N1");
        // Two requests for two identical lookups: nothing was cached.
        assertEquals(2, SERVER.requests.size());
        // This hint stands where the default settings send @prefer-proxy.
        assertEquals(asList("get-device-info", "@direct DS1", "N1", ""), SERVER.lastRequest());
    }
}
