package cern.cmw.directory.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The main interface to the CMW directory service
 *
 */
public final class Directory
{
    private static final String NAME_REGEX = "[a-zA-Z](\\.|-|_|\\+|[a-zA-Z0-9])*";
    private static final String DIR_DEFAULT = "dirsrv1.example:5021;dirsrv2.example:5021";
    private static final String DIR_KEY = "cmw.directory.list";
    private static final String REDIRECTION = System.getProperty("cmw.redirection");
    private static final Directory INSTANCE = new Directory();
    private static final int BIND_MAX = 5000;
    private static final int DEVICE_MAX = 1000;
    private static final int SERVER_MAX = 100;
    private static final int TIMEOUT_MILLIS = 5000;
    
    private final Collection<Server> directoryList = new ArrayList<Server>();
    
    private Directory()
    {
        // Entries are separated by ';' and each must be host:port; bad entries are reported and
        // skipped rather than failing construction.
        for(String dir : System.getProperty(DIR_KEY, DIR_DEFAULT).split(";"))
        {
            String[] buf = dir.split(":");
            if (buf.length == 2)
            {
                try
                {
                    this.directoryList.add(new Server(buf[0], buf[1]));
                }
                catch (NumberFormatException e)
                {
                    System.err.println("Directory location '" + dir + "' does not contains a valid port number (discarded)");
                }
            }
            else
            {
                System.err.println("Directory location '" + dir + "' is malformed (discarded)");
            }
        }
    }

    public Collection<Server> getDirectoryList ()
    {
        return this.directoryList;
    }
    
    /**
     * Get the device location (i.e. name of the server hosting the device and the server location)
     * @param deviceName
     * @return A {@link DeviceInfo} instance
     * @throws OperationFailedException Thrown if the attempt to retrieve device location fails
     * @throws DirectoryException Thrown if the device name is malformed
     */
    public DeviceInfo getDeviceInfo (String deviceName) throws OperationFailedException, DirectoryException
    {
        DeviceInfo result;
        // When the redirection property is set, the directory is never asked for devices; only the
        // redirection server is looked up, and its location is reused for all devices.
        if (REDIRECTION != null)
        {
            // Every device is redirected to the same server
            ServerInfo server = this.getServerInfo(REDIRECTION);
            String location = server.getServerLocation();
            if (location == null)
            {
                // A server with no bound location has a null location, which is mapped back to the
                // same marker ServerInfo accepts as unbound.
                location = "*NOT_BOUND*";
            }
            result = new DeviceInfo(deviceName,REDIRECTION,location);
        }
        else
        {
            List<String> deviceNames = new ArrayList<String>();
            deviceNames.add(deviceName);
            // Only one name is requested, so the list holds exactly one element.
            result = this.getInfo(InfoFactory.DEVICE, deviceNames).get(0);
        }
        return result;
    }
    
    /**
     * Get a list of {@link DeviceInfo} (batch call)
     * @param deviceNames
     * @return A list of device info
     * @throws OperationFailedException Thrown if the attempt to retrieve device location fails
     * @throws DirectoryException Thrown if one or more device names are malformed
     * @see cern.cmw.directory.client.Directory#getDeviceInfo(String)
     */
    public List<DeviceInfo> getDeviceInfo (List<String> deviceNames) throws OperationFailedException, DirectoryException
    {
        List<DeviceInfo> result = new ArrayList<DeviceInfo>();
        if (REDIRECTION != null)
        {
            // Every device is redirected to the same server
            ServerInfo server = this.getServerInfo(REDIRECTION);
            String location = server.getServerLocation();
            if (location == null)
            {
                location = "*NOT_BOUND*";
            }
            for (String deviceName : deviceNames)
            {
                result.add(new DeviceInfo(deviceName,REDIRECTION,location));
            }
        }
        else
        {
            // Large requests are split into chunks of at most DEVICE_MAX names, one directory
            // query per chunk.
            for (List<String> subList : splitList(deviceNames, DEVICE_MAX))
            {
                result.addAll(this.getInfo(InfoFactory.DEVICE, subList));
            }
        }
        return result;
    }
    
    /**
     * Get the location of a device serving application (i.e. a server)
     * @param serverName
     * @return A {@link ServerInfo} instance
     * @throws OperationFailedException Thrown if the attempt to retrieve device location fails
     * @throws DirectoryException Thrown if the served application name is malformed
     */
    public ServerInfo getServerInfo (String serverName) throws OperationFailedException, DirectoryException
    {
        List<String> serverNames = new ArrayList<String>();
        serverNames.add(serverName);
        
        return this.getInfo(InfoFactory.SERVER, serverNames).get(0);
    }
    
    /**
     * Get a list of {@link ServerInfo} (batch call)
     * @param serverNames
     * @return The list of servers info
     * @throws OperationFailedException Thrown if the attempt to retrieve device location fails
     * @throws DirectoryException Thrown if one or more server names are malformed
     * @see cern.cmw.directory.client.Directory#getServerInfo(String)
     */
    public List<ServerInfo> getServerInfo (List<String> serverNames) throws OperationFailedException, DirectoryException
    {
        List<ServerInfo> result = new ArrayList<ServerInfo>();
        for (List<String> subList : splitList(serverNames, SERVER_MAX))
        {
            result.addAll(this.getInfo(InfoFactory.SERVER, subList));
        }
        return result;
    }

    private <T> List<T> getInfo (InfoFactory<T> factory, List<String> names) throws OperationFailedException, DirectoryException
    {
        // Checked here so a null list fails before any message is built.
        if (names == null)
        {
            throw new NullPointerException();
        }
        else
        {
            List<T> result = new ArrayList<T>();
            StringBuilder msg = factory.createMessage(names,result);
            int foundInCache = result.size();
            if (foundInCache < names.size())
            {
                // Copy before shuffling so the shared list keeps its order; the shuffle spreads
                // queries over the directory servers, and each is tried in turn until one answers.
                List<Server> list = new ArrayList<Server>(this.directoryList);
                
                Collections.shuffle(list);
                Iterator<Server> it = list.iterator();
                List<Exception> errors = new ArrayList<Exception>();
                boolean done = false;
                while (it.hasNext() && (!done))
                {
                    try
                    {
                        List<String> answer = this.send(msg,it.next().getInetAddress());
                        // Only names missing from the cache were sent, so the answer must hold
                        // exactly that many lines, e.g. 5 names with 2 cached expect 3 lines.
                        int expectedAnswerSize = names.size() - foundInCache;
                        if (answer.size() == expectedAnswerSize)
                        {
                            List<T> infos = new ArrayList<T>();
                            for (String line : answer)
                            {
                                infos.add(factory.createInfo(line));
                            }
                            // Cached entries come first in the result and fresh answers
                            // follow, so the result order need not match the order of the
                            // requested names.
                            result.addAll(infos);
                        }
                        else
                        {
                            throw new DirectoryException("Malformed directory answer");
                        }
                        done = true;
                    }
                    catch (Exception e)
                    {
                        // Any failure, including a malformed answer or bad line, moves on to the
                        // next server; a server's lines reach the result only when its whole
                        // answer parsed.
                        errors.add(e);
                    }
                }
                if (!done)
                {
                    // Reached only when every server failed, or when no directory server was
                    // configured at all; the collected errors are passed along.
                    throw new OperationFailedException(factory.getCmdName() + " failed",errors);
                }
            }
            return result;
        }
    }
    
    /**
     * Publish a list of device location for a device serving application
     * @param serverInfos
     * @throws OperationFailedException
     */
    public void bind (List<ServerInfo> serverInfos) throws OperationFailedException
    {
        if (serverInfos == null)
        {
            throw new NullPointerException();
        }
        else
        {
            for (List<ServerInfo> list : splitList(serverInfos, BIND_MAX))
            {
                StringBuilder buf = new StringBuilder("bind\n");
                for (ServerInfo serverInfo : list)
                {
                    buf.append(serverInfo + "\n");
                }
                buf.append("\n");
                List<Exception> errors = new ArrayList<Exception>();
                // Bind goes to every directory server, not just one, so that each holds the
                // published locations.
                for (Server server : this.directoryList)
                {
                    try
                    {
                        List<String> answer = this.send(buf,server.getInetAddress());
                        if (answer.size() == 1)
                        {
                            if (!answer.get(0).equals("OK"))
                            {
                                throw new DirectoryException("Server answered '" + answer.get(0) + "'");
                            }
                        }
                        else
                        {
                            throw new DirectoryException("Malformed directory answer");
                        }
                    }
                    catch (DirectoryException e)
                    {
                        errors.add(e);
                    }
                }
                // Bind succeeds if at least one server accepted each chunk; with an empty
                // directory list both sizes are zero, so this throws.
                if (errors.size() == this.directoryList.size())
                {
                    throw new OperationFailedException("Bind failed",errors);
                }
            }
        }
    }
    
    /**
     * Publish a single device location
     * @param serverInfo
     * @throws OperationFailedException
     */
    public void bind (ServerInfo serverInfo) throws OperationFailedException
    {
        List<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
        serverInfos.add(serverInfo);
        this.bind(serverInfos);
    }

    private <T> List<List<T>> splitList (List<T> source, int max)
    {
        List<List<T>> result = new ArrayList<List<T>>();
        // Element i goes to chunk i / max, e.g. 2500 items with max 1000 give chunks of 1000, 1000
        // and 500; an empty source gives no chunks, and a max of zero divides by zero.
        for (int i = 0; i < source.size(); i++)
        {
            List<T> list;
            int index = i / max;
            if (result.size() < index + 1)
            {
                list = new ArrayList<T>();
                result.add(list);
            }
            else
            {
                list = result.get(index);
            }
            list.add(source.get(i));
        }
        return result;
    }
    
    private List<String> send (StringBuilder msg, SocketAddress endPoint) throws DirectoryException
    {
        Socket socket = new Socket();
        try
        {
            try
            {
                // Connect and each read give up after TIMEOUT_MILLIS, so a silent server fails
                // like an unreachable one and the next server is tried.
                socket.connect(endPoint, TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                PrintWriter w = new PrintWriter(socket.getOutputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                w.write(msg.toString());
                w.flush();
                
                List<String> result = new ArrayList<String>();
                String line = null;
                // The reply is read until the server closes the connection, so each request uses a
                // fresh socket.
                while ((line=r.readLine()) != null)
                {
                    result.add(line);
                }
                return result;
            }
            catch (IOException e)
            {
                throw new DirectoryException("Cannot send message to " + endPoint + " : " + e.getMessage(),e);
            }
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (Throwable t)
            {
                System.err.println("Cannot close socket: " + t.getMessage());
            }
        }
    }
    
    /**
     * Check name
     * @param name 
     * @throws DirectoryException In case name is null or malformed
     */
    protected static void checkName (String name) throws DirectoryException
    {
        if (name == null)
        {
            // A null name is reported as NullPointerException rather than DirectoryException.
            throw new NullPointerException();
        }
        if (!name.matches(NAME_REGEX))
        {
            throw new DirectoryException("Name '" + name + "' is malformned");
        }
    }
    
    /**
     * Singleton instance
     * @return The directory instance
     */
    public static Directory getInstance ()
    {
        return INSTANCE;
    }
    
    /**
     * A class to describe server location
     */
    public static class Server
    {
        private final String hostname;
        private final int port;
        
        Server (String hostname, String port) throws NumberFormatException
        {
            this.hostname = hostname;
            // A non-numeric port throws NumberFormatException, which the constructor reports and
            // discards.
            this.port = Integer.parseInt(port);
        }
        
        /**
         * Get server inet address
         * @return Server inet address
         */
        public InetSocketAddress getInetAddress ()
        {
            // A new address is built on each call, so the host name is resolved again every time.
            return new InetSocketAddress(this.hostname,this.port);
        }
        
        /**
         * Get a string representation of this object
         * @return The string representation
         */
        @Override
        public String toString ()
        {
            return this.hostname + ":" + this.port;
        }
    }
}
