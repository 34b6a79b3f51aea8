package cern.cmw.directory.client;

/**
 * A class to describe a server providing device / CMW application entries in the directory service
 */
public class ServerInfo
{
    /**
     * Enum used to describe the technology/protocol used to access the served devices
     */
    public enum Domain
    {
        /** RDA  */
        RDA ("rda", "rda://"),
        /** JAPC */
        JAPC ("japc", "japc://"),
        /** YAMI */
        YAMI ("yami", "yami://");
        
        private final String name;
        private final String prefix;
        
        private Domain (String name, String prefix)
        {
            this.name = name;
            this.prefix = prefix;
        }
        
        /**
         * Get a string representation of this enum
         * @return The string representation
         */
        @Override
        public String toString()
        {
            // Returns the lowercase protocol name, which the create methods use to build location
            // prefixes.
            return this.name;
        }
    }
    
    private String serverName = null;
    private String serverLocation = null;
    private String endpoint = null;
    private Domain domain = null;
    
    /**
     * Create a new {@link ServerInfo} instance
     * @param serverName
     * @param serverLocation
     * @throws DirectoryException In case one of the arguments is malformed
     */
    protected ServerInfo (String serverName, String serverLocation) throws DirectoryException
    {
        // The marker "*UNKNOWN*" leaves every field null without checking the location.
        if (!serverName.equals("*UNKNOWN*"))
        {
            Directory.checkName(serverName);
            this.serverName = serverName;
            
            if (serverLocation == null)
            {
                // A known server always needs a location, even if only the "*NOT_BOUND*" marker,
                // which leaves location, endpoint and domain null.
                throw new NullPointerException();
            }
            else
            {
                if (!serverLocation.equals("*NOT_BOUND*"))
                {
                    // Spaces are rejected because the directory protocol separates fields with
                    // spaces.
                    if (!serverLocation.contains(" "))
                    {
                        if (serverLocation.startsWith(Domain.RDA.prefix))
                        {
                            this.domain = Domain.RDA;
                        }
                        else if (serverLocation.startsWith(Domain.JAPC.prefix))
                        {
                            this.domain = Domain.JAPC;
                        }
                        else if (serverLocation.startsWith(Domain.YAMI.prefix))
                        {
                            this.domain = Domain.YAMI;
                        }
                        else
                        {
                            throw new DirectoryException("Server location is malformed");
                        }
                        this.serverLocation = serverLocation;
                        this.endpoint = serverLocation.substring(this.domain.prefix.length());
                    }
                    else
                    {
                        throw new DirectoryException("Server location is malformed");
                    }
                }
            }
        }
    }
    
    /**
     * Get the name of the application served
     * @return The application name
     */
    public String getServerName()
    {
        return this.serverName;
    }
    
    /**
     * Get the server end-point location
     * @return The server end-point location (e.g. rda://...)
     */
    public String getServerLocation()
    {
        return this.serverLocation;
    }
    
    /**
     * Get the server end-point
     * @return The server end-point (the location without its domain prefix)
     */
    public String getEndpoint()
    {
        return this.endpoint;
    }
    
    /**
     * Get the technology/protocol used to access device
     * @return The technology/protocol ({@link Domain})
     */
    public Domain getDomain()
    {
        return this.domain;
    }
    
    /**
     * Get a string representation of this object
     * @return The string representation
     */
    @Override
    public String toString ()
    {
        // Gives the "name location" form sent in bind requests, one per line.
        return this.getServerName() + " " + this.getServerLocation();
    }
    
    /**
     * Create a new {@link ServerInfo} instance
     * @param serverName
     * @param IOR
     * @return A {@link ServerInfo} instance
     * @throws DirectoryException Thrown in case serverName is malformed
     */
    public static ServerInfo createRDA (String serverName, String IOR) throws DirectoryException
    {
        return new ServerInfo(serverName, Domain.RDA + "://" + IOR);
    }

    /**
     * Create a new {@link ServerInfo} instance
     * @param serverName
     * @param URL
     * @return A {@link ServerInfo} instance
     * @throws DirectoryException Thrown in case serverName is malformed
     */
    public static ServerInfo createJAPC (String serverName, String URL) throws DirectoryException
    {
        return new ServerInfo(serverName, Domain.JAPC + "://" + URL);
    }

    /**
     * Create a new {@link ServerInfo} instance
     * @param serverName
     * @param target
     * @return A {@link ServerInfo} instance
     * @throws DirectoryException Thrown in case serverName is malformed
     */
    public static ServerInfo createYAMI (String serverName, String target) throws DirectoryException
    {
        return new ServerInfo(serverName, Domain.YAMI + "://" + target);
    }
}
