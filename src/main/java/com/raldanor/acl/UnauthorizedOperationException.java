package com.raldanor.acl;

/**
 * Thrown when a user attempts an operation that the ACLs do not allow.
 */
public class UnauthorizedOperationException
    extends Exception
{
    /**
     * A checked exception, so a denied operation must be handled or declared.
     */
    public UnauthorizedOperationException(final String message)
    {
        super(message);
    }
}
