package cern.cmw.directory.client;

import java.util.List;

/**
 * Thrown when a directory operation failed on every directory server; the reason of each failure is
 * kept as a suppressed exception
 */
public class OperationFailedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Create a new {@link OperationFailedException} instance
     * @param message
     * @param errors The failure of each directory server tried
     */
    public OperationFailedException (String message, List<Exception> errors)
    {
        super(message);
        for (Exception error : errors)
        {
            // Errors are attached in list order, so the suppressed array follows the order the
            // servers were tried; an empty list attaches none.
            this.addSuppressed(error);
        }
    }
}
