package cern.cmw.directory.client;

/**
 * Thrown when a name, a location or a directory answer is malformed, or a directory server can't be reached
 */
public class DirectoryException extends Exception
{
    /**
     * Fixed so that serialized instances stay readable as long as the fields of the class do not
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new {@link DirectoryException} instance
     * @param message
     */
    public DirectoryException (String message)
    {
        super(message);
    }

    /**
     * Create a new {@link DirectoryException} instance
     * @param message
     * @param cause
     */
    public DirectoryException (String message, Throwable cause)
    {
        super(message, cause);
    }
}
