/*
 * Loads Vorto models from a zip stream into one shared Xtext resource set and returns every loaded
 * model object, reporting problems through the inherited message methods. init must run first: it
 * registers the four Vorto languages with EMF, builds the resource set from the mapping language's
 * injector, and picks the repository from the options. loadElements then parses each zip entry as
 * a resource and reads any .properties entry as a list of models to fetch. Those models and their
 * references are downloaded from the repository and loaded too. It then resolves all proxies and
 * collects objects and diagnostics in getAndCheckResult. The open flag is only toggled by open and
 * close and is not checked by the loading code.
 */
package com.vd.jenerateit.modelaccess.vorto;

import com.google.inject.Injector;
import com.vd.jenerateit.modelaccess.vorto.repo.VortoRepository;
import com.vd.jenerateit.modelaccess.vorto.repo.VortoRepositoryContent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.editor.datatype.DatatypeStandaloneSetup;
import org.eclipse.vorto.editor.functionblock.FunctionblockStandaloneSetup;
import org.eclipse.vorto.editor.infomodel.InformationModelStandaloneSetup;
import org.eclipse.vorto.editor.mapping.MappingStandaloneSetup;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.jenerateit.util.StringTools;
import org.osgi.service.log.LogService;

public class VortoModelAccess extends MessageProviderModelAccess {
	
	/**
	 * Option key whose value, when present and non-null, is turned into the repository base URI
	 * through toString; otherwise the repository's no-argument constructor is used.
	 */
	private static final String VORTO_REPOSITORY_BASE_URI = "vorto.repository.uri";
	
	/**
	 * Created in init and shared by every load; resources are never removed, so the result of a
	 * later loadElements call also contains the resources of earlier calls.
	 */
	private XtextResourceSet resourceSet = null;
	private boolean open = false;
	private VortoRepository repository = null;
	/**
	 * Collects the options from init and from every loadElements call; a later put overwrites an
	 * earlier value for the same key.
	 */
	private final ModelAccessOptions maOptions = new ModelAccessOptions();
	private LogService logger;
	
	public VortoModelAccess(LogService logger) {
		this.logger = logger;
	}

	@Override
	public void init(ModelAccessOptions options) {
		if (options != null) {
			maOptions.putAll(options);
		}
		
		// Only the mapping setup's injector is kept; the other three calls are made for their EMF
		// registration, so files of those languages can be parsed in the same resource set.
		new DatatypeStandaloneSetup().createInjectorAndDoEMFRegistration();
		new FunctionblockStandaloneSetup().createInjectorAndDoEMFRegistration();
		new InformationModelStandaloneSetup().createInjectorAndDoEMFRegistration();
		Injector injector = new MappingStandaloneSetup().createInjectorAndDoEMFRegistration();

		resourceSet = injector.getInstance(XtextResourceSet.class);
		// References between files stay proxies while each resource loads, because the files they
		// point to may not be in the set yet; the resolveAll call in loadElements resolves them
		// once all entries and repository models are loaded.
		resourceSet.addLoadOption(XtextResource.OPTION_RESOLVE_ALL, Boolean.FALSE);
		try {
			this.repository = maOptions.containsKey(VORTO_REPOSITORY_BASE_URI) &&
							  maOptions.get(VORTO_REPOSITORY_BASE_URI) != null ?
							  	new VortoRepository(new URI(maOptions.get(VORTO_REPOSITORY_BASE_URI).toString())) :
							  	new VortoRepository();
		} catch (URISyntaxException e) {
			// Either repository constructor can throw URISyntaxException; both cases are wrapped
			// here, so init fails on a malformed repository URI.
			throw new ModelAccessException("The given Vorto repository is invalid", e);
		}
	}

	@Override
	public Object open() {
		open = true;
		return this;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isProgram() {
		return false;
	}

	/**
	 * The selection is ignored; loadElements always returns everything in the resource set.
	 */
	@Override
	public void selectElements(Collection<?> elements) {
	}

	@Override
	public String getName() {
		return VortoModelAccess.class.getSimpleName();
	}

	@Override
	public String getDescription() {
		return "Model access to load models from Eclipse Vorto project";
	}

	@Override
	protected Collection<?> loadElements(InputStream _input,
			ModelAccessOptions options) throws ModelAccessException {
		if (_input == null) {
			throw new NullPointerException("The input for an model access may not be null");
		}

		// Per-load options are merged into the shared options, but the repository was already
		// chosen in init, so a repository URI given here does not change it.
		if (options != null && maOptions != null) {
			maOptions.putAll(options);
		}

		try (ZipInputStream zipInputStream = new ZipInputStream(_input);) {
			List<VortoRepositoryContent> contents = new ArrayList<VortoRepositoryContent>();
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				
				// Closing this wrapper does nothing, so if a reader of one entry closes its
				// stream, the zip stream stays open for the next getNextEntry call.
				InputStream inputNotClose = new BufferedInputStream(zipInputStream) {
					@Override
					public void close() throws IOException {
					}
				};

				// A .properties entry is not parsed as a model; its keys name repository models to
				// fetch.
				if (zipEntry.getName().endsWith(".properties")) {
					// use the property file to load the model and their dependency
					Properties properties = new Properties();
					properties.load(inputNotClose);
					for (String key : properties.stringPropertyNames()) {
						
						// search for elements with a Vorto element namespace and version
						// All names for one element can be identified by a trailing identifier, e.g.
						// name0= , namespace0=...  name1=, namespace1=...
						if (key.startsWith("name") && !key.startsWith("namespace")) {
							// For key "name3" num is "3", so namespace3 and version3 must both
							// pass StringTools.isText; a bare key "name" gives an empty num and
							// pairs with "namespace" and "version".
							String num = key.replace("name", ""); 
							if (properties.containsKey("namespace" + num) && StringTools.isText(properties.getProperty("namespace" + num)) &&
								properties.containsKey("version" + num) && StringTools.isText(properties.getProperty("version" + num))) {
								String name = properties.getProperty(key).trim();
								String namespace = properties.getProperty("namespace" + num).trim();
								String version = properties.getProperty("version" + num).trim();
								// The type is left null; only namespace, name and version go into
								// the repository request paths.
								ModelId modelId = new ModelId(null, name, namespace, version);
								// Adds the model and, recursively, its references to contents,
								// skipping ids already there, so a model listed by several keys or
								// shared as a dependency is downloaded once.
								VortoRepositoryContent.addContentWithDependencies(repository, modelId, contents);
							} else {
								this.addWarning("Found Vorto name '" + key + "' in property file, but no valid namespace or version. Please check your property file");
							}
						}
					}
				} else {
					// A name without a leading slash gets a fixed in-memory prefix, e.g.
					// "types/Color.type" becomes "/vorto-in-memory-model/types/Color.type"; the
					// extension decides which registered language parses it.
					String uri = zipEntry.getName();
					if (!uri.startsWith("/")) {
						uri = "/vorto-in-memory-model/" + uri;
					}
					this.load(uri, inputNotClose);
				}
			}
			// Repository models are loaded only after the whole zip has been read, because
			// contents is filled while the properties entries are processed.
			if (!contents.isEmpty()) {
				// if we have found content for Vorto then load that too
				for (VortoRepositoryContent content : contents) {
					// Each repository model gets its own path from namespace, name, version and
					// file name, so two versions of the same model do not share a URI in the
					// resource set.
					String uri = "/vorto-repo/" + content.getResource().getId().getNamespace() + "/" + content.getResource().getId().getName() + "/" + content.getResource().getId().getVersion() + "/" + content.getResource().getId().getFileName();
					load(uri, content.getStreamedContent());
				}
			}
		} catch (IOException e) {
			throw new ModelAccessException(e);
		}

		// force to resolve all proxies
		EcoreUtil.resolveAll(resourceSet);
		
		return getAndCheckResult();
	}

	/**
	 * Creates a resource for the URI in the shared set and parses the stream into it with the
	 * set's load options; a null from createResource, which EMF returns when no factory matches
	 * the URI, becomes a ModelAccessException.
	 */
	private void load(String uri, InputStream inputStream) throws ModelAccessException {
		logger.log(LogService.LOG_INFO, "loading " + uri + "...");
		
		org.eclipse.emf.common.util.URI resourceURI = org.eclipse.emf.common.util.URI.createURI(uri);
		Resource resourceFromMemory = resourceSet.createResource(resourceURI);
		if (resourceFromMemory == null) {
			throw new ModelAccessException("Can not create an ecore resource for entry '"
					+ uri + "'");
		}
		try {
			resourceFromMemory.load(inputStream, resourceSet.getLoadOptions());
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new ModelAccessException(
					"Exception occured while loading the ecore resource '"
							+ uri + "' from zip entry", ex);
		}
	}

	/**
	 * A resource with parse errors yields only error messages and no objects. For every other
	 * resource each root is validated, then the root and all its descendants are added in tree
	 * order. Objects with validation errors are still returned.
	 */
	private Collection<EObject> getAndCheckResult() {
		// get all loaded EObjects
		Collection<EObject> result = new ArrayList<EObject>();
		for (Resource aResource : resourceSet.getResources()) {
			EList<Resource.Diagnostic> errors = aResource.getErrors();
			if (errors != null && errors.size() > 0) {
				for (Resource.Diagnostic d : errors) {
					this.addError("Error in " + aResource.getURI() + " in "
							+ d.getLocation() + " at line " + d.getLine()
							+ ": " + d.getMessage());
				}
			} else {
				if (aResource.getContents().size() > 0) {
					
					// validate all model roots
					Iterator<EObject> contentIterator = aResource.getContents().iterator();
					while (contentIterator.hasNext()) {
						EObject modelRoot = contentIterator.next();
						IStatus status = validateResourceRootObject(modelRoot);
						if (status != null && status.getSeverity() == IStatus.ERROR) {
							addValidationErrorMessages(aResource, status);
						}
						result.add(modelRoot);
						TreeIterator<EObject> allContents = modelRoot.eAllContents();
						while (allContents.hasNext()) {
							result.add(allContents.next());
						}
					}					
				}
			}
		}
		return result;
	}
	
	/**
	 * A new batch validator is made on each call, and it also evaluates constraints registered as
	 * live.
	 */
	private IStatus validateResourceRootObject(EObject root) {
		
		ModelValidationService service = ModelValidationService.getInstance();
	
		IBatchValidator validator = (IBatchValidator) service.newValidator(EvaluationMode.BATCH); 
		validator.setIncludeLiveConstraints(true);
	
		return validator.validate(root);
	}
	
	/**
	 * Adds a message for this status, then recurses into its children, so a multi-status gives one
	 * message for itself and one per nested status; any severity other than INFO or WARNING is
	 * reported as an error.
	 */
	private void addValidationErrorMessages(Resource resource, IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.INFO:
			this.addInfo("Validation info in " + resource.getURI() + ": " + status.getMessage());
			break;
		case IStatus.WARNING:
			this.addError("Validation warning in " + resource.getURI() + ": " + status.getMessage());
			break;
		case IStatus.ERROR:
		default:
			this.addError("Validation error in " + resource.getURI() + ": " + status.getMessage());
			break;
		}
		
		for (IStatus statusChild: status.getChildren() ) {
			this.addValidationErrorMessages(resource, statusChild);
		}
	}
}
