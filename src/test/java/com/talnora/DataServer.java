package com.talnora;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's data and ads server, which can't be had here: serves files from loopback at the
 * address bfgconfig.json names, honouring Range for resumed downloads.
 */
public class DataServer implements AutoCloseable
{
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Set, it answers as a server that knows no Range: the whole file, with 200. */
	public volatile boolean rangeIgnored;
	private final HttpServer server;

	public DataServer() throws IOException
	{
		// The port is fixed, so only one server can run at a time. A second one fails to bind.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8573), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			String range = rangeIgnored ? null : exchange.getRequestHeaders().getFirst("Range");
			// All digits in the header are read as the start, so "bytes=100-" gives 100.
			int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (body == null)
			{
				// an error page, as a web server sends
				byte[] page = "<h1>Not Found</h1>".getBytes();
				exchange.sendResponseHeaders(404, page.length);
				exchange.getResponseBody().write(page);
			}
			else if (from >= body.length)
			{
				// A start at or past the end gets 416 with no body, as for a file that is already
				// complete.
				exchange.sendResponseHeaders(416, -1);
			}
			else
			{
				// Only the rest of the file is sent from the offset. For a 1000-byte file from
				// 100, that is 900 bytes with 206.
				exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(body, from, body.length - from);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close()
	{
		// The server stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
