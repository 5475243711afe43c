import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Random;

/**
 * Stand-in for the speed-test server, run as: java stubs/SpeedTestServer.java PORT BYTES_PER_SECOND
 * It listens on 127.0.0.1:PORT. A GET of /random_download.php, also in proxy form
 * (GET http://speedtest.example/random_download.php), answers 200 with random bytes sent at
 * about BYTES_PER_SECOND until the client closes; any other path answers 404.
 */
public class SpeedTestServer
{
	public static void main(String[] args) throws Exception
	{
		int rate = Integer.parseInt(args[1]);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()))
		{
			while (true)
			{
				Socket client = server.accept();
				new Thread(() -> serve(client, rate)).start();
			}
		}
	}

	static void serve(Socket client, int rate)
	{
		try (client)
		{
			String[] request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().split(" ");
			OutputStream out = client.getOutputStream();
			if (!request[0].equals("GET") || !"/random_download.php".equals(URI.create(request[1]).getPath()))
			{
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				return;
			}
			out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes());
			// A tenth of the rate every 100 ms.
			byte[] chunk = new byte[Math.max(1, rate / 10)];
			Random random = new Random();
			while (true)
			{
				random.nextBytes(chunk);
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
			// The client closed the connection.
		}
	}
}
