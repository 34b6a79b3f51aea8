/*
 * Tests the directory client against one scripted server listed twice, a dead port and two
 * malformed entries, and runs the Bind and GetDeviceInfo programs with their printed output
 * captured. Each test queues its answers on the shared SERVER in the order connections will
 * arrive, then counts recorded requests to see how many servers were tried. Queued answers outlive
 * a test, so one left unused shifts every later answer.
 */
package cern.cmw.directory.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.cmw.directory.test.Bind;
import cern.cmw.directory.test.GetDeviceInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The default settings; the directory list names the scripted server twice, a dead port and two
 * malformed entries
 */
public class DirectoryTest
{
    private static final ScriptedServer SERVER = new ScriptedServer();

    static
    {
        // Both live entries reach the same server, so each entry tried takes one queued answer;
        // nothing listens on the dead port, and nohost and localhost:noport are the malformed
        // ones.
        System.setProperty("cmw.directory.list", "localhost:" + SERVER.port() + ";localhost:" + SERVER.port()
            + ";localhost:" + ScriptedServer.deadPort() + ";nohost;localhost:noport");
    }

    private final Directory directory = Directory.getInstance();

    @Test
    public void bindProgramSendsTheServerAndPrintsSuccess()
    {
        SERVER.answer("OK");
        SERVER.answer("OK");
        String out = ScriptedServer.output(new Runnable()
        {
            public void run()
            {
                Bind.main(new String[] {"BSRV", "bhost:1234"});
            }
        });
        assertEquals(asList("bind", "BSRV rda://bhost:1234", ""), SERVER.lastRequest());
        assertTrue(out, out.contains("[success]"));
    }

    @Test
    public void getDeviceInfoProgramPrintsALineForEachDevice()
    {
        SERVER.answer("GD1 GS1 rda://h:1", "GD2 GS2 *NOT_BOUND*");
        String out = ScriptedServer.output(new Runnable()
        {
            public void run()
            {
                GetDeviceInfo.main(new String[] {"GD1", "GD2"});
            }
        });
        // GetDeviceInfo prints a *NOT_BOUND* location as null.
        assertTrue(out, out.contains("GD1 GS1 rda://h:1\nGD2 GS2 null\n"));
    }

    @Test
    public void serverLookupParsesDomainsAndMarkers() throws Exception
    {
        SERVER.answer("S1 rda://h:1");
        ServerInfo rda = this.directory.getServerInfo("S1");
        assertEquals(asList("get-server-info", "S1", ""), SERVER.lastRequest());
        assertEquals(ServerInfo.Domain.RDA, rda.getDomain());
        assertEquals("h:1", rda.getEndpoint());

        // Four names go in one request; *NOT_BOUND* leaves the location null and an *UNKNOWN* pair
        // leaves the server name null, yet each name keeps its slot in order.
        SERVER.answer("S2 japc://j:2", "S3 yami://y:3", "S4 *NOT_BOUND*", "*UNKNOWN* *UNKNOWN*");
        List<ServerInfo> infos = this.directory.getServerInfo(asList("S2", "S3", "S4", "S5"));
        assertEquals(ServerInfo.Domain.JAPC, infos.get(0).getDomain());
        assertEquals("j:2", infos.get(0).getEndpoint());
        assertEquals(ServerInfo.Domain.YAMI, infos.get(1).getDomain());
        assertEquals("yami://y:3", infos.get(1).getServerLocation());
        assertEquals("S4", infos.get(2).getServerName());
        assertNull(infos.get(2).getServerLocation());
        assertNull(infos.get(3).getServerName());
    }

    @Test
    public void deviceLookupHintsProxyAndSplitsLargeBatches() throws Exception
    {
        SERVER.answer("DL1 S1 rda://h:1");
        assertEquals("S1", this.directory.getDeviceInfo("DL1").getServerInfo().getServerName());
        // Device lookups send the @prefer-proxy hint line before the names.
        assertEquals(asList("get-device-info", "@prefer-proxy", "DL1", ""), SERVER.lastRequest());

        List<String> names = new ArrayList<String>();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i <= 1000; i++)
        {
            names.add("B" + i);
            lines.add("B" + i + " S1 rda://h:1");
        }
        // The first request carries B0 to B999 and gets these 1000 lines; B1000 goes alone in a
        // second request.
        SERVER.answer(lines.subList(0, 1000).toArray(new String[0]));
        SERVER.answer(lines.get(1000));
        int before = SERVER.requests.size();
        List<DeviceInfo> infos = this.directory.getDeviceInfo(names);
        // Exactly two requests, so the 1001 names were split after the 1000th.
        assertEquals(before + 2, SERVER.requests.size());
        assertEquals(asList("get-device-info", "@prefer-proxy", "B1000", ""), SERVER.lastRequest());
        assertEquals(1001, infos.size());
        assertEquals("B1000", infos.get(1000).getDeviceName());
    }

    @Test
    public void bindGoesToEveryServerAndNeedsOneOk() throws Exception
    {
        List<ServerInfo> servers = asList(ServerInfo.createJAPC("J1", "j:1"), ServerInfo.createYAMI("Y1", "y:1"));
        int before = SERVER.requests.size();
        // The first server answers OK, the second REFUSED and the dead port fails, yet bind
        // succeeds: one OK is enough.
        SERVER.answer("OK");
        SERVER.answer("REFUSED");
        this.directory.bind(servers);
        assertEquals(before + 2, SERVER.requests.size());
        // All servers go in one request, each as name and location with its domain's scheme.
        assertEquals(asList("bind", "J1 japc://j:1", "Y1 yami://y:1", ""), SERVER.lastRequest());

        SERVER.answer("REFUSED");
        SERVER.answer("REFUSED");
        try
        {
            this.directory.bind(servers);
            fail();
        }
        catch (OperationFailedException e)
        {
            // Three failures, one per directory entry: two refusals and the dead port.
            assertEquals(3, e.getSuppressed().length);
        }
    }

    @Test
    public void failoverDiscardsMalformedEntriesAndFailsWhenEveryServerFails() throws Exception
    {
        // Five entries configured, three kept: the duplicate stays and only the two malformed ones
        // are dropped.
        assertEquals(3, this.directory.getDirectoryList().size());
        int before = SERVER.requests.size();
        // One server answers the wrong number of lines, the other a malformed line, the third is dead
        SERVER.answer("FA1 S1 rda://h:1");
        // "FA2 S1" has no location, so this answer is rejected as well, and the dead third entry
        // ends the attempts.
        SERVER.answer("FA1 S1 rda://h:1", "FA2 S1");
        try
        {
            this.directory.getDeviceInfo(asList("FA1", "FA2"));
            fail();
        }
        catch (OperationFailedException e)
        {
            assertEquals(3, e.getSuppressed().length);
        }
        // Only two requests arrive, as the third entry never connects.
        assertEquals(before + 2, SERVER.requests.size());
    }

    @Test
    public void failedServerLeavesNoLinesInTheResult() throws Exception
    {
        // The bad location throws out this whole answer, its valid PD1 line included, and the
        // lookup moves on to the second server.
        SERVER.answer("PD1 S1 rda://h:1", "PD2 S1 badlocation");
        SERVER.answer("PD1 S1 rda://h:1", "PD2 S1 rda://h:1");
        List<DeviceInfo> infos = this.directory.getDeviceInfo(asList("PD1", "PD2"));
        // Two infos, not three: nothing from the rejected answer is kept.
        assertEquals(2, infos.size());
        assertEquals("PD1", infos.get(0).getDeviceName());
        assertEquals("PD2", infos.get(1).getDeviceName());
    }

    /**
     * The silent server holds the connection up to 20 s, so the client must give up sooner than
     * this timeout.
     */
    @Test(timeout = 15000)
    public void silentServerTimesOutAndTheNextOneAnswers() throws Exception
    {
        // No lines: the server stays silent and the client has to try the next entry.
        SERVER.answer();
        SERVER.answer("TS1 rda://h:1");
        assertEquals("rda://h:1", this.directory.getServerInfo("TS1").getServerLocation());
    }

    @Test
    public void malformedNameFailsBeforeAnythingIsSent() throws Exception
    {
        int before = SERVER.requests.size();
        try
        {
            // "1bad" fails the name check, and the valid OK1 isn't sent either.
            this.directory.getDeviceInfo(asList("OK1", "1bad"));
            fail();
        }
        catch (DirectoryException e)
        {
            // No request recorded, so names are checked before any connection.
            assertEquals(before, SERVER.requests.size());
        }
    }

    @Test
    public void cacheAnswersARepeatedLookup() throws Exception
    {
        SERVER.answer("CD1 S1 rda://h:1");
        DeviceInfo first = this.directory.getDeviceInfo("CD1");
        int before = SERVER.requests.size();
        // The very same object comes back with no request made, so it came from the cache.
        assertSame(first, this.directory.getDeviceInfo("CD1"));
        assertEquals(before, SERVER.requests.size());
    }
}
