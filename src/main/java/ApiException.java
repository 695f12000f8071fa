/**
 * Exception for API errors whose toString gives only the message; the code is not stored.
 */
public final class ApiException extends Exception
{
    String message;

    public ApiException( int code, String message )
    {
        super( message );
        this.message = message;
    }

    public final String toString()
    {
        return this.message;
    }
}
