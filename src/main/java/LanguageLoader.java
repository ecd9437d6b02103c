import java.io.DataInputStream;

/** Loads language strings from the language resource. */
public final class LanguageLoader {
    private static String[] strings = null;
    private static boolean valueReady = false;
    private static int valueStart = 0;
    private static int valueEnd = 0;
    public static int currentLanguage;

    // shared buffer holding the characters of the entry being read
    private static char[] charBuffer = new char[2048];

    /**
     * The same resource is read whatever id is given; id is only stored in currentLanguage.
     */
    public static final void loadLanguage(int id) {
		DataInputStream dis;
		if ((dis = Archive.openStream("langChs.txt")) != null) {
			// reload a new language set
			if (strings != null)
				clearStrings();

			// read the strings
			strings = readStrings(dis);

			if (strings == null) {
				currentLanguage = -1;
				System.out.println("Error reading Chinese labels resource!");
			} else
				currentLanguage = id;

            if (dis != null)
                Archive.closeStream(dis);
		} else
			System.out.println("KLanguage.loadSet(): failed to load set - " + id);
	}

	/**
	 * Reads strings from a stream.
	 * @param stream The stream to read from
	 * @return Array with strings
	 */
	private static String[] readStrings(DataInputStream stream) {
		String[] result = null;

		if (stream != null) {
			try {
				// readUnsignedShort is big-endian, so a little-endian BOM (FF FE) reads as 0xFFFE.
				// readEntry builds each character low byte first to match.
				int firstCh = stream.readUnsignedShort();
				if (firstCh == 0xFFFE) {// properly read unicode
					if (!readEntry(stream)) // length
						return null;
					// The first quoted value is the entry count in decimal; a bad number is caught
					// below and yields null.
					int resultLength = Integer.parseInt(new String(charBuffer, valueStart, valueEnd - valueStart));
					
					result = new String[resultLength];

					int i = 0;
					// Lines with no quoted value use no slot, and slots never filled stay null.
					// Progress is (i<<8)/count, so 50 of 200 gives 64. A count of 0 skips the
					// loop.
					while (i < resultLength && readEntry(stream)) {
						// set string in string array
						if (valueReady) {
							result[i++] = new String(charBuffer, valueStart, valueEnd - valueStart);
							valueReady = false;
						}
						Archive.setProgress((i << 8) / resultLength);
					}
					Archive.endProgress();
				} else
					System.out.println("Not a valid unicode file");
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Reads a line and stores the string between "" in charBuffer.
	 * @param stream The stream to read from
	 * @return True if a line was read, otherwise whether a value was read.
	 */
	private static boolean readEntry(DataInputStream stream) {
		// A line ends only at CR followed by LF; lone CR or LF characters are dropped. Only the
		// first quoted value on a line is taken, and charBuffer is reused, so the caller must copy
		// it before the next call.
		char ch, prevCh;
		prevCh = ' ';
		int index = 0;

		boolean writeOutput = false;
		valueReady = false;
		valueStart = valueEnd = 0;

		try {// reads 2 bytes
			// wide chars
			while ((ch = (char) (stream.readUnsignedByte()
					+ (stream.readUnsignedByte() << 8))) != '\n'
					|| prevCh != '\r') {
				if (ch != '\n' && ch != '\r') {
					// start at char after next "
					if (writeOutput) {
						if (ch == '"') {
							valueEnd = index;
							// reached end of the value
							writeOutput = false;

							// tells the caller that it was read
							valueReady = true;
						} else if (index < charBuffer.length) {
							// \n, \b and \t support
							if (prevCh == '\\') {
								// The backslash was already stored, so it is overwritten at index
								// - 1. An unknown escape keeps the backslash and drops the letter.
								if (ch == 'n')
									charBuffer[index - 1] = '\n'; // carriage
														// return/skip line
								else if (ch == 'b')
									charBuffer[index - 1] = '\b';
								else if (ch == 't')
									charBuffer[index - 1] = '\t'; // tab over
								else
									System.out
											.println("encountered unrecognized escape character! :"
													+ prevCh
													+ ch);
							} else
								charBuffer[index++] = ch; // start filling from 0

						} else
							System.out.println("KLanguage.buffer overflow!");
					} else if (ch == '"' && !valueReady) {
						// reached start of the value
						writeOutput = true;

						valueStart = index;
					}
				}
				prevCh = ch;
			}
		} catch (Exception ex) {
			System.out.println("Exception: " + ex.toString());
			ex.printStackTrace();
			// At end of stream, a value read on an unterminated last line still counts.
			return valueReady;
		}
		return true;
	}

	/**
	 * Deletes language strings from memory by nulling references.
	 */
	public static final void clearStrings() {
		// clear strings
		if (strings != null) {
			for (int i = 0; i < strings.length; i++)
				strings[i] = null;
			strings = null;
		}
	}
	
	public static final boolean isLoaded() {
		// are any strings loaded?
		if (strings != null)
			return true;
		else
			return false;
	}

	/**
	 * Gets the string with the specified index.
	 * @param labelIndex Index of the string
	 * @return A string at that index or “langfault” if not found.
	 */
	public static final String getString(int labelIndex) {
		// Returns "langfault" only when nothing is loaded or the index is too large; slots never
		// filled return null.
		if (strings != null && labelIndex < strings.length)
			return strings[labelIndex];
		return "langfault";
	}
}
