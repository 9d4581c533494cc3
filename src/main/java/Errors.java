/*
 * Writes minimal HTML error pages to a response stream. Each public method passes a status title,
 * plus exception text for 500, to a shared builder. The builder prints a Content-type header, a
 * blank line, then a page that repeats the title. Callers send the HTTP status line first.
 */
import java.io.PrintStream;

public class Errors {
	
	private static void Error(PrintStream out, String title) {
		// The embedded \n plus println's own terminator makes the empty line that ends the
		// headers.
		out.println("Content-type: text/html\n");
        out.println("<html>" +
                    "<head>" +
                    "<title>" + title + "</title></head>" +
                    "<body>" +
                    "<h1>" + title + "</h1>" +
                    "</body>" +
                    "</html>");
	}
	
	private static void Error(PrintStream out, String title, String content) {
		out.println("Content-type: text/html\n");
        out.println("<html>" +
                    "<head>" +
                    "<title>" + title + "</title></head>" +
                    "<body>" +
                    "<h1>" + title + "</h1>" +
                    content +
                    "</body>" +
                    "</html>");
	}
	
	public static void Error404(PrintStream out) {
		Error(out, "404 Not Found");
	}
	
	public static void Error500(PrintStream out, String ex) {
		Error(out, "500 Internal Server Error", ex);
	}
	
	public static void Error501(PrintStream out) {
		Error(out, "501 Not Implemented");
	}
	
}
