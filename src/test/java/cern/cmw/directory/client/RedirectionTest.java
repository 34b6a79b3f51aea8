/*
 * Checks that with cmw.redirection naming RSRV, device lookups resolve to RSRV's location through
 * get-server-info requests for RSRV, and that no get-device-info request reaches the directory.
 */
package cern.cmw.directory.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.cmw.directory.test.GetDeviceInfo;
import java.util.List;
import org.junit.Test;

/**
 * With cmw.redirection set, every device is hosted by the redirection server
 */
public class RedirectionTest
{
    private static final ScriptedServer SERVER = new ScriptedServer();

    static
    {
        System.setProperty("cmw.directory.list", "localhost:" + SERVER.port());
        System.setProperty("cmw.redirection", "RSRV");
    }

    @Test
    public void everyDeviceGetsTheRedirectionServerLocation() throws Exception
    {
        // Only this one answer is queued for the whole test.
        SERVER.answer("RSRV rda://r:1");
        String out = ScriptedServer.output(new Runnable()
        {
            public void run()
            {
                GetDeviceInfo.main(new String[] {"RD1", "RD2"});
            }
        });
        assertTrue(out, out.contains("RD1 RSRV rda://r:1\nRD2 RSRV rda://r:1\n"));
        // RD3 is looked up after the program and still gets RSRV's location.
        assertEquals("rda://r:1", Directory.getInstance().getDeviceInfo("RD3").getServerInfo().getServerLocation());
        for (List<String> request : SERVER.requests)
        {
            // Each recorded request asks only for RSRV's server info.
            assertEquals(asList("get-server-info", "RSRV", ""), request);
        }
    }
}
