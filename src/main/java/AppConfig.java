/**
 * Holds the app's global configuration and session state in static fields: client and key values,
 * known URLs, and the refresh and access tokens that make up a session. The URL helpers classify
 * links by prefix against fixed host lists or by a query parameter. takeSession is how a session
 * enters: it reads the tokens from a page URL, stores them, saves the settings and starts polling.
 * clearSession and clearAccessToken take the session back down, the first more fully than the
 * second.
 */
public final class AppConfig
{
    public static String clientId;
    public static String appKey;
    public static String secretKey;
    public static String homeUrl;
    public static String startUrl;
    public static String profileUrl;
    public static String adServerUrl;
    public static String referer;
    public static String lastUrl;
    public static String lastTitle;
    public static String lastToken;
    public static String lastError;
    public static String cookie;
    /**
     * Prefixes for startsWithKnownHost, which requires a URL to begin with one of them exactly.
     * That is why each host is listed in both its http and https forms.
     */
    public static final String[] hosts =
    {
        "http://m.odnoklassniki.ru",
        "https://m.odnoklassniki.ru",
        "http://m.ok.ru",
        "https://m.ok.ru"
    };
    /**
     * In milliseconds. AdvCommandHandler stores the check_adv delay here after multiplying its
     * seconds by 1000.
     */
    public static long retryDelay;
    public static int pendingCount = 0;
    public static String refreshToken = "";
    public static String accessToken = "";
    private static String midletId = "";
    private static String storedToken = "";
    private static String midletCode = "";
    private static String userId = "";
    public static boolean adsEnabled;
    public static boolean debugMode;
    private static final String[] videoHosts =
    {
        "youtube.com", "rutube.ru", "smotri.com"
    };
    public static final String[] errorWordsA =
    {
        "невозможно", "найти", "удалённый", "сервер"
    };
    public static final String[] errorWordsB =
    {
        "удаленный", "сервер", "или", "файл", "не", "найден"
    };
    public static final String[] errorWordsC =
    {
        "сервер", "не", "отвечает"
    };
    public static final String[] transcodeErrorTokens =
    {
        "failed", "to", "transcode", "url"
    };

    public static String getHomeUrl()
    {
        return ApiRequest.buildQueryUrl( homeUrl );
    }

    /**
     * Empty or null URLs are not external. Any non-empty URL that fails startsWithKnownHost is.
     */
    public static boolean isExternalUrl( String url )
    {
        if ( StringUtil.isNotEmpty( url ) && !startsWithKnownHost( url ) )
        {
            return true;
        }

        return false;
    }

    public static String getClientId()
    {
        return clientId;
    }

    public static boolean startsWithKnownHost( String url )
    {
        if ( StringUtil.isNotEmpty( url ) )
        {
            for ( int i = 0; i < hosts.length; ++i )
            {
                if ( url.startsWith( hosts[i] ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getAppKey()
    {
        return appKey;
    }

    public static boolean isVideoUrl( String url )
    {
        int i;
        if( StringUtil.isNotEmpty( url ) )
        {
            for( i = 0; i < videoHosts.length; ++i )
            {
                if( url.startsWith( "http://" + videoHosts[i] )
                        || url.startsWith( "http://m." + videoHosts[i] )
                        || url.startsWith( "http://www." + videoHosts[i] ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static String getSecretKey()
    {
        return secretKey;
    }

    /**
     * The url must not be null, because replace is called on it. '?' becomes '&' before the
     * lookup, as in takeSession, so a parameter right after '?' is read like the rest. For
     * example, st.cmd=friendComments returns true through endsWith, and st.cmd=userMsgs through
     * the exact match.
     */
    public static boolean isUserMessagesUrl( String url )
    {
        String cmd = AppSettings.queryParameter( url.replace( '?', '&' ),
                                              "st.cmd" );
        if ( cmd != null )
        {
            if ( "userMsgs".equals( cmd ) )
            {
                return true;
            }

            if ( cmd.endsWith( "Comments" ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * These getters and setters pass the value through nullToEmpty, both when it is stored and
     * when it is read.
     */
    public static String getMidletId()
    {
        return StringUtil.nullToEmpty( midletId );
    }

    public static void setMidletId( String name )
    {
        midletId = StringUtil.nullToEmpty( name );
    }

    public static String getMidletCode()
    {
        return StringUtil.nullToEmpty( midletCode );
    }

    public static void setMidletCode( String cookie )
    {
        midletCode = StringUtil.nullToEmpty( cookie );
    }

    public static String getStoredToken()
    {
        return StringUtil.nullToEmpty( storedToken );
    }

    public static void setStoredToken( String token )
    {
        storedToken = StringUtil.nullToEmpty( token );
    }

    public static String getUserId()
    {
        return StringUtil.nullToEmpty( userId );
    }

    public static void setUserId( String value )
    {
        userId = StringUtil.nullToEmpty( value );
    }

    /**
     * A session needs both refreshToken and accessToken to be non-empty.
     */
    public static boolean hasSession()
    {
        if ( StringUtil.isNotEmpty( refreshToken )
                && StringUtil.isNotEmpty( accessToken ) )
        {
            return true;
        }

        return false;
    }

    public static void clearSession()
    {
        // midletId, storedToken and midletCode survive this reset.
        refreshToken = "";
        accessToken = "";
        userId = "";
    }

    public static void clearAccessToken()
    {
        // refreshToken is kept, but hasSession becomes false until a new token arrives.
        accessToken = "";
    }

    /**
     * After login the site's pages hand the API session over in the query of the page URL:
     * refresh_token and access_token, with od_user_id, midlet_id and midlet_code (the names
     * buildQueryUrl sends back). The session is saved with the settings and polling starts.
     */
    public static boolean takeSession( String url )
    {
        // Nothing is stored unless both tokens are present, so a failed call leaves the previous
        // session as it was.
        String query = url == null ? null : url.replace( '?', '&' );
        String refresh = AppSettings.queryParameter( query, "refresh_token" );
        String token = AppSettings.queryParameter( query, "access_token" );
        if ( StringUtil.isEmpty( refresh ) || StringUtil.isEmpty( token ) )
        {
            return false;
        }

        refreshToken = refresh;
        accessToken = token;
        setUserId( AppSettings.queryParameter( query, "od_user_id" ) );
        // midlet_code is taken only together with midlet_id. When midlet_id is absent, both stored
        // values are kept.
        if ( AppSettings.queryParameter( query, "midlet_id" ) != null )
        {
            setMidletId( AppSettings.queryParameter( query, "midlet_id" ) );
            setMidletCode( AppSettings.queryParameter( query, "midlet_code" ) );
        }
        // The tokens and user id are assigned before saveSettings and startPolling run, so both
        // see the new session.
        AppSettings.apiReady = true;
        AppSettings.saveSettings( false );
        ApiRequest.startPolling();
        return true;
    }
}
