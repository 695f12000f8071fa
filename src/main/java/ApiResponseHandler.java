/*
 * Reads API replies. A JSON array is handled only for users.getInfo: it stores user names and
 * announces users from pendingUids with banners. A JSON object is first checked for error fields,
 * which become an ApiException, and is then handled by command. For batch.execute it folds events
 * into UserRegistry, starts or stops the message hint, and refreshes the online set, keeping in
 * pendingUids the users found by comparing the new set with the previous one. It then requests
 * their names and waits, so the later users.getInfo reply can announce them.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ApiResponseHandler implements Appender
{
    /**
     * Set by each batch.execute reply from its online list and read by the next users.getInfo
     * reply. It is null when that batch had no friends_getOnline_response.
     */
    private Vector pendingUids = null;

    public final void appendTo(StringBuffer buffer, String command) throws AppException, ApiException
    {
        // The buffer must be non-empty, because charAt(0) throws on an empty one. Arrays for
        // commands other than users.getInfo are parsed and then ignored.
        if( buffer.charAt( 0 ) == '[' )
        {
            JsonArray array = new JsonArray( buffer.toString() );
            if ( command.equals( "users.getInfo" ) )
            {
                for ( int i = 0; i < array.items.size(); ++i )
                {
                    JsonObject obj = array.getObject( i );
                    String uid = optString( obj, "uid", null );
                    String name = optString( obj, "name", null );
                    // Entries lacking a uid or a name are skipped.
                    if ( uid != null && name != null )
                    {
                        UserRegistry.instance.setName( uid, name );
                    }
                }

                // Counts the pending users whose banner Banner.show turned down, which happens
                // when ten banners already exist. Users with no name in the registry get no banner
                // and are not counted.
                int unnamedCount = 0;
                if( this.pendingUids != null )
                {
                    int size = this.pendingUids.size();
                    if( size > 0 )
                    {
                        for ( int i = 0; i < size; ++i )
                        {
                            Object uidObj;
                            UserRegistry user;
                            if ( ( uidObj = this.pendingUids.elementAt( i ) ) != null
                                    && ( user = (UserRegistry) UserRegistry.instance.users.get( uidObj ) ) != null
                                    && !StringUtil.isEmpty( user.getName() ) )
                            {
                                if ( !Banner.show( AppSettings.localizedString( 228 ),
                                                   user.getName(),
                                                   false ) )
                                {
                                    ++unnamedCount;
                                }
                            }
                        }
                    }
                }

                // The turned-down users are summed up in one banner shown with force set, so it
                // appears even at the limit. For example, three turned-down users give one banner
                // carrying "3".
                if( unnamedCount > 0 )
                {
                    String message = AppSettings.formatString( 240,
                                       String.valueOf( unnamedCount ) );
                    Banner.show( message, "", true );
                }
            }
        }
        else
        {
            JsonObject root = new JsonObject( buffer.toString() );

            try
            {
                // Two error shapes are handled: a bare error string and an error_msg with its own
                // error_code. The bare string maps to code 102 for error.notloggedin and to 103
                // otherwise. Both stop processing by throwing ApiException.
                if ( root.has( "error" ) )
                {
                    String errorStr;
                    int errorCode;
                    if ( ( errorStr = root.getString( "error" ) ).equals( "error.notloggedin" ) )
                    {
                        errorCode = 102;
                    }
                    else
                    {
                        errorCode = 103;
                    }

                    throw new ApiException( errorCode, errorStr );
                }

                if ( root.has( "error_msg" ) )
                {
                    String errorStr = root.getString( "error_msg" );
                    int errorCode = root.getInt( "error_code" );
                    throw new ApiException( errorCode, errorStr );
                }
            }
            catch( AppException e )
            {
                throw e;
            }

            if ( command.equals( "oauth_refresh_token" ) )
            {
                // A missing token_type or access_token throws from getString. The token is stored
                // only when the type is session.
                String tokenType = root.getString( "token_type" );
                String token = root.getString( "access_token" );
                if ( "session".equals( tokenType ) )
                {
                    AppConfig.accessToken = token;
                }
            }
            else if ( command.equals( "batch.execute" ) )
            {
                // These flags are ORed over all events, so one qualifying event sets a flag for
                // the whole batch.
                int hasNewMessages = 0;
                int hasUnreadMessages = 0;
                int hasUpdates = 0;
                if ( root.has( "events_get_response" ) )
                {
                    JsonArray events = root.getArray( "events_get_response" );
                    for ( int i = 0; i < events.items.size(); ++i )
                    {
                        JsonObject event = events.getObject( i );
                        String uid = optString( event, "uid", "" );
                        String type = optString( event, "type", "" );
                        String count = optString( event, "number", "" );
                        String lastId = optString( event, "lastId", "" );
                        String body = optString( event, "message", "" );
                        String image = optString( event, "icon", "" );
                        // An event carrying a different uid than the registry holds clears the
                        // registry first, so one user's data is not mixed with another's.
                        if ( StringUtil.isNotEmpty( uid )
                             && !uid.equals( UserRegistry.instance.getUid() ) )
                        {
                            UserRegistry.instance.clearAll();
                            UserRegistry.instance.put( "uid", uid );
                        }

                        int changed = UserRegistry.instance.putEvent( type, count, lastId, body, image ) ? 1 : 0;
                        // Kind 2 means a "messages" event with a non-zero count that putEvent
                        // reports as changed. Kind 3 means the same without a change. Kind 1 means
                        // any other changed event, and kind 0 means nothing to report.
                        int kind = 0;
                        if ( "messages".equals( type ) )
                        {
                            if( count.length() > 0 && !count.equals( "0" ) )
                            {
                                kind = changed != 0 ? 2 : 3;
                            }
                        }
                        else if ( changed != 0 )
                        {
                            kind = 1;
                        }

                        // For example, a messages event with number "3" that putEvent reports as
                        // changed is kind 2, which sets hasNewMessages and hasUpdates. With number
                        // "0" the event stays kind 0 whatever putEvent returned.
                        hasNewMessages |= kind == 2 ? 1 : 0;
                        hasUnreadMessages |= kind == 3 ? 1 : 0;
                        hasUpdates |= kind != 0 ? 1 : 0;
                    }
                }

                // Cleared before the online list is read, so a batch without that list leaves no
                // pending users from an earlier batch.
                this.pendingUids = null;
                if ( root.has( "friends_getOnline_response" ) )
                {
                    JsonArray list = root.getArray( "friends_getOnline_response" );
                    // The copy is taken before every user is marked offline, and getOnlineExcept
                    // compares the new online set against it. Users not in the list are dropped by
                    // removeOffline.
                    Hashtable prev = UserRegistry.instance.copyUsers();
                    UserRegistry.instance.setAllOffline();
                    for ( int i = 0; i < list.items.size(); ++i )
                    {
                        String onlineUid = list.get( i ).toString();
                        UserRegistry.instance.setOnline( onlineUid );
                    }

                    UserRegistry.instance.removeOffline();
                    this.pendingUids = UserRegistry.instance.getOnlineExcept( prev );
                }

                int hasPendingUsers = this.pendingUids == null
                                   || this.pendingUids.isEmpty() ? 0 : 1;
                // The hint starts only when a new message arrived. It stops when there are updates
                // but no unread messages, and the check below also stops it whenever neither new
                // nor unread messages were seen.
                if( hasUpdates != 0 )
                {
                    if( hasNewMessages != 0 )
                    {
                        SoundPlayer.prepare();
                        App.instance.startHint();
                    }
                    else if( hasUnreadMessages == 0 )
                    {
                        App.instance.stopHint();
                    }
                }

                if( hasNewMessages == 0 && hasUnreadMessages == 0 )
                {
                    App.instance.stopHint();
                }

                String onlineIds;
                // pendingUids is set before this request because the users.getInfo reply reads it.
                // This thread then polls every 5 ms until the request stops running.
                if ( hasPendingUsers != 0
                        && ( onlineIds = UserRegistry.getOnlineIds() ).length() > 0 )
                {
                    ApiRequest request =
                        ApiRequest.createUsersInfoRequest(
                            onlineIds,
                            "uid,name",
                            null,
                            null );
                    while( request != null && request.running )
                    {
                        AppSettings.waitOn( this, 5 );
                    }
                }
            }
            else if( command.equals( "users.getCurrentUser" ) )
            {
                optString( root, "uid", null );
            }
        }
    }

    /**
     * Returns nullValue instead of throwing when the key is missing or unreadable.
     */
    private static String optString( JsonObject obj, String key, String nullValue )
    {
        try
        {
            return obj.getString( key );
        }
        catch( AppException e )
        {
            return nullValue;
        }
    }
}
