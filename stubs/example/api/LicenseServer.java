// Stands in for the licence server at https://api.example/rest/app (HealthCenterService's WebServiceTask).
// A small HTTP server on 127.0.0.1 that ALWAYS REFUSES: validateDevice answers code 301 (no licence),
// checkTrial answers valid=false, every other call gets HTTP 403 with an empty body (the app's
// webserver error). The app reaches it when the pref "com.talmeria.license.server.url" in
// "MyFitnessCompanionPrefs" holds getBaseUrl(); without that pref the real URL stays in use.
package example.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseServer implements Runnable
{
	private final ServerSocket serverSocket;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private LicenseServer() throws IOException
	{
		serverSocket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Starts the server on a free port of 127.0.0.1.
	 */
	public static LicenseServer start() throws IOException
	{
		LicenseServer server = new LicenseServer();
		Thread thread = new Thread(server, "LicenseServer");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	/**
	 * The value for the pref "com.talmeria.license.server.url".
	 */
	public String getBaseUrl()
	{
		// Plain http, while the service this stands in for is reached over https.
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/rest/app";
	}

	/**
	 * The calls received so far, by name (e.g. "validateDevice").
	 */
	public List<String> getRequests()
	{
		return new ArrayList<String>(requests);
	}

	public void stop() throws IOException
	{
		serverSocket.close();
	}

	@Override
	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				try
				{
					answer(socket);
				}
				finally
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
				// closed by stop(), or a broken connection: go on with the next one
			}
		}
	}

	private void answer(Socket socket) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String requestLine = reader.readLine();
		if (requestLine == null)
			return;
		int length = 0;
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0)
		{
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		for (int i = 0; i < length; i++)
		{
			reader.read();
		}

		String path = requestLine.split(" ")[1];
		String call = path.substring(path.lastIndexOf('/') + 1);
		requests.add(call);

		String body = "";
		String status = "403 Forbidden";
		if (call.equals("validateDevice"))
		{
			body = "{\"action\":\"validateDevice\",\"code\":301,\"expires\":0}";
			status = "200 OK";
		}
		else if (call.equals("checkTrial"))
		{
			body = "{\"action\":\"checkTrial\",\"valid\":false,\"expires\":0}";
			status = "200 OK";
		}

		byte[] bytes = body.getBytes("UTF-8");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}
}
