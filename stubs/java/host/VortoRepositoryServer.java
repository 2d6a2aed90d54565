package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Vorto repository server. It serves the two REST calls that repo/VortoRepository
 * makes from a folder of model files: GET .../model/{namespace}/{name}/{version} answers the model's
 * metadata as JSON, GET .../model/file/{namespace}/{name}/{version} the model file, and a model it
 * does not hold answers 404. The metadata comes from each file's header, its name and its extension.
 * <p>
 * Usage: VortoRepositoryServer &lt;port&gt; &lt;models-folder&gt;
 */
public class VortoRepositoryServer {

	private static final Pattern REQUEST = Pattern.compile(".*/model/(file/)?([^/]+)/([^/]+)/([^/]+)");
	private static final Pattern HEADER = Pattern.compile("(namespace|version|displayname|description|using)\\s+\"?([^\"]*)\"?\\s*");
	private static final Pattern USING = Pattern.compile("(.+)\\.([^.]+);(.+)");
	private static final Map<String, String> MODEL_TYPES = Map.of(".infomodel", "InformationModel",
			".fbmodel", "Functionblock", ".type", "Datatype", ".mapping", "Mapping");

	private static class Id {
		String name;
		String namespace;
		String version;

		Id(String name, String namespace, String version) {
			this.name = name;
			this.namespace = namespace;
			this.version = version;
		}
	}

	private static class Model {
		Id id;
		String description;
		String displayName;
		List<Id> references = new ArrayList<Id>();
		String modelType;
		transient byte[] content;
	}

	/**
	 * Reads the model files of the folder and serves them on the loopback address.
	 */
	public static HttpServer start(int port, File folder) throws IOException {
		Map<String, Model> models = new HashMap<String, Model>();
		for (File file : folder.listFiles()) {
			String fileName = file.getName();
			int dot = fileName.lastIndexOf('.');
			String modelType = dot > 0 ? MODEL_TYPES.get(fileName.substring(dot)) : null;
			if (modelType != null) {
				Model model = read(fileName.substring(0, dot), modelType, Files.readAllBytes(file.toPath()));
				models.put(model.id.namespace + "/" + model.id.name + "/" + model.id.version, model);
			}
		}
		Gson gson = new Gson();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Matcher request = REQUEST.matcher(exchange.getRequestURI().getPath());
			Model model = request.matches() ? models.get(request.group(2) + "/" + request.group(3) + "/" + request.group(4)) : null;
			byte[] body = model == null ? new byte[0] : request.group(1) != null ? model.content : gson.toJson(model).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(model == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		});
		server.start();
		return server;
	}

	/**
	 * Takes namespace, version, display name, description and references from the header lines,
	 * which end where the model's body begins.
	 */
	private static Model read(String name, String modelType, byte[] content) {
		Model model = new Model();
		model.id = new Id(name, null, null);
		model.modelType = modelType;
		model.content = content;
		for (String line : new String(content, StandardCharsets.UTF_8).split("\\R")) {
			if (line.contains("{")) {
				break;
			}
			Matcher header = HEADER.matcher(line.trim());
			if (!header.matches()) {
				continue;
			}
			switch (header.group(1)) {
			case "namespace":
				model.id.namespace = header.group(2);
				break;
			case "version":
				model.id.version = header.group(2);
				break;
			case "displayname":
				model.displayName = header.group(2);
				break;
			case "description":
				model.description = header.group(2);
				break;
			default:
				Matcher using = USING.matcher(header.group(2));
				if (using.matches()) {
					model.references.add(new Id(using.group(2), using.group(1), using.group(3)));
				}
			}
		}
		return model;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: VortoRepositoryServer <port> <models-folder>");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort());
	}
}
