/*
 * Collects log lines in a static in-memory buffer so they can be shown without a console. log also
 * prints to System.out, silentLog does not, and both notify the observer if one is set. Once the
 * buffer passes MAX_SIZE characters, it moves to old_buffer and a new one starts. get therefore
 * returns only the previous and current buffers, and clear empties just the current one.
 */
package pl.elvobex.bifilar.sdf;

/**
 * Prosty sposób na opakowanie konsoli dla aplikacji tray bez konsoli.
 *
 */
public class BufferLogger {

	private static StringBuffer old_buffer;
	static final int MAX_SIZE = 5000;
	static StringBuffer buffer = new StringBuffer(2000);
	
	private static LogUpdatable observer;
	
	interface LogUpdatable{
		void update(String msg);
	}
	

	public static LogUpdatable getObserver() {
		return observer;
	}
	public static void setObserver(LogUpdatable observer) {
		BufferLogger.observer = observer;
	}

	public static void log(String msg) {
		if (buffer == null) {
			buffer = new StringBuffer(2000);
		}
		// The size is checked before appending, so a buffer can go past 5000 characters by one
		// message before it rolls over.
		if (buffer.length()>MAX_SIZE) {
			old_buffer = buffer;
			buffer = new StringBuffer(2000);
		}
		buffer.append(msg).append("\n");
		System.out.println(msg);
		if(observer!=null)
			observer.update(msg);
	}
	
	/**
	 * Formats with String.format, then follows the same path as log(String).
	 */
	public static void log(String toFormat, Object... objects) {
		log(String.format(toFormat, objects));
	}
	
	/* 
	 * To samo co {@link #log(String)} ale nie wypisuje na System.out.
	 */
	public static void silentLog(String msg) {
		if (buffer == null) {
			buffer = new StringBuffer(2000);
		}
		if (buffer.length()>MAX_SIZE) {
			old_buffer = buffer;
			buffer = new StringBuffer(2000);
		}
		buffer.append(msg).append("\n");		
		if(observer!=null)
			observer.update(msg);
	}

	public static String get() {
		if (old_buffer != null) {
			return old_buffer + buffer.toString();
		} else {
			return buffer.toString();
		}
	}

	public static void clear() {
		buffer.setLength(0);
	}

}
