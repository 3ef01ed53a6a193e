// Stand-in for the Play Store's app details page, for tests: serves each listed app's version and
// change notes on 127.0.0.1 in the page's markup; an app it does not list gets 404.
package playstore;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PlayStore {

	/** Starts the store on a free port; listing maps an app id to its version and then its change notes. */
	public static HttpServer start(Map<String, String[]> listing) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/store/apps/details", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			// A query with parameters after id finds no app and gets 404 here.
			String[] app = query == null || !query.startsWith("id=") ? null : listing.get(query.substring(3));
			byte[] body = new byte[0];
			if (app != null) {
				StringBuilder page = new StringBuilder("<html><body><div itemprop=\"softwareVersion\">" + app[0] + "</div>");
				for (int i = 1; i < app.length; i++)
					page.append("<div class=\"recent-change\">").append(app[i]).append("</div>");
				body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(app == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
