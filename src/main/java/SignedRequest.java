/*
 * Builds signed query strings for API calls. buildBatchUrl turns a table of method names and their
 * parameter tables into a JSON methods array and passes it to signParams. signParams adds the
 * common fields, computes the MD5 signature and hands everything to buildQuery for URL encoding.
 * The signature depends on AppConfig.accessToken and the secret key, so both must be current when
 * a request is built.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;

public final class SignedRequest extends BaseRequest
{
    /**
     * Keys that are not non-empty strings are skipped, and a method whose parameters are empty or
     * not a table gets no params field. If the JSON cannot be built, the methods field is left out
     * and only the common fields are signed.
     */
    public static String buildBatchUrl( String method, Hashtable calls, String unusedParam, String unusedExtra )
    {
        String methodsJson = null;
        try
        {
            JsonArray methodsArray = new JsonArray();
            Enumeration keys = calls.keys();

            while( keys.hasMoreElements() )
            {
                JsonObject methodObj = new JsonObject();
                Object methodName = keys.nextElement();
                Object params = calls.get( methodName );
                if( methodName instanceof String && StringUtil.isNotEmpty( (String) methodName ) )
                {
                    if( params instanceof Hashtable && !( (Hashtable) params ).isEmpty() )
                    {
                        methodObj.put( "params", params );
                    }

                    methodObj.put( "method", methodName );
                    methodsArray.add( methodObj );
                }
            }

            methodsJson = methodsArray.toString();
        }
        catch( AppException e )
        {
            ;
        }

        Hashtable params = new Hashtable();
        if( StringUtil.isNotEmpty( methodsJson ) )
        {
            params.put( "methods", methodsJson );
        }

        return signParams( params, method );
    }

    static String signParams( Hashtable params, String method )
    {
        // These puts overwrite same-named entries from the caller. Hashtable rejects null values,
        // so the app key and access token must be non-null here.
        params.put( "method", method );
        params.put( "application_key", AppConfig.getAppKey() );
        params.put( "format", "json" );
        params.put( "access_token", AppConfig.accessToken );
        String accessToken = AppConfig.accessToken;
        String secret = AppConfig.getSecretKey();
        // The digest of token plus secret is appended after the sorted pairs, in place of the raw
        // token.
        accessToken = md5Hex( StringUtil.concat( accessToken, secret ) );

        Vector pairs = new Vector( params.size() );
        Enumeration keys = params.keys();

        while ( keys.hasMoreElements() )
        {
            String key = ( String )keys.nextElement();
            String value = ( String )params.get( key );
            // Pairs with an empty key or value are left out of the signature. They still go into
            // the query, because buildQuery walks every entry in params.
            if ( StringUtil.isNotEmpty( key ) && StringUtil.isNotEmpty( value ) )
            {
                byte[] utf8 = StringUtil.toUtf8Bytes( value );
                value = new String( utf8 );
                pairs.addElement( StringUtil.concat3( key, "=", value ) );
            }
        }

        // Signature: sorted key=value pairs without access_token, followed by md5(token + secret)
        StringUtil.sortByCollation( pairs );
        StringBuffer signature = new StringBuffer();

        for ( int i = 0; i < pairs.size(); ++i )
        {
            if ( pairs.elementAt( i ) != null
                 && !( ( String )pairs.elementAt( i ) ).startsWith( "access_token=" ) )
            {
                signature.append( ( String )pairs.elementAt( i ) );
            }
        }

        signature.append( accessToken );
        return buildQuery( params, md5Hex( signature.toString() ) );
    }

    static String buildQuery( Hashtable params, String sig )
    {
        StringBuffer query = new StringBuffer();
        String key;
        String value;
        // Each pair is followed by '&', which puts sig last, and a null sig leaves a trailing '&'.
        // Pair order follows the Hashtable enumeration, not the sorted signature order. If
        // urlEncode throws, the raw value is appended instead.
        for ( Enumeration keys = params.keys(); keys.hasMoreElements(); query.append( key ).append( '=' ).append( value ).append( '&' ) )
        {
            key = ( String )keys.nextElement();
            value = ( String )params.get( key );

            try
            {
                value = StringUtil.urlEncode( value );
            }
            catch ( Exception e )
            {
                ;
            }
        }

        if ( sig != null )
        {
            query.append( "sig" ).append( "=" ).append( sig );
        }

        return query.toString();
    }

    /**
     * Hashes the string's bytes in the platform default encoding and returns the 16-byte digest as
     * hex from StringUtil.toHex.
     */
    private static String md5Hex( String input )
    {
        MD5Digest messageDigest;
        byte[] buffer = new byte[16];
        byte[] bytes = input.getBytes();
        ( messageDigest = new MD5Digest() ).reset();
        messageDigest.update( bytes, 0, bytes.length );
        messageDigest.doFinal( buffer, 0 );
        return StringUtil.toHex( buffer );
    }
}
