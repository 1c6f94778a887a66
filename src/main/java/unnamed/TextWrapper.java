/*
 * Breaks a CharBuffer into lines that fit a pixel width when measured with a BitmapFont. wrap
 * scans the text for spaces and newlines and hands each word to addWord. addWord either appends
 * the word to the line being built or moves that line into a Vector, hyphenating any word wider
 * than a whole line. The finished Vector becomes the CharBuffer array that getLines returns;
 * before any wrap, that array holds the whole text as one line. currentLine and currentWidth carry
 * state between addWord calls within one wrap and are cleared at its end.
 */
package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CharBuffer;

import java.util.Vector;

public final class TextWrapper {

    private int padding = 2;
    /**
     * The line being built and its pixel width, shared by every addWord call during one wrap.
     */
    private String currentLine = "";
    private int currentWidth = 0;
    private CharBuffer text;
    CharBuffer[] lines;

    public TextWrapper(CharBuffer text, int padding) {
        this.text = text;
        this.lines = new CharBuffer[1];
        this.lines[0] = text;
        this.padding = padding;
    }

    private void addWord(String word, int width, BitmapFont font, 
            int space, boolean newline, Vector lines) {
        int ww = font.stringWidth(word);
        
        // The word joins the current line only if it fits strictly within the width and no newline
        // came before it.
        if(ww + space + currentWidth < width && !newline) {
            currentLine = currentLine + " " + word;
            currentWidth += space + ww;
        } else {
            if(ww < width) {
                String l = currentLine.trim();
                if(l.equals("") == false) {
                    lines.addElement(l);
                }
                currentLine = word;
                currentWidth = ww + space;
            } else {
                /* The word is too wide for a line: hyphenate it and wrap the rest. */
                String line = word;
                String rest = "";
                int i, cw = font.stringWidth("-");
                // This finds the first prefix length i at which the prefix plus a hyphen no longer
                // fits after the current line, and keeps i-1 characters. For example, with a width
                // of 50, currentWidth 0, a space and a hyphen of 3 each, and characters 6 wide,
                // i=8 gives 3+48+3=54 ≥ 50, so 7 characters plus '-' are kept.
                for(i = 1; i <= line.length(); ++i) {
                    int bw = font.stringWidth(line.substring(0, i));
                    if(currentWidth + space + bw + cw >= width) {
                        break;
                    }
                }
                line = line.substring(0, i - 1);
                if(line.equals("") == false) {
                    line = line + "-";
                }
                rest = word.substring(i - 1);
                lines.addElement(currentLine + " " + line);
                currentLine = "";
                currentWidth = 0;
                // The remainder starts on an empty line and goes through the same tests, so it may
                // be split again.
                addWord(rest, width, font, space, false, lines);
            }
        }
    }

    public final void wrap(int width, BitmapFont font) {
        int space = font.stringWidth(" ");
        // The padding is taken off both sides of the given width.
        int ww = width - (this.padding << 1);
        
        Vector lines = new Vector();
        
        int start = 0;
        // Set after a newline, so the word that follows it starts a new line.
        boolean newline = false;
        
        scan:
        for(int i = 0; i < text.length(); ) {
            for(int p = i; p < text.length(); p++) {
                char c = text.charAt(p);
                if(c == ' ' || c == '\n') {
                    // The word runs from start up to the delimiter, so two delimiters in a row
                    // pass an empty word.
                    addWord(text.toString().substring(start, p), ww, font, space, newline, lines);
                    newline = c == '\n';
                    i = start = p + 1;
                    continue scan;
                }
            }
            // The text after the last delimiter is the final word, and the break ends the outer
            // scan.
            addWord(text.toString().substring(start), ww, font, space, newline, lines);
            break;
        }
        
        // The last, partly filled line is kept unless it holds only spaces.
        if(currentLine.trim().equals("") == false) {
            lines.addElement(currentLine);
        }
        this.lines = new CharBuffer[lines.size()];
        for(int i = 0; i < this.lines.length; i++) {
            this.lines[i] = new CharBuffer((String) lines.elementAt(i));
        }
        
        // This clears the shared state so that a later wrap call on this object starts from an
        // empty line.
        currentLine = "";
        currentWidth = 0;
    }
    
    public final CharBuffer[] getLines() {
        return this.lines;
    }
    
}
