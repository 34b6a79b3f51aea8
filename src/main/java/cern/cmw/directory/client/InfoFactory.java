/*
 * Builds directory request messages and turns answer lines into device or server records, keeping
 * a cache of parsed records for each factory. createMessage writes the command name, any hint
 * lines, one line for each name not served from the cache, then a blank line; cached records go
 * straight into the caller's list. createInfo parses one answer line and stores the record in the
 * cache. The DEVICE and SERVER instances differ in command name, field count and hints. Settings
 * come from system properties read once, when the class loads.
 */
package cern.cmw.directory.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class InfoFactory<T>
{
    private static final String USE_CACHE_KEY = "cmw.directory.useCache";
    private static final String CACHE_TIME_KEY = "cmw.directory.cacheTime";
    private static final String RESOLUTION_KEY = "cmw.nameresolution";
    private static final String DIRECT_SERVERS = System.getProperty("cmw.direct");
    
    private static boolean PREFER_PROXY;
    private static boolean USE_CACHE;
    private static final long CACHE_TIME;
    
    private final String cmdName;
    private long lastFlush = 0;
    final Map<String,T> cache = new HashMap<String,T>();
    
    static
    {
        // When the property is set, caching is on only if its value is "true" in any case; when it
        // is absent, caching is on.
        if (System.getProperty(USE_CACHE_KEY) != null)
        {
            USE_CACHE = Boolean.getBoolean(USE_CACHE_KEY);
        }
        else
        {
            USE_CACHE = true;
        }
        if (System.getProperty(RESOLUTION_KEY) != null)
        {
            // Proxy preference is off only when the property equals "direct" exactly.
            PREFER_PROXY = !System.getProperty(RESOLUTION_KEY).equals("direct");
        }
        else
        {
            PREFER_PROXY = true;
        }
        // Cache lifetime in milliseconds; it is 10000 when the property is unset or not a number.
        CACHE_TIME = Long.getLong(CACHE_TIME_KEY,10000);
    }
    
    private InfoFactory (String cmdName)
    {
        this.cmdName = cmdName;
    }
    
    String getCmdName()
    {
        return this.cmdName;
    }
    
    StringBuilder createMessage (List<String> names, List<T> cachedInfos) throws DirectoryException
    {
        long currentTime = System.currentTimeMillis();
        StringBuilder msg = new StringBuilder(this.cmdName + "\n");
        this.addHints(msg);
        for (String name : names)
        {
            Directory.checkName(name);
            T info = null;
            if (USE_CACHE)
            {
                // With the default 10000, a call at lastFlush + 10001 clears the whole cache and
                // skips the lookup for this name, so that name is fetched again.
                if (currentTime - this.lastFlush > CACHE_TIME)
                {
                    this.cache.clear();
                    this.lastFlush = currentTime;
                }
                else
                {
                    info=this.cache.get(name);
                }
            }
            if (info == null)
            {
                // Only uncached names are sent, so the reply must hold exactly that many lines;
                // callers put cached records first and fetched ones after, which can differ from
                // the input order.
                msg.append(name + "\n");
            }
            else
            {
                cachedInfos.add(info);
            }
        }
        msg.append("\n");
        return msg;
    }
    
    abstract T createInfo (String line) throws DirectoryException;
    
    abstract void addHints (StringBuilder msg);
    
    static final InfoFactory<DeviceInfo> DEVICE = new InfoFactory<DeviceInfo>("get-device-info")
    {
        @Override
        DeviceInfo createInfo (String line) throws DirectoryException
        {
            // A location containing a space splits into more than three fields and is rejected.
            String[] buf = line.split(" ");
            if (buf.length == 3)
            {
                DeviceInfo device = new DeviceInfo(buf[0],buf[1],buf[2]);
                if (USE_CACHE)
                {
                    this.cache.put(device.getDeviceName(), device);
                }
                return device;
            }
            else
            {
                throw new DirectoryException("Malformed directory answer");
            }
        }

        @Override
        void addHints (StringBuilder msg)
        {
            if (PREFER_PROXY)
            {
                msg.append("@prefer-proxy\n");
            }
            if (DIRECT_SERVERS != null)
            {
                msg.append("@direct " + DIRECT_SERVERS + "\n");
            }
        }
    };
    
    static final InfoFactory<ServerInfo> SERVER = new InfoFactory<ServerInfo>("get-server-info")
    {
        @Override
        ServerInfo createInfo (String line) throws DirectoryException
        {
            String[] buf = line.split(" ");
            // Expects exactly a server name and a location.
            if (buf.length == 2)
            {
                ServerInfo server = new ServerInfo(buf[0],buf[1]);
                if (USE_CACHE)
                {
                    this.cache.put(server.getServerName(), server);
                }
                return server;
            }
            else
            {
                throw new DirectoryException("Malformed directory answer");
            }
        }
        
        @Override
        void addHints (StringBuilder msg)
        {
            // Nothing to do
        }
    };
}
