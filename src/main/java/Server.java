/*
 * Accepts connections on a fixed port forever and starts a separate ServerThread for each socket,
 * serving from the www directory.
 */
import java.net.ServerSocket;
import java.net.Socket;

public class Server {
	
	public static void main(String[] args) {
		try{
			int port = 1234;
			String homepath = "www";
			
			ServerSocket serv = new ServerSocket(port);
			System.out.println("up and running: port=" + port);
			
			while(true){
				Socket sock = serv.accept();
				
				new ServerThread(sock, homepath).start();
				
			}
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
    }
	

}
