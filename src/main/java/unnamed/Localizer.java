package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads localized text strings for the language selected in game state.
 */
public final class Localizer {
    /**
     * Key to localized string mapping.
     */
    private Hashtable strings = new Hashtable();

    /**
     * Reads list of supported languages.
     *
     * @param self
     *            Object whose class is used to load resources
     * @param token
     *            Shows, if we should read tokens or localized strings
     * @return list of languages
     */
    public static String[] readLanguageList(Object self, boolean token) {
        // path of language index file
        String path = "/lang/index";

        try {
            InputStream input = null;

            try {
                Vector localizedTextMappings = new Vector();

                // load file
                if ((input = self.getClass().getResourceAsStream(path)) == null) {
                    throw new IOException("File not found: " + path);
                }

                // create and read tokens file
                DataInputStream data = new DataInputStream(input);

                String line;

                // available() serves as the end test; each entry is a length-prefixed UTF string.
                while (data.available() > 0) {
                    line = data.readUTF();

                    // parse language strings
                    int spaceIndex = line.indexOf(' ');

                    // cut spaces
                    if (spaceIndex != -1) {
                        // determine left part of string (tokens)
                        String leftPart = line.substring(0, spaceIndex).trim();
                        String rightPart = line.substring(spaceIndex, line.length()).trim();

                        if (token) {
                            localizedTextMappings.addElement(leftPart);
                        } else {
                            localizedTextMappings.addElement(rightPart);
                        }
                    }
                }

                // copy resulting list
                String[] languages = new String[localizedTextMappings.size()];
                localizedTextMappings.copyInto(languages);

                return languages;
            } finally {
                // close and free resources
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("WARNING: Can't load language list file: " + path);

            // null is returned on failure; the constructor turns it into an IOException.
            return null;
        }
    }

    /**
     * Loads strings starting with given prefix or with "." from the language
     * file.
     *
     * @param keyPrefix
     *            Prefix of keys to load
     * @throws IOException
     *             Throws, if file was not open
     */
    public Localizer(String keyPrefix) throws IOException {
        // take language index from game state
        int lang = GameState.getLanguage();

        // no language selected
        if (lang == -1) {
            // With no language chosen the map stays empty and getString returns the caller's
            // defaults.
            return;
        }

        // read language list and find needed language code
        String[] languages = readLanguageList(this, true);
        if (languages == null) {
            throw new IOException("Can't load language list");
        }
        String path = "/lang/" + languages[lang];

        // The player id indexes the token list, and the file under /lang is named by that token.
        InputStream input = null;
        try {
            // load file
            if ((input = getClass().getResourceAsStream(path)) == null) {
                throw new IOException("File not found: " + path);
            }

            // create and read tokens file
            DataInputStream data = new DataInputStream(input);

            String line;

            while (data.available() > 0) {
                // Only global entries starting with "." and entries for this prefix are kept; the
                // split follows the same rule as the index file.
                line = data.readUTF();

                // strings starting with "." are global mappings,
                // those with keyPrefix are class-local mappings
                if (line.startsWith(keyPrefix) || line.startsWith(".")) {
                    // parse language strings
                    int spaceIndex = line.indexOf(' ');

                    // cut spaces
                    if (spaceIndex != -1) {
                        // determine left part of string (tokens)
                        String leftPart = line.substring(0, spaceIndex).trim();
                        String rightPart = line.substring(spaceIndex, line.length()).trim();

                        // A key that appears more than once keeps its last value.
                        this.strings.put(leftPart, rightPart);
                    }
                }
            }
        } finally {
            // close and free resources
            if (input != null) {
                input.close();
            }
        }
    }

    /**
     * Returns localized string for given key.
     *
     * @param resourceId
     *            Key of string
     * @param def
     *            Default value, if key is not found
     * @return Localized text
     */
    public final String getString(String resourceId, String def) {
        String string = (String) this.strings.get(resourceId);
        // Missing keys fall back to the caller's default, which may be null.
        if (string == null) {
            return def;
        }

        return string;
    }
}
