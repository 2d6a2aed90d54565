package host;

import com.vd.jenerateit.modelaccess.vorto.VortoModelAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.validation.internal.EMFModelValidationPlugin;
import org.jenerateit.modelaccess.MessageProviderModelAccess.Message;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/**
 * Stand-in for the code-generator host program that loads this plug-in. It does the start-up that
 * Eclipse and OSGi do for a plug-in, then creates VortoModelAccess, has it load a zip of Vorto model
 * files and prints every element and message.
 * <p>
 * Usage: GeneratorHost &lt;models.zip&gt; [repository-uri]
 */
public class GeneratorHost {

	private static final String PLUGIN_PACKAGE = "com.vd.jenerateit.modelaccess.vorto";

	public static final LogService LOG = new StandardErrorLog();

	private static Framework framework = null;

	/**
	 * Found by FrameworkUtil through META-INF/services: the plug-in's classes live in the embedded
	 * framework, whose context holds the LogService.
	 */
	public static class PluginBundle implements FrameworkUtilHelper {
		@Override
		public Optional<Bundle> getBundle(Class<?> classFromBundle) {
			return classFromBundle.getName().startsWith(PLUGIN_PACKAGE) ? Optional.ofNullable(framework) : Optional.empty();
		}
	}

	/**
	 * Prints the plug-in's log to standard error.
	 */
	private static class StandardErrorLog implements LogService {
		private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

		@Override
		public void log(int level, String message) {
			log(null, level, message, null);
		}

		@Override
		public void log(int level, String message, Throwable exception) {
			log(null, level, message, exception);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void log(ServiceReference sr, int level, String message) {
			log(sr, level, message, null);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void log(ServiceReference sr, int level, String message, Throwable exception) {
			System.err.println(LEVELS[Math.max(0, Math.min(level, 4))] + " " + message + (exception == null ? "" : ": " + exception));
		}
	}

	/**
	 * The platform start-up: the jars' plugin.xml registrations, an OSGi framework with the
	 * LogService, and the EMF Validation plug-in started in a bundle of its own name.
	 */
	public static synchronized void startPlatform() throws Exception {
		if (framework != null) {
			return;
		}
		EcorePlugin.ExtensionProcessor.process(null);
		// The host registers no catch-all resource factory: an entry that is no model finds none.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().remove(Resource.Factory.Registry.DEFAULT_EXTENSION);

		Path storage = Files.createTempDirectory("host-osgi");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> files = Files.walk(storage)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		Framework started = new FrameworkFactory().newFramework(config);
		started.start();
		started.getBundleContext().registerService(LogService.class, LOG, null);

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "org.eclipse.emf.validation");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		Bundle validation = started.getBundleContext().installBundle("org.eclipse.emf.validation", new ByteArrayInputStream(jar.toByteArray()));
		validation.start();
		new EMFModelValidationPlugin.Implementation().start(validation.getBundleContext());
		framework = started;
	}

	/**
	 * Starts the platform, then creates, initialises and opens the model access the way the host does.
	 */
	public static VortoModelAccess openModelAccess(String repositoryUri) throws Exception {
		startPlatform();
		VortoModelAccess modelAccess = new VortoModelAccess(LOG);
		ModelAccessOptions options = new ModelAccessOptions();
		if (repositoryUri != null) {
			options.put("vorto.repository.uri", repositoryUri);
		}
		modelAccess.init(options);
		modelAccess.open();
		return modelAccess;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("Usage: GeneratorHost <models.zip> [repository-uri]");
			System.exit(2);
		}
		VortoModelAccess modelAccess = openModelAccess(args.length > 1 ? args[1] : null);
		try (InputStream input = new FileInputStream(args[0])) {
			for (Object element : modelAccess.load(input, null)) {
				EObject object = (EObject) element;
				EStructuralFeature name = object.eClass().getEStructuralFeature("name");
				Object value = name == null ? null : object.eGet(name);
				System.out.println(object.eClass().getName() + (value == null ? "" : " " + value));
			}
		} finally {
			for (Message message : modelAccess.getMessages()) {
				System.out.println(message);
			}
			modelAccess.close();
			framework.stop();
		}
	}
}
