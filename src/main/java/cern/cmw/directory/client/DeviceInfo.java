package cern.cmw.directory.client;

/**
 * A class to describe a device location in the directory service.
 */
public class DeviceInfo
{
    private final String deviceName;
    private final ServerInfo serverInfo;
    
    /**
     * Create a new {@link DeviceInfo} instance.
     * @param deviceName
     * @param serverName
     * @param serverLocation
     * @throws DirectoryException In case one of the arguments is malformed
     */
    protected DeviceInfo (String deviceName, String serverName, String serverLocation) throws DirectoryException
    {
        // The name must start with a letter and may contain only letters, digits, '.', '-', '_'
        // and '+'; a null name throws NullPointerException, not DirectoryException.
        Directory.checkName(deviceName);
        this.deviceName = deviceName;
        // Server name and location are validated by ServerInfo, so a malformed server entry makes
        // the whole DeviceInfo fail.
        this.serverInfo = new ServerInfo(serverName, serverLocation);
    }
    
    /**
     * Get the device name
     * @return The device name
     */
    public String getDeviceName()
    {
        return this.deviceName;
    }

    /**
     * Get the {@link cern.cmw.directory.client.ServerInfo ServerInfo} of the device server
     * @return The device server info
     */
    public ServerInfo getServerInfo()
    {
        return this.serverInfo;
    }
    
    /**
     * Get a string representation of this object
     * @return The string representation
     */
    @Override
    public String toString ()
    {
        return this.getDeviceName() + " " + this.getServerInfo();
    }
}
