package dare.mobile;

public final class CharBuffer {

    private char[] chars;
    private static char[] digits = new char[]{
        '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9'};

    public CharBuffer( String s ) {
        if ( s != null ) {
            this.chars = s.toCharArray();
        } else {
            // Null is rejected; an empty string is accepted and gives length 0.
            throw new IllegalArgumentException( "Empty string" );
        }
    }

    /**
     * Creates i spaces (char 32).
     */
    public CharBuffer( int i ) {
        this.chars = new char[ i ];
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

    public final char[] getChars() {
        return this.chars;
    }

    public final int length() {
        return this.chars.length;
    }

    public final String toString() {
        return new String( this.chars );
    }

    /**
     * Writes the digits right-aligned, ending at offset + slotSize - 1. With maxLen -1 it stops at
     * the last significant digit, so 42 in a slot of 4 gives "  42". Otherwise exactly maxLen
     * digits are written, zero-padded. The sign is dropped.
     */
    public final void writeNumber( int number, int maxLen, int offset, int slotSize ) {
        char[] chars = this.chars;
        int buffer = maxLen == -1 ? slotSize : maxLen;

        int i;
        for ( i = 0; i < buffer; ++i ) {
            int c = Math.abs( number % 10 );
            chars[ offset + slotSize - 1 - i ] = digits[ c ];

            number /= 10;
            if ( number == 0 && maxLen == -1 ) {
                break;
            }
        }

        // Starts one place left of the last written digit, because the loop exits by break before
        // incrementing i.
        for ( int p = offset + slotSize - i - 2; p >= offset; --p ) {
            chars[ p ] = 32;
        }
    }

    /**
     * Compares by text, so a String with the same characters is equal. A null argument throws.
     */
    public final boolean equals( Object obj ) {
        return obj.toString().equals( this.toString() );
    }
}
