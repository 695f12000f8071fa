/*
 * Shows short notification banners stacked from the top of the screen against its right edge, each
 * sliding in and later sliding out. show adds a banner below the lowest one, with a timer task due
 * after 5000 ms. onTimerTick, given that task, starts the banner's exit and restacks the list.
 * updateAll advances the slides and drops banners that have left, and paintAll draws whatever
 * remains. All banners share the static list and a rotating colour index.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Banner
{
    /**
     * Fill values passed to DrawUtils.drawBox, taken in turn for each new banner.
     */
    private static final int[] COLORS =
    {
        -520136192, -520159232, -531785024, -531739058, -529289198, -525039570, -520120832
    };
    private static final Vector banners = new Vector();
    private String title;
    private String message;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    private int titleWidth;
    private ScheduledTask timerTask;
    private boolean dismissed;
    private int startPos;
    private int endPos;
    private int currentPos;
    private int startTime;
    /**
     * Shared by all banners and wrapped modulo COLORS.length before each use, so the nth banner
     * created gets entry n mod 7.
     */
    private static int nextColorIndex;
    private int colorIndex;

    private Banner( String title, String message, int top ) {
        this( title, message, top, 5000L );
    }

    /**
     * top is the lowest bottom edge among existing banners, and the 2 added here leaves a gap
     * below it. Width is the text width plus 8, capped at displayWidth - 20, and offsetX
     * right-aligns the box. For example, displayWidth 240 and text width 300 give width 220 and
     * offsetX 20. The task is scheduled for 5000 ms.
     */
    private Banner( String title, String message, int top, long delay )
    {
        this.title = title;
        this.message = message;
        this.offsetY = top + 2;
        this.width = AppSettings.min( App.displayWidth - 20, AppSettings.stringWidth( 0, title + message ) + 8 );
        this.titleWidth = AppSettings.stringWidth( 0, title );
        this.offsetX = App.displayWidth - this.width;
        this.height = AppSettings.fontLineHeight( 0, 0 ) + 8;
        nextColorIndex %= COLORS.length;
        this.colorIndex = nextColorIndex;
        ++nextColorIndex;
        this.timerTask = new ScheduledTask( 56 );
        App.timer.schedule( this.timerTask, 5000L );
    }

    public static boolean show( String title, String message, boolean force )
    {
        // Without force, at most ten banners may exist, counting ones still sliding out. A
        // turned-down banner returns false so callers can count it.
        if( !force && banners.size() >= 10 )
        {
            return false;
        }
        else
        {
            int top = 5;
            int index = banners.size();
            Banner banner;

            // For example, one banner at offsetY 7 with height 20 gives top 27, and the
            // constructor places the new banner at 29.
            while ( --index >= 0 )
            {
                if ( ( banner = ( Banner )banners.elementAt( index ) ) != null
                        && banner.offsetY + banner.height > top )
                {
                    top = banner.offsetY + banner.height;
                }
            }

            banner = new Banner( title, message, top );
            banners.addElement( banner );
            banner.dismissed = false;
            // Slides in from the right. currentPos starts at width, which puts the box just past
            // the screen edge, and animates down to 0.
            banner.startPos = banner.width;
            banner.endPos = 0;
            banner.currentPos = banner.startPos;
            banner.startTime = ( int )System.currentTimeMillis();
            App.requestRepaint();
            return true;
        }
    }

    public static void onTimerTick( ScheduledTask task )
    {
        Banner expired = null;
        int index = banners.size();
        Banner banner;

        while ( --index >= 0 )
        {
            // The banner is matched by task identity. A task with no matching banner still
            // triggers the restack below.
            if ( ( banner = ( Banner )banners.elementAt( index ) ) != null && banner.timerTask == task )
            {
                expired = banner;
                break;
            }
        }

        if( expired != null )
        {
            // Reverses the slide, moving from 0 to width off the right edge. updateAll removes the
            // banner once it gets there.
            expired.dismissed = true;
            expired.startPos = 0;
            expired.endPos = expired.width;
            expired.currentPos = expired.startPos;
            expired.startTime = ( int )System.currentTimeMillis();
        }

        int top = 5;

        // Restacks from 5 with a gap of 2, closing the space left by removed banners. Banners
        // still sliding out keep their slot until updateAll removes them.
        for ( index = 0; index < banners.size(); ++index )
        {
            if ( ( banner = ( Banner )banners.elementAt( index ) ) != null )
            {
                banner.offsetY = top;
                top = banner.offsetY + banner.height + 2;
            }
        }

        App.requestRepaint();
    }

    public static void paintAll( Graphics g )
    {
        if( !banners.isEmpty() )
        {
            int index = banners.size();

            // Drawn from the last added banner back to the first.
            while ( --index >= 0 )
            {
                Banner banner;
                if ( ( banner = ( Banner )banners.elementAt( index ) ) != null )
                {
                    DrawUtils.drawBox( g,
                                       banner.currentPos + banner.offsetX,
                                       banner.offsetY,
                                       banner.width,
                                       banner.height,
                                       COLORS[banner.colorIndex] );
                    g.setColor( 15790320 );
                    g.drawRect( banner.currentPos + banner.offsetX, banner.offsetY, banner.width - 1, banner.height - 1 );
                    g.setColor( 0 );
                    // The title is drawn at the left padding, and the message follows it offset by
                    // titleWidth.
                    DrawUtils.drawString( g,
                                          0,
                                          banner.title,
                                          banner.currentPos + banner.offsetX + 4,
                                          banner.offsetY + 4,
                                          Graphics.TOP | Graphics.LEFT,
                                          0 );
                    g.setColor( 16777215 );
                    DrawUtils.drawString( g,
                                          0,
                                          banner.message,
                                          banner.currentPos + banner.offsetX + 4 + banner.titleWidth,
                                          banner.offsetY + 4,
                                          Graphics.TOP | Graphics.LEFT,
                                          0 );
                }
            }
        }
    }

    public static void updateAll()
    {
        if( !banners.isEmpty() )
        {
            int index = banners.size();

            // Walks backwards so that removing the current banner does not skip the next one.
            while ( --index >= 0 )
            {
                Banner banner;
                if ( ( banner = ( Banner )banners.elementAt( index ) ) != null )
                {
                    if ( banner.dismissed )
                    {
                        banner.step( banner.startPos, banner.endPos );
                        if ( banner.currentPos == banner.endPos )
                        {
                            banners.removeElement( banner );
                        }
                    }
                    else
                    {
                        banner.step( banner.startPos, banner.endPos );
                    }
                }
            }
        }
    }

    /**
     * Moves currentPos toward to through App.animateValue, using startTime and a 300 ms span, and
     * reports whether the value changed.
     */
    private boolean step( int from, int to )
    {
        int previous = this.currentPos;
        this.currentPos = App.animateValue( this.currentPos, from, to, this.startTime, 300L );
        return previous != this.currentPos;
    }
}
