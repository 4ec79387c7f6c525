package conversion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the marketing conversion server, which can't be had here. It listens on loopback,
 * prints the form field "data" of each request it gets, and answers every request with the ad
 * network ids JSON it was started with.
 *
 * java -cp target/classes conversion.ConversionServer ids.json [port]
 */
public class ConversionServer {
	private final HttpServer m_server;

	public ConversionServer(int port, final byte[] answer, final PrintStream out) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", (HttpExchange exchange) -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : form.split("&")) {
				if (field.startsWith("data=")) {
					out.println(URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8));
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(answer);
			}
		});
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		byte[] answer = Files.readAllBytes(Paths.get(args[0]));
		ConversionServer server = new ConversionServer(args.length > 1 ? Integer.parseInt(args[1]) : 8480, answer, System.out);
		System.out.println("conversion server on http://127.0.0.1:" + server.getPort() + "/api/conversion");
	}
}
