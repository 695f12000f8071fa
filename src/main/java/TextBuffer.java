/**
 * Pairs a text buffer with a SpanList of style spans and keeps their positions aligned: each edit
 * changes the text and the same range of spans under the object's lock. The query methods look up
 * spans of one type at a position and report italic, underline, strikethrough, colour or
 * background colour. Each returns a default when no span applies.
 */
public final class TextBuffer
{
    /**
     * Changed only together with spans by the methods below, so span offsets keep matching text
     * indexes.
     */
    StringBuffer text;
    SpanList spans;

    public TextBuffer()
    {
        this.text = new StringBuffer();
        this.spans = new SpanList();
    }

    public TextBuffer( String initial )
    {
        this.text = new StringBuffer( initial );
        this.spans = new SpanList( initial );
    }

    public final synchronized char charAt( int index )
    {
        return this.text.charAt( index );
    }

    public final synchronized void getChars( int srcBegin, int srcEnd, char[] dst, int dstBegin )
    {
        this.text.getChars( srcBegin, srcEnd, dst, dstBegin );
    }

    public final synchronized TextBuffer delete( int start, int end )
    {
        // end is exclusive for both calls, as StringBuffer.delete defines it.
        this.text.delete( start, end );
        this.spans.remove( start, end );
        return this;
    }

    public final synchronized TextBuffer deleteCharAt( int index )
    {
        this.text.deleteCharAt( index );
        this.spans.remove( index, index + 1 );
        return this;
    }

    public final synchronized TextBuffer insert( int offset, String str )
    {
        this.text.insert( offset, str );
        this.spans.insert( offset, new StringCharSource( str ) );
        return this;
    }

    public final synchronized TextBuffer insert( int offset, char ch )
    {
        this.text.insert( offset, ch );
        this.spans.insert( offset, new StringCharSource( String.valueOf( ch ) ) );
        return this;
    }

    /**
     * Unlike the edits, this is not synchronized.
     */
    public final String toString()
    {
        return this.text.toString();
    }

    /**
     * Only a StyleSpan with style 2 counts; other BoldSpans are skipped. The first qualifying span
     * decides the result.
     */
    public final boolean isItalic( int pos )
    {
        Object[] found = this.spans.getSpans( pos, pos, StyleSpan.TYPE );

        for( int i = 0; i < found.length; ++i )
        {
            if( found[i] instanceof StyleSpan )
            {
                StyleSpan span;
                if( ( span = ( StyleSpan )found[i] ).getStyle() == 2 )
                {
                    int start = this.spans.getSpanStart( span );
                    // At the span's first character the answer comes from coversStart. Anywhere
                    // past the start it is true.
                    if ( pos == start )
                    {
                        return this.spans.coversStart( span, start );
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final boolean isUnderline( int pos )
    {
        // Only the first UnderlineSpan found is considered. If coversStart rejects it, false is
        // returned without checking any later span.
        Object[] found = this.spans.getSpans( pos, pos, UnderlineSpan.TYPE );

        for( int i = 0; i < found.length; ++i )
        {
            if( found[i] instanceof UnderlineSpan )
            {
                UnderlineSpan span;
                int start = this.spans.getSpanStart( span = ( UnderlineSpan )found[i] );
                if ( pos == start )
                {
                    return this.spans.coversStart( span, start );
                }
                else
                {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isStrikethrough( int pos )
    {
        // Same rule as isUnderline: the first StrikethroughSpan found decides.
        Object[] found = this.spans.getSpans( pos, pos, StrikethroughSpan.TYPE );

        for( int i = 0; i < found.length; ++i )
        {
            if( found[i] instanceof StrikethroughSpan )
            {
                StrikethroughSpan span;
                int start = this.spans.getSpanStart( span = ( StrikethroughSpan )found[i] );
                if ( pos == start )
                {
                    return this.spans.coversStart( span, start );
                }
                else
                {
                    return true;
                }
            }
        }

        return false;
    }

    public final int getColor( int pos )
    {
        // Returns -16777216 when no ColorSpan applies, including when the first one found starts
        // at pos and coversStart rejects it.
        Object[] found = this.spans.getSpans( pos, pos, ColorSpan.TYPE );

        for( int i = 0; i < found.length; ++i )
        {
            if( found[i] instanceof ColorSpan )
            {
                ColorSpan span;
                int start = this.spans.getSpanStart( span = ( ColorSpan )found[i] );
                if ( pos == start )
                {
                    if ( this.spans.coversStart( span, start ) )
                    {
                        return span.getColor();
                    }

                    return -16777216;
                }

                return span.getColor();
            }
        }

        return -16777216;
    }

    public final int getBackgroundColor( int pos )
    {
        // Same lookup as getColor, with -1 as the default.
        Object[] found = this.spans.getSpans( pos, pos, BackgroundSpan.TYPE );

        for( int i = 0; i < found.length; ++i )
        {
            if( found[i] instanceof BackgroundSpan )
            {
                BackgroundSpan span;
                int start = this.spans.getSpanStart( span = ( BackgroundSpan )found[i] );
                if ( pos == start )
                {
                    if ( this.spans.coversStart( span, start ) )
                    {
                        return span.getColor();
                    }

                    return -1;
                }

                return span.getColor();
            }
        }

        return -1;
    }
}
