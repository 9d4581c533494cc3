/*
 * Serves one HTTP connection per thread: it reads the request line, answers methods other than GET
 * and POST with 501, and for POST appends the body, sized by Content-Length, to the query string.
 * The target path is split from its query, placed under homepath and answered with 404 if its
 * canonical form leaves that directory. A .class file is loaded through SimpleClassLoader and its
 * static main runs with the query parameters as arguments while standard output points at the
 * socket. Any other path goes to loadFile, which picks a directory index, writes the status line
 * and Content-type header, and expands include directives in .shtml files.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Date;

public class ServerThread extends Thread {
	
	Socket socket;
	String homepath;
	
	public ServerThread(Socket socket, String homepath) {
		this.socket = socket;
		this.homepath = homepath;
	}
	
	public void run() {
		
		try{
			PrintStream out = new PrintStream(socket.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			String str = in.readLine();
			// Splitting on spaces turns "GET /a.html?x=1 HTTP/1.1" into ["GET", "/a.html?x=1",
			// "HTTP/1.1"], so index 0 is the method and index 1 the target.
			String request[] = str.split(" ");
			
			// Handle other methods.
			if (!request[0].equals("GET") && !request[0].equals("POST")) {
				out.println("HTTP/1.1 501 Not Implemented");
				
				Errors.Error501(out);
				
				in.close();
				out.close();
				socket.close();
				
				return;
			}
				
			// Append the body of a POST request to the query.
			if (request[0].equals("POST")) {
				
				String currentHeader;
				// Stays 0 when the header is absent or not a number, which makes the appended body
				// empty.
				int contentLength = 0;
				
				// Read header.
				while ( ((currentHeader = in.readLine()) != null) &&
							(currentHeader.length() > 0) ) {
					
					// Header style: Field-Name: Value
					String name = currentHeader.substring(0, currentHeader.indexOf(":"));
					String value = "0";
					
					if ( name.toLowerCase().equals("content-length") ) {
						
						// Takes the text after the first colon, trimmed, so "Content-Length: 7"
						// yields "7".
						value = currentHeader.substring(currentHeader.indexOf(":") + 1).trim();
						try {
							contentLength = Integer.parseInt(value);
						} catch (NumberFormatException e) { }
					}
				}
				
				// Read characters (content)
				char[] contentChars = new char[contentLength];
				
				// The buffer is sized by Content-Length so reading stops at the body's end instead
				// of waiting for the client to close the connection.
				in.read(contentChars);
				
				// Target "/p.class?a=1" with body "b=2" becomes "/p.class?a=1&b=2"; target
				// "/p.class" becomes "/p.class?b=2".
				request[1] = request[1] + (request[1].contains("?") ? "&" : "?") + new String(contentChars);
			}

			
			String file = request[1];
			String query[] = new String[0];
			
			int qpos = file.indexOf("?");
			if (qpos > -1) {
				// Parameters stay raw "key=value" strings, undecoded, and later become main's
				// arguments.
				query = file.substring(qpos + 1).split("&");
				file = file.substring(0, qpos);
			}
			
            // A target of "/" is not empty here; it resolves to homepath itself, which loadFile
            // then treats as a directory.
            if (file.length() == 0) file = "index.html";
            
			file = homepath + "/" + file;
			
			System.out.println(new Date() + ": " + str + " - " + socket.getInetAddress());
			
			// Canonical paths resolve ".." segments, so a target that climbs out of homepath gets
			// a 404.
			if (!isInsideHome(new File(file))) {
				out.println("HTTP/1.1 404 Not Found");
				
				Errors.Error404(out);
				
				in.close();
				out.close();
				socket.close();
				
				return;
			}
			
			try {
				File f = new File(file);
				
				// Check if file is a java class.
				if ( f.exists() && !f.isDirectory() &&
					 getFileEnding(f.getName()).equals("class") ) {
					
					String name = f.getName();
					// The class name is the file name up to its first dot, so "Hello.class" gives
					// "Hello".
					name = name.substring(0, name.indexOf("."));
					
					PrintStream stdout = System.out;
					
					// Class.forName asks the parent loader first, so a same-named class visible to
					// the server is used instead of the file.
					Class c = Class.forName(
						name,
						true,
						new SimpleClassLoader(f.getParentFile().getAbsolutePath())
					);
					
					try {
						// System.setOut swaps the process-wide stream so main's prints reach the
						// client; it is restored on both the success and the exception path.
						System.setOut(out);
						
						Method main = c.getMethod("main", String[].class);
						
						// Only the status line is written here; whatever main prints follows it
						// directly.
						out.println("HTTP/1.1 200 OK");
						
						// The query array is wrapped in Object[] so it arrives as main's single
						// String[] argument instead of being spread as varargs.
						main.invoke(null, new Object[]{query});
						
						System.setOut(stdout);
					} catch (Exception ex) {
						System.setOut(stdout);
							
						out.println("HTTP/1.1 500 Internal Server Error");
						
						Errors.Error500(out, ex.toString());
					}
				} else {
					loadFile(file, out);
				}
			} catch (ClassNotFoundException ex) {
				// A .class file that cannot be loaded is served as an ordinary file.
				loadFile(file, out);
			}
			
			
			in.close();
			out.close();
			socket.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void printFile(PrintStream out, File file) {
		try {
			FileInputStream fin = new FileInputStream(file);
			
			// available() stands in for the file size, so the whole file is read in one buffer.
			byte[] buf = new byte[fin.available()];
			fin.read(buf);
			
			out.write(buf);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	public void printFileSHTML(PrintStream out, File file) {
		try {
			StringBuffer sb = new StringBuffer();
			
			BufferedReader in = new BufferedReader(new FileReader(file));
			
			String line;
			
			while ((line = in.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
			
			in.close();
			
			// search for <!--#include virtual="<file>" -->

			// <!--#include virtual=" = 22
			
			int pos = 0;
			
			while (pos < sb.length()) {
				int begin = sb.indexOf("<!--#include virtual=\"", pos);
				// 22 is the length of the marker, so urlBegin points just past its opening quote.
				int urlBegin = begin + 22;
				
				if (begin == -1) { break; }
				
				// end points just past "-->", so the replacement removes the whole directive.
				int end = sb.indexOf("-->", begin) + 3;
				int urlEnd = sb.indexOf("\"", urlBegin);
				
				String filename = sb.substring(urlBegin, urlEnd);
				
				filename = homepath + "/" + filename;
				
				// Includes outside homepath or not naming a regular file are removed without
				// output.
				if (!isInsideHome(new File(filename)) || !new File(filename).isFile()) {
					sb.replace(begin, end, "");
					continue;
				}
				
				// replace shtml tag with file content
				FileInputStream fin = new FileInputStream(new File(filename));
				
				byte[] buf = new byte[fin.available()];
				fin.read(buf);
				
				// pos stays 0, so each pass searches from the start and directives inside included
				// content are expanded too.
				sb.replace(begin, end, new String(buf));
			}
			
			out.println(sb.toString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	private boolean isInsideHome(File f) throws IOException {
		String base = new File(homepath).getCanonicalPath();
		String path = f.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/srv/home2" from matching base
		// "/srv/home".
		return path.equals(base) || path.startsWith(base + File.separator);
	}
	
	public String getFileEnding(String filename){
		// Returns the lowercased text after the last dot; a name without a dot is returned whole,
		// lowercased.
		return filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
	}
	
	public void printFileType(PrintStream out, File file) {
		
		String type = getFileEnding(file.getName());
		
		if (type.equals("html") || type.equals("htm") || type.equals("shtml")) {
			// The extra "\n" plus println's line end makes the blank line that closes the headers.
			out.println("Content-type: text/html\n");
		} else
		if (type.equals("css")) {
			out.println("Content-type: text/css\n");
		} else
		if (type.equals("png")) {
			out.println("Content-type: image/png\n");
		} else
		if (type.equals("jpg") || type.equals("jpeg")) {
			out.println("Content-type: image/jpeg\n");
		} else {
			// unknown files
			out.println("Content-type: text/plain\n");
		}
	}
	
	public void loadFile(String filename, PrintStream out) {
		// try to open file
		File file = new File(filename);
		
		// For a directory, index.html is served if readable, otherwise index.shtml.
		if (file.isDirectory()) {
			file = new File(filename + "/index.html");
			if (!file.canRead()) {
				file = new File(filename + "/index.shtml");
			}
		}
		
		if (file.canRead()) {
			// nothing went wrong, output file
			out.println("HTTP/1.1 200 OK");
			printFileType(out, file);
			
			if (getFileEnding(file.getName()).equals("shtml")) {
				printFileSHTML(out, file);
			} else {
				printFile(out, file);
			}
        } else {
			// error 404 File Not Found
			out.println("HTTP/1.1 404 Not Found");
			
			Errors.Error404(out);
        }
	}
	
}
