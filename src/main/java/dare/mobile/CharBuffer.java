/*
 * Holds a fixed-length char array that callers read and write by index. toString and equals work
 * on Strings built from its current contents, and writeNumber hands the array to MathUtil for
 * number formatting.
 */
package dare.mobile;

public final class CharBuffer {

    private char[] chars;

    public CharBuffer( String s ) {
        if ( s != null ) {
            this.chars = s.toCharArray();
        } else {
            throw new IllegalArgumentException( "Empty string" );
        }
    }

    public CharBuffer( int i ) {
        this.chars = new char[ i ];
        // Every slot starts as char code 32; a negative size throws when the array is created.
        for ( int j = 0; j < this.chars.length; ++j ) {
            this.chars[ j ] = 32;
        }
    }

    public final char charAt( int index ) {
        return this.chars[ index ];
    }

    public final void setCharAt( int index, char c ) {
        this.chars[ index ] = c;
    }

    /**
     * Returns the live array, so writing through it changes this buffer.
     */
    public final char[] getChars() {
        return this.chars;
    }

    public final int length() {
        return this.chars.length;
    }

    public final String toString() {
        return new String( this.chars );
    }

    public final void writeNumber( int number, int maxLen, int offset, int slotSize ) {
        MathUtil.formatNumber( number, this.chars, maxLen, offset, slotSize );
    }

    /**
     * Compares text only, so any object whose toString gives the same characters counts as equal,
     * a String included.
     */
    public final boolean equals( Object obj ) {
        return obj.toString().equals( this.toString() );
    }
}
