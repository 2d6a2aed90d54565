/*
 * Runs VortoModelAccess through GeneratorHost against a local HTTP server that serves the models
 * folder from the test resources. The server is started once per class on a port the system picks,
 * and it is stopped after the last test. Each test opens a new model access against that server.
 * Each test then zips the named model files in memory, loads the zip, and checks the returned
 * elements and the recorded messages.
 */
package com.vd.jenerateit.modelaccess.vorto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.GeneratorHost;
import host.VortoRepositoryServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.vorto.core.api.model.informationmodel.FunctionblockProperty;
import org.eclipse.vorto.core.api.model.model.Model;
import org.jenerateit.modelaccess.MessageProviderModelAccess.Message;
import org.jenerateit.modelaccess.MessageProviderModelAccess.Severity;
import org.jenerateit.modelaccess.ModelAccessException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives VortoModelAccess the way the host does, on zips of the model files in the test resources,
 * with the repository stand-in serving the same files.
 */
public class VortoModelAccessTest {

	/**
	 * Shared by all tests. It lives from the class setup to the class teardown.
	 */
	private static HttpServer repository;

	private VortoModelAccess modelAccess;

	/**
	 * Converting the resource URI to a File only works while the resources sit on the file system,
	 * not inside a jar.
	 */
	static File models() throws Exception {
		return new File(VortoModelAccessTest.class.getResource("/models").toURI());
	}

	@BeforeClass
	public static void startRepository() throws Exception {
		// Port 0 lets the system choose a free port, which is read back later from getAddress.
		repository = VortoRepositoryServer.start(0, models());
	}

	@AfterClass
	public static void stopRepository() {
		repository.stop(0);
	}

	@Before
	public void openModelAccess() throws Exception {
		// The URI uses the port the server actually bound. The "/rest" prefix is accepted because
		// the server matches any path ending in /model/{namespace}/{name}/{version}.
		modelAccess = GeneratorHost.openModelAccess("http://127.0.0.1:" + repository.getAddress().getPort() + "/rest");
	}

	/**
	 * Each entry is named after its file in the models folder, so these names also become the
	 * in-memory resource names.
	 */
	private Collection<?> load(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip must be closed, which writes its central directory, before its bytes are handed
		// to load.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(new File(models(), entry).toPath()));
			}
		}
		return modelAccess.load(new ByteArrayInputStream(bytes.toByteArray()), null);
	}

	private static List<String> modelNames(Collection<?> elements) {
		// Keeps only Vorto Model elements, in the order load returned them. EPackages and other
		// elements are dropped.
		return elements.stream().filter(Model.class::isInstance).map(element -> ((Model) element).getName()).collect(Collectors.toList());
	}

	private static void assertLampResolved(Collection<?> elements) {
		// Throws NoSuchElementException if load returned no FunctionblockProperty. A non-proxy
		// type shows that the reference to Lamp was resolved.
		FunctionblockProperty lamp = (FunctionblockProperty) elements.stream().filter(FunctionblockProperty.class::isInstance).findFirst().get();
		assertFalse(lamp.getType().eIsProxy());
		assertEquals("Lamp", lamp.getType().getName());
	}

	@Test
	public void loadsEveryEntryAndResolvesReferencesToLaterEntries() throws Exception {
		// The referring files come before the files they refer to, so references can only resolve
		// once every entry is loaded.
		Collection<?> elements = load("LampDevice.infomodel", "LampMapping.mapping", "Lamp.fbmodel", "Color.type", "Mode.type", "Two.ecore");

		assertEquals(Arrays.asList("LampDevice", "LampMapping", "Lamp", "Color", "Mode"), modelNames(elements));
		// Two.ecore holds two roots; each is listed once.
		assertEquals(2, elements.stream().filter(EPackage.class::isInstance).count());
		assertLampResolved(elements);
		assertEquals(0, modelAccess.getMessages().size());
	}

	@Test
	public void syntaxErrorBecomesErrorMessage() throws Exception {
		// A syntax error yields no elements and an error message, not an exception.
		assertEquals(0, load("Broken.fbmodel").size());

		Message message = modelAccess.getMessages().get(0);
		assertEquals(Severity.ERROR, message.severity);
		assertTrue(message.text, message.text.startsWith("Error in /vorto-in-memory-model/Broken.fbmodel in null at line 8: "));
	}

	@Test
	public void unknownEntryOrNullInputThrows() {
		// Any extension without a registered resource factory throws, because GeneratorHost
		// removed the default factory.
		ModelAccessException exception = assertThrows(ModelAccessException.class, () -> load("readme.txt"));
		assertEquals("Can not create an ecore resource for entry '/vorto-in-memory-model/readme.txt'", exception.getMessage());
		// A null stream fails with NullPointerException, not ModelAccessException.
		assertThrows(NullPointerException.class, () -> modelAccess.load(null, null));
	}

	@Test
	public void loadsModelsNamedInPropertiesWithTheirReferencesOnce() throws Exception {
		// The properties file names models that are fetched from the server along with their
		// references.
		Collection<?> elements = load("LampDevice.properties");

		List<String> names = modelNames(elements);
		// The order in which models are fetched is not checked, so the names are sorted first.
		names.sort(null);
		assertEquals(Arrays.asList("Color", "Lamp", "LampDevice", "LampMapping", "Mode"), names);
		assertLampResolved(elements);
		assertEquals(1, modelAccess.getMessages().size());
		assertEquals(Severity.WARNING, modelAccess.getMessages().get(0).severity);
		assertTrue(modelAccess.getMessages().get(0).text.startsWith("Found Vorto name 'name2' in property file, but no valid namespace or version"));
	}

	@Test
	public void failingRepositoryEndsLoad() {
		assertThrows(ModelAccessException.class, () -> load("Missing.properties"));
	}

	@Test
	public void malformedRepositoryUriEndsInit() {
		// The space in the host name makes the URI invalid, so init throws before open is reached.
		ModelAccessException exception = assertThrows(ModelAccessException.class, () -> GeneratorHost.openModelAccess("http://bad host/rest"));
		assertEquals("The given Vorto repository is invalid", exception.getMessage());
	}

	@Test
	public void openAndClose() {
		// The access is already open, because openModelAccess calls open.
		assertTrue(modelAccess.isOpen());
		modelAccess.close();
		assertFalse(modelAccess.isOpen());
	}
}
