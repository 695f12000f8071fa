/**
 * Base of SignedRequest; it holds nothing.
 */
public abstract class BaseRequest {
}
