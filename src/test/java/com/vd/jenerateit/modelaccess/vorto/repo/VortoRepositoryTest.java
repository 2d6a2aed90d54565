/*
 * Tests VortoRepository against VortoRepositoryServer, which builds each model's metadata from the
 * header lines and extension of its file. The platform, the server and the repository are set up
 * once and shared by all tests. The tests cover the metadata and file requests, failing answers,
 * and the reference walk of VortoRepositoryContent.
 */
package com.vd.jenerateit.modelaccess.vorto.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.GeneratorHost;
import host.VortoRepositoryServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.core.api.model.model.ModelType;
import org.eclipse.vorto.core.api.repository.ModelResource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads models from the repository stand-in serving the model files in the test resources.
 */
public class VortoRepositoryTest {

	private static File models;
	private static HttpServer server;
	private static VortoRepository repository;

	@BeforeClass
	public static void startRepository() throws Exception {
		GeneratorHost.startPlatform();
		models = new File(VortoRepositoryTest.class.getResource("/models").toURI());
		server = VortoRepositoryServer.start(0, models);
		// Built on the port the server actually bound.
		repository = new VortoRepository(uri(server));
	}

	@AfterClass
	public static void stopRepository() {
		server.stop(0);
	}

	private static URI uri(HttpServer server) {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/rest");
	}

	private static ModelId lamp(String name) {
		// The model type is left null. The namespace and version must match the header lines of
		// the model files.
		return new ModelId(null, name, "com.example", "1.0.0");
	}

	@Test
	public void readsMetadataAndModelFile() throws Exception {
		ModelResource resource = repository.getModelResource(lamp("Lamp"));

		// The server takes the model type from the extension, so .fbmodel gives Functionblock.
		assertEquals(ModelType.Functionblock, resource.getId().getModelType());
		// Dots in the namespace and version turn into underscores: namespace com.example, name
		// Lamp, version 1.0.0 and .fbmodel give com.example_Lamp_1_0_0.fbmodel.
		assertEquals("com.example_Lamp_1_0_0.fbmodel", resource.getId().getFileName());
		// References keep the order of the using lines in the header.
		assertEquals(Arrays.asList("Color", "Mode"), resource.getReferences().stream().map(ModelId::getName).collect(Collectors.toList()));
		assertArrayEquals(Files.readAllBytes(new File(models, "Lamp.fbmodel").toPath()), repository.downloadModelContent(lamp("Lamp")));
	}

	@Test
	public void missingModelEndsInIOExceptionWithCode() {
		// The server answers 404 for a model it does not hold.
		IOException exception = assertThrows(IOException.class, () -> repository.downloadModelContent(lamp("Missing")));
		assertTrue(exception.getMessage(), exception.getMessage().endsWith("with code '404'"));
	}

	@Test
	public void unreadableMetadataEndsInIOException() throws Exception {
		// Answers every path with the JSON array "[]", which is not an object, so the metadata
		// cannot be read.
		HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		notJson.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write("[]".getBytes());
			}
		});
		notJson.start();
		try {
			assertThrows(IOException.class, () -> new VortoRepository(uri(notJson)).getModelResource(lamp("Lamp")));
		} finally {
			// Stopping the server in finally frees it even when the assertion fails.
			notJson.stop(0);
		}
	}

	@Test
	public void listsModelFirstThenEachReferenceOnce() throws Exception {
		// Desk uses Lamp and Color, and Lamp uses Color too.
		List<VortoRepositoryContent> contents = VortoRepositoryContent.getContentForInfoModel(repository, "Desk", "com.example", "1.0.0");

		// Color appears once, even though both Desk and Lamp refer to it.
		assertEquals(Arrays.asList("Desk", "Lamp", "Color", "Mode"), contents.stream().map(content -> content.getResource().getId().getName()).collect(Collectors.toList()));
		byte[] desk = Files.readAllBytes(new File(models, "Desk.infomodel").toPath());
		assertArrayEquals(desk, contents.get(0).getStreamedContent().readAllBytes());
		// A second read returns the same bytes, so each call gives a new stream.
		assertArrayEquals(desk, contents.get(0).getStreamedContent().readAllBytes());
	}
}
